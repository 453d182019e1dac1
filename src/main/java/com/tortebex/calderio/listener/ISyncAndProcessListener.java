package com.tortebex.calderio.listener;

/**
 * Follows a smart landing sync and process job.
 */
public interface ISyncAndProcessListener {

    /**
     * @param status a status text, mostly JSON {"statusMessage": ...}
     */
    void onDisplayStatus(String status);

    void onDownloadStatus(int downloaded, int total);

    void onInstallStatus(int current, int total);

    /**
     * Asked between steps; true stops the job.
     */
    boolean abort();
}
