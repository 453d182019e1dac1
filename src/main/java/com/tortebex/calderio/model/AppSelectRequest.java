package com.tortebex.calderio.model;

/**
 * One part of an application list that the terminal sends in parts.
 */
public class AppSelectRequest {

    private String appLabel;
    private String aid;

    public String getAppLabel() {
        return appLabel;
    }

    public String getAid() {
        return aid;
    }

    @Override
    public String toString() {
        return "AppSelectRequest{appLabel=" + appLabel + ", aid=" + aid + "}";
    }
}
