package com.tortebex.calderio.standin;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The card the terminal stand-in holds: test input set by the test or the example, read by the
 * card readers, the PIN pad and transactions. A null field means the card lacks that part.
 */
public class Card {

    public String pan;
    public String expiry;
    public String pin;
    public String track1;
    public String track2;
    public String track3;
    /** Answer to reset of the contact chip. */
    public byte[] atr;
    /** Contactless serial number. */
    public byte[] uid;
    /** Applications on the chip: label to AID (hex). */
    public final Map<String, String> apps = new LinkedHashMap<>();
    /** Mifare memory: 64 blocks of 16 bytes; sector s holds blocks 4s..4s+3. */
    public final byte[][] blocks = new byte[64][16];
    /** Mifare keys A and B, the same for every sector. */
    public byte[] keyA;
    public byte[] keyB;
}
