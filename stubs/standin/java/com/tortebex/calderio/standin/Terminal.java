/*
 * handle is the one way in and is synchronized, so commands run one at a time: it reads the
 * two-byte command code, has dispatch route it (reader and key-injection families by their high
 * bits) and wraps the status and payload. Any RuntimeException from a short or malformed payload
 * becomes ERR_BAD_REQUEST with the payload dropped. Keys share one map under slot(type, index),
 * and the session key from encryptedConnect decrypts later key loads until connect, disconnect or
 * reboot clears it. setCard is not synchronized and card is volatile, so a test can present a card
 * while startTransaction polls for it under the lock.
 */
package com.tortebex.calderio.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the payment terminal (a device, not rebuilt here): answers the SDK's commands from
 * its own state. A request is [group][code][payload]; the answer is
 * [group][code][status, 2 bytes][payload], the status 0 or one of the ERR_ codes below.
 * <p>
 * State: a data store (configuration data with 2-byte tags, transaction data with EMV tags), a key
 * store, a file store, a PED CA store, the held {@link Card} and the readers' open state. Keys are
 * 3DES (16 or 24 bytes); key types: 1 master, 2 PIN, 3 MAC, 4 data, 7 DUKPT initial key (TIK).
 * Keys are written clear (source index 0) or encrypted under the source key, and checked against a
 * given check value (3DES of zeros, first bytes). PIN blocks are ISO 9564 format 0, under the
 * DUKPT key of the lowest TIK slot (ANSI X9.24, KSN appended) or else the lowest PIN key.
 */
public class Terminal {

    /** What a running command can ask of the link it came on. */
    public interface Host {
        /** Sends a report and waits for the host's reply; null when none came. */
        byte[] report(byte[] report);

        boolean cancelled();
    }

    public static final int ERR_UNKNOWN_COMMAND = 5001;
    public static final int ERR_BAD_REQUEST = 5002;
    public static final int ERR_READER_CLOSED = 5003;
    public static final int ERR_NO_CARD = 5004;
    public static final int ERR_NO_KEY = 5005;
    public static final int ERR_KCV = 5006;
    public static final int ERR_FILE = 5007;
    public static final int ERR_NO_TAG = 5008;
    public static final int ERR_CANCELLED = 5009;
    public static final int ERR_UNKNOWN_APP = 5010;
    public static final int ERR_LUHN = 5011;
    public static final int ERR_NOT_AUTHENTICATED = 5012;
    public static final int ERR_DECLINED = 5013;
    public static final int ERR_NOT_FOUND = 5014;

    public static final int KEY_MASTER = 1;
    public static final int KEY_PIN = 2;
    public static final int KEY_MAC = 3;
    public static final int KEY_DATA = 4;
    public static final int KEY_TIK = 7;

    static final int CONFIG = 1;
    static final int TRANSACTION = 2;

    private static final int REPLY_TIMEOUT = 30;

    private volatile Card card;
    private final Map<Integer, Map<String, byte[]>> store = new HashMap<>();
    private final Map<Integer, byte[]> keys = new HashMap<>();
    private final Map<Integer, byte[]> ksns = new HashMap<>();
    private final Set<Integer> aesSlots = new HashSet<>();
    private final Map<String, ByteArrayOutputStream> downloads = new HashMap<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final Map<Integer, byte[]> pedCa = new HashMap<>();
    private final Set<Integer> iccOpen = new HashSet<>();
    private final List<String> events = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private byte[] sessionKey;
    private byte[] lastRandomKey;
    private boolean exReader;
    private boolean piccOpen;
    private boolean magOpen;
    private boolean magSwiped;
    private int authSector = -1;
    private boolean dropLink;
    private int rkiState;
    private byte[] offlineKey;
    private KeyStore deviceKeys;
    private final ByteArrayOutputStream rkiParts = new ByteArrayOutputStream();

    public Terminal() {
        store.put(CONFIG, new LinkedHashMap<>());
        store.put(TRANSACTION, new LinkedHashMap<>());
        putConfig("0101", "SN0000001".getBytes(StandardCharsets.US_ASCII));
        putConfig("0102", new byte[]{0x23});
        putConfig("0118", "Payment".getBytes(StandardCharsets.US_ASCII));
        putConfig("0119", "1.0.0".getBytes(StandardCharsets.US_ASCII));
        putConfig("0126", "Prolin".getBytes(StandardCharsets.US_ASCII));
        putConfig("0127", "2.1.0".getBytes(StandardCharsets.US_ASCII));
        putConfig("0110", new byte[]{1});
        putConfig("0111", new byte[]{1});
        putConfig("0112", new byte[]{1});
        putConfig("012B", "emv=1.0;clss=1.0;capk=1.0".getBytes(StandardCharsets.US_ASCII));
    }

    // ---------------------------------------------------------------- state seen by tests

    public void setCard(Card card) {
        this.card = card;
    }

    public synchronized void putConfig(String tagHex, byte[] value) {
        store.get(CONFIG).put(tagHex, value);
    }

    public synchronized byte[] getTransactionData(String tagHex) {
        return store.get(TRANSACTION).get(tagHex);
    }

    /** Files downloaded whole, by name. */
    public synchronized Map<String, byte[]> getFiles() {
        return new LinkedHashMap<>(files);
    }

    /** What the terminal did that leaves no data: switches, lights, beeps. */
    public synchronized List<String> getEvents() {
        return new ArrayList<>(events);
    }

    /** The last offline key file injected. */
    public synchronized byte[] getOfflineKey() {
        return offlineKey;
    }

    synchronized boolean takeDropLink() {
        boolean drop = dropLink;
        dropLink = false;
        return drop;
    }

    // ---------------------------------------------------------------- dispatch

