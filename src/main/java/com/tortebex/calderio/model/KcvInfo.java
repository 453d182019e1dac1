package com.tortebex.calderio.model;

/**
 * How the terminal checks a written key: mode 0 for no check, otherwise the check value to match.
 */
public class KcvInfo {

    private final byte checkMode;
    private final byte[] checkBuf;

    public KcvInfo(byte checkMode, byte[] checkBuf) {
        this.checkMode = checkMode;
        this.checkBuf = checkBuf;
    }

    public byte getCheckMode() {
        return checkMode;
    }

    public byte[] getCheckBuf() {
        return checkBuf;
    }
}
