package com.tortebex.calderio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.pax.gl.utils.impl.Convert;
import com.tortebex.calderio.TerminalTestBase;
import com.tortebex.calderio.model.KcvInfo;
import com.tortebex.calderio.model.KeyInfo;
import com.tortebex.calderio.standin.Card;
import com.tortebex.calderio.standin.Terminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PinAndCryptoTest extends TerminalTestBase {

    /**
     * Writes a clear key of the given type into slot 1, with check mode 0 and an empty check
     * value, and fails the test unless the write returns 0.
     */
    private void writeClearKey(int type, byte[] key) {
        assertEquals(0, manager.writeKey(new KeyInfo((byte) 0, (byte) 0, (byte) type, (byte) 1, key),
                new KcvInfo((byte) 0, new byte[0]), 5));
    }

    @Test
    public void pinBlockIsFormatZeroUnderThePinKey() throws Exception {
        terminal.setCard(card());
        connect();
        writeClearKey(Terminal.KEY_PIN, KeysTest.PIN_KEY);
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        ByteArrayOutputStream ksn = new ByteArrayOutputStream();

        // The card set above supplies the PIN. The PAN comes in as a string here.
        assertEquals(0, manager.getPinBlock("4111111111111111", block, ksn));

        // PIN field 041234FFFFFFFFFF XOR PAN field 0000111111111111
        assertEquals("041225EEEEEEEEEE", Convert.bcdToStr(tdes(KeysTest.PIN_KEY, block.toByteArray(), false)));
    }

    @Test
    public void pinBlockUnderDukptCarriesTheKsn() {
        // The PAN is replaced so that the fixed DUKPT block below matches this card.
        Card card = card();
        card.pan = "4012345678909";
        terminal.setCard(card);
        connect();
        manager.writeTIK((byte) 1, (byte) 0, KeysTest.IPEK, KeysTest.KSN, new KcvInfo((byte) 0, new byte[0]), 5);
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        ByteArrayOutputStream ksn = new ByteArrayOutputStream();

        // With an empty PAN argument, the block is built from the card's own PAN.
        assertEquals(0, manager.getPinBlock(new byte[0], block, ksn));

        assertEquals("1B9C1845EB993A7A", Convert.bcdToStr(block.toByteArray()));
        // The KSN given back must equal the one loaded with the initial key.
        assertArrayEquals(KeysTest.KSN, ksn.toByteArray());
    }

    @Test
    public void dataIsEncryptedAndMacChangesWithTheData() throws Exception {
        connect();
        writeClearKey(Terminal.KEY_DATA, KeysTest.MASTER);
        writeClearKey(Terminal.KEY_MAC, KeysTest.PIN_KEY);
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();

        // Ten bytes are zero-padded to 16, two 3DES blocks, so the decrypted result is compared
        // with Arrays.copyOf to 16.
        assertEquals(0, manager.encryptData("0123456789".getBytes(), encrypted));
        assertArrayEquals(Arrays.copyOf("0123456789".getBytes(), 16), tdes(KeysTest.MASTER, encrypted.toByteArray(), false));

        ByteArrayOutputStream mac1 = new ByteArrayOutputStream();
        ByteArrayOutputStream mac2 = new ByteArrayOutputStream();
        ByteArrayOutputStream mac3 = new ByteArrayOutputStream();
        assertEquals(0, manager.calcMAC("amount=12.50".getBytes(), mac1));
        manager.calcMAC("amount=12.50".getBytes(), mac2);
        manager.calcMAC("amount=13.50".getBytes(), mac3);
        // The MAC is 8 bytes long and depends only on key and data. Equal input gives equal MACs,
        // and changing 12.50 to 13.50 changes the MAC.
        assertEquals(8, mac1.size());
        assertArrayEquals(mac1.toByteArray(), mac2.toByteArray());
        assertFalse(Arrays.equals(mac1.toByteArray(), mac3.toByteArray()));
    }

    @Test
    public void pedCaIsRecoveredThenRead() {
        connect();
        ByteArrayOutputStream ca = new ByteArrayOutputStream();
        // Slot 1 holds nothing before recovery, so a read fails with ERR_NOT_FOUND and the stream
        // stays empty.
        assertEquals(Terminal.ERR_NOT_FOUND, manager.PedCaRead((byte) 1, ca));
        ByteArrayOutputStream digest = new ByteArrayOutputStream();

        assertEquals(0, manager.PedCaRecover((byte) 1, (byte) 2, new byte[]{1, 2, 3}, digest));

        // Recovery writes a 20-byte digest, and a later read of slot 1 returns exactly the bytes
        // given to PedCaRecover.
        assertEquals(20, digest.size());
        assertEquals(0, manager.PedCaRead((byte) 1, ca));
        assertArrayEquals(new byte[]{1, 2, 3}, ca.toByteArray());
    }
}
