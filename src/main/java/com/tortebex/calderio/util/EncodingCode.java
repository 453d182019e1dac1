/*
 * Converts between three hex spellings of the same characters: a CP1256 byte, its four-digit
 * Unicode code point and its UTF-8 byte sequence. Each constant holds one row of that table. A
 * static block indexes every row by each of the three columns, so the lookup methods can go from
 * CP1256 or Unicode to UTF-8, and from UTF-8 back to CP1256. Rows exist only for CP1256 bytes 80
 * to ff. Every miss, null or malformed argument returns an empty string instead of throwing.
 * Unicode to CP1256 can be done by chaining getUtf8ByUnicode into getCp1256ByUtf8.
 */
package com.tortebex.calderio.util;

import java.util.HashMap;
import java.util.Map;

public enum EncodingCode {
    /**
     * For the Convert between the <code>CP1256</code>,<code>UNICODE</code>, <code>UTF-8</code>.</p>
     */

    CP80("80", "20ac", "e282ac"),
    /**
     * The columns are the CP1256 code as two lowercase hex digits, the Unicode code point as four
     * lowercase hex digits and the UTF-8 bytes as four or six lowercase hex digits, all without
     * spaces. The CP1256 and UTF-8 pairs repeat those in Cp1256Code, so a row changed here no
     * longer matches that enum unless it is changed there too.
     */
    CP81("81", "067e", "d9be"),
    CP82("82", "201a", "e2809a"),
    CP83("83", "0192", "c692"),
    CP84("84", "201e", "e2809e"),
    CP85("85", "2026", "e280a6"),
    CP86("86", "2020", "e280a0"),
    CP87("87", "2021", "e280a1"),
    CP88("88", "02c6", "cb86"),
    CP89("89", "2030", "e280b0"),
    CP8A("8a", "0679", "d9b9"),
    CP8B("8b", "2039", "e280b9"),
    CP8C("8c", "0152", "c592"),
    CP8D("8d", "0686", "da86"),
    CP8E("8e", "0698", "da98"),
    CP8F("8f", "0688", "da88"),

    CP90("90", "06af", "daaf"),
    CP91("91", "2018", "e28098"),
    CP92("92", "2019", "e28099"),
    CP93("93", "201c", "e2809c"),
    CP94("94", "201d", "e2809d"),
    CP95("95", "2022", "e280a2"),
    CP96("96", "2013", "e28093"),
    CP97("97", "2014", "e28094"),
    CP98("98", "06a9", "daa9"),
    CP99("99", "2122", "e284a2"),
    CP9A("9a", "0691", "da91"),
    CP9B("9b", "203a", "e280ba"),
    CP9C("9c", "0153", "c593"),
    CP9D("9d", "200c", "e2808c"),
    CP9E("9e", "200d", "e2808d"),
    CP9F("9f", "06ba", "daba"),

    CPA0("a0", "00a0", "c2a0"),
    CPA1("a1", "060c", "d88c"),
    CPA2("a2", "00a2", "c2a2"),
    CPA3("a3", "00a3", "c2a3"),
    CPA4("a4", "00a4", "c2a4"),
    CPA5("a5", "00a5", "c2a5"),
    CPA6("a6", "00a6", "c2a6"),
    CPA7("a7", "00a7", "c2a7"),
    CPA8("a8", "00a8", "c2a8"),
    CPA9("a9", "00a9", "c2a9"),
    CPAA("aa", "06be", "dabe"),
    CPAB("ab", "00ab", "c2ab"),
    CPAC("ac", "00ac", "c2ac"),
    CPAD("ad", "00ad", "c2ad"),
    CPAE("ae", "00ae", "c2ae"),
    CPAF("af", "00af", "c2af"),

    CPB0("b0", "00b0", "c2b0"),
    CPB1("b1", "00b1", "c2b1"),
    CPB2("b2", "00b2", "c2b2"),
    CPB3("b3", "00b3", "c2b3"),
    CPB4("b4", "00b4", "c2b4"),
    CPB5("b5", "00b5", "c2b5"),
    CPB6("b6", "00b6", "c2b6"),
    CPB7("b7", "00b7", "c2b7"),
    CPB8("b8", "00b8", "c2b8"),
    CPB9("b9", "00b9", "c2b9"),
    CPBA("ba", "061b", "d89b"),
    CPBB("bb", "00bb", "c2bb"),
    CPBC("bc", "00bc", "c2bc"),
    CPBD("bd", "00bd", "c2bd"),
    CPBE("be", "00be", "c2be"),
    CPBF("bf", "061f", "d89f"),

    CPC0("c0", "06c1", "db81"),
    CPC1("c1", "0621", "d8a1"),
    CPC2("c2", "0622", "d8a2"),
    CPC3("c3", "0623", "d8a3"),
    CPC4("c4", "0624", "d8a4"),
    CPC5("c5", "0625", "d8a5"),
    CPC6("c6", "0626", "d8a6"),
    CPC7("c7", "0627", "d8a7"),
    CPC8("c8", "0628", "d8a8"),
    CPC9("c9", "0629", "d8a9"),
    CPCA("ca", "062a", "d8aa"),
    CPCB("cb", "062b", "d8ab"),
    CPCC("cc", "062c", "d8ac"),
    CPCD("cd", "062d", "d8ad"),
    CPCE("ce", "062e", "d8ae"),
    CPCF("cf", "062f", "d8af"),

