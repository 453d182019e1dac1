package com.tortebex.calderio.listener;

/**
 * Follows a remote key injection job.
 */
public interface IRKIStatusListener {

    /**
     * @param status JSON text {"statusMessage": ...}
     */
    void onDisplayStatus(String status);

    /**
     * Asked before the key server is contacted.
     */
    boolean isNetworkEnable();
}
