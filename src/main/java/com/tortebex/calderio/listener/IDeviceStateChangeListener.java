package com.tortebex.calderio.listener;

/**
 * Told when the connected terminal goes away.
 */
public interface IDeviceStateChangeListener {

    void onDisconnect();
}
