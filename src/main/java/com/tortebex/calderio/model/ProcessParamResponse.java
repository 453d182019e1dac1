package com.tortebex.calderio.model;

/**
 * The answer to setParamByClient: the listener's TLVs as hex text.
 */
public class ProcessParamResponse {

    private String configTlv;

    public void setConfigTlv(String configTlv) {
        this.configTlv = configTlv;
    }
}
