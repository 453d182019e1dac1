package com.tortebex.calderio.model.picc;

/**
 * How a contactless card is let go: halted in the field, or waited for until it leaves.
 */
public enum EPiccRemoveMode {
    HALT((byte) 0x00),
    REMOVE((byte) 0x01);

    private final byte removeMode;

    EPiccRemoveMode(byte removeMode) {
        this.removeMode = removeMode;
    }

    public byte getRemoveMode() {
        return removeMode;
    }
}
