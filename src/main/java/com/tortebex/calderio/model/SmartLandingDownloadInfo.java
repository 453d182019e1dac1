/*
 * Read-only view of one FileInfo.json entry: the downloaded file's name, its original name and its
 * version. No method here sets them.
 */
package com.tortebex.calderio.model;

/**
 * One entry of a smart landing package's FileInfo.json.
 */
public class SmartLandingDownloadInfo {

    private String downloadFileName;
    private String originalFileName;
    private String version;

    public String getDownloadFileName() {
        return downloadFileName;
    }

    public String getOriginalFileName() {
        return originalFileName;
    }

    public String getVersion() {
        return version;
    }
}
