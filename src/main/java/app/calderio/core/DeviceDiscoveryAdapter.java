/*
 * Receives scan results for a DeviceSearchTask. The first device whose identifier matches the
 * target stops the scan, is flagged found and gets connection attempts. Then the waiting caller is
 * woken and the task's looper is quit.
 */
package app.calderio.core;

import com.tortebex.calderio.device.DeviceInfo;
import com.tortebex.calderio.listener.SearchDeviceListener;

class DeviceDiscoveryAdapter implements SearchDeviceListener {

    final DeviceSearchTask deviceSearchTask;

    DeviceDiscoveryAdapter(DeviceSearchTask deviceSearchTask) {
        this.deviceSearchTask = deviceSearchTask;
    }

    @Override
    public void discoverOneDevice(DeviceInfo deviceInfo) {
        if (deviceInfo.getIdentifier().equals(deviceSearchTask.deviceIdentifier)) {
            deviceSearchTask.sdk.stopBtScan();

            deviceSearchTask.found[0] = true;

            int connectionRet = -1;
            int retries = 0;
            // Makes at most 15 connect calls and stops at the first one that returns 0. found was
            // already set, so it stays true whatever the outcome.
            while (connectionRet != 0 && retries < 15) {
                connectionRet = deviceSearchTask.sdk.connect(deviceInfo, 1000);
                retries++;
            }

            if (deviceSearchTask.condition != null) {
                deviceSearchTask.condition.open();
            }
            // the stopped scan reports no completion, so the task's looper is quit here
            deviceSearchTask.looper.quit();
        }
    }

    @Override
    public void discoverComplete() {
        // Skipped after a match, because the condition was already opened in discoverOneDevice.
        if (!deviceSearchTask.found[0] && deviceSearchTask.condition != null) {
            deviceSearchTask.condition.open();
        }
        deviceSearchTask.looper.quit();
    }

}
