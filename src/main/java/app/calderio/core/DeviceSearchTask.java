/*
 * Runs a device scan for one identifier on its own thread. run gives the thread a Looper, starts
 * the scan with a DeviceDiscoveryAdapter, then blocks in Looper.loop until that adapter quits the
 * looper.
 */
package app.calderio.core;

import android.os.ConditionVariable;
import android.os.Looper;

class DeviceSearchTask implements Runnable {

    final CaldeRioSdk sdk;

    final String deviceIdentifier;
    final ConditionVariable condition;
    /**
     * One-element array shared with the creator, so the adapter's found flag can still be read
     * after this task ends.
     */
    final boolean[] found;
    // this thread's looper, quit by the adapter when the search ends
    volatile Looper looper;

    DeviceSearchTask(CaldeRioSdk sdk, String deviceIdentifier, boolean[] found, ConditionVariable condition) {
        this.sdk = sdk;
        this.deviceIdentifier = deviceIdentifier;
        this.found = found;
        this.condition = condition;
    }

    @Override
    public void run() {
        Looper.prepare();
        looper = Looper.myLooper();

        sdk.startBtScan(new DeviceDiscoveryAdapter(this), 30000L);

        Looper.loop();
    }
}
