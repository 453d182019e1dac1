/*
 * Covers the data commands in both forms: raw tag-length-value bytes for configuration data and
 * TLVDataObject lists for transaction data. It also covers BIN-table lookup and the Luhn check on
 * the card the terminal holds. In raw form, each item is a two-byte tag, a one-byte length and the
 * value. A get reply starts with a two-byte total length.
 */
package com.tortebex.calderio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.pax.gl.utils.impl.Convert;
import com.tortebex.calderio.TerminalTestBase;
import com.tortebex.calderio.model.DataModel;
import com.tortebex.calderio.model.TLVDataObject;
import com.tortebex.calderio.standin.Card;
import com.tortebex.calderio.standin.Terminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataTest extends TerminalTestBase {

    /**
     * Reads raw configuration data for the given tags, asserts success, and returns the reply as a
     * hex string for direct comparison.
     */
    private String get(byte[] tags) {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        assertEquals(0, manager.getData(DataModel.DataType.CONFIGURATION_DATA, tags, got));
        return Convert.bcdToStr(got.toByteArray());
    }

    @Test
    public void tlvListsSetAreGotBack() {
        connect();
        List<TLVDataObject> items = Arrays.asList(new TLVDataObject(new byte[]{(byte) 0x9F, 0x02}, new byte[]{0, 0, 0, 0, 0x10, 0}),
                new TLVDataObject(new byte[]{0x5F, 0x2A}, new byte[]{0x09, 0x78}));
        assertEquals(0, manager.setData(DataModel.DataType.TRANSACTION_DATA, items, new ByteArrayOutputStream()));
        List<TLVDataObject> got = new ArrayList<>();

        // Three tags are asked for in a different order than they were set, and 9F03 was never
        // set. The test expects two items back, in the order asked, with the unknown tag left out.
        assertEquals(0, manager.getData(DataModel.DataType.TRANSACTION_DATA,
                Arrays.asList(new byte[]{0x5F, 0x2A}, new byte[]{(byte) 0x9F, 0x02}, new byte[]{(byte) 0x9F, 0x03}), got));

        assertEquals(2, got.size());
        assertArrayEquals(new byte[]{0x5F, 0x2A}, got.get(0).getTag());
        assertArrayEquals(new byte[]{0x09, 0x78}, got.get(0).getValue());
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0x10, 0}, got.get(1).getValue());
    }

    @Test
    public void replaceChangesOnlyTagsThatExist() {
        connect();
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        // Tag 02 01 with length 1 and value 11. The replacement is the same tag with length 2 and
        // value 22 33, so the stored length changes too.
        assertEquals(0, manager.setData(DataModel.DataType.CONFIGURATION_DATA, new byte[]{0x02, 0x01, 1, 0x11}, response));
        assertEquals(0, manager.replaceData(DataModel.DataType.CONFIGURATION_DATA, new byte[]{0x02, 0x01, 2, 0x22, 0x33}, response));
        // Length 0005 counts the 5 item bytes that follow: 02 01 (tag), 02 (length), 22 33
        // (value).
        assertEquals("0005" + "02010222" + "33", get(new byte[]{0x02, 0x01}));

        // Replacing a tag that was never set fails with ERR_NO_TAG and does not add it, so a later
        // get returns only the zero length 0000.
        assertEquals(Terminal.ERR_NO_TAG, manager.replaceData(DataModel.DataType.CONFIGURATION_DATA,
                new byte[]{0x02, 0x02, 1, 0x44}, response));
        assertEquals("0000", get(new byte[]{0x02, 0x02}));
    }

    @Test
    public void binIndexAndLuhnOnTheHeldCard() {
        Card card = card();
        terminal.setCard(card);
        connect();
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        byte[] table = "4=01;41=02;5=03".getBytes();
        // The item is tag 01 60, then a single length byte (15 for this table), then the table
        // text. A table longer than 255 bytes would not fit that byte. The set's return code is
        // not checked.
        byte[] item = new byte[3 + table.length];
        item[0] = 0x01;
        item[1] = 0x60;
        item[2] = (byte) table.length;
        System.arraycopy(table, 0, item, 3, table.length);
        manager.setData(DataModel.DataType.CONFIGURATION_DATA, item, response);

        ByteArrayOutputStream index = new ByteArrayOutputStream();
        // The PAN starts with both 4 and 41, and the expected index is 02, so the longer matching
        // prefix wins. A PAN with no matching prefix gives ERR_NOT_FOUND.
        assertEquals(0, manager.getCardBinIndex("4111111111111111".getBytes(), index));
        assertEquals("02", Convert.bcdToStr(index.toByteArray()));
        assertEquals(Terminal.ERR_NOT_FOUND, manager.getCardBinIndex("6011000000000004".getBytes(), new ByteArrayOutputStream()));

        // checkCardLuhn takes no PAN; it checks the Card held by the terminal. Changing card.pan
        // afterwards affects the next check. For 4111111111111111, doubling every second digit
        // from the right gives 8 + 7×2 = 22, and the other eight 1s add 8, for a total of 30.
        // Changing the last digit to 2 makes the total 31, which fails.
        assertEquals(0, manager.checkCardLuhn());
        card.pan = "4111111111111112";
        assertEquals(Terminal.ERR_LUHN, manager.checkCardLuhn());
    }
}
