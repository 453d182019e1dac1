package com.tortebex.calderio.standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Stand-in for the USB terminal at the far end of a UsbDeviceConnection. Robolectric's own shadow
 * carries the bytes the host sends with bulkTransfer, but writes an IN transfer's buffer out as
 * well instead of reading; this shadow keeps its OUT side and answers IN transfers from the
 * terminal stand-in, which it attaches when the host claims the interface. Listed in
 * robolectric.properties.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbTerminalConnection extends ShadowUsbDeviceConnection {

    /** Test input: the terminal the next claimed USB interface leads to. */
    public static volatile Terminal terminal;

    private final PipedOutputStream toHost = new PipedOutputStream();
    private final PipedInputStream fromTerminal = new PipedInputStream(65536);
    private TerminalLink link;

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        boolean claimed = super.claimInterface(usbInterface, force);
        if (claimed && terminal != null && link == null) {
            try {
                fromTerminal.connect(toHost);
            } catch (IOException e) {
                return false;
            }
            link = new TerminalLink(terminal, getOutgoingDataStream(), toHost, null).start();
        }
        return claimed;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
            return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
        }
        long deadline = System.currentTimeMillis() + timeout;
        try {
            while (fromTerminal.available() == 0) {
                if (link == null || link.isClosed() || System.currentTimeMillis() > deadline) {
                    return -1;
                }
                Thread.sleep(5);
            }
            return fromTerminal.read(buffer, offset, Math.min(length, fromTerminal.available()));
        } catch (IOException | InterruptedException e) {
            return -1;
        }
    }

    @Implementation
    protected void close() {
        if (link != null) {
            link.close();
        }
    }
}
