/*
 * Exposes native TLS calls as static methods with no Java-side state, so every caller works on
 * whatever session the native side holds. Callers use config, then connect, then send and recv,
 * then disconnect. The static initializer loads the three native libraries before any native
 * method can run.
 */
package com.tortebex.calderio.Transmit;

import java.util.Arrays;

public class SslComm {
    static {
        System.loadLibrary("crypto_v1");
        System.loadLibrary("ssl_v1");
        System.loadLibrary("comm");
    }

    private static native int sslCommConnect();
    private static native void sslCommDisconnect();
    private static native int sslCommConfig(String domain, short port, byte[] cert, int certLen);
    private static native int sslCommSend(byte[] sendBuf, int sendLen);
    private static native int sslCommRecv(byte[] revBuf, int revLen);

    private static native void sslSetConnectTimeout(int timeout);

    private static native void sslSetSendTimeout(int timeout);

    private static native void sslSetRecvTimeout(int timeout);

    public static int connect() {
        return sslCommConnect();
    }

    public static void disconnect() {
        sslCommDisconnect();
    }

    public static int config(byte[] domain, short port, byte[] cert) {
        // The domain bytes are decoded with the platform's default charset.
        String url = new String(domain);
        return sslCommConfig(url, port, cert, cert.length);
    }

    public static int send(byte[] sendBuf) {
        return sslCommSend(sendBuf, sendBuf.length);
    }

    public static byte[] recv(int revLen) {
        byte[] revBuf = new byte[revLen];
        int len = sslCommRecv(revBuf, revLen);
        // Returns only the bytes actually read, which may be fewer than revLen. A zero or negative
        // native result gives null.
        if (len > 0) {
            return Arrays.copyOf(revBuf, len);
        }
        return null;
    }

    public static void setConnectTimeout(int timeout) {
        sslSetConnectTimeout(timeout);
    }

    public static void setSendTimeout(int timeout) {
        sslSetSendTimeout(timeout);
    }

    public static void setRecvTimeout(int timeout) {
        sslSetRecvTimeout(timeout);
    }

}
