package com.tortebex.calderio.model.picc;

/**
 * The Mifare key a block is authenticated with.
 */
public enum EM1KeyType {
    KEY_A((byte) 'A'),
    KEY_B((byte) 'B');

    private final byte m1KeyType;

    EM1KeyType(byte m1KeyType) {
        this.m1KeyType = m1KeyType;
    }

    public byte getM1KeyType() {
        return m1KeyType;
    }
}
