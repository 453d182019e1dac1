/*
 * Covers the connection lifecycle: TCP through a DeviceInfo, a link object built by the caller, an
 * encrypted connect carrying an RSA key pair, a connect to a server that never answers, and reader
 * switching, mode switching and reboot. rsaKeyPair builds key pairs whose private exponent has a
 * chosen byte length. This tests whether the encrypted connect copes with an exponent whose
 * two's-complement form gains a leading sign byte. Once the manager is disconnected, it refuses
 * commands with 9004.
 */
package com.tortebex.calderio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pax.gl.commhelper.impl.PaxGLComm;
import com.tortebex.calderio.TerminalTestBase;
import com.tortebex.calderio.device.DeviceInfo;
import com.tortebex.calderio.model.DataModel;
import com.tortebex.calderio.model.KcvInfo;
import com.tortebex.calderio.model.KeyInfo;
import com.tortebex.calderio.standin.Terminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPrivateCrtKeySpec;


@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends TerminalTestBase {

    /**
     * A 16-byte key whose bytes run 1 to 16, written as master key 1 and checked through its KCV.
     */
    static final byte[] KEY = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

    /**
     * A 2048-bit RSA key pair whose private exponent is 256 bytes long or, with topBitSet, has its
     * top bit set, so that a sign byte leads its two's-complement form: the generator's exponent
     * plus a multiple of lcm(p-1, q-1), as generators that work modulo (p-1)(q-1) give it.
     */
    static KeyPair rsaKeyPair(boolean topBitSet) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // Each pass draws a fresh pair; the loop ends only when a pair meets the requested shape.
        while (true) {
            KeyPair pair = generator.generateKeyPair();
            RSAPrivateCrtKey key = (RSAPrivateCrtKey) pair.getPrivate();
            BigInteger d = key.getPrivateExponent();
            // toByteArray returns bitLength/8 + 1 bytes, so 256 bytes means a bit length of 2040
            // to 2047. At 2048 bits the array grows to 257 bytes.
            if (d.toByteArray().length != 256) {
                continue;
            }
            if (!topBitSet) {
                return pair;
            }
            // Adding lambda keeps e·d ≡ 1 mod lambda, so d stays a working private exponent.
            BigInteger p1 = key.getPrimeP().subtract(BigInteger.ONE);
            BigInteger q1 = key.getPrimeQ().subtract(BigInteger.ONE);
            BigInteger lambda = p1.multiply(q1).divide(p1.gcd(q1));
            // Each step adds lambda until d reaches 2048 bits, where toByteArray needs a leading
            // zero sign byte.
            while (d.bitLength() < 2048) {
                d = d.add(lambda);
            }
            // d must stay below the modulus, or the pair is dropped and the loop draws again. The
            // CRT exponents need no change, because lambda is a multiple of both p-1 and q-1.
            if (d.compareTo(key.getModulus()) < 0) {
                return new KeyPair(pair.getPublic(), KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(
                        key.getModulus(), key.getPublicExponent(), d, key.getPrimeP(), key.getPrimeQ(),
                        key.getPrimeExponentP(), key.getPrimeExponentQ(), key.getCrtCoefficient())));
            }
        }
    }

    @Test
    public void connectsOverTcpAndDisconnects() {
        assertEquals(0, manager.connect(tcpDevice(), 5000));
        assertTrue(manager.isConnected());
        assertTrue(manager.isConnected(DeviceInfo.CommType.TCP));
        assertFalse(manager.isConnected(DeviceInfo.CommType.BLUETOOTH));
        assertEquals(DeviceInfo.CommType.TCP, manager.getConnectedDevice().getCommType());

        assertEquals(0, manager.disconnect(3000));

        assertFalse(manager.isConnected());
        assertNull(manager.getConnectedDevice());
        // Without a connection, a command is refused with 9004 rather than being sent.
        assertEquals(9004, manager.setData(DataModel.DataType.CONFIGURATION_DATA, new byte[]{1, 1, 1, 0},
                new ByteArrayOutputStream()));
    }

    @Test
    public void connectsThroughTheCallersOwnLink() {
        // The link comes from PaxGLComm rather than from a DeviceInfo, so the manager reports it
        // as CUSTOM_COMM instead of TCP.
        assertEquals(0, manager.connect(PaxGLComm.getInstance(RuntimeEnvironment.getApplication())
                .createTcpClient("127.0.0.1", server.getPort())));
        assertTrue(manager.isConnected(DeviceInfo.CommType.CUSTOM_COMM));
        assertEquals(0, manager.disconnect());
    }

    @Test
    public void encryptedConnectCarriesKeysUnderTheSessionKey() throws Exception {
        // Runs once with a 256-byte exponent and once with a sign-byte one. Each pass disconnects,
        // so the next pass starts with a fresh encrypted session.
        for (boolean topBitSet : new boolean[]{false, true}) {
            assertEquals(0, manager.connect(tcpDevice(), rsaKeyPair(topBitSet)));

            KeyInfo key = new KeyInfo((byte) 0, (byte) 0, (byte) Terminal.KEY_MASTER, (byte) 1, KEY);
            assertEquals(0, manager.writeKey(key, new KcvInfo((byte) 1, kcv(KEY)), 5));

            ByteArrayOutputStream info = new ByteArrayOutputStream();
            assertEquals(0, manager.getKeyInfo((byte) Terminal.KEY_MASTER, (byte) 1, info));
            // getKeyInfo for a master key yields just its KCV, which must match the key sent under
            // the session key.
            assertArrayEquals(kcv(KEY), info.toByteArray());
            assertEquals(0, manager.disconnect());
        }
    }

    @Test
    public void encryptedConnectToASilentTerminalFails() throws Exception {
        // Port 0 asks the system for a free port. The socket accepts but never replies, so the
        // encrypted handshake must give up after its 1000 ms timeout with 9010.
        try (ServerSocket silent = new ServerSocket(0)) {
            assertEquals(9010, manager.connect(PaxGLComm.getInstance(RuntimeEnvironment.getApplication())
                    .createTcpClient("127.0.0.1", silent.getLocalPort()), rsaKeyPair(false), 1000));
        }
    }

    @Test
    public void readerSwitchesAndReboot() {
        connect();
        assertEquals(0, manager.exReaderConnect());
        assertEquals(0, manager.exReaderDisconnect());
        assertEquals(0, manager.switchCommMode(DataModel.ProtocolType.USB));
        // The test terminal records the mode switch as an event; USB is expected as mode 1.
        assertEquals("[commMode 1]", terminal.getEvents().toString());

        assertEquals(0, manager.reboot());

        // The reboot's disconnect is observed without blocking, so the test polls for up to 3
        // seconds instead of checking at once.
        long deadline = System.currentTimeMillis() + 3000;
        while (manager.isConnected() && System.currentTimeMillis() < deadline) {
            Thread.yield();
        }
        assertFalse(manager.isConnected());
    }
}
