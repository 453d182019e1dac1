package com.tortebex.calderio.model;

/**
 * A session key the terminal made, encrypted under its main key, with its check value and KSN.
 */
public class EncryptedSessionKey {

    private byte[] sessionKey;
    private byte[] kcv;
    private byte[] ksn;

    public byte[] getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(byte[] sessionKey) {
        this.sessionKey = sessionKey;
    }

    public byte[] getKcv() {
        return kcv;
    }

    public void setKcv(byte[] kcv) {
        this.kcv = kcv;
    }

    public byte[] getKsn() {
        return ksn;
    }

    public void setKsn(byte[] ksn) {
        this.ksn = ksn;
    }
}
