/*
 * Looks up the UTF-8 byte sequence for a CP1256 byte, both written as hex strings. Each constant
 * pairs the two codes. When the enum class is first used, a static block loads every constant into
 * a map keyed by the CP1256 code, and getUtf8ByCp1256Code reads that map. Only bytes 80 to ff have
 * entries, so codes below 80 and unknown input return an empty string. EncodingCode holds the same
 * pairs plus a Unicode column, with lookups in both directions.
 */
package com.tortebex.calderio.util;

import java.util.HashMap;
import java.util.Map;

public enum Cp1256Code {
    /**
     * For the Convert between the <code>CP1256</code> and <code>UTF-8</code>.</p>
     */

    CP80("80", "e282ac"),
    /**
     * Keys are lowercase and two hex digits long, one per constant from 80 to ff. Values are the
     * UTF-8 bytes as lowercase hex with no separators, four characters long for two-byte sequences
     * and six for three-byte ones.
     */
    CP81("81", "d9be"),
    CP82("82", "e2809a"),
    CP83("83", "c692"),
    CP84("84", "e2809e"),
    CP85("85", "e280a6"),
    CP86("86", "e280a0"),
    CP87("87", "e280a1"),
    CP88("88", "cb86"),
    CP89("89", "e280b0"),
    CP8A("8a", "d9b9"),
    CP8B("8b", "e280b9"),
    CP8C("8c", "c592"),
    CP8D("8d", "da86"),
    CP8E("8e", "da98"),
    CP8F("8f", "da88"),

    CP90("90", "daaf"),
    CP91("91", "e28098"),
    CP92("92", "e28099"),
    CP93("93", "e2809c"),
    CP94("94", "e2809d"),
    CP95("95", "e280a2"),
    CP96("96", "e28093"),
    CP97("97", "e28094"),
    CP98("98", "daa9"),
    CP99("99", "e284a2"),
    CP9A("9a", "da91"),
    CP9B("9b", "e280ba"),
    CP9C("9c", "c593"),
    CP9D("9d", "e2808c"),
    CP9E("9e", "e2808d"),
    CP9F("9f", "daba"),

    CPA0("a0", "c2a0"),
    CPA1("a1", "d88c"),
    CPA2("a2", "c2a2"),
    CPA3("a3", "c2a3"),
    CPA4("a4", "c2a4"),
    CPA5("a5", "c2a5"),
    CPA6("a6", "c2a6"),
    CPA7("a7", "c2a7"),
    CPA8("a8", "c2a8"),
    CPA9("a9", "c2a9"),
    CPAA("aa", "dabe"),
    CPAB("ab", "c2ab"),
    CPAC("ac", "c2ac"),
    CPAD("ad", "c2ad"),
    CPAE("ae", "c2ae"),
    CPAF("af", "c2af"),

    CPB0("b0", "c2b0"),
    CPB1("b1", "c2b1"),
    CPB2("b2", "c2b2"),
    CPB3("b3", "c2b3"),
    CPB4("b4", "c2b4"),
    CPB5("b5", "c2b5"),
    CPB6("b6", "c2b6"),
    CPB7("b7", "c2b7"),
    CPB8("b8", "c2b8"),
    CPB9("b9", "c2b9"),
    CPBA("ba", "d89b"),
    CPBB("bb", "c2bb"),
    CPBC("bc", "c2bc"),
    CPBD("bd", "c2bd"),
    CPBE("be", "c2be"),
    CPBF("bf", "d89f"),

    CPC0("c0", "db81"),
    CPC1("c1", "d8a1"),
    CPC2("c2", "d8a2"),
    CPC3("c3", "d8a3"),
    CPC4("c4", "d8a4"),
    CPC5("c5", "d8a5"),
    CPC6("c6", "d8a6"),
    CPC7("c7", "d8a7"),
    CPC8("c8", "d8a8"),
    CPC9("c9", "d8a9"),
    CPCA("ca", "d8aa"),
    CPCB("cb", "d8ab"),
    CPCC("cc", "d8ac"),
    CPCD("cd", "d8ad"),
    CPCE("ce", "d8ae"),
    CPCF("cf", "d8af"),

    CPD0("d0", "d8b0"),
    CPD1("d1", "d8b1"),
    CPD2("d2", "d8b2"),
    CPD3("d3", "d8b3"),
    CPD4("d4", "d8b4"),
    CPD5("d5", "d8b5"),
    CPD6("d6", "d8b6"),
    CPD7("d7", "c397"),
    CPD8("d8", "d8b7"),
    CPD9("d9", "d8b8"),
    CPDA("da", "d8b9"),
    CPDB("db", "d8ba"),
    CPDC("dc", "d980"),
    CPDD("dd", "d981"),
    CPDE("de", "d982"),
    CPDF("df", "d983"),

    CPE0("e0", "c3a0"),
    CPE1("e1", "d984"),
    CPE2("e2", "c3a2"),
    CPE3("e3", "d985"),
    CPE4("e4", "d986"),
    CPE5("e5", "d987"),
    CPE6("e6", "d988"),
    CPE7("e7", "c3a7"),
    CPE8("e8", "c3a8"),
    CPE9("e9", "c3a9"),
    CPEA("ea", "c3aa"),
    CPEB("eb", "c3ab"),
    CPEC("ec", "d989"),
    CPED("ed", "d98a"),
    CPEE("ee", "c3ae"),
    CPEF("ef", "c3af"),

    CPF0("f0", "d98b"),
    CPF1("f1", "d98c"),
    CPF2("f2", "d98d"),
    CPF3("f3", "d98e"),
    CPF4("f4", "c3b4"),
    CPF5("f5", "d98f"),
    CPF6("f6", "d990"),
    CPF7("f7", "c3b7"),
    CPF8("f8", "d991"),
    CPF9("f9", "c3b9"),
    CPFA("fa", "d992"),
    CPFB("fb", "c3bb"),
    CPFC("fc", "c3bc"),
    CPFD("fd", "e2808e"),
    CPFE("fe", "e2808f"),
    CPFF("ff", "db92");

    /**
     * Filled once in the static block below and only read afterwards. Its keys are the lowercase
     * CP1256 hex codes, so lookups are case sensitive.
     */
    private static final Map<String, Cp1256Code> cp1256CodeMap = new HashMap<>();

    static {
        // Enum constants are created before this block runs, so values() already returns every
        // entry here.
        for (Cp1256Code code : Cp1256Code.values()) {
            cp1256CodeMap.put(code.getCp1256Code(), code);
        }
    }

    private String cp1256Code;
    private String utf8Code;

    Cp1256Code(String cp1256Code, String utf8Code) {
        this.cp1256Code = cp1256Code;
        this.utf8Code = utf8Code;
    }

    public String getCp1256Code() {
        return this.cp1256Code;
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
        // Null or any length other than two is rejected before the map is touched. Example: "c7"
        // finds CPC7 and returns "d8a7", while "C7", "41" or "c" all give the empty string, and
        // callers cannot tell these cases apart.
        Cp1256Code code = cp1256Code != null && cp1256Code.length() == 2 ? cp1256CodeMap.get(cp1256Code) : null;
        return code != null ? code.getUtf8Code() : "";
    }
}
