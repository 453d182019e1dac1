/*
 * Clears the static singletons of CaldeRioSdkManager, its core and CaldeRioClient by reflection
 * before each test, so no state carries over from an earlier test. After each test it closes any
 * open link and shuts the server. Helpers build a TCP DeviceInfo for the server, a sample card,
 * and the 3DES and key check value math that key tests compare against.
 */
package com.tortebex.calderio;

import com.tortebex.calderio.api.CaldeRioSdkManager;
import com.tortebex.calderio.device.DeviceInfo;
import com.tortebex.calderio.standin.Card;
import com.tortebex.calderio.standin.Terminal;
import com.tortebex.calderio.standin.TerminalServer;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.bft.CaldeRioClient;

/**
 * Starts the terminal stand-in on a loopback port and a fresh manager on this test's application.
 */
public abstract class TerminalTestBase {

    protected Terminal terminal;
    protected TerminalServer server;
    protected CaldeRioSdkManager manager;

    @Before
    public void startTerminal() throws Exception {
        // These must be cleared before getInstance runs, or it could return the manager built on
        // an earlier test's application.
        ReflectionHelpers.setStaticField(CaldeRioSdkManager.class, "instance", null);
        ReflectionHelpers.setStaticField(CaldeRioSdkManager.class, "core", null);
        ReflectionHelpers.setStaticField(CaldeRioClient.class, "instance", null);
        terminal = new Terminal();
        // Port 0 is passed here; tcpDevice takes the port from getPort instead.
        server = new TerminalServer(terminal, 0);
        manager = CaldeRioSdkManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopTerminal() throws Exception {
        // Only a connected manager is disconnected, so tests that never connect skip this step.
        if (manager.isConnected()) {
            manager.disconnect();
        }
        server.close();
    }

    protected DeviceInfo tcpDevice() {
        // The port goes into the identifier string as well as the ip and port fields.
        DeviceInfo device = new DeviceInfo(DeviceInfo.CommType.TCP, "terminal", "127.0.0.1:" + server.getPort());
        device.setIp("127.0.0.1");
        device.setPort(server.getPort());
        return device;
    }

    /** A Visa test card with one application, PIN 1234, a stripe, a chip and a Mifare part. */
    protected static Card card() {
        Card card = new Card();
        card.pan = "4111111111111111";
        card.expiry = "2812";
        card.pin = "1234";
        card.track1 = "B4111111111111111^TEST/CARD^2812101";
        card.track2 = "4111111111111111=2812101";
        card.atr = new byte[]{0x3B, 0x65, 0x00, 0x00, (byte) 0x9C, 0x02, 0x01, 0x01};
        card.uid = new byte[]{0x11, 0x22, 0x33, 0x44};
        // keyA is six 0xFF bytes, and keyB runs from 1 to 6.
        card.keyA = new byte[]{-1, -1, -1, -1, -1, -1};
        card.keyB = new byte[]{1, 2, 3, 4, 5, 6};
        card.apps.put("VISA CREDIT", "A0000000031010");
        return card;
    }

    /** 3DES ECB without padding, a 16-byte key taken as K1 K2 K1. */
    protected static byte[] tdes(byte[] key, byte[] data, boolean encrypt) throws Exception {
        // copyOf pads to 24 bytes with zeros, then the first 8 key bytes overwrite bytes 16-23;
        // for a 16-byte key this gives K1 K2 K1.
        byte[] k24 = Arrays.copyOf(key, 24);
        System.arraycopy(key, 0, k24, 16, 8);
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k24, "DESede"));
        // With NoPadding, data must be a multiple of 8 bytes, or doFinal throws.
        return cipher.doFinal(data);
    }

    /** The key check value: the first 3 bytes of 3DES of zeros. */
    protected static byte[] kcv(byte[] key) throws Exception {
        // Encrypts one 8-byte block of zeros and keeps bytes 0-2.
        return Arrays.copyOf(tdes(key, new byte[8], true), 3);
    }

    protected void connect() {
        // connect must return 0, the success code.
        org.junit.Assert.assertEquals(0, manager.connect(tcpDevice()));
    }
}
