package com.tortebex.calderio.model;

/**
 * A work key derived by the ECDH key agreement: its type and index.
 */
public class EcdhKeyInfo {

    private byte keyType;
    private byte keyIndex;

    public byte getKeyType() {
        return keyType;
    }

    public void setKeyType(byte keyType) {
        this.keyType = keyType;
    }

    public byte getKeyIndex() {
        return keyIndex;
    }

    public void setKeyIndex(byte keyIndex) {
        this.keyIndex = keyIndex;
    }
}
