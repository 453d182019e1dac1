package com.tortebex.calderio.model;

/**
 * A key to write: the key it is encrypted under (type and index, index 0 for none) and where it
 * goes (type, index, length and value).
 */
public class KeyInfo {

    private final byte srcKeyType;
    private final byte srcKeyIndex;
    private final byte dstKeyType;
    private final byte dstKeyIndex;
    private final byte dstKeyLen;
    private final byte[] dstKeyValue;

    public KeyInfo(byte srcKeyType, byte srcKeyIndex, byte dstKeyType, byte dstKeyIndex, byte[] dstKeyValue) {
        this.srcKeyType = srcKeyType;
        this.srcKeyIndex = srcKeyIndex;
        this.dstKeyType = dstKeyType;
        this.dstKeyIndex = dstKeyIndex;
        this.dstKeyLen = (byte) dstKeyValue.length;
        this.dstKeyValue = dstKeyValue;
    }

    public byte getSrcKeyType() {
        return srcKeyType;
    }

    public byte getSrcKeyIndex() {
        return srcKeyIndex;
    }

    public byte getDstKeyType() {
        return dstKeyType;
    }

    public byte getDstKeyIndex() {
        return dstKeyIndex;
    }

    public byte getDstKeyLen() {
        return dstKeyLen;
    }

    public byte[] getDstKeyValue() {
        return dstKeyValue;
    }
}
