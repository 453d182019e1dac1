package com.tortebex.calderio.model.icc;

/**
 * A command APDU: CLA INS P1 P2, Lc and data.
 */
public class ApduReq {

    private final byte[] cmd;
    private final int lc;
    private final byte[] data;

    public ApduReq(byte[] cmd, byte[] data) {
        this.cmd = cmd;
        this.lc = data.length;
        this.data = data;
    }

    public byte[] getCmd() {
        return cmd;
    }

    public int getLc() {
        return lc;
    }

    public byte[] getData() {
        return data;
    }
}
