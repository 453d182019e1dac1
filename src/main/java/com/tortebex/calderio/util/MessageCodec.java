/*
 * Encodes key and key-check-value records into length-prefixed byte arrays and decodes a
 * contactless card record into PiccCardInfo. It also builds a small status JSON, using
 * putJsonField, which skips empty names and null values.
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

public class MessageCodec {

	public static byte[] buildKcvBytes(KcvInfo kcvInfo) {
		byte bytes[];
		// The record must fit in the 1024-byte buffer, so a check buffer over 1022 bytes makes put
		// throw. The byte order does not affect these single-byte puts.
		ByteBuffer bb = ByteBuffer.allocate(1024);
		bb.clear();
		bb.order(ByteOrder.LITTLE_ENDIAN);

		bb.put(kcvInfo.getCheckMode());
		// The length is cast to one byte, so lengths over 255 keep only the low 8 bits.
		bb.put((byte)kcvInfo.getCheckBuf().length);
		bb.put(kcvInfo.getCheckBuf(), 0, kcvInfo.getCheckBuf().length);

		// flip sets the limit to the bytes written, so for a mode byte and a 4-byte check buffer
		// the result is 6 bytes.
		bb.flip();
		bytes = new byte[bb.limit()];
		bb.get(bytes);
		return bytes;
	}

	public static byte[] buildKeyInfoBytes(KeyInfo keyInfo) {
		byte bytes[];
		ByteBuffer bb = ByteBuffer.allocate(1024);
		bb.clear();
		bb.order(ByteOrder.LITTLE_ENDIAN);

		bb.put(keyInfo.getSrcKeyType());
		bb.put(keyInfo.getSrcKeyIndex());
		bb.put(keyInfo.getDstKeyType());
		bb.put(keyInfo.getDstKeyIndex());
		bb.put(keyInfo.getDstKeyLen());
		// The length byte is the copy count, so the key value array must hold at least that many
		// bytes.
		bb.put(keyInfo.getDstKeyValue(), 0, keyInfo.getDstKeyLen());

		bb.flip();
		bytes = new byte[bb.limit()];
		bb.get(bytes);
		return bytes;
	}

	/**
	 * The layout is type, serial length, serial, CID, a two-byte big-endian other length, and
	 * other. Parsing stops quietly at the first field that does not fit, leaving later fields
	 * unset. For {01,02,AA,BB,05,00,01,CC}: type 1, serial AABB, CID 5, other CC.
	 */
	public static void parsePiccInfo(byte[] piccRawData, PiccCardInfo cardInfo)
	{
		int index = 0;
		if (piccRawData.length > 0) {
			// card type
			cardInfo.setCardType(piccRawData[index++]);
			if (piccRawData.length > index) {
				// SerialInfo
				int serialInfoLen = piccRawData[index++] & 0xff;
				if (piccRawData.length >= index + serialInfoLen) {
					byte[] serialInfo = new byte[serialInfoLen];
					System.arraycopy(piccRawData, index, serialInfo, 0, serialInfoLen);
					cardInfo.setSerialInfo(serialInfo);
					index += serialInfoLen;
					if (piccRawData.length > index) {
						// CID
						cardInfo.setCid(piccRawData[index++]);
						// OTHER: two-byte big-endian length followed by the data
						if (piccRawData.length >= index + 2) {
							int otherLen = ((piccRawData[index] & 0xff) << 8) + (piccRawData[index + 1] & 0xff);
							CaldeRioLogger.debug("otherLen = " + otherLen);
							index += 2;
							if (piccRawData.length >= index + otherLen) {
								byte[] other = new byte[otherLen];
								System.arraycopy(piccRawData, index, other, 0, otherLen);
								cardInfo.setOther(other);
							}
						}
					}
				}
			}
		}
	}

	public static String buildStatusJson(String statusMessage) {
		JSONObject statusJson = new JSONObject();
		putJsonField(statusJson,"statusMessage",statusMessage);
		// putJsonField skips null values, so a null statusMessage leaves the object empty and the
		// method returns null.
		if (statusJson.has("statusMessage")) {
			return statusJson.toString();
		} else {
			return null;
		}
	}

	public static void putJsonField(JSONObject obj, String name, Object value) {
		if ((!TextUtils.isEmpty(name)) && (value != null)) {
			try {
				obj.put(name, value);
			} catch (JSONException e) {
				CaldeRioLogger.logException(e);
			}
		}
	}
}
