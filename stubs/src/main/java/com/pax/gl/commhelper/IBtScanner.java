package com.pax.gl.commhelper;

/**
 * Replacement of the outside communication library's Bluetooth scanner: discovery for a number of
 * seconds, each device found reported once.
 */
public interface IBtScanner {

    interface IBtDevice {
        String getName();

        String getIdentifier();
    }

    interface IBtScannerListener {
        void onDiscovered(IBtDevice device);

        void onFinished();
    }

    void start(IBtScannerListener listener, int timeoutSeconds);

    void stop();
}
