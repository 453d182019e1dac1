package com.tortebex.calderio.model.picc;

/**
 * An APDU to send to a contactless card.
 */
public class PiccApduSend {

    private final byte[] sendData;

    public PiccApduSend(byte[] sendData) {
        this.sendData = sendData;
    }

    public int getSendLen() {
        return sendData.length;
    }

    public byte[] getSendData() {
        return sendData;
    }
}
