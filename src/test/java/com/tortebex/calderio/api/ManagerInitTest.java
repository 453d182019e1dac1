/*
 * Tests manager setup apart from the test terminal base: init and getInstance, connect and command
 * failures with no terminal, version reporting, and debug mode. It also tests init with an
 * Activity. Reflection reads and clears the static fields instance, core and appContext so that
 * init can be observed from a clean start.
 */
package com.tortebex.calderio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tortebex.calderio.device.DeviceInfo;
import com.tortebex.calderio.model.DataModel;
import com.tortebex.calderio.util.CaldeRioLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ManagerInitTest {

    @Test
    public void initAnswersHarmlessMistakes() {
        CaldeRioSdkManager.init(RuntimeEnvironment.getApplication());
        CaldeRioSdkManager manager = CaldeRioSdkManager.getInstance();
        DeviceInfo device = new DeviceInfo(DeviceInfo.CommType.TCP, "terminal", "127.0.0.1");
        device.setIp("127.0.0.1");
        device.setPort(80);
        // Connecting to port 80 on this host is expected to fail with 9001; the following command,
        // with no connection, gets 9004.
        assertEquals(9001, manager.connect(device));
        assertEquals(9004, manager.setData(DataModel.DataType.CONFIGURATION_DATA, new byte[]{1, 1}, new ByteArrayOutputStream()));
    }

    @Test
    public void versionAndDebugMode() {
        CaldeRioSdkManager manager = CaldeRioSdkManager.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("CaldeRioSdk_V2.02.09_20251016", manager.getVersionName());
        assertEquals(47, manager.getVersionCode());
        // Debug mode switches the shared CaldeRioLogger. It is turned off again so later tests in
        // the same run start with it disabled.
        manager.setDebugMode(true);
        assertTrue(CaldeRioLogger.getInstance().isEnabled());
        manager.setDebugMode(false);
    }

    @Test
    public void initWithAnActivityKeepsOnlyTheApplication() {
        // Clearing the statics forces init to build the manager again instead of reusing one from
        // an earlier test.
        ReflectionHelpers.setStaticField(CaldeRioSdkManager.class, "instance", null);
        ReflectionHelpers.setStaticField(CaldeRioSdkManager.class, "core", null);

        CaldeRioSdkManager.init(Robolectric.buildActivity(Activity.class).get());

        Object core = ReflectionHelpers.getStaticField(CaldeRioSdkManager.class, "core");
        // Both the core's context and the static appContext must be the application, not the
        // Activity passed in.
        assertSame(RuntimeEnvironment.getApplication(), ReflectionHelpers.getField(core, "context"));
        assertSame(RuntimeEnvironment.getApplication(), ReflectionHelpers.getStaticField(CaldeRioSdkManager.class, "appContext"));
    }
}
