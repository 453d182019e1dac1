/*
 * Pairs a tag's raw bytes with its value bytes; both arrays are stored and returned as given, not
 * copied.
 */
package com.tortebex.calderio.model;

/**
 * One tag and its value.
 */
public class TLVDataObject {

    private final byte[] tag;
    private final byte[] value;

    public TLVDataObject(byte[] tag, byte[] value) {
        this.tag = tag;
        this.value = value;
    }

    public byte[] getTag() {
        return tag;
    }

    public byte[] getValue() {
        return value;
    }
}
