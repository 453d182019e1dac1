/*
 * Holds stateless helpers used across the SDK: mapping UI action codes, reading whole files,
 * binding to the single installed service for an action, and framing message bodies with a length
 * and an XOR check byte. It also checks IP literals, resolves host names, computes CRC32 over a
 * byte range and formats bytes as hex. The helpers share no state except a constant hex digit
 * table.
 */
package com.tortebex.calderio.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.pax.gl.utils.impl.Convert;
import com.tortebex.calderio.model.UIRespInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;

public class CaldeRioUtils
{
	/**
	 * Codes 0 to 6 each map to one action type, and any other code yields null, so callers must
	 * handle null.
	 */
	public static UIRespInfo.EUIActionType toActionType(byte uiAction) {
		if (uiAction == 4)
			return UIRespInfo.EUIActionType.UI_ACTION_SIGNATURE;
		else if (uiAction == 5)
			return UIRespInfo.EUIActionType.UI_ACTION_COMMENT_STAR;
		else if (uiAction == 0)
			return UIRespInfo.EUIActionType.UI_ACTION_MESSAGE;
		else if (uiAction == 1)
			return UIRespInfo.EUIActionType.UI_ACTION_INPUT;
		else if (uiAction == 2)
			return UIRespInfo.EUIActionType.UI_ACTION_MENU;
		else if (uiAction == 3)
			return UIRespInfo.EUIActionType.UI_ACTION_PICC_LIGHT;
		else if (uiAction == 6)
			return UIRespInfo.EUIActionType.UI_ACTION_RFU;
		else
			return null;
	}

	public static byte[] readFile(String filename) {
		FileInputStream fis = null;
		File file;
		try {
			file = new File(filename);
			fis = new FileInputStream(file);

			// The array is sized from available() before reading, which for a local file is its
			// remaining length.
			byte[] data = new byte[fis.available()];

			while (fis.read(data) > 0);

			return data;
		} catch (IOException e) {
			CaldeRioLogger.errorWithCause("", e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					CaldeRioLogger.errorWithCause("", e);
				}
			}
		}

		// Reached only after an IOException, so callers get an empty array and cannot tell a
		// failed read from an empty file.
		return new byte[0];
	}

	public static Intent resolveServiceIntent(Context context, String strServiceName) {
		Intent intent = new Intent(strServiceName);

		List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentServices(intent, 0);

		if (resolveInfoList == null || resolveInfoList.isEmpty()) {
			CaldeRioLogger.error("No servers found.");
			return null;
		}

		// Exactly one matching service is required; zero or several matches both return null
		// rather than picking one.
		if (resolveInfoList.size() != 1) {
			CaldeRioLogger.error("Multiple servers found.");
			return null;
		}

		// The copy keeps the action of the query intent and adds an explicit component, so binding
		// targets that one resolved service.
		Intent i = new Intent(intent);
		ServiceInfo serviceInfo = resolveInfoList.get(0).serviceInfo;
		ComponentName component = new ComponentName(
			serviceInfo.applicationInfo.packageName,
			serviceInfo.name);
		i.setComponent(component);

		return i;
	}

	/**
	 * The frame is a two-byte big-endian body length, then the body, then an XOR of the length
	 * bytes and every body byte. For body {01, 02}: length 00 02, check 00^02^01^02 = 01, frame 00
	 * 02 01 02 01. The length is cast to short, so only its low 16 bits are kept.
	 */
	public static byte[] buildFrame(byte[] body)
	{
		byte[] tmpLen = new byte[2];
		Convert.shortToByteArray((short) body.length, tmpLen, 0, Convert.EEndian.BIG_ENDIAN);

		byte lrc = (byte)(tmpLen[0] ^ tmpLen[1]);
		for (byte b : body)
		{
			lrc = (byte)(lrc ^ b);
		}

		byte[] temp = new byte[body.length + 3];
		temp[0] = tmpLen[0];
		temp[1] = tmpLen[1];

		System.arraycopy(body, 0, temp, 2, body.length);
		temp[body.length + 2] = lrc;
		return temp;
	}

	public static boolean isIpAddress(String ipAddress) {
		// Each octet alternative accepts 0 to 255 only, with optional leading zeros such as 010.
		String check = "((2[0-4]\\d|25[0-5]|[01]?\\d\\d?)\\.){3}(2[0-4]\\d|25[0-5]|[01]?\\d\\d?)";
		boolean isIpv4 = ipAddress.matches(check);
		if (isIpv4) {
			return true;
		}
		// IPV6
		check = "([a-f0-9]{1,4}(:[a-f0-9]{1,4}){7}|[a-f0-9]{1,4}(:[a-f0-9]{1,4}){0,7}::[a-f0-9]{0,4}(:[a-f0-9]{1,4}){0,7})";
		return ipAddress.matches(check);
	}

	/**
	 * A scheme is prepended only so URL can parse a bare host, one without any scheme; the result is the resolved address,
	 * or null when parsing or lookup fails.
	 */
	public static String resolveHostAddress(String strUrl) {
		try {
			if(!strUrl.contains("://")){
				strUrl = "https://"+ strUrl;
			}
			URL url = new URL(strUrl);
			String hostname = url.getHost();
			return InetAddress.getByName(hostname).getHostAddress();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return null;
	}

	// CRC32 over psBuffer[offset..end), result written big-endian into crc32SessionResult
	public static void updateCrc32(byte crc32SessionResult[], byte psBuffer[], int offset, int end) {
		// The reflected polynomial 0xEDB88320 is applied bit by bit with no table. Each call
		// starts from all ones and complements the result, so the output covers only this range,
		// and the result array needs at least four bytes.
		long shift, temp;
		long data;
		long crc = 0xffffffffL;

		for (; offset < end; offset++) {
			shift = 0xff;

			temp = (crc & shift);
			temp ^= (psBuffer[offset] & 0xff);

			for (short j = 0; j < 8; j++) {
				if ((temp & 0x01) > 0) {
					temp = (temp >> 1);
					temp = (temp ^ 0xedb88320L);
				} else {
					temp = (temp >> 1);
				}
			}
			// The eight shifts above stand in for a table lookup on the low byte of crc.
			crc = ((crc >> 8) ^ temp);
		}
		data = (~crc);
		crc32SessionResult[0] = (byte) ((data >> 24) & 0xff);
		crc32SessionResult[1] = (byte) ((data >> 16) & 0xff);
		crc32SessionResult[2] = (byte) ((data >> 8) & 0xff);
		crc32SessionResult[3] = (byte) (data & 0xff);
	}

	private static final char HEX_DIGITS[] = {'0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};


	public static String byteToHex(byte b) {
		// Masking with 0xf0 and shifting without sign extension keeps negative bytes in range, so
		// 0xA5 gives "A5" in uppercase.
		char[] array = {HEX_DIGITS[(b & 0xf0) >>> 4], HEX_DIGITS[(b & 0x0f)]};
		return new String(array);
	}
}
