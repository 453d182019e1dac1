/*
 * Maps engine codes 1 to 4 onto 1651 to 1654. initSmartLandingResponseTable must run first; before
 * it, every lookup returns the general 1650. Repeat calls only overwrite the same four entries.
 */
package com.tortebex.calderio.model;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the smart landing engine's error codes to the SDK's result codes.
 */
public class SmartLandingResponseCode {

    /** Engine error codes. */
    public static final int SYNC_FAILED = 1;
    public static final int DOWNLOAD_FAILED = 2;
    public static final int UNPACK_FAILED = 3;
    public static final int INSTALL_FAILED = 4;

    @SuppressLint("UseSparseArrays")
    private static final Map<Integer, Integer> CODES = new HashMap<>();

    public static synchronized void initSmartLandingResponseTable() {
        CODES.put(SYNC_FAILED, 1651);
        CODES.put(DOWNLOAD_FAILED, 1652);
        CODES.put(UNPACK_FAILED, 1653);
        CODES.put(INSTALL_FAILED, 1654);
    }

    /**
     * Example: 3 gives 1653, while 7, which is not mapped, gives 1650.
     */
    public static int getResponseCode(int engineErrorCode) {
        Integer code = CODES.get(engineErrorCode);
        return code != null ? code : 1650;
    }
}
