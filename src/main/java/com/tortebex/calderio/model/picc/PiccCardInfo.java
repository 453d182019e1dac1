/*
 * Carries the details of one detected contactless card as mutable fields that are set one by one.
 * The array setters keep the caller's own arrays, so later changes to those arrays show through
 * the getters.
 */
package com.tortebex.calderio.model.picc;

/**
 * A detected contactless card: its type, serial number, CID and other data.
 */
public class PiccCardInfo {

    private byte cardType;
    private byte[] serialInfo;
    private byte cid;
    private byte[] other;

    public byte getCardType() {
        return cardType;
    }

    public void setCardType(byte cardType) {
        this.cardType = cardType;
    }

    public byte[] getSerialInfo() {
        return serialInfo;
    }

    public void setSerialInfo(byte[] serialInfo) {
        this.serialInfo = serialInfo;
    }

    public byte getCid() {
        return cid;
    }

    public void setCid(byte cid) {
        this.cid = cid;
    }

    public byte[] getOther() {
        return other;
    }

    public void setOther(byte[] other) {
        this.other = other;
    }
}
