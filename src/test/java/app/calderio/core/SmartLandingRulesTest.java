/*
 * Tests three parts of CaldeRioSdk under Robolectric: isNewVersion on sample file names and device
 * version maps, isTestMode on a written sys_cap.p file, and startDeviceWaitTask with a shadow
 * Bluetooth adapter. The last test serves a Terminal through TerminalLink on a shadow socket,
 * waits until discovery starts and broadcasts the device as found. It then expects the condition
 * to open, the SDK to report a connection and the search thread to end.
 */
package app.calderio.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.ConditionVariable;
import android.os.Looper;

import com.tortebex.calderio.device.DeviceInfo;
import com.tortebex.calderio.standin.Terminal;
import com.tortebex.calderio.standin.TerminalLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.UUID;

/**
 * The rules smart landing rests on: version comparison, the test-mode flag and the wait for the
 * device after an install.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartLandingRulesTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own SDK.
     */
    private final CaldeRioSdk sdk = new CaldeRioSdk(RuntimeEnvironment.getApplication());

    /**
     * Builds the device version map with osVer fixed at 2.1.0 and the given key set to current.
     * The osVer case therefore compares 2.2.0 with 2.1.0, and the other cases leave osVer as it
     * is.
     */
    private boolean newer(String file, String version, String key, String current) {
        HashMap<String, String> device = new HashMap<>();
        device.put("osVer", "2.1.0");
        device.put(key, current);
        return sdk.isNewVersion(file, version, device);
    }

    @Test
    public void versionsCompareNumberByNumber() {
        // Parts are compared as numbers, not as text: 10 beats 9, so 1.10.0 is newer than 1.9.9,
        // while 2 loses to 10, and equal versions are not newer.
        assertTrue(newer("a.bin", "1.10.0", "appVersion", "1.9.9"));
        assertFalse(newer("a.bin", "1.2.0", "appVersion", "1.10.0"));
        assertFalse(newer("a.bin", "1.0.0", "appVersion", "1.0.0"));
        // The build number after the underscore also counts: 5 over 4 is newer, and 3 under 4 is
        // not.
        assertTrue(newer("a.bin", "1.0.0_5_R", "appVersion", "1.0.0_4_R"));
        assertFalse(newer("a.bin", "1.0.0_3_R", "appVersion", "1.0.0_4_R"));
        assertTrue(newer("os.monitor", "2.2.0", "osVer", "2.1.0"));
        // With paramVer holding emv=1.0;visa=1.0, a visa CAPK file at 1.0_sign is expected not to
        // be newer, and one at 1.1 is expected to be newer.
        assertFalse(newer("visa_v1.0_sign.capk", "1.0_sign", "paramVer", "emv=1.0;visa=1.0"));
        assertTrue(newer("visa_v1.1.capk", "1.1", "paramVer", "emv=1.0;visa=1.0"));
    }

    @Test
    public void testModeFlagIsReadFromSysCap() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File sysCap = new File(dir, "sys_cap.p");
        // The flag is found even when it sits after other lines, and N means test mode is off.
        Files.write(sysCap.toPath(), "<x/>\n<sys.cap.testMode>N</sys.cap.testMode>\n".getBytes());
        assertFalse(sdk.isTestMode(sysCap.getPath()));
        Files.write(sysCap.toPath(), "<sys.cap.testMode>Y</sys.cap.testMode>".getBytes());
        assertTrue(sdk.isTestMode(sysCap.getPath()));
        // A file that does not exist counts as test mode.
        assertTrue(sdk.isTestMode(new File(dir, "missing.p").getPath()));
    }

    /**
     * Looks for a live thread with a DeviceSearchTask frame on its stack; the test uses this to
     * tell whether the search thread still runs.
     */
    private static boolean searchThreadRuns() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(DeviceSearchTask.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void deviceWaitConnectsTheDeviceFoundAndEndsItsThread() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02");
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // Serves the terminal protocol over the shadow socket's streams, so the connect that
        // follows the found device gets answers.
        new TerminalLink(new Terminal(), shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder(), null).start();
        ConditionVariable condition = new ConditionVariable();

        sdk.startDeviceWaitTask(new DeviceInfo(DeviceInfo.CommType.BLUETOOTH, "D135", device.getAddress()), condition);
        // One deadline bounds both polling loops below, five seconds in all.
        long deadline = System.currentTimeMillis() + 5000;
        // Waits for discovery to start, so the found broadcast is sent only after the task has
        // begun searching.
        while (!adapter.isDiscovering() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Runs the main looper so that the broadcast reaches the registered receivers.
        shadowOf(Looper.getMainLooper()).idle();

        // The condition opens once the device is linked; block returns false if five seconds pass
        // first.
        assertTrue(condition.block(5000));
        assertTrue(sdk.isConnected());
        // The thread may end shortly after the condition opens, so this polls up to the deadline
        // before asserting that it is gone.
        while (searchThreadRuns() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertFalse(searchThreadRuns());
        sdk.disconnect();
    }
}
