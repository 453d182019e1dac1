package com.tortebex.calderio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tortebex.calderio.TerminalTestBase;
import com.tortebex.calderio.device.DeviceInfo;
import com.tortebex.calderio.model.DataModel;
import com.tortebex.calderio.model.TLVDataObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends TerminalTestBase {

    @Test
    public void connectsOverTcpAndDisconnects() {
        assertEquals(0, manager.connect(tcpDevice(), 5000));
        assertTrue(manager.isConnected());
        assertTrue(manager.isConnected(DeviceInfo.CommType.TCP));
        assertEquals(DeviceInfo.CommType.TCP, manager.getConnectedDevice().getCommType());
        assertEquals(0, manager.disconnect());
        assertFalse(manager.isConnected());
    }

    @Test
    public void setDataIsGotBack() {
        connect();
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        List<TLVDataObject> items = Arrays.asList(new TLVDataObject(new byte[]{(byte) 0x9F, 0x02}, new byte[]{0, 0, 0, 0, 0x10, 0}),
                new TLVDataObject(new byte[]{0x5F, 0x2A}, new byte[]{0x09, 0x78}));
        assertEquals(0, manager.setData(DataModel.DataType.TRANSACTION_DATA, items, response));
        List<TLVDataObject> got = new ArrayList<>();
        assertEquals(0, manager.getData(DataModel.DataType.TRANSACTION_DATA,
                Arrays.asList(new byte[]{0x5F, 0x2A}, new byte[]{(byte) 0x9F, 0x02}), got));
        assertEquals(2, got.size());
        assertArrayEquals(new byte[]{0x09, 0x78}, got.get(0).getValue());
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0x10, 0}, got.get(1).getValue());
    }
}