    CPD0("d0", "0630", "d8b0"),
    CPD1("d1", "0631", "d8b1"),
    CPD2("d2", "0632", "d8b2"),
    CPD3("d3", "0633", "d8b3"),
    CPD4("d4", "0634", "d8b4"),
    CPD5("d5", "0635", "d8b5"),
    CPD6("d6", "0636", "d8b6"),
    CPD7("d7", "00d7", "c397"),
    CPD8("d8", "0637", "d8b7"),
    CPD9("d9", "0638", "d8b8"),
    CPDA("da", "0639", "d8b9"),
    CPDB("db", "063a", "d8ba"),
    CPDC("dc", "0640", "d980"),
    CPDD("dd", "0641", "d981"),
    CPDE("de", "0642", "d982"),
    CPDF("df", "0643", "d983"),

    CPE0("e0", "00e0", "c3a0"),
    CPE1("e1", "0644", "d984"),
    CPE2("e2", "00e2", "c3a2"),
    CPE3("e3", "0645", "d985"),
    CPE4("e4", "0646", "d986"),
    CPE5("e5", "0647", "d987"),
    CPE6("e6", "0648", "d988"),
    CPE7("e7", "00e7", "c3a7"),
    CPE8("e8", "00e8", "c3a8"),
    CPE9("e9", "00e9", "c3a9"),
    CPEA("ea", "00ea", "c3aa"),
    CPEB("eb", "00eb", "c3ab"),
    CPEC("ec", "0649", "d989"),
    CPED("ed", "064a", "d98a"),
    CPEE("ee", "00ee", "c3ae"),
    CPEF("ef", "00ef", "c3af"),

    CPF0("f0", "064b", "d98b"),
    CPF1("f1", "064c", "d98c"),
    CPF2("f2", "064d", "d98d"),
    CPF3("f3", "064e", "d98e"),
    CPF4("f4", "00f4", "c3b4"),
    CPF5("f5", "064f", "d98f"),
    CPF6("f6", "0650", "d990"),
    CPF7("f7", "00f7", "c3b7"),
    CPF8("f8", "0651", "d991"),
    CPF9("f9", "00f9", "c3b9"),
    CPFA("fa", "0652", "d992"),
    CPFB("fb", "00fb", "c3bb"),
    CPFC("fc", "00fc", "c3bc"),
    CPFD("fd", "200e", "e2808e"),
    CPFE("fe", "200f", "e2808f"),
    CPFF("ff", "06d2", "db92");

    /**
     * Three indexes over the same constants, one per column. Keys keep the table's lowercase
     * spelling, so uppercase input never matches.
     */
    private static final Map<String, EncodingCode> cp1256CodeMap = new HashMap<>();

    private static final Map<String, EncodingCode> unicodeMap = new HashMap<>();

    private static final Map<String, EncodingCode> utf8Map = new HashMap<>();

    static {
        // All three maps are filled in one pass when the class is first used. If two rows shared a
        // key in one column, the later row would replace the earlier one in that map.
        for (EncodingCode encodingCode : EncodingCode.values()) {
            cp1256CodeMap.put(encodingCode.getCp1256Code(), encodingCode);
            unicodeMap.put(encodingCode.getUnicode(), encodingCode);
            utf8Map.put(encodingCode.getUtf8Code(), encodingCode);
        }
    }

    private String cp1256Code;
    private String unicode;
    private String utf8Code;

    /**
     * Arguments are stored as given and nothing checks their length or case, so a new row must
     * follow the table's format or its lookups will miss.
     */
    EncodingCode(String cp1256Code, String unicode, String utf8Code) {
        this.cp1256Code = cp1256Code;
        this.unicode = unicode;
        this.utf8Code = utf8Code;
    }

    public String getCp1256Code() {
        return this.cp1256Code;
    }


    public String getUnicode() {
        return this.unicode;
    }

    public String getUtf8Code() {
        return this.utf8Code;
    }

    /**
     * get UTF-8 string from a given CP1256 code, the CP1256 code should be string without space,like:"01" not "0 1".
     *
     * @param cp1256Code string of cp1256 value
     * @return string of equals utf-8 value
     */
    public static String getUtf8ByCp1256Code(String cp1256Code) {
        // The length check accepts only one byte written as two hex digits. Example: "e1" returns
        // "d984", while "E1", "e" or "7f" return the empty string.
        if (cp1256Code == null || cp1256Code.length() != 2) {
            return "";
        }
        EncodingCode encodingCode = cp1256CodeMap.get(cp1256Code);
        if (encodingCode == null) {
            return "";
        }
        return encodingCode.getUtf8Code();
    }

    /**
     * get UTF-8 string from a given unicode, the unicode should be string without space,like:"0632" not " 0632".
     *
     * @param unicode string of unicode value
     * @return string of equals utf-8 value
     */
    public static String getUtf8ByUnicode(String unicode) {
        // Only four-digit code points pass, so leading zeros are required. "0644" returns "d984"
        // but "644" is rejected here. "0041" passes the check but has no row, so it also returns
        // the empty string.
        if (unicode == null || unicode.length() != 4) {
            return "";
        }
        EncodingCode encodingCode = unicodeMap.get(unicode);
        if (encodingCode == null) {
            return "";
        }
        return encodingCode.getUtf8Code();
    }

    /**
     * get cp1256 string from a given utf-8 code, the utf-8 code should be string without space.
     *
     * @param utf8Code string of utf-8 value
     * @return string of equals cp1256 value
     */
    public static String getCp1256ByUtf8(String utf8Code) {
        // Unlike the other two lookups there is no length check, so the whole string must equal
        // one table value. Example: "d984" returns "e1", while "d9 84", "D984" or an empty
        // argument return the empty string.
        if (utf8Code == null) {
            return "";
        }
        EncodingCode encodingCode = utf8Map.get(utf8Code);
        if (encodingCode == null) {
            return "";
        }
        return encodingCode.getCp1256Code();
    }

}
