package com.tortebex.calderio.model;

/**
 * One side of an ECDH key agreement: its public key, certificate and authentication data.
 */
public class EcdhAuthData {

    private byte[] pubKey;
    private byte[] certData;
    private byte[] authInfo;

    public byte[] getPubKey() {
        return pubKey;
    }

    public void setPubKey(byte[] pubKey) {
        this.pubKey = pubKey;
    }

    public byte[] getCertData() {
        return certData;
    }

    public void setCertData(byte[] certData) {
        this.certData = certData;
    }

    public byte[] getAuthInfo() {
        return authInfo;
    }

    public void setAuthInfo(byte[] authInfo) {
        this.authInfo = authInfo;
    }
}
