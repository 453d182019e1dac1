package com.tortebex.calderio.model.report;

/**
 * The terminal capability parameters of a setICSParam status.
 */
public class ICSParam {

    private String terminalType;
    private String terminalCapability;

    public String getTerminalType() {
        return terminalType;
    }

    public String getTerminalCapability() {
        return terminalCapability;
    }
}
