/*
 * Maps each of the two light states to the byte code it carries, which getLedStatus returns.
 */
package com.tortebex.calderio.model.picc;

/**
 * State of the contactless reader's lights.
 */
public enum ELedStatus {
    OFF((byte) 0x00),
    ON((byte) 0x01);

    private final byte ledStatus;

    ELedStatus(byte ledStatus) {
        this.ledStatus = ledStatus;
    }

    public byte getLedStatus() {
        return ledStatus;
    }
}