    public synchronized byte[] handle(byte[] request, Host host) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int status;
        try {
            ByteBuffer in = ByteBuffer.wrap(request, 2, request.length - 2).slice();
            status = dispatch(((request[0] & 0xFF) << 8) | (request[1] & 0xFF), in, out, host);
        } catch (RuntimeException e) {
            status = ERR_BAD_REQUEST;
            out.reset();
        }
        byte[] payload = out.toByteArray();
        byte[] response = new byte[4 + payload.length];
        response[0] = request[0];
        response[1] = request[1];
        response[2] = (byte) (status >> 8);
        response[3] = (byte) status;
        System.arraycopy(payload, 0, response, 4, payload.length);
        return response;
    }

    int dispatch(int command, ByteBuffer in, ByteArrayOutputStream out, Host host) {
        switch (command) {
            case 0x8000: // connect
                sessionKey = null;
                return 0;
            case 0x8001: // disconnect
                sessionKey = null;
                return 0;
            case 0x8002:
                return encryptedConnect(in, out);
            case 0x8003:
                exReader = true;
                return 0;
            case 0x8004:
                exReader = false;
                return 0;
            case 0x8005: // reboot: answer, then drop the link
                dropLink = true;
                sessionKey = null;
                return 0;
            case 0x8010:
            case 0x8011:
                return showPage(in, out, command == 0x8011);
            case 0x8012:
                return showMultiTuplePage(in, out);
            case 0x8013:
                events.add("beep " + in.getShort() + " " + in.getShort() + " " + in.get());
                return 0;
            case 0x8020:
            case 0x8027:
                return pinBlock(in, out, command == 0x8027);
            case 0x8021:
                return encryptData(in, out);
            case 0x8022:
                return mac(in, out);
            case 0x8023:
                return increaseKsn(in.get());
            case 0x8024:
                return keyInfo(in, out);
            case 0x8025:
                return readPedCa(in.get(), out);
            case 0x8026:
                return recoverPedCa(in, out);
            case 0x8028:
                return checkValue(in, out);
            case 0x8030:
                return startTransaction(host);
            case 0x8031:
                return completeTransaction();
            case 0x8032:
                store.get(TRANSACTION).clear();
                return 0;
            case 0x8040:
            case 0x8042:
                return setData(in, command == 0x8042);
            case 0x8041:
                return getData(in, out);
            case 0x8043:
                return binIndex(in, out);
            case 0x8044:
                return luhn();
            case 0x8050:
                return download(in);
            case 0x8051:
                downloads.clear();
                files.clear();
                return 0;
            case 0x8060:
                events.add("commMode " + in.get());
                return 0;
            case 0x8070:
                return runApp(in, out);
            case 0x8080:
            case 0x8084:
                return writeKey(in, command == 0x8084);
            case 0x8085:
                return ecdh(in, out);
            case 0x8081:
            case 0x8083:
                return writeTik(in, command == 0x8083);
            case 0x8082:
                return randomSessionKey(in, out);
            default:
                if ((command & 0xFFF0) == 0x80A0) {
                    return picc(command & 0x0F, in, out);
                }
                if ((command & 0xFFF0) == 0x80B0) {
                    return mag(command & 0x0F, out);
                }
                if ((command & 0xFFF0) == 0x80C0) {
                    return icc(command & 0x0F, in, out);
                }
                if ((command & 0xFF00) == 0x9300) {
                    return rki(command & 0xFF, in, out);
                }
                return ERR_UNKNOWN_COMMAND;
        }
    }

    // ---------------------------------------------------------------- session

    /**
     * The request holds [size in bits, 2][modulus, right-aligned in 256][exponent, right-aligned in
     * 256]; the answer is [length, 2][the new 3DES session key, RSA PKCS#1 encrypted].
     */
    private int encryptedConnect(ByteBuffer in, ByteArrayOutputStream out) {
        int size = in.getShort() & 0xFFFF;
        byte[] modulus = new byte[256];
        byte[] exponent = new byte[256];
        in.get(modulus).get(exponent);
        byte[] key = new byte[24];
        random.nextBytes(key);
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                    new BigInteger(1, Arrays.copyOfRange(modulus, 256 - size / 8, 256)), new BigInteger(1, exponent))));
            byte[] encrypted = rsa.doFinal(key);
            out.write(encrypted.length >> 8);
            out.write(encrypted.length);
            out.write(encrypted);
        } catch (Exception e) {
            return ERR_BAD_REQUEST;
        }
        sessionKey = key;
        return 0;
    }

    /** Payloads the host encrypts on an encrypted session: 3DES ECB, PKCS#5 padding. */
    private ByteBuffer sessionPlain(ByteBuffer in) {
        byte[] data = new byte[in.remaining()];
        in.get(data);
        if (sessionKey == null) {
            return ByteBuffer.wrap(data);
        }
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sessionKey, "DESede"));
            return ByteBuffer.wrap(cipher.doFinal(data));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ---------------------------------------------------------------- keys and crypto

    private static int slot(int type, int index) {
        return ((type & 0xFF) << 8) | (index & 0xFF);
    }

    private int lowestSlot(int type) {
        int best = -1;
        for (int s : keys.keySet()) {
            if (s >> 8 == type && (best < 0 || s < best)) {
                best = s;
            }
        }
        return best;
    }

    static byte[] tdes(byte[] key, byte[] data, boolean encrypt) {
        try {
            byte[] k24 = key.length == 16 ? concat(key, Arrays.copyOf(key, 8)) : key;
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k24, "DESede"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    static byte[] des(byte[] key8, byte[] block, boolean encrypt) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key8, "DES"));
            return cipher.doFinal(block);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    static byte[] kcv(byte[] key) {
        return Arrays.copyOf(tdes(key, new byte[8], true), 3);
    }

    static byte[] aes(byte[] key, byte[] data, boolean encrypt) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private byte[] encrypt(int slot, byte[] data, boolean encrypt) {
        return aesSlots.contains(slot) ? aes(keys.get(slot), data, encrypt) : tdes(keys.get(slot), data, encrypt);
    }

    /**
     * [srcType][srcIndex][dstType][dstIndex][len][value][kcv mode][n][kcv]; an AES key's check
     * value is AES of 16 zero bytes.
     */
    private int writeKey(ByteBuffer encrypted, boolean aes) {
        ByteBuffer in = sessionPlain(encrypted);
        int srcType = in.get();
        int srcIndex = in.get();
        int dstType = in.get();
        int dstIndex = in.get();
        byte[] value = new byte[in.get() & 0xFF];
        in.get(value);
        if (srcIndex != 0) {
            if (!keys.containsKey(slot(srcType, srcIndex))) {
                return ERR_NO_KEY;
            }
            value = encrypt(slot(srcType, srcIndex), value, false);
        }
        byte[] kcv = aes ? Arrays.copyOf(aes(value, new byte[16], true), 3) : kcv(value);
        if (!checkValueMatches(kcv, in)) {
            return ERR_KCV;
        }
        int dst = slot(dstType, dstIndex);
        keys.put(dst, value);
        if (aes) {
            aesSlots.add(dst);
        } else {
            aesSlots.remove(dst);
        }
        return 0;
    }

    private boolean checkValueMatches(byte[] kcv, ByteBuffer in) {
        int mode = in.get();
        byte[] check = new byte[in.get() & 0xFF];
        in.get(check);
        return mode == 0 || Arrays.equals(check, Arrays.copyOf(kcv, Math.min(3, check.length)));
    }

    /**
     * [mode][index][algorithm 0 DES, 1 AES][len][data]: mode 1 answers the key's check value,
     * mode 2 the data encrypted under it (zero padded); the key is the lowest slot of that index
     * and algorithm. Answers [len][bytes].
     */
    private int checkValue(ByteBuffer in, ByteArrayOutputStream out) {
        int mode = in.get();
        int index = in.get() & 0xFF;
        boolean aes = in.get() == 1;
        byte[] data = new byte[in.get() & 0xFF];
        in.get(data);
        int found = -1;
        for (int s : keys.keySet()) {
            if ((s & 0xFF) == index && aesSlots.contains(s) == aes && (found < 0 || s < found)) {
                found = s;
            }
        }
        if (found < 0) {
            return ERR_NO_KEY;
        }
        int block = aes ? 16 : 8;
        byte[] result = mode == 2 ? encrypt(found, Arrays.copyOf(data, (data.length + block - 1) / block * block), true)
                : Arrays.copyOf(encrypt(found, new byte[block], true), 3);
        out.write(result.length);
        out.write(result, 0, result.length);
        return 0;
    }

    /**
     * [len, 2][host public key, X.509][len, 2][certificate][len, 2][auth info][n]([type][index])*n:
     * ECDH with a new key pair on the host key's curve; each requested work key is the first 16
     * bytes of SHA-256(secret, type, index). Answers the terminal's public key, its certificate
     * data (its serial number), SHA-256(secret, host auth info) and the keys made.
     */
    private int ecdh(ByteBuffer in, ByteArrayOutputStream out) {
        byte[][] host = new byte[3][];
        for (int i = 0; i < 3; i++) {
            host[i] = new byte[in.getShort() & 0xFFFF];
            in.get(host[i]);
        }
        byte[] secret;
        java.security.KeyPair own;
        try {
            java.security.interfaces.ECPublicKey hostKey = (java.security.interfaces.ECPublicKey) KeyFactory.getInstance("EC")
                    .generatePublic(new java.security.spec.X509EncodedKeySpec(host[0]));
            java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("EC");
            generator.initialize(hostKey.getParams());
            own = generator.generateKeyPair();
            javax.crypto.KeyAgreement agreement = javax.crypto.KeyAgreement.getInstance("ECDH");
            agreement.init(own.getPrivate());
            agreement.doPhase(hostKey, true);
            secret = agreement.generateSecret();
        } catch (Exception e) {
            return ERR_BAD_REQUEST;
        }
        int count = in.get();
        ByteArrayOutputStream made = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) {
            byte type = in.get();
            byte index = in.get();
            keys.put(slot(type, index), Arrays.copyOf(sha(concat(secret, new byte[]{type, index}), "SHA-256"), 16));
            made.write(type);
            made.write(index);
        }
        for (byte[] field : new byte[][]{own.getPublic().getEncoded(), store.get(CONFIG).get("0101"),
                sha(concat(secret, host[2]), "SHA-256")}) {
            out.write(field.length >> 8);
            out.write(field.length);
            out.write(field, 0, field.length);
        }
        out.write(count);
        out.write(made.toByteArray(), 0, made.size());
        return 0;
    }

    /**
     * [index][type][len][value][KSN, 10][kcv mode][n][kcv]; the encrypted form is encrypted under
     * the last random session key.
     */
    private int writeTik(ByteBuffer raw, boolean encrypted) {
        ByteBuffer in = encrypted ? raw : sessionPlain(raw);
        int index = in.get();
        // The key type byte is read and dropped, so the value is stored as a TIK whatever type was
        // sent.
        in.get();
        byte[] value = new byte[in.get() & 0xFF];
        in.get(value);
        byte[] ksn = new byte[10];
        in.get(ksn);
        if (encrypted) {
            if (lastRandomKey == null) {
                return ERR_NO_KEY;
            }
            value = tdes(lastRandomKey, value, false);
        }
        if (!checkValueMatches(kcv(value), in)) {
            return ERR_KCV;
        }
        keys.put(slot(KEY_TIK, index), value);
        ksns.put(index, ksn);
        return 0;
    }

    /**
     * [main index][main type][session index][session type][usage]; answers [len, 2][session key
     * encrypted under the main key][3][kcv], and [10][KSN] when the main key is a TIK.
     */
    private int randomSessionKey(ByteBuffer in, ByteArrayOutputStream out) {
        int mainIndex = in.get();
        int mainType = in.get();
        int sessionIndex = in.get();
        int sessionType = in.get();
        // The usage byte that follows the four read here is never read and has no effect on the
        // key made.
        byte[] main = keys.get(slot(mainType, mainIndex));
        if (main == null) {
            return ERR_NO_KEY;
        }
        byte[] key = new byte[16];
        random.nextBytes(key);
        keys.put(slot(sessionType, sessionIndex), key);
        lastRandomKey = key;
        out.write(0);
        out.write(16);
        out.write(tdes(main, key, true), 0, 16);
        out.write(3);
        out.write(kcv(key), 0, 3);
        if (mainType == KEY_TIK && ksns.containsKey(mainIndex)) {
            out.write(10);
            out.write(ksns.get(mainIndex), 0, 10);
        }
        return 0;
    }

    private int increaseKsn(int index) {
        byte[] ksn = ksns.get(index);
        if (ksn == null) {
            return ERR_NO_KEY;
        }
        // The 21-bit counter is just incremented, so counters with more than ten one bits are not
        // skipped as ANSI X9.24 DUKPT skips them, and past 0x1FFFFF it wraps to 0 while the top
        // three bits of byte 7 stay. Example: bytes 7 to 9 E0 00 FF hold counter 0x0000FF and
        // become E0 01 00.
        long counter = (((ksn[7] & 0x1FL) << 16) | ((ksn[8] & 0xFFL) << 8) | (ksn[9] & 0xFFL)) + 1;
        ksn[7] = (byte) ((ksn[7] & 0xE0) | ((counter >> 16) & 0x1F));
        ksn[8] = (byte) (counter >> 8);
        ksn[9] = (byte) counter;
        return 0;
    }

    /** [type][index]; answers [kcv, 3], then [KSN, 10] for a TIK. */
    private int keyInfo(ByteBuffer in, ByteArrayOutputStream out) {
        int type = in.get();
        int index = in.get();
        byte[] key = keys.get(slot(type, index));
        if (key == null) {
            return ERR_NO_KEY;
        }
        out.write(kcv(key), 0, 3);
        if (type == KEY_TIK) {
            out.write(ksns.get(index), 0, 10);
        }
        return 0;
    }

    /** ANSI X9.24-1 DUKPT: the PIN encryption key for the KSN's counter. */
    static byte[] dukptPinKey(byte[] ipek, byte[] ksn) {
        byte[] reg = Arrays.copyOfRange(ksn, 2, 10);
        int counter = ((reg[5] & 0x1F) << 16) | ((reg[6] & 0xFF) << 8) | (reg[7] & 0xFF);
        reg[5] &= (byte) 0xE0;
        reg[6] = 0;
        reg[7] = 0;
        byte[] key = ipek.clone();
        for (int bit = 0x100000; bit > 0; bit >>= 1) {
            if ((counter & bit) != 0) {
                reg[5] |= (byte) (bit >> 16);
                reg[6] |= (byte) (bit >> 8);
                reg[7] |= (byte) bit;
                byte[] masked = xor(key, hex("C0C0C0C000000000C0C0C0C000000000"));
                key = concat(nonReversible(masked, reg), nonReversible(key, reg));
            }
        }
        return xor(key, hex("00000000000000FF00000000000000FF"));
    }

    private static byte[] nonReversible(byte[] key, byte[] reg) {
        byte[] right = Arrays.copyOfRange(key, 8, 16);
        return xor(des(Arrays.copyOf(key, 8), xor(reg, right), true), right);
    }

    /** ISO 9564 format 0: PIN field XOR the 12 PAN digits before the check digit. */
    static byte[] pinField(String pin, String pan) {
        StringBuilder field = new StringBuilder("0" + pin.length() + pin);
        while (field.length() < 16) {
            field.append('F');
        }
        // Takes the 12 digits before the last one; a PAN shorter than 13 digits makes substring
        // throw, which handle answers with ERR_BAD_REQUEST.
        String digits = pan.substring(pan.length() - 13, pan.length() - 1);
        return xor(hex(field.toString()), hex("0000" + digits));
    }

    /**
     * [n][track or PAN]; answers the 8-byte block, then the 10-byte KSN under DUKPT; the
     * calculating form answers [8][block][n][KSN].
     */
    private int pinBlock(ByteBuffer in, ByteArrayOutputStream out, boolean withLengths) {
        byte[] field = new byte[in.get() & 0xFF];
        in.get(field);
        Card c = card;
        if (c == null || c.pin == null) {
            return ERR_NO_CARD;
        }
        String given = new String(field, StandardCharsets.US_ASCII).split("=")[0];
        String pan = given.matches("\\d{13,19}") ? given : c.pan;
        int tik = lowestSlot(KEY_TIK);
        int pinKey = lowestSlot(KEY_PIN);
        byte[] ksn = tik >= 0 ? ksns.get(tik & 0xFF) : new byte[0];
        if (tik < 0 && pinKey < 0) {
            return ERR_NO_KEY;
        }
        byte[] key = tik >= 0 ? dukptPinKey(keys.get(tik), ksn) : keys.get(pinKey);
        if (withLengths) {
            out.write(8);
        }
        // The KSN is not advanced here; only command 0x8023 moves it, so repeated PIN blocks under
        // DUKPT are made with the same derived key.
        out.write(tdes(key, pinField(c.pin, pan), true), 0, 8);
        if (withLengths) {
            out.write(ksn.length);
        }
        out.write(ksn, 0, ksn.length);
        return 0;
    }

    private static byte[] zeroPad(ByteBuffer in) {
        byte[] data = new byte[in.getShort() & 0xFFFF];
        in.get(data);
        return Arrays.copyOf(data, (data.length + 7) / 8 * 8);
    }

    /** [len, 2][data]: 3DES ECB under the lowest data key, zero padded. */
    private int encryptData(ByteBuffer in, ByteArrayOutputStream out) {
        int slot = lowestSlot(KEY_DATA);
        if (slot < 0) {
            return ERR_NO_KEY;
        }
        byte[] data = zeroPad(in);
        out.write(tdes(keys.get(slot), data, true), 0, data.length);
        return 0;
    }

    /** [len, 2][data]: ISO 9797-1 MAC algorithm 3 under the lowest MAC key. */
    private int mac(ByteBuffer in, ByteArrayOutputStream out) {
        int slot = lowestSlot(KEY_MAC);
        if (slot < 0) {
            return ERR_NO_KEY;
        }
        byte[] key = keys.get(slot);
        byte[] data = zeroPad(in);
        byte[] h = new byte[8];
        for (int off = 0; off < data.length; off += 8) {
            h = des(Arrays.copyOf(key, 8), xor(h, Arrays.copyOfRange(data, off, off + 8)), true);
        }
        h = des(Arrays.copyOf(key, 8), des(Arrays.copyOfRange(key, 8, 16), h, false), true);
        out.write(h, 0, 8);
        return 0;
    }

    private int readPedCa(int index, ByteArrayOutputStream out) {
        byte[] ca = pedCa.get(index);
        if (ca == null) {
            return ERR_NOT_FOUND;
        }
        out.write(ca, 0, ca.length);
        return 0;
    }

    /** [index][type][len, 2][value]; keeps it and answers its SHA-1. */
    private int recoverPedCa(ByteBuffer in, ByteArrayOutputStream out) {
        int index = in.get();
        // The type byte is dropped; the value is kept under its index alone, so a later value at
        // the same index replaces it whatever its type.
        in.get();
        byte[] value = new byte[in.getShort() & 0xFFFF];
        in.get(value);
        pedCa.put(index, value);
        byte[] digest = sha(value, "SHA-1");
        out.write(digest, 0, digest.length);
        return 0;
    }

    // ---------------------------------------------------------------- pages

    /**
     * [len, 4][prompt len][prompt][timeout, 2]([back page no][screen page no]) then [name len][name][text len][text]
     * per widget; answers [action type][len, 2][data]: a page with widgets is taken as input of the
     * first widget's text, one without as a message seen.
     */
    private int showPage(ByteBuffer in, ByteArrayOutputStream out, boolean withPageNumbers) {
        in.getInt();
        int promptLen = in.get() & 0xFF;
        // The total length, prompt, timeout and page numbers are skipped: the page is answered at
        // once and never waits out the timeout.
        in.position(in.position() + promptLen + 2 + (withPageNumbers ? 2 : 0));
        byte[] text = new byte[0];
        boolean widgets = false;
        while (in.remaining() >= 2) {
            int nameLen = in.get() & 0xFF;
            in.position(in.position() + nameLen);
            byte[] value = new byte[in.get() & 0xFF];
            in.get(value);
            if (nameLen > 0 && !widgets) {
                widgets = true;
                text = value;
            }
        }
        out.write(widgets ? 1 : 0);
        out.write(text.length >> 8);
        out.write(text.length);
        out.write(text, 0, text.length);
        return 0;
    }

    /**
     * [len, 4][prompt len][prompt][timeout, 2][page count, or 00 00] then per page [name len][name]
     * [pair count]([key len][key][value len][value])*; answers as a menu choice of the first page.
     */
    private int showMultiTuplePage(ByteBuffer in, ByteArrayOutputStream out) {
        in.getInt();
        int promptLen = in.get() & 0xFF;
        in.position(in.position() + promptLen + 2);
        byte[] name = new byte[0];
        // The page count is read only as a flag: when it is non-zero just the first page's name is
        // read, the rest is left unread, and the answer is action 2 with that name.
        if (in.get() > 0) {
            name = new byte[in.get() & 0xFF];
            in.get(name);
        }
        out.write(2);
        out.write(name.length >> 8);
        out.write(name.length);
        out.write(name, 0, name.length);
        return 0;
    }

    // ---------------------------------------------------------------- data

    private List<String> tags(int type, byte[] data) {
        List<String> tags = new ArrayList<>();
        int pos = 0;
        while (pos < data.length) {
            int start = pos;
            pos = tagEnd(type, data, pos);
            tags.add(hexOf(Arrays.copyOfRange(data, start, pos)));
        }
        return tags;
    }

    private static int tagEnd(int type, byte[] data, int pos) {
        if (type == CONFIG) {
            return pos + 2;
        }
        if ((data[pos++] & 0x1F) == 0x1F) {
            while ((data[pos++] & 0x80) != 0) {
                // more tag bytes
            }
        }
        return pos;
    }

    /** Tag, BER length, value items in the type's tag grammar. */
    Map<String, byte[]> parseTlv(int type, byte[] data) {
        Map<String, byte[]> items = new LinkedHashMap<>();
        int pos = 0;
        while (pos < data.length) {
            int start = pos;
            pos = tagEnd(type, data, pos);
            String tag = hexOf(Arrays.copyOfRange(data, start, pos));
            int len = data[pos++] & 0xFF;
            // A length byte of 0x80, indefinite length in BER, is taken here as 128 value bytes;
            // only bytes above it give the count of length bytes that follow. Example: 82 01 04
            // gives 260.
            if (len > 0x80) {
                int count = len & 0x7F;
                len = 0;
                for (int i = 0; i < count; i++) {
                    len = (len << 8) | (data[pos++] & 0xFF);
                }
            }
            items.put(tag, Arrays.copyOfRange(data, pos, pos + len));
            pos += len;
            if (pos > data.length) {
                throw new IllegalArgumentException("TLV runs past the data");
            }
        }
        return items;
    }

    static void writeTlv(ByteArrayOutputStream out, String tag, byte[] value) {
        byte[] t = hex(tag);
        out.write(t, 0, t.length);
        if (value.length >= 0x100) {
            out.write(0x82);
            out.write(value.length >> 8);
        } else if (value.length >= 0x80) {
            out.write(0x81);
        }
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    private byte[] block(ByteBuffer in) {
        int type = in.get();
        byte[] data = new byte[in.getShort() & 0xFFFF];
        in.get(data);
        if (!store.containsKey(type)) {
            throw new IllegalArgumentException("data type " + type);
        }
        return concat(new byte[]{(byte) type}, data);
    }

    /** [type][len, 2][TLVs]; replace needs every tag to exist already. */
    private int setData(ByteBuffer in, boolean replace) {
        byte[] block = block(in);
        Map<String, byte[]> items = parseTlv(block[0], Arrays.copyOfRange(block, 1, block.length));
        Map<String, byte[]> target = store.get((int) block[0]);
        if (replace && !target.keySet().containsAll(items.keySet())) {
            return ERR_NO_TAG;
        }
        target.putAll(items);
        return 0;
    }

    /** [type][len, 2][tags]; answers [len, 2][TLVs] of the tags held. */
    private int getData(ByteBuffer in, ByteArrayOutputStream out) {
        byte[] block = block(in);
        Map<String, byte[]> source = store.get((int) block[0]);
        ByteArrayOutputStream tlvs = new ByteArrayOutputStream();
        for (String tag : tags(block[0], Arrays.copyOfRange(block, 1, block.length))) {
            if (source.containsKey(tag)) {
                writeTlv(tlvs, tag, source.get(tag));
            }
        }
        out.write(tlvs.size() >> 8);
        out.write(tlvs.size());
        out.write(tlvs.toByteArray(), 0, tlvs.size());
        return 0;
    }

    private String currentPan() {
        byte[] pan = store.get(TRANSACTION).get("5A");
        Card c = card;
        return pan != null ? new String(pan, StandardCharsets.US_ASCII) : c != null ? c.pan : null;
    }

    /**
     * [len, 2][card number, or none for the current card]; the BIN table is configuration tag
     * 0160, "prefix=index;...", longest prefix wins; answers the index bytes.
     */
    private int binIndex(ByteBuffer in, ByteArrayOutputStream out) {
        byte[] number = new byte[in.getShort() & 0xFFFF];
        in.get(number);
        String pan = number.length > 0 ? new String(number, StandardCharsets.US_ASCII) : currentPan();
        byte[] table = store.get(CONFIG).get("0160");
        if (pan == null || table == null) {
            return ERR_NOT_FOUND;
        }
        String best = null;
        for (String entry : new String(table, StandardCharsets.US_ASCII).split(";")) {
            String[] kv = entry.split("=");
            if (pan.startsWith(kv[0]) && (best == null || kv[0].length() > best.split("=")[0].length())) {
                best = entry;
            }
        }
        if (best == null) {
            return ERR_NOT_FOUND;
        }
        byte[] index = hex(best.split("=")[1]);
        out.write(index, 0, index.length);
        return 0;
    }

    private int luhn() {
        String pan = currentPan();
        if (pan == null) {
            return ERR_NO_CARD;
        }
        int sum = 0;
        for (int i = 0; i < pan.length(); i++) {
            int d = pan.charAt(pan.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        return sum % 10 == 0 ? 0 : ERR_LUHN;
    }

    // ---------------------------------------------------------------- transactions

    private JsonObject report(Host host, String status, String prompt, JsonObject data, int currNum, int totalNum) {
        JsonObject report = new JsonObject();
        report.addProperty("currentStatus", status);
        report.addProperty("prompts", prompt);
        report.add("jsonData", data);
        if (totalNum > 0) {
            report.addProperty("currNum", currNum);
            report.addProperty("totalNum", totalNum);
        }
        byte[] reply = host.report(report.toString().getBytes(StandardCharsets.UTF_8));
        if (reply == null || reply.length == 0) {
            return new JsonObject();
        }
        return JsonParser.parseString(new String(reply, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject replyData(JsonObject reply) {
        JsonElement data = reply.get("jsonData");
        return data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
    }

    private String hexOfStore(int type) {
        ByteArrayOutputStream tlvs = new ByteArrayOutputStream();
        for (Map.Entry<String, byte[]> item : store.get(type).entrySet()) {
            writeTlv(tlvs, item.getKey(), item.getValue());
        }
        return hexOf(tlvs.toByteArray());
    }

    /**
     * Waits for a card, lets the host pick an application (in parts when the card has more than
     * two), takes the PIN digit by digit, asks the host for parameters and commands, and writes the
     * card's data into the transaction data. A cancel, a cancelled PIN or a "cancel" command ends it
     * with ERR_CANCELLED.
     */
    private int startTransaction(Host host) {
        JsonObject search = new JsonObject();
        search.addProperty("curSearchMode", 7);
        report(host, "searchMode", "Present card", search, 0, 0);
        while (card == null) {
            if (host.cancelled()) {
                return ERR_CANCELLED;
            }
            sleep(50);
        }
        Card c = card;
        JsonObject read = new JsonObject();
        read.addProperty("status", 0);
        read.addProperty("detectType", 2);
        report(host, "readCardStatus", "Card read", read, 0, 0);

        String aid = c.apps.isEmpty() ? null : c.apps.values().iterator().next();
        if (c.apps.size() > 1) {
            List<Map.Entry<String, String>> apps = new ArrayList<>(c.apps.entrySet());
            JsonObject reply = null;
            if (apps.size() == 2) {
                JsonObject select = new JsonObject();
                select.addProperty("timeout", REPLY_TIMEOUT);
                select.add("appList", appList(apps));
                reply = report(host, "selectApp", "Select application", select, 0, 0);
            } else {
                for (int k = 0; k < apps.size(); k++) {
                    JsonObject part = new JsonObject();
                    part.addProperty("timeout", REPLY_TIMEOUT);
                    // Each part carries one application object instead of an array, and only the
                    // reply to the last part is used to pick the application.
                    part.add("appList", appList(apps.subList(k, k + 1)).get(0));
                    reply = report(host, "selectApp", "Select application", part, k, apps.size());
                }
            }
            JsonElement picked = replyData(reply).get("aid");
            if (picked == null || !c.apps.containsValue(picked.getAsString())) {
                return host.cancelled() ? ERR_CANCELLED : ERR_UNKNOWN_APP;
            }
            aid = picked.getAsString();
        }

        for (int i = 1; c.pin != null && i <= c.pin.length(); i++) {
            JsonObject pin = new JsonObject();
            pin.addProperty("pinLen", i);
            pin.addProperty("pinStatus", i < c.pin.length() ? "entering" : "done");
            JsonElement answer = replyData(report(host, "enterPin", "Enter PIN", pin, 0, 0)).get("status");
            if (host.cancelled() || (answer != null && "cancel".equalsIgnoreCase(answer.getAsString()))) {
                return ERR_CANCELLED;
            }
        }

        JsonObject params = new JsonObject();
        params.addProperty("configTlv", hexOfStore(CONFIG));
        params.addProperty("emvTlv", hexOfStore(TRANSACTION));
        params.addProperty("timeout", REPLY_TIMEOUT);
        JsonElement configTlv = replyData(report(host, "setParamByClient", "Parameters", params, 0, 0)).get("configTlv");
        if (configTlv != null && !configTlv.getAsString().isEmpty()) {
            store.get(CONFIG).putAll(parseTlv(CONFIG, hex(configTlv.getAsString())));
        }

        Map<String, byte[]> txn = store.get(TRANSACTION);
        txn.put("5A", c.pan.getBytes(StandardCharsets.US_ASCII));
        if (c.expiry != null) {
            txn.put("5F24", c.expiry.getBytes(StandardCharsets.US_ASCII));
        }
        if (c.track2 != null) {
            txn.put("57", c.track2.getBytes(StandardCharsets.US_ASCII));
        }
        if (aid != null) {
            txn.put("4F", hex(aid));
        }

        JsonObject wait = new JsonObject();
        wait.addProperty("timeout", REPLY_TIMEOUT);
        JsonArray statusList = new JsonArray();
        if (aid != null) {
            JsonObject aidParam = new JsonObject();
            aidParam.addProperty("aid", aid);
            aidParam.addProperty("appVersion", "0002");
            statusList.add(status("setEmvAidParam", aidParam));
        }
        statusList.add(status("readCardOK", null));
        wait.add("statusList", statusList);
        JsonElement cmds = replyData(report(host, "waitCmd", "Waiting", wait, 0, 0)).get("cmdList");
        if (cmds != null && cmds.isJsonArray()) {
            for (JsonElement cmd : cmds.getAsJsonArray()) {
                if ("cancel".equalsIgnoreCase(cmd.getAsJsonObject().get("cmd").getAsString())) {
                    return ERR_CANCELLED;
                }
            }
        }
        return host.cancelled() ? ERR_CANCELLED : 0;
    }

    private static JsonArray appList(List<Map.Entry<String, String>> apps) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, String> app : apps) {
            JsonObject item = new JsonObject();
            item.addProperty("appLabel", app.getKey());
            item.addProperty("aid", app.getValue());
            list.add(item);
        }
        return list;
    }

    private JsonObject status(String name, JsonObject aidParam) {
        JsonObject status = new JsonObject();
        status.addProperty("status", name);
        status.addProperty("configTlv", "");
        status.addProperty("emvTlv", hexOfStore(TRANSACTION));
        if (aidParam != null) {
            status.add("emvAidParam", aidParam);
        }
        return status;
    }

    /** Completes with the authorisation response code (tag 8A) the host set: "00" approves. */
    private int completeTransaction() {
        byte[] arc = store.get(TRANSACTION).get("8A");
        if (arc == null) {
            return ERR_NO_TAG;
        }
        return "00".equals(new String(arc, StandardCharsets.US_ASCII)) ? 0 : ERR_DECLINED;
    }

    // ---------------------------------------------------------------- files and apps

    /** [name len, 2][name][total, 4][offset, 4][len, 4][chunk] */
    private int download(ByteBuffer in) {
        byte[] nameBytes = new byte[in.getShort() & 0xFFFF];
        in.get(nameBytes);
        String name = new String(nameBytes, StandardCharsets.US_ASCII);
        int total = in.getInt();
        int offset = in.getInt();
        byte[] chunk = new byte[in.getInt()];
        in.get(chunk);
        ByteArrayOutputStream file = offset == 0 ? new ByteArrayOutputStream() : downloads.get(name);
        if (file == null || file.size() != offset || offset + chunk.length > total) {
            downloads.remove(name);
            return ERR_FILE;
        }
        file.write(chunk, 0, chunk.length);
        downloads.put(name, file);
        if (file.size() == total) {
            files.put(name, downloads.remove(name).toByteArray());
        }
        return 0;
    }

    /** [name len, 2][name][len, 4][user data]: the apps echo, upper and sha256. */
    private int runApp(ByteBuffer in, ByteArrayOutputStream out) {
        byte[] name = new byte[in.getShort() & 0xFFFF];
        in.get(name);
        byte[] data = new byte[in.getInt()];
        in.get(data);
        byte[] result;
        switch (new String(name, StandardCharsets.US_ASCII)) {
            case "echo":
                result = data;
                break;
            case "upper":
                result = new String(data, StandardCharsets.UTF_8).toUpperCase().getBytes(StandardCharsets.UTF_8);
                break;
            case "sha256":
                result = hexOf(sha(data, "SHA-256")).getBytes(StandardCharsets.US_ASCII);
                break;
            default:
                return ERR_UNKNOWN_APP;
        }
        out.write(result, 0, result.length);
        return 0;
    }

    // ---------------------------------------------------------------- card readers

    private int picc(int code, ByteBuffer in, ByteArrayOutputStream out) {
        if (code == 0x0) {
            piccOpen = true;
            return 0;
        }
        if (!piccOpen) {
            return ERR_READER_CLOSED;
        }
        Card c = card;
        switch (code) {
            case 0x4:
                piccOpen = false;
                authSector = -1;
                return 0;
            case 0x9:
                events.add("piccLight " + in.get() + " " + in.get());
                return 0;
            default:
                break;
        }
        if (c == null || c.uid == null) {
            return ERR_NO_CARD;
        }
        switch (code) {
            case 0x2: { // detect: [type][serial len][serial][cid][other len, 2][other]
                // Type 1 answers 'M', any other type 'A'; the CID and the other-data length are
                // fixed at zero.
                out.write(in.get() == 1 ? 'M' : 'A');
                out.write(c.uid.length);
                out.write(c.uid, 0, c.uid.length);
                out.write(0);
                out.write(0);
                out.write(0);
                return 0;
            }
            case 0x3: // remove
                authSector = -1;
                return 0;
            case 0x5: { // M1 authenticate: [key type][block][n][key][n][serial]
                int keyType = in.get();
                int block = in.get() & 0x3F;
                byte[] key = new byte[in.get() & 0xFF];
                in.get(key);
                byte[] serial = new byte[in.get() & 0xFF];
                in.get(serial);
                boolean ok = Arrays.equals(serial, c.uid) && Arrays.equals(key, keyType == 'B' ? c.keyB : c.keyA);
                authSector = ok ? block / 4 : -1;
                return ok ? 0 : ERR_NOT_AUTHENTICATED;
            }
            case 0x6: { // M1 read: answers [16][block]
                int block = in.get() & 0xFF;
                if (block / 4 != authSector) {
                    return ERR_NOT_AUTHENTICATED;
                }
                out.write(16);
                out.write(c.blocks[block], 0, 16);
                return 0;
            }
            case 0x7: { // M1 write: [block][n][data]
                int block = in.get() & 0xFF;
                byte[] data = new byte[in.get() & 0xFF];
                in.get(data);
                if (block / 4 != authSector) {
                    return ERR_NOT_AUTHENTICATED;
                }
                c.blocks[block] = Arrays.copyOf(data, 16);
                return 0;
            }
            case 0x8:
                return m1Operate(c, in);
            case 0xA: { // APDU: [len, 4][apdu]; answers [len, 4][data and SW]
                byte[] apdu = new byte[in.getInt()];
                in.get(apdu);
                byte[] answer = apdu(c, apdu);
                out.write(answer.length >> 24);
                out.write(answer.length >> 16);
                out.write(answer.length >> 8);
                out.write(answer.length);
                out.write(answer, 0, answer.length);
                return 0;
            }
            default:
                return ERR_UNKNOWN_COMMAND;
        }
    }

    /**
     * [op][block][n][value, little endian][destination]; value blocks hold value, ~value, value
     * (little endian), then the address, ~address, address, ~address.
     */
    private int m1Operate(Card c, ByteBuffer in) {
        int op = in.get();
        int block = in.get() & 0xFF;
        byte[] operand = new byte[in.get() & 0xFF];
        in.get(operand);
        int dst = in.get() & 0xFF;
        if (block / 4 != authSector || dst / 4 != authSector) {
            return ERR_NOT_AUTHENTICATED;
        }
        byte[] b = c.blocks[block];
        int value = ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt(0);
        // Only the first two copies are compared; the third copy and the address bytes are not
        // checked.
        if (value != ~ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt(4)) {
            return ERR_BAD_REQUEST;
        }
        int delta = ByteBuffer.wrap(Arrays.copyOf(operand, 4)).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt();
        // '+' and '-' add or take the operand, any other op keeps the value, and the result is
        // written straight into dst, which must lie in the authenticated sector.
        int result = op == '+' ? value + delta : op == '-' ? value - delta : value;
        ByteBuffer block16 = ByteBuffer.allocate(16).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        block16.putInt(result).putInt(~result).putInt(result)
                .put((byte) dst).put((byte) ~dst).put((byte) dst).put((byte) ~dst);
        c.blocks[dst] = block16.array();
        return 0;
    }

    /** A chip that knows SELECT by AID and GET CHALLENGE. */
    private byte[] apdu(Card c, byte[] apdu) {
        if (apdu.length >= 5 && apdu[1] == (byte) 0xA4) {
            String aid = hexOf(Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)));
            // A match answers an empty FCI template (6F 00) with 9000, where an EMV card's FCI
            // carries at least the DF name; an unknown AID answers 6A82.
            return c.apps.containsValue(aid) ? concat(hex("6F00"), hex("9000")) : hex("6A82");
        }
        if (apdu.length >= 5 && apdu[1] == (byte) 0x84) {
            // Le 00 gives 8 bytes here, where ISO 7816-4 reads Le 00 as 256.
            byte[] challenge = new byte[apdu[4] == 0 ? 8 : apdu[4] & 0xFF];
            random.nextBytes(challenge);
            return concat(challenge, hex("9000"));
        }
        return hex("6D00");
    }

    private static byte[] track(String track) {
        return track == null ? new byte[0] : track.getBytes(StandardCharsets.US_ASCII);
    }

    private int mag(int code, ByteArrayOutputStream out) {
        if (code == 0x0) {
            magOpen = true;
            return 0;
        }
        if (!magOpen) {
            return ERR_READER_CLOSED;
        }
        Card c = card;
        boolean stripe = c != null && (c.track1 != null || c.track2 != null || c.track3 != null);
        switch (code) {
            case 0x1:
                magOpen = false;
                magSwiped = false;
                return 0;
            case 0x2:
                magSwiped = false;
                return 0;
            case 0x3:
                magSwiped = stripe;
                return stripe ? 0 : ERR_NO_CARD;
            case 0x4: // [status][len][track] three times
                if (!magSwiped) {
                    return ERR_NO_CARD;
                }
                for (String t : new String[]{c.track1, c.track2, c.track3}) {
                    byte[] data = track(t);
                    out.write(t == null ? 1 : 0);
                    out.write(data.length);
                    out.write(data, 0, data.length);
                }
                return 0;
            case 0x5:
                return magSwiped ? 0 : ERR_NO_CARD;
            default:
                return ERR_UNKNOWN_COMMAND;
        }
    }

    private int icc(int code, ByteBuffer in, ByteArrayOutputStream out) {
        int slot = in.get();
        if (code == 0x0) {
            iccOpen.add(slot);
            return 0;
        }
        if (!iccOpen.contains(slot)) {
            return ERR_READER_CLOSED;
        }
        if (code == 0x4) {
            iccOpen.remove(slot);
            return 0;
        }
        Card c = card;
        if (slot != 0 || c == null || c.atr == null) {
            return ERR_NO_CARD;
        }
        switch (code) {
            case 0x1: // init: answers [len][ATR]
                out.write(c.atr.length);
                out.write(c.atr, 0, c.atr.length);
                return 0;
            // Code 2 does nothing and answers success.
            case 0x2:
                return 0;
            case 0x3:
            case 0x5: { // [slot]([timeout])[CLA INS P1 P2][Lc, 4][data][len, 4]
                if (code == 0x3) {
                    in.get();
                }
                byte[] header = new byte[4];
                in.get(header);
                byte[] data = new byte[in.getInt()];
                in.get(data);
                // The command is rebuilt as a short APDU with a one-byte Lc and no Le, and the
                // expected length at the end of the request is never read, so a GET CHALLENGE sent
                // with no data gets 8 bytes.
                byte[] answer = apdu(c, concat(header, concat(new byte[]{(byte) data.length}, data)));
                int dataLen = answer.length - 2;
                out.write(0);
                out.write(0);
                out.write(dataLen >> 8);
                out.write(dataLen);
                if (code == 0x3) {
                    out.write(answer, 0, dataLen);
                }
                out.write(answer, dataLen, 2);
                return 0;
            }
            default:
                return ERR_UNKNOWN_COMMAND;
        }
    }

    // ---------------------------------------------------------------- remote key injection

    /**
     * [len, 2] then a packet [last][seq][len, 2][data]; a part (last 0) is answered [seq], the last
     * one [1][seq][len, 2][result].
     */
    private int rki(int code, ByteBuffer in, ByteArrayOutputStream out) {
        in.getShort();
        int last = in.get();
        int seq = in.get();
        byte[] data = new byte[in.getShort() & 0xFFFF];
        in.get(data);
        rkiParts.write(data, 0, data.length);
        if (last == 0) {
            out.write(seq);
            return 0;
        }
        data = rkiParts.toByteArray();
        rkiParts.reset();
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        int status;
        try {
            status = rkiStep(code, data, result);
        } catch (Exception e) {
            status = ERR_BAD_REQUEST;
        }
        if (status == 0) {
            out.write(1);
            out.write(seq);
            out.write(result.size() >> 8);
            out.write(result.size());
            out.write(result.toByteArray(), 0, result.size());
        }
        return status;
    }

    private java.security.cert.Certificate deviceCert(String alias) throws Exception {
        if (deviceKeys == null) {
            deviceKeys = KeyStore.getInstance("PKCS12");
            deviceKeys.load(Terminal.class.getResourceAsStream("/terminal-certs.p12"), "standin".toCharArray());
        }
        return deviceKeys.getCertificate(alias);
    }

    private java.security.PrivateKey deviceKey(String alias) throws Exception {
        deviceCert(alias);
        return (java.security.PrivateKey) deviceKeys.getKey(alias, "standin".toCharArray());
    }

    /**
     * Bind status record EF 00 01 [1][state: 3 bound, 0 not]; the device authentication (DA)
     * certificate and signature for bind, rebind and unbind, the device encryption (DE) ones for
     * key download; the server's token binds or unbinds; the downloaded key, RSA encrypted to the DE
     * key, becomes master key 1 ("REBIND" from the server gives 1417); offline key files
     * [3][82][len, 2][file] are kept; certificates are listed as EF 00 [type][82][len, 2][tag][len,
     * 2 little endian][DER], tags 1 DA, 28 DE, 31 RKI authentication key.
     */
    private int rkiStep(int code, byte[] data, ByteArrayOutputStream result) throws Exception {
        String sn = new String(store.get(CONFIG).get("0101"), StandardCharsets.US_ASCII);
        String text = new String(data, StandardCharsets.US_ASCII);
        byte[] answer;
        switch (code) {
            case 0x01:
                answer = new byte[]{(byte) 0xEF, 0x00, 0x01, 0x01, (byte) rkiState};
                break;
            case 0x11:
            case 0x31:
            case 0x41:
                answer = deviceCert("da").getEncoded();
                break;
            case 0x21:
                answer = deviceCert("de").getEncoded();
                break;
            case 0x12:
            case 0x32:
            case 0x42:
            case 0x22: {
                java.security.Signature signer = java.security.Signature.getInstance("SHA256withRSA");
                signer.initSign(deviceKey(code == 0x22 ? "de" : "da"));
                signer.update(data);
                answer = signer.sign();
                break;
            }
            case 0x13:
            case 0x33:
            case 0x43:
                if (!text.equals((code == 0x43 ? "UNBOUND " : "BOUND ") + sn)) {
                    return ERR_NOT_AUTHENTICATED;
                }
                rkiState = code == 0x43 ? 0 : 3;
                answer = new byte[0];
                break;
            case 0x23: {
                if (text.equals("REBIND")) {
                    // "REBIND" from the server answers the fixed status 1417 and leaves master key
                    // 1 as it was.
                    return 1417;
                }
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.DECRYPT_MODE, deviceKey("de"));
                keys.put(slot(KEY_MASTER, 1), rsa.doFinal(data));
                answer = new byte[0];
                break;
            }
            case 0x51:
                // The three bytes before 0x82 are not checked; bytes 4 and 5 must equal the length
                // of what follows them.
                if (data[3] != (byte) 0x82 || (((data[4] & 0xFF) << 8) | (data[5] & 0xFF)) != data.length - 6) {
                    return ERR_BAD_REQUEST;
                }
                offlineKey = Arrays.copyOfRange(data, 6, data.length);
                answer = new byte[0];
                break;
            case 0x61: {
                int type = data[4];
                byte[] der = deviceCert(type == 4 ? "da" : type == 5 ? "de" : "rkiak").getEncoded();
                byte[] content = concat(new byte[]{(byte) (type == 4 ? 1 : type == 5 ? 28 : 31),
                        (byte) der.length, (byte) (der.length >> 8)}, der);
                answer = concat(new byte[]{(byte) 0xEF, 0x00, (byte) type, (byte) 0x82,
                        (byte) (content.length >> 8), (byte) content.length}, content);
                break;
            }
            default:
                return ERR_UNKNOWN_COMMAND;
        }
        result.write(answer, 0, answer.length);
        return 0;
    }

    // ---------------------------------------------------------------- bytes

    static byte[] sha(byte[] data, String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static byte[] xor(byte[] a, byte[] b) {
        byte[] r = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = (byte) (a[i] ^ b[i]);
        }
        return r;
    }

    static byte[] hex(String s) {
        byte[] r = new byte[s.length() / 2];
        for (int i = 0; i < r.length; i++) {
            r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return r;
    }

    static String hexOf(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }
}
