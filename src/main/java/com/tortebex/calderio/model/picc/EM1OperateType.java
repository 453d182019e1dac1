package com.tortebex.calderio.model.picc;

/**
 * Mifare value block operations: add to, take from, or copy a value into the destination block.
 */
public enum EM1OperateType {
    INCREMENT((byte) '+'),
    DECREMENT((byte) '-'),
    BACKUP((byte) '>');

    private final byte operateType;

    EM1OperateType(byte operateType) {
        this.operateType = operateType;
    }

    public byte getOperateType() {
        return operateType;
    }
}
