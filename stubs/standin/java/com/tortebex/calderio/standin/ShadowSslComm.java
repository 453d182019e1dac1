/*
 * Plays SslComm's native calls over one static Java SSLSocket: config keeps host, port and
 * certificate, connect trusts that certificate alone, and send, receive and disconnect act on the
 * socket connect opened. The send timeout is dropped, and a receive waits for the full length
 * asked, the end of the stream or a receive timeout, which answers -1.
 */
package com.tortebex.calderio.standin;

import com.tortebex.calderio.Transmit.SslComm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the native TLS library behind {@link SslComm} (libcomm, libssl_v1, libcrypto_v1,
 * which cannot be had here): a Robolectric shadow of its native methods over a Java TLS socket
 * that trusts the one certificate it is configured with. Listed in robolectric.properties.
 */
@Implements(SslComm.class)
public class ShadowSslComm {

    private static String host;
    private static int port;
    private static byte[] cert;
    private static int connectTimeout = 20000;
    private static int recvTimeout = 20000;
    private static SSLSocket socket;

    @Implementation
    protected static int sslCommConfig(String domain, short shortPort, byte[] certBytes, int certLen) {
        host = domain;
        port = shortPort & 0xFFFF;
        cert = Arrays.copyOf(certBytes, certLen);
        return certLen > 0 ? 0 : -1;
    }

    @Implementation
    protected static int sslCommConnect() {
        try {
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            trusted.setCertificateEntry("server", CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(cert)));
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trusted);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, trust.getTrustManagers(), null);
            socket = (SSLSocket) tls.getSocketFactory().createSocket();
            socket.connect(new InetSocketAddress(host, port), connectTimeout);
            socket.setSoTimeout(recvTimeout);
            socket.startHandshake();
            return 0;
        } catch (Exception e) {
            sslCommDisconnect();
            return -1;
        }
    }

    @Implementation
    protected static void sslCommDisconnect() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            // closed already
        }
        socket = null;
    }

    @Implementation
    protected static int sslCommSend(byte[] sendBuf, int sendLen) {
        try {
            socket.getOutputStream().write(sendBuf, 0, sendLen);
            socket.getOutputStream().flush();
            return sendLen;
        } catch (Exception e) {
            return -1;
        }
    }

    @Implementation
    protected static int sslCommRecv(byte[] revBuf, int revLen) {
        try {
            int n = socket.getInputStream().readNBytes(revBuf, 0, revLen);
            return n > 0 ? n : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    @Implementation
    protected static void sslSetConnectTimeout(int timeout) {
        connectTimeout = timeout;
    }

    @Implementation
    protected static void sslSetSendTimeout(int timeout) {
        // socket writes have no timeout of their own
    }

    @Implementation
    protected static void sslSetRecvTimeout(int timeout) {
        recvTimeout = timeout;
        try {
            if (socket != null) {
                socket.setSoTimeout(timeout);
            }
        } catch (Exception e) {
            // closed
        }
    }
}
