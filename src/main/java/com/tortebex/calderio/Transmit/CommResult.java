/*
 * Pairs one of CommChannel's status codes with an optional payload, which failure paths leave
 * null.
 */
package com.tortebex.calderio.Transmit;

public class CommResult {
    private int code;

    private byte[] data;

    public CommResult(int code, byte[] data) {
        this.code = code;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public byte[] getData() {
        return data;
    }
}
