/*
 * Relays RKI status text to the owning callback's sync listener and reports the network as
 * available.
 */
package app.calderio.core;

import com.tortebex.calderio.listener.IRKIStatusListener;

class RkiStatusAdapter implements IRKIStatusListener {

    final SmartLandingCallback smartLandingCallback;

    RkiStatusAdapter(SmartLandingCallback smartLandingCallback) {
        this.smartLandingCallback = smartLandingCallback;
    }

    @Override
    public void onDisplayStatus(String s) {
        smartLandingCallback.sdk.syncListener.onDisplayStatus(s);
    }

    @Override
    public boolean isNetworkEnable() {
        // Constant result; no connectivity is checked.
        return true;
    }

}
