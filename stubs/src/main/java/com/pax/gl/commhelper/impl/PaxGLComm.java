package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.IBtScanner;
import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommUsbHost;

/**
 * Replacement of the outside communication library's factory (not served by any registry): makes
 * the TCP, Bluetooth, serial and USB links and the Bluetooth scanner for a context.
 */
public class PaxGLComm {

    private final Context context;

    private PaxGLComm(Context context) {
        this.context = context;
    }

    public static PaxGLComm getInstance(Context context) {
        return new PaxGLComm(context);
    }

    public IComm createTcpClient(String ip, int port) {
        return new TcpComm(ip, port);
    }

    public IComm createBt(String mac) {
        return new BtComm(mac);
    }

    public IComm createSerialPort(String path, String attr) {
        return new SerialComm(path, attr);
    }

    public ICommUsbHost createUsbHost() {
        return new UsbHostComm(context);
    }

    public IBtScanner getBtScanner() {
        return new BtScanner(context);
    }
}
