package com.tortebex.calderio.model.picc;

/**
 * Which contactless cards a detection looks for.
 */
public enum EDetectMode {
    TYPE_A_B((byte) 0x00),
    MIFARE((byte) 0x01);

    private final byte detectMode;

    EDetectMode(byte detectMode) {
        this.detectMode = detectMode;
    }

    public byte getDetectMode() {
        return detectMode;
    }
}
