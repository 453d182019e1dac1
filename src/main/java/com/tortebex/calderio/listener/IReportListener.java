package com.tortebex.calderio.listener;

/**
 * Receives the raw reports the terminal sends during a transaction.
 */
public interface IReportListener {

    /**
     * @param report the report bytes
     * @return the reply sent back to the terminal, never null
     */
    byte[] onReport(byte[] report);
}
