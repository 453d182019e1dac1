package com.tortebex.calderio.model;

/**
 * The answer to a terminal request that needs only a status, such as PIN entry.
 */
public class CommonResponse {

    private final String status;

    public CommonResponse(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
