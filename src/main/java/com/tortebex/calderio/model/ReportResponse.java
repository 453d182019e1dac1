/*
 * Carries a report reply's status text, number and typed payload. Only setters exist, so the
 * values are read out by the JSON conversion.
 */
package com.tortebex.calderio.model;

/**
 * The reply to a transaction report, sent as JSON.
 */
public class ReportResponse<T> {

    private String currentStatus;
    private int currentNum;
    private T jsonData;

    public void setCurrentStatus(String currentStatus) {
        this.currentStatus = currentStatus;
    }

    public void setCurrentNum(int currentNum) {
        this.currentNum = currentNum;
    }

    public void setJsonData(T jsonData) {
        this.jsonData = jsonData;
    }
}
