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
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;


@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends TerminalTestBase {

    static final byte[] KEY = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

    /** An RSA key pair whose private exponent is 256 bytes long, as the encrypted connect takes. */
    static KeyPair rsaKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair;
        do {
            pair = generator.generateKeyPair();
        } while (((RSAPrivateKey) pair.getPrivate()).getPrivateExponent().toByteArray().length != 256);
        return pair;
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
        assertEquals(9004, manager.setData(DataModel.DataType.CONFIGURATION_DATA, new byte[]{1, 1, 1, 0},
                new ByteArrayOutputStream()));
    }

    @Test
    public void connectsThroughTheCallersOwnLink() {
        assertEquals(0, manager.connect(PaxGLComm.getInstance(RuntimeEnvironment.getApplication())
                .createTcpClient("127.0.0.1", server.getPort())));
        assertTrue(manager.isConnected(DeviceInfo.CommType.CUSTOM_COMM));
        assertEquals(0, manager.disconnect());
    }

    @Test
    public void encryptedConnectCarriesKeysUnderTheSessionKey() throws Exception {
        assertEquals(0, manager.connect(tcpDevice(), rsaKeyPair()));

        KeyInfo key = new KeyInfo((byte) 0, (byte) 0, (byte) Terminal.KEY_MASTER, (byte) 1, KEY);
        assertEquals(0, manager.writeKey(key, new KcvInfo((byte) 1, kcv(KEY)), 5));

        ByteArrayOutputStream info = new ByteArrayOutputStream();
        assertEquals(0, manager.getKeyInfo((byte) Terminal.KEY_MASTER, (byte) 1, info));
        assertArrayEquals(kcv(KEY), info.toByteArray());
    }

    @Test
    public void readerSwitchesAndReboot() {
        connect();
        assertEquals(0, manager.exReaderConnect());
        assertEquals(0, manager.exReaderDisconnect());
        assertEquals(0, manager.switchCommMode(DataModel.ProtocolType.USB));
        assertEquals("[commMode 1]", terminal.getEvents().toString());

        assertEquals(0, manager.reboot());

        long deadline = System.currentTimeMillis() + 3000;
        while (manager.isConnected() && System.currentTimeMillis() < deadline) {
            Thread.yield();
        }
        assertFalse(manager.isConnected());
    }
}
