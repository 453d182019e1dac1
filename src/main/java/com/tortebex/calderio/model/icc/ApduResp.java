/*
 * Holds a card's response APDU in plain mutable fields: a length, a data array and the two status
 * word bytes. Each field has its own getter and setter, with no checks and no copying of the
 * array.
 */
package com.tortebex.calderio.model.icc;

/**
 * A response APDU: data and status words.
 */
public class ApduResp {

    /**
     * The length is stored apart from data, and nothing here keeps it equal to data.length.
     */
    private int len;
    private byte[] data;
    private byte swa;
    private byte swb;

    public int getLen() {
        return len;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte getSwa() {
        return swa;
    }

    public void setSwa(byte swa) {
        this.swa = swa;
    }

    public byte getSwb() {
        return swb;
    }

    public void setSwb(byte swb) {
        this.swb = swb;
    }
}
