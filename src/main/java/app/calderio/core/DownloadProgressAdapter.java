/*
 * Forwards device file download progress and cancel queries to the sync listener held by the
 * owning SmartLandingCallback. cancelDownload returns whatever that listener's abort returns.
 */
package app.calderio.core;

import com.tortebex.calderio.listener.FileDownloadListener;

class DownloadProgressAdapter implements FileDownloadListener {

    final SmartLandingCallback smartLandingCallback;

    DownloadProgressAdapter(SmartLandingCallback smartLandingCallback) {
        this.smartLandingCallback = smartLandingCallback;
    }

    @Override
    public void onDisplayStatus(int code, int value) {
        smartLandingCallback.sdk.syncListener.onInstallStatus(code, value);
    }

    @Override
    public boolean cancelDownload() {
        return smartLandingCallback.sdk.syncListener.abort();
    }

}
