/*
 * Holds the AID of the picked application, set once at construction and only read afterwards.
 */
package com.tortebex.calderio.model;

/**
 * The application the user picked.
 */
public class AppSelectResponse {

    private final String aid;

    public AppSelectResponse(String aid) {
        this.aid = aid;
    }

    public String getAid() {
        return aid;
    }
}
