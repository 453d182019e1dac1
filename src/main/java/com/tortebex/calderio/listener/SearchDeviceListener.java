package com.tortebex.calderio.listener;

import com.tortebex.calderio.device.DeviceInfo;

/**
 * Receives the devices a Bluetooth search finds, then the end of the search.
 */
public interface SearchDeviceListener {

    void discoverOneDevice(DeviceInfo deviceInfo);

    void discoverComplete();
}
