package com.pax.gl.commhelper;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;

/**
 * Replacement of the outside communication library's USB host link: lists the attached devices
 * and links to the one picked with setUsbDevice over its bulk endpoints.
 */
public interface ICommUsbHost extends IComm {

    interface IUsbDeviceInfo {
        UsbDevice getDevice();

        boolean isPaxDevice();
    }

    ArrayList<IUsbDeviceInfo> getPeerDevice();

    /**
     * Picks the device; with a null interface the one at interfaceIndex is claimed.
     */
    void setUsbDevice(UsbDevice device, UsbInterface usbInterface, int interfaceIndex);
}
