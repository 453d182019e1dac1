/*
 * Static helpers with no shared state, callable in any order: one reads a file into a byte array,
 * one turns a service action into an explicit Intent when exactly one installed service answers
 * it, and one wraps a payload in a frame made of a two-byte length, the payload and an XOR check
 * byte. Failures are logged through CaldeRioLogger and come back as an empty array or null rather
 * than as exceptions.
 */
package com.tortebex.calderio.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.pax.gl.utils.impl.Convert;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class CommonUtils {

    /**
     * Throws, so no instance can be created, not even through reflection.
     */
    private CommonUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * get file byte by file path.
     *
     * @param filePath file path
     */
    public static byte[] getFileContent(String filePath) {
        File file = new File(filePath);

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // The buffer is sized from available() and filled by a single read, and the logged
            // recv count is what that read returned. A missing or unreadable file raises
            // IOException, which is logged and ends in the empty array below.
            int length = fis.available();
            byte[] buffer = new byte[length];
            int recv = fis.read(buffer);
            CaldeRioLogger.info("fileInputStream recv code:" + recv);
            return buffer;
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
        return new byte[0];
    }

    /**
     * get Explicit Intent by action string.
     *
     * @param context explicit Intent's context
     * @param action  implicit Intent's action
     */
    public static Intent getExplicitIntent(Context context, String action) {
        Intent implicit = new Intent(action);
        List<ResolveInfo> matches = context.getPackageManager().queryIntentServices(implicit, 0);
        // No match and more than one match both return null, so callers must check for null before
        // binding or starting the service.
        if (matches == null || matches.size() == 0) {
            CaldeRioLogger.error("No servers found.");
            return null;
        }

        if (matches.size() == 1) {
            // Copying the implicit Intent keeps its action, and setting the component to the
            // match's package and class name makes it explicit.
            Intent explicit = new Intent(implicit);
            ResolveInfo info = matches.get(0);
            ServiceInfo svcInfo = info.serviceInfo;
            ComponentName cn = new ComponentName(svcInfo.applicationInfo.packageName, svcInfo.name);
            explicit.setComponent(cn);
            return explicit;
        }

        CaldeRioLogger.error("Multiple servers found.");
        return null;
    }


    public static byte[] getLrcData(byte[] sendValue) {
        short len = (short) sendValue.length;
        byte[] lenBytes = new byte[2];
        // The header holds the low 16 bits of the length, high byte first, so payloads longer than
        // 65535 bytes wrap.
        Convert.shortToByteArray(len, lenBytes, 0, Convert.EEndian.BIG_ENDIAN);

        // The check byte is the XOR of both header bytes and every payload byte. Example: payload
        // {0x01, 0x02} gives header 00 02, then 00^02=02, 02^01=03, 03^02=01, so the frame is 00
        // 02 01 02 01. An empty payload gives 00 00 00.
        byte lrcByte = (byte) (lenBytes[0] ^ lenBytes[1]);
        for (byte tmp : sendValue) {
            lrcByte = (byte) (lrcByte ^ tmp);
        }

        byte[] realSendBytes = new byte[lenBytes.length + sendValue.length + 1];
        realSendBytes[0] = lenBytes[0];
        realSendBytes[1] = lenBytes[1];

        System.arraycopy(sendValue, 0, realSendBytes, lenBytes.length, sendValue.length);
        realSendBytes[lenBytes.length + sendValue.length] = lrcByte;
        return realSendBytes;
    }
}
