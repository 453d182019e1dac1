package com.tortebex.calderio.listener;

/**
 * Follows a file download to the terminal.
 */
public interface FileDownloadListener {

    /**
     * Called after each chunk the terminal accepted.
     *
     * @param current bytes sent so far
     * @param total   file size
     */
    void onDisplayStatus(int current, int total);

    /**
     * Asked after each chunk; true stops the download, which then returns 2008.
     */
    boolean cancelDownload();
}
