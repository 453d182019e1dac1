/*
 * Tests CaldeRioSdkManager over Bluetooth, USB and serial links against the base class's Terminal:
 * searching, USB listing, connecting, running a configuration set and get over the link, and the
 * disconnect callback when the device goes away. Bluetooth and USB run on Robolectric shadows,
 * with TerminalLink on the shadow socket's streams or with the terminal handed to
 * ShadowUsbTerminalConnection. The serial test needs the socat program to create a linked
 * pseudo-terminal pair. The After method clears the USB hook and stops socat.
 */
package com.tortebex.calderio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.tortebex.calderio.TerminalTestBase;
import com.tortebex.calderio.device.DeviceInfo;
import com.tortebex.calderio.listener.SearchDeviceListener;
import com.tortebex.calderio.model.DataModel;
import com.tortebex.calderio.standin.ShadowUsbTerminalConnection;
import com.tortebex.calderio.standin.TerminalLink;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class BluetoothUsbSerialTest extends TerminalTestBase {

    /**
     * The Bluetooth device's address; both found broadcasts in the search test use it, so the
     * search sees the same device twice.
     */
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    /**
     * An AtomicBoolean, so a value set by the callback is visible to the test thread whichever
     * thread makes the call.
     */
    private final AtomicBoolean disconnected = new AtomicBoolean();
    private Process socat;

    @After
    public void stopPeers() {
        // Cleared so that a later test does not find this test's terminal in the static USB hook.
        ShadowUsbTerminalConnection.terminal = null;
        if (socat != null) {
            socat.destroy();
        }
    }

    private void assertCommandsRun() {
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        // Sets tag 01 72 to length 1 and value 05, then reads it back. The answer is prefixed 00
        // 04, the count of the four TLV bytes that follow.
        assertEquals(0, manager.setData(DataModel.DataType.CONFIGURATION_DATA, new byte[]{0x01, 0x72, 1, 0x05}, response));
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        assertEquals(0, manager.getData(DataModel.DataType.CONFIGURATION_DATA, new byte[]{0x01, 0x72}, got));
        assertArrayEquals(new byte[]{0, 4, 0x01, 0x72, 1, 0x05}, got.toByteArray());
    }

    private void listenForDisconnect() {
        manager.registerDisconnectStateListener(() -> disconnected.set(true));
    }

    private void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idles the main looper so receivers get the broadcast before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BluetoothDevice terminalDevice() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        // The search reports this name together with the address.
        shadowOf(device).setName("D180");
        return device;
    }

    @Test
    public void searchReportsEachDeviceUntilTheTimeIsUp() {
        final List<String> found = new ArrayList<>();
        SearchDeviceListener listener = new SearchDeviceListener() {
            @Override
            public void discoverOneDevice(DeviceInfo deviceInfo) {
                found.add(deviceInfo.getDeviceName() + " " + deviceInfo.getIdentifier());
            }

            @Override
            public void discoverComplete() {
                found.add("complete");
            }
        };
        // A null listener and a zero timeout are each rejected with 9001.
        assertEquals(9001, manager.searchDevices(null, 5000));
        assertEquals(9001, manager.searchDevices(listener, 0));

        assertEquals(0, manager.searchDevices(listener, 5000));
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, terminalDevice()));
        // The same device found twice is reported once, and complete follows when the looper clock
        // passes the 5-second timeout.
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, terminalDevice()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals("[D180 AA:BB:CC:DD:EE:01, complete]", found.toString());

        found.clear();
        manager.searchDevices(listener, 5000);
        // After stopSearchingDevice, neither a found broadcast nor the timeout reports anything,
        // not even complete.
        manager.stopSearchingDevice();
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, terminalDevice()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(found.isEmpty());
    }

    @Test
    public void bluetoothLinkCarriesCommandsUntilTheDeviceGoes() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice device = terminalDevice();
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // TerminalLink answers on the socket's streams, so the exchanges connect starts get
        // replies.
        new TerminalLink(terminal, shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder(), null).start();
        listenForDisconnect();
        // Counts the receivers before connecting, so the end of the test can check that the link
        // leaves none registered.
        int receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();

        assertEquals(0, manager.connect(new DeviceInfo(DeviceInfo.CommType.BLUETOOTH, "D180", ADDRESS)));
        assertTrue(manager.isConnected(DeviceInfo.CommType.BLUETOOTH));
        assertCommandsRun();

        // An ACL disconnect for this device must fire the listener, drop the link and restore the
        // earlier receiver count.
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));

        assertTrue(disconnected.get());
        assertFalse(manager.isConnected());
        assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }

    private UsbDevice usbDevice(String name, int vendorId) {
        // One vendor-class interface with a bulk IN endpoint 0x81 and a bulk OUT endpoint 0x01,
        // each with 64-byte packets.
        UsbInterface usbInterface = new UsbInterface(0, 0, "data", 0xFF, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        // The builder needs an IUsbSerialReader, so a proxy that returns null for every call
        // supplies one.
        Object serialReader = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{android.hardware.usb.IUsbSerialReader.class}, (proxy, method, args) -> null);
        // The path's last digit is vendorId mod 10, so the two devices differ: 0x2FB8 (12216)
        // gives 6 and 0x046D (1133) gives 3.
        return new UsbDevice.Builder("/dev/bus/usb/001/00" + vendorId % 10, vendorId, 0x0001, 0, 0, 0, "Maker", name, "1.0",
                new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false)
                .build((android.hardware.usb.IUsbSerialReader) serialReader);
    }

    @Test
    public void usbListingAndLinkUntilTheDeviceIsDetached() {
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        UsbDevice usb = usbDevice("D180", 0x2FB8);
        shadowOf(usbManager).addOrUpdateUsbDevice(usb, true);
        shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice("Keyboard", 0x046D), true);

        List<DeviceInfo> devices = manager.getUsbDevice();

        // Of the two attached devices, only D180 is listed; the keyboard is left out.
        assertEquals(1, devices.size());
        DeviceInfo info = devices.get(0);
        // 12216 is 0x2FB8 written in decimal.
        assertEquals("D180 12216 1", info.getDeviceName() + " " + info.getVendorId() + " " + info.getProductId());

        // Handing the terminal to the shadow connection lets the USB link reach it.
        ShadowUsbTerminalConnection.terminal = terminal;
        listenForDisconnect();
        assertEquals(0, manager.connect(info));
        assertTrue(manager.isConnected(DeviceInfo.CommType.USB));
        assertCommandsRun();

        // Detaching this device must end the link and fire the listener.
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usb));

        assertTrue(disconnected.get());
        assertFalse(manager.isConnected());
    }

    @Test
    public void serialPortLinkOverAPseudoTerminalPair() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File host = new File(dir, "ttyHost");
        File far = new File(dir, "ttyTerminal");
        // socat joins two raw, non-echoing pseudo-terminals at the two paths; the manager uses one
        // end and TerminalLink the other.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + host, "pty,raw,echo=0,link=" + far).start();
        long deadline = System.currentTimeMillis() + 5000;
        // The links may not exist at once, so this polls for both for up to 5 seconds.
        while (!(host.exists() && far.exists()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // TerminalLink reads and writes the far end through two separate streams on the same path.
        new TerminalLink(terminal, new FileInputStream(far), new FileOutputStream(far), null).start();
        DeviceInfo serial = new DeviceInfo(DeviceInfo.CommType.SERIAL_PORT);
        // The attribute reads as baud, data bits, parity and stop bits: 115200, 8, even, 1.
        serial.setAttr("115200,8,e,1");

        // A path that does not exist makes connect return 9007.
        serial.setFileDescriptor(new File(dir, "ttyNone").getPath());
        assertEquals(9007, manager.connect(serial));

        serial.setFileDescriptor(host.getPath());
        assertEquals(0, manager.connect(serial, 5000));
        assertTrue(manager.isConnected(DeviceInfo.CommType.SERIAL_PORT));
        assertCommandsRun();
    }
}
