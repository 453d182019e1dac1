package com.tortebex.calderio.model.picc;

/**
 * The card's answer: the caller's buffer and how much of it was filled.
 */
public class PiccApduRecv {

    private final byte[] recvData;
    private int recvLen;

    public PiccApduRecv(byte[] recvData) {
        this.recvData = recvData;
    }

    public byte[] getRecvData() {
        return recvData;
    }

    public int getRecvLen() {
        return recvLen;
    }

    public void setRecvLen(int recvLen) {
        this.recvLen = recvLen;
    }
}
