package com.tortebex.calderio.standin;

import com.tortebex.calderio.command.PhaseCommands;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Stand-in for the RKI key management server (a server that cannot be had here): a loopback TLS
 * server, with its key and certificate from kms-server.p12, speaking RkiConnector's frames
 * [02][cmd][len, 2][data][CRC-32 of cmd, len and data]. A frame with a bad CRC closes the
 * connection. Each phase answers from what it was sent:
 * <ul>
 * <li>phase one of bind, rebind, key download and unbind: the terminal's certificate; answers a
 * fresh 16-byte challenge;</li>
 * <li>phase two: the terminal's SHA256withRSA signature of the challenge, checked against that
 * certificate; bind and rebind answer "BOUND sn" and note the device (the certificate's CN),
 * unbind answers "UNBOUND sn" and forgets it, key download answers a new 16-byte key encrypted to
 * the certificate (RSA PKCS#1), or "REBIND" when the device is not bound here; a bad signature
 * answers "DENIED".</li>
 * </ul>
 */
public class KmsServer implements AutoCloseable {

    private final SSLServerSocket server;
    private final Set<String> bound = Collections.synchronizedSet(new HashSet<>());
    private final SecureRandom random = new SecureRandom();
    private volatile byte[] lastKey;
    /** Test input: spoil the CRC of every answer. */
    public volatile boolean spoilReplies;

    public KmsServer() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(KmsServer.class.getResourceAsStream("/kms-server.p12"), "standin".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            try {
                while (!server.isClosed()) {
                    Socket socket = server.accept();
                    Thread session = new Thread(() -> serve(socket), "kms-session");
                    session.setDaemon(true);
                    session.start();
                }
            } catch (IOException e) {
                // closed
            }
        }, "kms-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public Set<String> getBoundDevices() {
        return bound;
    }

    /** The last key sent in a key download. */
    public byte[] getLastKey() {
        return lastKey;
    }

    static byte[] crc(byte[] data, int off, int len) {
        CRC32 crc = new CRC32();
        crc.update(data, off, len);
        long value = crc.getValue();
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    private void serve(Socket socket) {
        X509Certificate cert = null;
        byte[] challenge = null;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] head = new byte[4];
                in.readFully(head);
                byte[] frame = Arrays.copyOf(head, 4 + (((head[2] & 0xFF) << 8) | (head[3] & 0xFF)) + 4);
                in.readFully(frame, 4, frame.length - 4);
                if (head[0] != 0x02 || !Arrays.equals(crc(frame, 1, frame.length - 5),
                        Arrays.copyOfRange(frame, frame.length - 4, frame.length))) {
                    return;
                }
                byte[] data = Arrays.copyOfRange(frame, 4, frame.length - 4);
                PhaseCommands.PhaseCommand phase = null;
                for (Map.Entry<PhaseCommands.PhaseCommand, Byte> entry : PhaseCommands.getCommands().entrySet()) {
                    if (entry.getValue() == head[1]) {
                        phase = entry.getKey();
                    }
                }
                byte[] answer;
                if (phase == null) {
                    answer = "UNKNOWN".getBytes(StandardCharsets.US_ASCII);
                } else if (phase.name().endsWith("ONE")) {
                    cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                            .generateCertificate(new java.io.ByteArrayInputStream(data));
                    challenge = new byte[16];
                    random.nextBytes(challenge);
                    answer = challenge;
                } else {
                    answer = phaseTwo(phase, cert, challenge, data);
                }
                byte[] reply = new byte[8 + answer.length];
                reply[0] = 0x02;
                reply[1] = head[1];
                reply[2] = (byte) (answer.length >> 8);
                reply[3] = (byte) answer.length;
                System.arraycopy(answer, 0, reply, 4, answer.length);
                System.arraycopy(crc(reply, 1, answer.length + 3), 0, reply, 4 + answer.length, 4);
                if (spoilReplies) {
                    reply[reply.length - 1] ^= 0x01;
                }
                out.write(reply);
                out.flush();
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    private byte[] phaseTwo(PhaseCommands.PhaseCommand phase, X509Certificate cert, byte[] challenge, byte[] signature)
            throws Exception {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(cert.getPublicKey());
        verifier.update(challenge);
        if (!verifier.verify(signature)) {
            return "DENIED".getBytes(StandardCharsets.US_ASCII);
        }
        String sn = cert.getSubjectX500Principal().getName().replaceAll("^CN=([^,]*).*$", "$1");
        switch (phase) {
            case CMD_RKI_UNBIND_PHASE_TWO:
                bound.remove(sn);
                return ("UNBOUND " + sn).getBytes(StandardCharsets.US_ASCII);
            case CMD_RKI_KEY_DOWNLOAD_PHASE_TWO:
                if (!bound.contains(sn)) {
                    return "REBIND".getBytes(StandardCharsets.US_ASCII);
                }
                byte[] key = new byte[16];
                random.nextBytes(key);
                lastKey = key;
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
                return rsa.doFinal(key);
            default:
                bound.add(sn);
                return ("BOUND " + sn).getBytes(StandardCharsets.US_ASCII);
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
