package com.pax.gl.commhelper.impl;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.pax.gl.commhelper.ICommUsbHost;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Part of the replacement of the outside communication library: the USB host link. It lists
 * UsbManager's devices, claims the picked device's interface and moves the bytes with
 * bulkTransfer on its bulk endpoints.
 */
class UsbHostComm extends StreamComm implements ICommUsbHost {

    /** USB vendor id of the terminals. */
    private static final int TERMINAL_VENDOR_ID = 0x2FB8;

    private final UsbManager usbManager;
    private UsbDevice device;
    private UsbInterface usbInterface;
    private int interfaceIndex;
    private UsbDeviceConnection connection;
    private volatile boolean open;

    UsbHostComm(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    @Override
    public ArrayList<IUsbDeviceInfo> getPeerDevice() {
        ArrayList<IUsbDeviceInfo> devices = new ArrayList<>();
        for (final UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            devices.add(new IUsbDeviceInfo() {
                @Override
                public UsbDevice getDevice() {
                    return usbDevice;
                }

                @Override
                public boolean isPaxDevice() {
                    return usbDevice.getVendorId() == TERMINAL_VENDOR_ID;
                }
            });
        }
        return devices;
    }

    @Override
    public void setUsbDevice(UsbDevice device, UsbInterface usbInterface, int interfaceIndex) {
        this.device = device;
        this.usbInterface = usbInterface;
        this.interfaceIndex = interfaceIndex;
    }

    @Override
    void openLink() throws IOException {
        if (device == null || (connection = usbManager.openDevice(device)) == null) {
            throw new IOException("cannot open the USB device");
        }
        UsbInterface iface = usbInterface != null ? usbInterface : device.getInterface(interfaceIndex);
        connection.claimInterface(iface, true);
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        for (int i = 0; i < iface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = iface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                } else {
                    out = endpoint;
                }
            }
        }
        if (in == null || out == null) {
            throw new IOException("no bulk endpoints");
        }
        final UsbEndpoint bulkIn = in;
        final UsbEndpoint bulkOut = out;
        open = true;
        attach(new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) {
                while (open) {
                    int n = connection.bulkTransfer(bulkIn, b, off, len, 200);
                    if (n > 0) {
                        return n;
                    }
                }
                return -1;
            }
        }, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (connection.bulkTransfer(bulkOut, b, off, len, 5000) != len) {
                    throw new IOException("bulk transfer failed");
                }
            }
        });
    }

    @Override
    void closeLink() {
        open = false;
        if (connection != null) {
            connection.close();
        }
    }
}
