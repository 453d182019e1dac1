/*
 * Tests IPC connections made through an IpcService installed on the application, which forwards
 * requests to the test terminal. It covers a connect with no service installed, a repeated
 * connect, and commands round-tripping through the service. It also covers transaction reports
 * reaching the registered listener, a report listener set on CaldeRioClient before connecting,
 * cancellation, and a reply whose check byte is corrupted.
 */
package com.tortebex.calderio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.bft.CaldeRioClient;

import com.tortebex.calderio.TerminalTestBase;
import com.tortebex.calderio.aidl.ClientInfo;
import com.tortebex.calderio.device.DeviceInfo;
import com.tortebex.calderio.listener.IRKIStatusListener;
import com.tortebex.calderio.model.DataModel;
import com.tortebex.calderio.standin.IpcService;
import com.tortebex.calderio.standin.Terminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IpcTest extends TerminalTestBase {

    /**
     * IPC needs no address, so one device object serves every test.
     */
    private static final DeviceInfo IPC = new DeviceInfo(DeviceInfo.CommType.IPC);

    /**
     * The service must be installed before connect, or the connect fails with 9002.
     */
    private void install(IpcService service) {
        IpcService.install(RuntimeEnvironment.getApplication(), service);
    }

    @Test
    public void connectsThroughTheServiceAndRunsCommands() {
        assertEquals(9002, manager.connect(IPC, 3000));
        install(new IpcService(terminal));

        assertEquals(0, manager.connect(IPC, 3000));
        assertTrue(manager.isConnected());
        assertTrue(manager.isConnected(DeviceInfo.CommType.IPC));
        // Connecting again while already connected is refused with 1001.
        assertEquals(1001, manager.connect(IPC, 3000));

        ByteArrayOutputStream response = new ByteArrayOutputStream();
        assertEquals(0, manager.setData(DataModel.DataType.CONFIGURATION_DATA, new byte[]{0x01, 0x71, 1, 0x07}, response));
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        assertEquals(0, manager.getData(DataModel.DataType.CONFIGURATION_DATA, new byte[]{0x01, 0x71}, got));
        // The reply begins with the two-byte length 0004, followed by the stored item 01 71 01 07.
        assertArrayEquals(new byte[]{0, 4, 0x01, 0x71, 1, 0x07}, got.toByteArray());

        assertEquals(0, manager.disconnect());
        assertFalse(manager.isConnected());
    }

    @Test
    public void transactionReportsComeThroughTheRemoteListener() {
        install(new IpcService(terminal));
        terminal.setCard(card());
        manager.connect(IPC, 3000);
        TransactionTest.Cardholder cardholder = new TransactionTest.Cardholder();
        manager.registerReportStatusListener(cardholder);

        assertEquals(0, manager.startTransaction());

        // The reports must arrive through the IPC path in the same order the terminal issues them.
        assertEquals("[searchMode, readCard, pin 1, pin 2, pin 3, pin 4, setParam 10, runCmd readCardOK]", cardholder.seen.toString());
    }

    @Test
    public void reportListenerSetBeforeConnectHearsReports() {
        IpcService service = IpcService.install(RuntimeEnvironment.getApplication(), new IpcService(terminal));
        final List<String> heard = new ArrayList<>();
        // The listener records each report and returns {1}, which service.report hands back to its
        // caller as the client's answer.
        CaldeRioClient.getInstance(RuntimeEnvironment.getApplication()).setReportListener(report -> {
            heard.add(new String(report));
            return new byte[]{1};
        });
        assertEquals(0, manager.connect(IPC, 3000));

        assertArrayEquals(new byte[]{1}, service.report("card read".getBytes()));
        assertEquals("[card read]", heard.toString());
    }

    @Test
    public void cancelEndsTheRunningCommand() throws Exception {
        install(new IpcService(terminal));
        manager.connect(IPC, 3000);
        assertEquals(Terminal.ERR_CANCELLED, TransactionTest.startThenCancel(manager));
    }

    @Test
    public void replyWithABadCheckByteIsRefusedAndRkiIsNotAllowed() {
        install(new IpcService(terminal) {
            @Override
            public byte[] exchangeData(ClientInfo clientInfo, byte[] data) {
                byte[] reply = super.exchangeData(clientInfo, data);
                // For requests whose fourth byte is 0x40, the lowest bit of the reply's last byte
                // is flipped. The setData below is expected to be such a request, since it then
                // returns -1.
                if (data[3] == 0x40) {
                    reply[reply.length - 1] ^= 0x01;
                }
                return reply;
            }
        });
        manager.connect(IPC, 3000);

        assertEquals(-1, manager.setData(DataModel.DataType.CONFIGURATION_DATA, new byte[]{0x01, 0x71, 1, 0x07},
                new ByteArrayOutputStream()));
        IRKIStatusListener rki = new IRKIStatusListener() {
            @Override
            public void onDisplayStatus(String status) {
            }

            @Override
            public boolean isNetworkEnable() {
                return true;
            }
        };
        // Over this IPC connection, both RKI calls are expected to fail with 6007 even though the
        // listener reports the network as available.
        assertEquals(6007, manager.rkiGetCertList(new StringBuffer(), rki));
        assertEquals(6007, manager.rkiRemoteKeyDownLoad("127.0.0.1", "4000", rki));
    }
}
