package com.tortebex.calderio.util.tlv;

import com.pax.gl.utils.impl.Convert;
import com.tortebex.calderio.model.DataModel;
import com.tortebex.calderio.model.TLVDataObject;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Tag, length, value lists. Configuration data has fixed 2-byte tags; transaction data has EMV
 * (BER) tags. Lengths are BER: one byte below 0x80, else 0x81 or 0x82 and one or two length bytes.
 */
public class TLVUtils {

    public static byte[] calcLengthLen(int valueLen) {
        if (valueLen < 0x80) {
            return new byte[]{(byte) valueLen};
        }
        if (valueLen <= 0xFF) {
            return new byte[]{(byte) 0x81, (byte) valueLen};
        }
        return new byte[]{(byte) 0x82, (byte) (valueLen >> 8), (byte) valueLen};
    }

    /**
     * Reads the list; stops at the first item that does not fit.
     */
    public static ArrayList<TLVDataObject> unpackTLVs(DataModel.DataType dataType, byte[] data) {
        ArrayList<TLVDataObject> list = new ArrayList<>();
        int pos = 0;
        while (pos < data.length) {
            int tagStart = pos;
            if (dataType == DataModel.DataType.CONFIGURATION_DATA) {
                pos += 2;
            } else {
                if ((data[pos++] & 0x1F) == 0x1F) {
                    while (pos < data.length && (data[pos++] & 0x80) != 0) {
                        // more tag bytes follow
                    }
                }
            }
            if (pos >= data.length) {
                break;
            }
            byte[] tag = Arrays.copyOfRange(data, tagStart, pos);
            int len = data[pos++] & 0xFF;
            if (len > 0x80) {
                int count = len & 0x7F;
                if (count > 2 || pos + count > data.length) {
                    break;
                }
                len = 0;
                for (int i = 0; i < count; i++) {
                    len = (len << 8) | (data[pos++] & 0xFF);
                }
            }
            if (pos + len > data.length) {
                break;
            }
            list.add(new TLVDataObject(tag, Arrays.copyOfRange(data, pos, pos + len)));
            pos += len;
        }
        return list;
    }

    /**
     * @return the item as hex text: tag, length, value
     */
    public static String packTLV(TLVDataObject tlv) {
        byte[] len = calcLengthLen(tlv.getValue().length);
        byte[] item = new byte[tlv.getTag().length + len.length + tlv.getValue().length];
        System.arraycopy(tlv.getTag(), 0, item, 0, tlv.getTag().length);
        System.arraycopy(len, 0, item, tlv.getTag().length, len.length);
        System.arraycopy(tlv.getValue(), 0, item, tlv.getTag().length + len.length, tlv.getValue().length);
        return Convert.bcdToStr(item);
    }
}
