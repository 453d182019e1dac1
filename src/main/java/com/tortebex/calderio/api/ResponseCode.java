/*
 * Turns the SDK's integer result codes into short English messages through one static table.
 * initRespCodeTable fills the table once, and getRespCodeMsg then looks up a code. For any code
 * not in the table, getRespCodeMsg returns "Error " followed by the code. Until the table is
 * filled, every lookup, even of 0, takes that fallback.
 */
package com.tortebex.calderio.api;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

/**
 * Messages for the result codes the SDK returns and reports.
 */
public class ResponseCode {

    /**
     * Lint would suggest a SparseArray for integer keys; the warning is silenced, so a HashMap
     * with boxed keys is kept.
     */
    @SuppressLint("UseSparseArrays")
    private static final Map<Integer, String> MESSAGES = new HashMap<>();

    /**
     * Synchronized, so callers arriving at once fill the HashMap one after another instead of
     * interleaving their puts.
     */
    public static synchronized void initRespCodeTable() {
        // Any entry means the table is already filled, so later calls return at once and the
        // method can be called more than once.
        if (!MESSAGES.isEmpty()) {
            return;
        }
        MESSAGES.put(0, "Success");
        // Negative codes cover the link to the terminal, such as -104 for a receive timeout; the
        // gaps, such as -107 and -109, have no message.
        MESSAGES.put(-100, "Link not connected");
        MESSAGES.put(-101, "Send failed");
        MESSAGES.put(-102, "Receive failed after retries");
        MESSAGES.put(-103, "Package too long");
        MESSAGES.put(-104, "Receive timeout");
        MESSAGES.put(-105, "Check byte error");
        MESSAGES.put(-106, "Frame format error");
        MESSAGES.put(-108, "Sync failed");
        MESSAGES.put(-110, "Cancelled");
        MESSAGES.put(303, "Key server timeout");
        MESSAGES.put(305, "Network not available");
        MESSAGES.put(307, "Key server disconnected");
        MESSAGES.put(308, "Key server channel closed");
        MESSAGES.put(309, "Key server send error");
        MESSAGES.put(310, "Key server receive error");
        MESSAGES.put(602, "Invalid key server address");
        MESSAGES.put(1001, "Already connected");
        MESSAGES.put(1003, "Not connected, nothing to cancel");
        MESSAGES.put(1005, "Service refused the client");
        MESSAGES.put(1201, "Key server connection failed");
        MESSAGES.put(1202, "Key server certificate file error");
        // The 14xx block covers remote key injection; each bind, rebind, key download and unbind
        // pair lists phase 1 and then phase 2.
        MESSAGES.put(1401, "RKI bind phase 1 failed");
        MESSAGES.put(1402, "RKI bind phase 2 failed");
        MESSAGES.put(1403, "RKI rebind phase 1 failed");
        MESSAGES.put(1404, "RKI rebind phase 2 failed");
        MESSAGES.put(1405, "RKI key download phase 1 failed");
        MESSAGES.put(1406, "RKI key download phase 2 failed");
        MESSAGES.put(1408, "RKI bind status failed");
        MESSAGES.put(1409, "RKI network error");
        MESSAGES.put(1414, "RKI bind status record missing");
        MESSAGES.put(1417, "RKI certificate changed, rebind needed");
        MESSAGES.put(1421, "RKI certificate parse error");
        MESSAGES.put(1430, "RKI unbind phase 1 failed");
        MESSAGES.put(1431, "RKI unbind phase 2 failed");
        MESSAGES.put(1432, "RKI offline key injection failed");
        MESSAGES.put(1433, "RKI offline key file is empty");
        MESSAGES.put(1434, "RKI offline key file is too large");
        MESSAGES.put(1650, "Smart landing error");
        MESSAGES.put(1651, "Smart landing sync failed");
        MESSAGES.put(1652, "Smart landing download failed");
        MESSAGES.put(1653, "Smart landing package unpack failed");
        MESSAGES.put(1654, "Smart landing install failed");
        MESSAGES.put(1655, "Smart landing RKI failed");
        MESSAGES.put(1656, "Smart landing package has no FileInfo.json");
        MESSAGES.put(1657, "Smart landing has no task");
        MESSAGES.put(1658, "Smart landing package is not for this device");
        MESSAGES.put(1699, "Smart landing cancelled by user");
        MESSAGES.put(2008, "Download cancelled");
        MESSAGES.put(3007, "Service timeout");
        MESSAGES.put(6007, "Not allowed on this connection");
        MESSAGES.put(7002, "File read error");
        MESSAGES.put(9001, "Invalid parameter");
        MESSAGES.put(9002, "Connect failed");
        MESSAGES.put(9004, "Not connected");
        MESSAGES.put(9006, "No data returned");
        MESSAGES.put(9007, "File not found");
        MESSAGES.put(9010, "Session key error");
        MESSAGES.put(9505, "Receive buffer too small");
    }

    /**
     * Example: after init, -104 gives "Receive timeout", while 1407, which is absent from the
     * table, gives "Error 1407".
     */
    public static String getRespCodeMsg(int code) {
        String message = MESSAGES.get(code);
        return message != null ? message : "Error " + code;
    }
}
