package com.tortebex.calderio.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Hex conversions between byte arrays and strings of digits, plus whole-stream reading.
 */
public class HexUtils {

    /**
     * Hex digits
     */
    private static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * Convert a byte array to a String of hexadecimal digits
     *
     * @param bytes
     *            The value
     * @return The value as a String of hexadecimal digits
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        final StringBuilder result = new StringBuilder(2 * bytes.length);
        for (byte b : bytes) {
            // Masking before the unsigned shift keeps a negative byte's index in 0..15, e.g.
            // (byte) 0xA5 gives "A5".
            result.append(HEX_DIGITS[(0xF0 & b) >>> 4]);
            result.append(HEX_DIGITS[(0x0F & b)]);
        }
        return result.toString();
    }

    /**
     * <p>将数组前len个字节转换为16进制字符串</p>
     */
    public static String bytesToHexWithLength(byte[] source,int len){
        if (source == null){
            return null;
        }
        // len must not exceed source.length, or the loop throws ArrayIndexOutOfBoundsException.
        final StringBuilder result = new StringBuilder(2 * len);
        for ( int i = 0; i < len; i++){
            result.append(HEX_DIGITS[(0xF0 & source[i]) >>> 4]);
            result.append(HEX_DIGITS[0x0F & source[i]]);
        }
        return result.toString();
    }

    /**
     * Turn an ASCII character that is an HEX digit into its integer value
     *
     * @param b
     *            The ASCII character
     * @return The integer value
     */
    private static int hexDigitValue(byte b) {
        // Nothing is rejected. '0'-'9', 'a'-'f' and 'A'-'F' give 0..15, e.g. 'c' gives 12. Other
        // characters give values outside that range.
        if (b >= 'a' && b <= 'z') {
            return b - 'a' + 10;
        }
        if (b >= 'A' && b <= 'Z') {
            return b - 'A' + 10;
        }
        return b - '0';
    }

    /**
     * Blocks until the end of the stream and leaves the stream open for the caller to close.
     */
    public static byte[] readStream(InputStream input) throws IOException{
        // Read the whole stream, or empty.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while (true) {
            read = input.read(buffer);
            if (-1 == read) {
                break;
            }
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * 将字符串按照16进制规则转为byte数组
     *
     * @param hex 8011020002
     * @return 80 11 02 00 02
     */
    public static byte[] hexToBytes(String hex){
        // An odd length gets a leading zero, so "ABC" becomes "0ABC" and yields 0x0A 0xBC.
        if ( hex.length() % 2 != 0){
            hex = "0" + hex;
        }
        int noOfBytes = hex.length();
        // After padding the length is even, so this only leaves 0 as 0 and an empty string returns
        // an empty array.
        if (noOfBytes >= 2){
            noOfBytes /= 2;
        }
        byte[] bytes = new byte[noOfBytes];
        // Default-charset bytes match ASCII for hex digits.
        byte[] hexBytes = hex.getBytes();

        for ( int i = 0; i < hex.length()/2; i++){
            bytes[i] = (byte)((hexDigitValue(hexBytes[2*i]) << 4) + hexDigitValue(hexBytes[2*i+1]));
        }

        return bytes;
    }
}
