/*
 * Packs key-check and key records into byte payloads, builds a one-field JSON status string, and
 * unpacks a card-info response into a PiccCardInfo. Both packers write their fields into a
 * 1024-byte buffer, flip it and copy out only the bytes written, so the result is sized to the
 * payload. The methods keep no state.
 */
package com.tortebex.calderio.util;

import android.text.TextUtils;

import com.tortebex.calderio.model.KcvInfo;
import com.tortebex.calderio.model.KeyInfo;
import com.tortebex.calderio.model.picc.PiccCardInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class CmdPayloadUtils {

    /**
     * Output is checkMode, one length byte, then the check bytes, so a 3-byte check buffer gives 5
     * bytes. The length byte can only describe up to 255 bytes.
     */
    public static byte[] packKcvInfo(KcvInfo kcvInfo) {
        ByteBuffer vByteBuffer = ByteBuffer.allocate(1024);
        vByteBuffer.clear();
        vByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        vByteBuffer.put(kcvInfo.getCheckMode());
        vByteBuffer.put((byte) kcvInfo.getCheckBuf().length);
        vByteBuffer.put(kcvInfo.getCheckBuf(), 0, kcvInfo.getCheckBuf().length);
        vByteBuffer.flip();
        byte[] resData = new byte[vByteBuffer.limit()];
        vByteBuffer.get(resData);
        return resData;
    }

    /**
     * Five header bytes are followed by exactly dstKeyLen bytes of the key value, so a 16-byte key
     * gives a 21-byte payload. The value array must hold at least dstKeyLen bytes.
     */
    public static byte[] packKeyInfo(KeyInfo keyInfo) {

        ByteBuffer vByteBuffer = ByteBuffer.allocate(1024);
        vByteBuffer.clear();
        vByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        vByteBuffer.put(keyInfo.getSrcKeyType());
        vByteBuffer.put(keyInfo.getSrcKeyIndex());
        vByteBuffer.put(keyInfo.getDstKeyType());
        vByteBuffer.put(keyInfo.getDstKeyIndex());
        vByteBuffer.put(keyInfo.getDstKeyLen());
        vByteBuffer.put(keyInfo.getDstKeyValue(), 0, keyInfo.getDstKeyLen());
        vByteBuffer.flip();
        byte[] resData = new byte[vByteBuffer.limit()];
        vByteBuffer.get(resData);
        return resData;
    }

    /**
     * Returns null when status is null, since putIfValid then skips the key.
     */
    public static String buildStatusMessage(String status) {
        JSONObject json = new JSONObject();
        putIfValid(json, "statusMessage", status);
        return json.has("statusMessage") ? json.toString() : null;
    }

    /**
     * A JSONException from put is logged, not thrown, so the caller sees only that the key is
     * absent.
     */
    public static void putIfValid(JSONObject json, String name, Object value) {
        if (!TextUtils.isEmpty(name) && value != null) {
            try {
                json.put(name, value);
            } catch (JSONException e) {
                CaldeRioLogger.logException(e);
            }
        }
    }

    // Layout: card type, serial length, serial, CID, 2-byte big-endian other length, other data
    public static void parsePiccCardInfo(byte[] response, PiccCardInfo cardInfo) {
        // Each field is set only if the response holds it, so a short response leaves the later
        // fields of cardInfo untouched. Example: 01 04 s0 s1 s2 s3 07 00 02 a b (11 bytes) gives
        // type 1, a 4-byte serial, CID 7 and other = a b, since 2 <= 11 - 5 - 4.
        if (response.length > 0) {
            cardInfo.setCardType(response[0]);
            if (response.length > 1) {
                int cardSerialLen = response[1] & 0xFF;
                if (response.length >= 2 + cardSerialLen) {
                    byte[] cardSerialData = new byte[cardSerialLen];
                    System.arraycopy(response, 2, cardSerialData, 0, cardSerialLen);
                    cardInfo.setSerialInfo(cardSerialData);
                    if (response.length > 2 + cardSerialLen) {
                        cardInfo.setCid(response[2 + cardSerialLen]);
                        if (response.length >= 5 + cardSerialLen) {
                            int otherLen = ((response[3 + cardSerialLen] & 0xFF) << 8) + (response[4 + cardSerialLen] & 0xFF);
                            CaldeRioLogger.debug("otherLen = " + otherLen);
                            // A declared length longer than the remaining bytes leaves other
                            // unset.
                            if (otherLen <= response.length - 5 - cardSerialLen) {
                                byte[] other = new byte[otherLen];
                                System.arraycopy(response, 5 + cardSerialLen, other, 0, otherLen);
                                cardInfo.setOther(other);
                            }
                        }
                    }
                }
            }
        }
    }
}
