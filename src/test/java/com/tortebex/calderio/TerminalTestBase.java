package com.tortebex.calderio;

import com.tortebex.calderio.api.CaldeRioSdkManager;
import com.tortebex.calderio.device.DeviceInfo;
import com.tortebex.calderio.standin.Terminal;
import com.tortebex.calderio.standin.TerminalServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.bft.CaldeRioClient;

/**
 * Starts the terminal stand-in on a loopback port and a fresh manager on this test's application.
 */
public abstract class TerminalTestBase {

    protected Terminal terminal;
    protected TerminalServer server;
    protected CaldeRioSdkManager manager;

    @Before
    public void startTerminal() throws Exception {
        ReflectionHelpers.setStaticField(CaldeRioSdkManager.class, "instance", null);
        ReflectionHelpers.setStaticField(CaldeRioSdkManager.class, "core", null);
        ReflectionHelpers.setStaticField(CaldeRioClient.class, "instance", null);
        terminal = new Terminal();
        server = new TerminalServer(terminal, 0);
        manager = CaldeRioSdkManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopTerminal() throws Exception {
        if (manager.isConnected()) {
            manager.disconnect();
        }
        server.close();
    }

    protected DeviceInfo tcpDevice() {
        DeviceInfo device = new DeviceInfo(DeviceInfo.CommType.TCP, "terminal", "127.0.0.1:" + server.getPort());
        device.setIp("127.0.0.1");
        device.setPort(server.getPort());
        return device;
    }

    protected void connect() {
        org.junit.Assert.assertEquals(0, manager.connect(tcpDevice()));
    }
}
