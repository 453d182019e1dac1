/*
 * Holds an AID and an application version as read-only strings; nothing here sets them, and
 * toString prints both, showing null for either one that is unset.
 */
package com.tortebex.calderio.model.report;

/**
 * The EMV application parameters of a setEmvAidParam status.
 */
public class EmvAidParam {

    private String aid;
    private String appVersion;

    public String getAid() {
        return aid;
    }

    public String getAppVersion() {
        return appVersion;
    }

    @Override
    public String toString() {
        return "EmvAidParam{aid=" + aid + ", appVersion=" + appVersion + "}";
    }
}
