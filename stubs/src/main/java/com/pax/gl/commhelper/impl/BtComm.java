package com.pax.gl.commhelper.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * Part of the replacement of the outside communication library: the Bluetooth link, an RFCOMM
 * socket on the serial port profile to the device with the given address.
 */
class BtComm extends StreamComm {

    private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final String mac;
    private BluetoothSocket socket;

    BtComm(String mac) {
        this.mac = mac;
    }

    @Override
    void openLink() throws IOException {
        socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
                .createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
        socket.connect();
        attach(socket.getInputStream(), socket.getOutputStream());
    }

    @Override
    void closeLink() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }
}
