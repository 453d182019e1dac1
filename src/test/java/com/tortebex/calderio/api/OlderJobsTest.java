package com.tortebex.calderio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.impl.PaxGLComm;
import com.pax.gl.utils.impl.Convert;
import com.tortebex.calderio.TerminalTestBase;
import com.tortebex.calderio.device.DeviceInfo;
import com.tortebex.calderio.model.EcdhAuthData;
import com.tortebex.calderio.model.EcdhKeyInfo;
import com.tortebex.calderio.model.KcvInfo;
import com.tortebex.calderio.model.KeyInfo;
import com.tortebex.calderio.model.ShowPageInfo;
import com.tortebex.calderio.model.UIRespInfo;
import com.tortebex.calderio.standin.Terminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.SecretKeySpec;

/**
 * The jobs joined from the older manager.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderJobsTest extends TerminalTestBase {

    /**
     * Sixteen bytes 00 to 0F, so AES-128. The same bytes serve as the key written to the device
     * and as the key the host uses to recompute its check value.
     */
    static final byte[] AES_KEY = Convert.strToBcd("00CF3BA3E3CC6CC2887CA4115725F521", Convert.EPaddingPosition.PADDING_RIGHT);

    /**
     * Builds a new TCP client to the base class's server on loopback, so each connect attempt gets
     * a link object that has not been used before.
     */
    private IComm link() {
        return PaxGLComm.getInstance(RuntimeEnvironment.getApplication()).createTcpClient("127.0.0.1", server.getPort());
    }

    /**
     * ECB with no padding encrypts each 16-byte block on its own, so data must already be a
     * multiple of 16 bytes. That is why callers pass 16 zero bytes or input padded with
     * Arrays.copyOf.
     */
    private static byte[] aes(byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    /**
     * A timeout of 0 is expected to fail with 9001, while 5000 ms connects. After that the link
     * counts as the custom communication type.
     */
    @Test
    public void ownLinkWithTimeout() {
        assertEquals(9001, manager.connect(link(), 0));
        assertEquals(0, manager.connect(link(), 5000));
        assertTrue(manager.isConnected(DeviceInfo.CommType.CUSTOM_COMM));
    }

    @Test
    public void ownLinkEncryptedCarriesAnAesKeyAndItsCheckValue() throws Exception {
        // The same RSA pair is used for the connect without a timeout and the one with a timeout,
        // with a disconnect in between so the second connect starts from a closed link.
        KeyPair keyPair = ConnectionTest.rsaKeyPair(true);
        assertEquals(0, manager.connect(link(), keyPair));
        manager.disconnect();
        assertEquals(0, manager.connect(link(), keyPair, 5000));

        // The check value is the first 3 bytes of AES_KEY encrypting one block of 16 zero bytes.
        // It goes with check mode 1, so the write succeeds only if the device computes the same
        // value.
        assertEquals(0, manager.writeAesKey(new KeyInfo((byte) 0, (byte) 0, (byte) Terminal.KEY_DATA, (byte) 5, AES_KEY),
                new KcvInfo((byte) 1, Arrays.copyOf(aes(AES_KEY, new byte[16]), 3)), 5));

        ByteArrayOutputStream kcv = new ByteArrayOutputStream();
        // Mode 1 with a one-byte input must give back the same 3-byte check value that was sent
        // with the key.
        assertEquals(0, manager.getKcv(1, (byte) 5, (byte) 1, new byte[]{0}, kcv));
        assertArrayEquals(Arrays.copyOf(aes(AES_KEY, new byte[16]), 3), kcv.toByteArray());
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        // Mode 2 returns the data encrypted under key 5. The 5 bytes of "check" are expected to be
        // zero-padded to one 16-byte block, as Arrays.copyOf does on the host side.
        assertEquals(0, manager.getKcv(2, (byte) 5, (byte) 1, "check".getBytes(), encrypted));
        assertArrayEquals(aes(AES_KEY, Arrays.copyOf("check".getBytes(), 16)), encrypted.toByteArray());
    }

    @Test
    public void calcPinBlockCarriesItsLengths() throws Exception {
        // The card set here gives the PIN that calcPinBlock encodes.
        terminal.setCard(card());
        connect();
        manager.writeKey(new KeyInfo((byte) 0, (byte) 0, (byte) Terminal.KEY_PIN, (byte) 1, KeysTest.PIN_KEY),
                new KcvInfo((byte) 0, new byte[0]), 5);
        ByteArrayOutputStream cipher = new ByteArrayOutputStream();
        ByteArrayOutputStream ksn = new ByteArrayOutputStream();

        assertEquals(0, manager.calcPinBlock("4111111111111111", cipher, ksn));

        // Once decrypted under PIN_KEY, the block must be format 0. The PIN field 041234FFFFFFFFFF
        // is XORed with 0000 followed by the twelve PAN digits before the check digit (all 1s), so
        // 34 XOR 11 gives 25 and FF XOR 11 gives EE.
        assertEquals("041225EEEEEEEEEE", Convert.bcdToStr(tdes(KeysTest.PIN_KEY, cipher.toByteArray(), false)));
        // A plain PIN key has no key serial number, so the KSN stream stays empty.
        assertEquals(0, ksn.size());
    }

    @Test
    public void multiTuplePageAndBeep() {
        connect();
        ShowPageInfo menu = new ShowPageInfo("sale", null);
        menu.getAttrMap().put("text", "Sale");
        menu.getAttrMap().put("key", "1");
        ShowPageInfo refund = new ShowPageInfo("refund", null);
        UIRespInfo choice = new UIRespInfo();

        // Two tuples are shown as one page. The answer must name the first tuple, "sale", and
        // report a menu action.
        assertEquals(0, manager.showPageMultiTuple("Menu", 30, Arrays.asList(menu, refund), choice));

        assertEquals(UIRespInfo.EUIActionType.UI_ACTION_MENU, choice.getType());
        assertEquals("sale", new String(choice.getActionData()));
        // A 5 ms duration is rejected with 9001 and leaves no event. Only the 200 ms beep reaches
        // the terminal, which the single-entry event list confirms.
        assertEquals(9001, manager.beep((short) 2000, (short) 5, (byte) 50));
        assertEquals(0, manager.beep((short) 2000, (short) 200, (byte) 50));
        assertEquals(Collections.singletonList("beep 2000 200 50"), terminal.getEvents());
    }

    @Test
    public void ecdhDerivesTheSameWorkKeyOnBothSides() throws Exception {
        connect();
        // The host key pair is on P-256. Its X.509-encoded public key is what the device receives.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair host = generator.generateKeyPair();
        EcdhAuthData hostData = new EcdhAuthData();
        hostData.setPubKey(host.getPublic().getEncoded());
        hostData.setCertData("host".getBytes());
        hostData.setAuthInfo("nonce-1".getBytes());
        EcdhKeyInfo wanted = new EcdhKeyInfo();
        wanted.setKeyType((byte) Terminal.KEY_DATA);
        wanted.setKeyIndex((byte) 3);
        EcdhAuthData device = new EcdhAuthData();
        List<EcdhKeyInfo> made = new ArrayList<>();

        // The device fills its own public key and authentication data into device, and adds one
        // entry to made for each key asked for.
        assertEquals(0, manager.authEcdhDeriveWorkKey(hostData, Collections.singletonList(wanted), device, made));

        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(host.getPrivate());
        // The device public key comes back X.509-encoded, so KeyFactory can rebuild it. Agreement
        // with the host private key then yields the same shared secret the device computed.
        agreement.doPhase(java.security.KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(device.getPubKey())), true);
        byte[] secret = agreement.generateSecret();
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(secret);
        // The device's authentication info must equal SHA-256 over the shared secret followed by
        // the host nonce.
        assertArrayEquals(sha.digest("nonce-1".getBytes()), device.getAuthInfo());
        assertEquals(1, made.size());
        assertEquals(3, made.get(0).getKeyIndex());

        // digest() resets the MessageDigest, so the secret must be fed in again before the second
        // hash. Without it the work key would hash only the type and index.
        sha.update(secret);
        // The work key is the first 16 bytes of SHA-256(secret, key type, index 3), which is a
        // double-length 3DES key.
        byte[] workKey = Arrays.copyOf(sha.digest(new byte[]{(byte) Terminal.KEY_DATA, 3}), 16);
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        manager.encryptData("12345678".getBytes(), encrypted);
        // Eight bytes are exactly one 3DES block. Decrypting with the derived key must give back
        // the plain text, which proves both sides derived the same key.
        assertArrayEquals("12345678".getBytes(), tdes(workKey, encrypted.toByteArray(), false));
    }
}
