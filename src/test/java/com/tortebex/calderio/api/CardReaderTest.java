/*
 * Exercises the manager's three card readers against the test terminal: contactless detection with
 * Mifare value blocks and an APDU exchange, magnetic stripe reading, and contact chip power-up
 * with APDUs. Before each test, a card from card() is placed in the terminal and a connection is
 * made, so every test starts with a card present. Each test first expects ERR_READER_CLOSED from a
 * reader call made before that reader is opened. It then opens the reader, works it, and closes
 * it.
 */
package com.tortebex.calderio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.pax.gl.utils.impl.Convert;
import com.tortebex.calderio.TerminalTestBase;
import com.tortebex.calderio.model.icc.ApduReq;
import com.tortebex.calderio.model.icc.ApduResp;
import com.tortebex.calderio.model.mag.TrackData;
import com.tortebex.calderio.model.picc.EDetectMode;
import com.tortebex.calderio.model.picc.ELedStatus;
import com.tortebex.calderio.model.picc.EM1KeyType;
import com.tortebex.calderio.model.picc.EM1OperateType;
import com.tortebex.calderio.model.picc.EPiccRemoveMode;
import com.tortebex.calderio.model.picc.PiccApduRecv;
import com.tortebex.calderio.model.picc.PiccApduSend;
import com.tortebex.calderio.model.picc.PiccCardInfo;
import com.tortebex.calderio.standin.Card;
import com.tortebex.calderio.standin.Terminal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CardReaderTest extends TerminalTestBase {

    /**
     * An ISO 7816 SELECT-by-name command: header 00 A4 04 00, Lc 07, then a 7-byte AID. strToBcd
     * packs two hex digits per byte, so these 24 digits become 12 bytes; the right padding would
     * only matter for an odd digit count.
     */
    static final byte[] SELECT_VISA = Convert.strToBcd("00A4040007A0000000031010", Convert.EPaddingPosition.PADDING_RIGHT);

    private Card card;

    @Before
    public void presentCard() {
        // Kept in a field so tests can compare results with the card's own uid, keys, tracks and
        // ATR.
        card = card();
        terminal.setCard(card);
        connect();
    }

    /** A Mifare value block: value, ~value, value (little endian), then address, ~address twice. */
    private static byte[] valueBlock(int value, int address) {
        byte[] b = new byte[16];
        // The low byte goes first. For value 100 (0x64), bytes 0-3 and 8-11 are 64 00 00 00 and
        // bytes 4-7 are 9B FF FF FF; the byte cast keeps only the low 8 bits of each shift.
        for (int i = 0; i < 4; i++) {
            b[i] = b[i + 8] = (byte) (value >> (8 * i));
            b[i + 4] = (byte) ~(value >> (8 * i));
        }
        // For address 4, bytes 12 and 14 are 04 and bytes 13 and 15 are FB.
        b[12] = b[14] = (byte) address;
        b[13] = b[15] = (byte) ~address;
        return b;
    }

    @Test
    public void contactlessCardAndMifareBlocks() {
        assertEquals(Terminal.ERR_READER_CLOSED, manager.piccDetect(EDetectMode.MIFARE, new PiccCardInfo()));
        assertEquals(0, manager.piccOpen());
        PiccCardInfo info = new PiccCardInfo();
        assertEquals(0, manager.piccDetect(EDetectMode.MIFARE, info));
        // Detection must fill the serial info with exactly the card's uid.
        assertArrayEquals(card.uid, info.getSerialInfo());

        // The test expects a failure when key A's bytes are offered as key B, and success for the
        // same bytes as key A on block 4.
        assertEquals(Terminal.ERR_NOT_AUTHENTICATED, manager.piccM1Authority(EM1KeyType.KEY_B, (byte) 4, card.keyA, card.uid));
        assertEquals(0, manager.piccM1Authority(EM1KeyType.KEY_A, (byte) 4, card.keyA, card.uid));
        assertEquals(0, manager.piccM1WriteBlock((byte) 4, valueBlock(100, 4)));
        // Operands are little-endian: {25,0,0,0} adds 25 to block 4's 100 and writes 125 to block
        // 5, and the one-byte {5} then takes 5 from block 5 into block 6.
        assertEquals(0, manager.piccM1Operate(EM1OperateType.INCREMENT, (byte) 4, new byte[]{25, 0, 0, 0}, (byte) 5));
        assertEquals(0, manager.piccM1Operate(EM1OperateType.DECREMENT, (byte) 5, new byte[]{5}, (byte) 6));
        byte[] block = new byte[16];
        assertEquals(0, manager.piccM1ReadBlock((byte) 6, block));
        // The result is 120, and block 6 holds a value block whose address bytes name the
        // destination block (6), not the source.
        assertArrayEquals(valueBlock(120, 6), block);
        // On Mifare Classic, block 8 lies in the sector after blocks 4-7, so the earlier
        // authentication does not cover it.
        assertEquals(Terminal.ERR_NOT_AUTHENTICATED, manager.piccM1ReadBlock((byte) 8, block));

        // The receive object wraps a 256-byte buffer; getRecvLen says how much of it the exchange
        // filled.
        PiccApduRecv recv = new PiccApduRecv(new byte[256]);
        assertEquals(0, manager.piccCmdExchange(new PiccApduSend(SELECT_VISA), recv));
        // On the contactless path, the status word 9000 comes back as the last two bytes of the
        // data, after the 6F00 body.
        assertEquals("6F009000", Convert.bcdToStr(Arrays.copyOf(recv.getRecvData(), recv.getRecvLen())));
        assertEquals(0, manager.piccLight((byte) 1, ELedStatus.ON));
        assertEquals(0, manager.piccRemove(EPiccRemoveMode.REMOVE, (byte) 5));
        assertEquals(0, manager.piccClose());
    }

    @Test
    public void magneticStripe() {
        assertEquals(Terminal.ERR_READER_CLOSED, manager.msrSwiped());
        assertEquals(0, manager.msrOpen());
        // Status reports ERR_NO_CARD until msrSwiped is called, 0 after it, and ERR_NO_CARD again
        // after msrReset.
        assertEquals(Terminal.ERR_NO_CARD, manager.msrReadStatus());
        assertEquals(0, manager.msrSwiped());
        assertEquals(0, manager.msrReadStatus());
        TrackData t1 = new TrackData();
        TrackData t2 = new TrackData();
        TrackData t3 = new TrackData();

        assertEquals(0, manager.msrRead(t1, t2, t3));

        // Track bytes are decoded with the platform default charset before being compared with the
        // card's track strings.
        assertEquals(card.track2, new String(t2.getTrackData()));
        assertEquals(card.track1, new String(t1.getTrackData()));
        // Track 3 is expected to carry status 1 rather than data.
        assertEquals(1, t3.getStatus());
        assertEquals(0, manager.msrReset());
        assertEquals(Terminal.ERR_NO_CARD, manager.msrReadStatus());
        assertEquals(0, manager.msrClose());
    }

    @Test
    public void contactChip() {
        assertEquals(Terminal.ERR_READER_CLOSED, manager.iccDetect((byte) 0));
        assertEquals(0, manager.iccOpen((byte) 0));
        assertEquals(0, manager.iccDetect((byte) 0));
        // The ATR buffer is larger than needed, and only its first card.atr.length bytes are
        // compared.
        byte[] atr = new byte[34];
        assertEquals(0, manager.iccInit((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, atr));
        assertArrayEquals(card.atr, Arrays.copyOf(atr, card.atr.length));

        ApduReq select = new ApduReq(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00}, Convert.strToBcd("A0000000031010", Convert.EPaddingPosition.PADDING_RIGHT));
        ApduResp resp = new ApduResp();
        assertEquals(0, manager.iccCmdExchange((byte) 0, (byte) 30, select, resp));
        // Unlike the contactless exchange, the contact response keeps the status word apart: the
        // data is just 6F00 and SWA is 0x90.
        assertEquals("6F00", Convert.bcdToStr(resp.getData()));
        assertEquals((byte) 0x90, resp.getSwa());

        ApduReq other = new ApduReq(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00}, new byte[]{1, 2, 3});
        ApduResp status = new ApduResp();
        // Selecting an unknown AID still returns 0; the failure shows only in the status word 6A82
        // carried in the response.
        assertEquals(0, manager.iccCmdExchangeStatus((byte) 0, other, status));
        assertEquals("6A82", Convert.bcdToStr(new byte[]{status.getSwa(), status.getSwb()}));
        assertEquals(0, manager.iccClose((byte) 0));
    }
}
