/*
 * Exercises key loading on the test terminal, using the base class's kcv() and tdes() helpers to
 * compute expected values. Tests write a clear master key, then a PIN key encrypted under it, then
 * read the stored KCV back with getKeyInfo. A TIK is written with its KSN, and the KSN is
 * incremented. A random session key is fetched under a second master key. That session key is then
 * used to encrypt a new TIK.
 */
package com.tortebex.calderio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.pax.gl.utils.impl.Convert;
import com.tortebex.calderio.TerminalTestBase;
import com.tortebex.calderio.model.EncryptedSessionKey;
import com.tortebex.calderio.model.KcvInfo;
import com.tortebex.calderio.model.KeyInfo;
import com.tortebex.calderio.standin.Terminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class KeysTest extends TerminalTestBase {

    /**
     * Each key is 32 hex digits, giving a 16-byte key; the KSN's 20 digits give 10 bytes.
     */
    static final byte[] MASTER = Convert.strToBcd("0123456789ABCDEFFEDCBA9876543210", Convert.EPaddingPosition.PADDING_RIGHT);
    static final byte[] PIN_KEY = Convert.strToBcd("1111111111111111AAAAAAAAAAAAAAAA", Convert.EPaddingPosition.PADDING_RIGHT);
    static final byte[] IPEK = Convert.strToBcd("6AC292FAA1315B4D858AB3A3D7D5933A", Convert.EPaddingPosition.PADDING_RIGHT);
    static final byte[] KSN = Convert.strToBcd("FFFF9876543210E00001", Convert.EPaddingPosition.PADDING_RIGHT);

    /**
     * Returns the raw info bytes for a key slot, asserting the read succeeded.
     */
    private byte[] keyInfo(int type, int index) {
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        assertEquals(0, manager.getKeyInfo((byte) type, (byte) index, info));
        return info.toByteArray();
    }

    @Test
    public void keyWrittenUnderTheMasterKeyIsCheckedAndKept() throws Exception {
        connect();
        assertEquals(0, manager.writeKey(new KeyInfo((byte) 0, (byte) 0, (byte) Terminal.KEY_MASTER, (byte) 1, MASTER),
                new KcvInfo((byte) 1, kcv(MASTER)), 5));
        // The PIN key names master key 1 as its wrapping key and is sent encrypted with it (the
        // true flag selects encryption).
        KeyInfo pinKey = new KeyInfo((byte) Terminal.KEY_MASTER, (byte) 1, (byte) Terminal.KEY_PIN, (byte) 1,
                tdes(MASTER, PIN_KEY, true));

        // The KCV is checked against the unwrapped key: the master's KCV is refused with ERR_KCV,
        // and the PIN key's own clear KCV is accepted.
        assertEquals(Terminal.ERR_KCV, manager.writeKey(pinKey, new KcvInfo((byte) 1, kcv(MASTER)), 5));
        assertEquals(0, manager.writeKey(pinKey, new KcvInfo((byte) 1, kcv(PIN_KEY)), 5));

        assertArrayEquals(kcv(PIN_KEY), keyInfo(Terminal.KEY_PIN, 1));
    }

    @Test
    public void tikKsnIncreasesAndSessionKeyCarriesAnEncryptedTik() throws Exception {
        connect();
        assertEquals(0, manager.writeTIK((byte) 1, (byte) 0, IPEK, KSN, new KcvInfo((byte) 1, kcv(IPEK)), 5));
        // For a TIK, info bytes 3 to 12 hold the 10-byte KSN, and bytes 0 to 2 hold the KCV.
        assertArrayEquals(KSN, Arrays.copyOfRange(keyInfo(Terminal.KEY_TIK, 1), 3, 13));
        assertEquals(0, manager.increaseKSN((byte) 1));
        // One increment turns the final counter digit from 1 to 2.
        assertEquals("FFFF9876543210E00002", Convert.bcdToStr(Arrays.copyOfRange(keyInfo(Terminal.KEY_TIK, 1), 3, 13)));

        // A KcvInfo of mode 0 with an empty KCV asks for no check. The result is not asserted,
        // since this write only sets up master key 2.
        manager.writeKey(new KeyInfo((byte) 0, (byte) 0, (byte) Terminal.KEY_MASTER, (byte) 2, MASTER),
                new KcvInfo((byte) 0, new byte[0]), 5);
        EncryptedSessionKey session = new EncryptedSessionKey();
        assertEquals(0, manager.getRandSessionKey(2, (byte) Terminal.KEY_MASTER, (byte) 9, (byte) Terminal.KEY_DATA, 0, 5, session));
        // The session key comes back encrypted under master key 2, so decrypting it with MASTER
        // (false selects decryption) yields the clear key its KCV must match.
        byte[] sessionKey = tdes(MASTER, session.getSessionKey(), false);
        assertArrayEquals(kcv(sessionKey), session.getKcv());

        byte[] newIpek = Arrays.copyOf(PIN_KEY, 16);
        // The new IPEK travels encrypted under the session key, while its KCV is computed from the
        // clear key.
        assertEquals(0, manager.writeEncTIK((byte) 2, (byte) 0, tdes(sessionKey, newIpek, true), KSN,
                new KcvInfo((byte) 1, kcv(newIpek)), 5));
        assertArrayEquals(kcv(newIpek), Arrays.copyOf(keyInfo(Terminal.KEY_TIK, 2), 3));
    }
}
