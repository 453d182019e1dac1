/*
 * Runs setData through a link that either corrupts or drops one request frame, then reads the
 * value back with getData, so both tests pass only if the request still got through. FaultyComm
 * wraps a TCP client to the test server, forwards every call to it, and counts the faults it
 * causes in a field that setDataThrough checks afterwards. Each test builds its own wrapper, so
 * each test gets one fresh fault.
 */
package com.tortebex.calderio.standin;

import static org.junit.Assert.assertEquals;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.gl.commhelper.impl.PaxGLComm;
import com.tortebex.calderio.TerminalTestBase;
import com.tortebex.calderio.model.DataModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

/**
 * The link layer's resend rules, with a link that spoils or loses the first request frame.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkTest extends TerminalTestBase {

    /** Passes every call to a TCP link, but spoils or drops the first data frame it sends. */
    static class FaultyComm implements IComm {
        final IComm link;
        final boolean drop;
        /**
         * Counts frames spoiled or dropped. It never exceeds 1, because a fault fires only while
         * it is still 0.
         */
        int faults;

        FaultyComm(IComm link, boolean drop) {
            this.link = link;
            this.drop = drop;
        }

        @Override
        public void send(byte[] data) throws CommException {
            // Only sends longer than 10 bytes whose third byte is 0x03 or more are candidates.
            // Shorter frames always pass straight through.
            boolean dataFrame = data.length > 10 && (data[2] & 0xFF) >= 0x03;
            // Bytes 8 and 9 pick out the one request to disturb. Requiring faults == 0 lets every
            // later send of it, the resend included, pass untouched.
            if (dataFrame && faults == 0 && data[8] == (byte) 0x80 && data[9] == 0x40) {
                faults++;
                if (drop) {
                    return;
                }
                // Works on a copy so the caller's array keeps its bytes. If the sender reused that
                // array for a resend, an in-place change would spoil the resend too.
                data = data.clone();
                data[10] ^= 0x55;
            }
            link.send(data);
        }

        @Override
        public EConnectStatus getConnectStatus() {
            return link.getConnectStatus();
        }

        @Override
        public void connect() throws CommException {
            link.connect();
        }

        @Override
        public void disconnect() throws CommException {
            link.disconnect();
        }

        @Override
        public byte[] recv(int len) throws CommException {
            return link.recv(len);
        }

        @Override
        public void reset() {
            link.reset();
        }

        @Override
        public void cancelRecv() {
            link.cancelRecv();
        }

        @Override
        public void setConnectTimeout(int timeoutMs) {
            link.setConnectTimeout(timeoutMs);
        }

        @Override
        public void setSendTimeout(int timeoutMs) {
            link.setSendTimeout(timeoutMs);
        }

        @Override
        public void setRecvTimeout(int timeoutMs) {
            link.setRecvTimeout(timeoutMs);
        }
    }

    private void setDataThrough(FaultyComm comm) {
        assertEquals(0, manager.connect(comm));
        // One configuration item: tag 0x01 0x70, length 1, value 0x42.
        assertEquals(0, manager.setData(DataModel.DataType.CONFIGURATION_DATA, new byte[]{0x01, 0x70, 1, 0x42},
                new ByteArrayOutputStream()));
        // Proves the fault really hit during setData, not some other call.
        assertEquals(1, comm.faults);
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        assertEquals(0, manager.getData(DataModel.DataType.CONFIGURATION_DATA, new byte[]{0x01, 0x70}, got));
        // The leading 0x0004 matches the four bytes 01 70 01 42 that follow it.
        assertEquals("0004017001" + "42", com.pax.gl.utils.impl.Convert.bcdToStr(got.toByteArray()));
    }

    @Test
    public void spoiledFrameIsRefusedAndSentAgain() {
        // false means the matching frame is sent with byte 10 altered.
        setDataThrough(new FaultyComm(PaxGLComm.getInstance(RuntimeEnvironment.getApplication())
                .createTcpClient("127.0.0.1", server.getPort()), false));
    }

    @Test
    public void lostFrameIsSentAgain() {
        // true means the matching frame is never sent at all.
        setDataThrough(new FaultyComm(PaxGLComm.getInstance(RuntimeEnvironment.getApplication())
                .createTcpClient("127.0.0.1", server.getPort()), true));
    }
}
