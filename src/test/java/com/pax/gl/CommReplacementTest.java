/*
 * Runs the IComm TCP client from PaxGLComm against a loopback ServerSocket whose accepted socket
 * acts as the peer. It checks recv under a 300 ms timeout, reset and the detection of a lost link,
 * plus Convert's byte and hex helpers. The Before method connects and accepts once per test; the
 * After method disconnects and closes the server.
 */
package com.pax.gl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.gl.commhelper.impl.PaxGLComm;
import com.pax.gl.utils.impl.Convert;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The rules the core rests on in the replacement of the outside libraries.
 */
@RunWith(RobolectricTestRunner.class)
public class CommReplacementTest {

    private ServerSocket server;
    private IComm comm;
    private OutputStream peer;

    @Before
    public void link() throws Exception {
        // Port 0 takes any free port, and a backlog of 1 is enough for the single client.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        comm = PaxGLComm.getInstance(RuntimeEnvironment.getApplication()).createTcpClient("127.0.0.1", server.getLocalPort());
        // Each recv waits at most 300 ms, so the short reads below end on the timeout instead of
        // blocking.
        comm.setRecvTimeout(300);
        comm.connect();
        // connect completes once the connection sits in the backlog, so accept can follow it on
        // the same thread.
        Socket socket = server.accept();
        peer = socket.getOutputStream();
    }

    @After
    public void unlink() throws Exception {
        comm.disconnect();
        server.close();
    }

    @Test
    public void recvThatTimesOutMidMessageKeepsNoByteTwice() throws Exception {
        peer.write(new byte[]{1, 2, 3, 4});
        peer.flush();
        // Asking for 10 bytes when only 4 were sent returns those 4 once the timeout ends the
        // wait.
        assertArrayEquals(new byte[]{1, 2, 3, 4}, comm.recv(10));
        peer.write(new byte[]{5, 6});
        peer.flush();
        // The next read gets only 5 and 6, none of the first four again, and a request for 0 bytes
        // returns an empty array.
        assertArrayEquals(new byte[]{5, 6}, comm.recv(2));
        assertArrayEquals(new byte[0], comm.recv(0));
    }

    @Test
    public void resetDropsInputAndLostLinkIsSeen() throws Exception {
        peer.write(new byte[]{9, 9, 9});
        peer.flush();
        // Gives the bytes time to reach the client before reset discards them.
        Thread.sleep(200);
        comm.reset();
        // After reset the earlier bytes are gone, yet the link still reports itself connected.
        assertArrayEquals(new byte[0], comm.recv(3));
        assertEquals(IComm.EConnectStatus.CONNECTED, comm.getConnectStatus());

        // Closing the peer's stream ends the connection, so the next recv throws DISCONNECTED and
        // the status changes to DISCONNECTED.
        peer.close();
        CommException lost = assertThrows(CommException.class, () -> comm.recv(1));
        assertEquals(CommException.DISCONNECTED, lost.getErrCode());
        assertEquals(IComm.EConnectStatus.DISCONNECTED, comm.getConnectStatus());
    }

    @Test
    public void convertRoundTrips() {
        byte[] buf = new byte[6];
        // Big-endian writes put 0xBEEF at bytes 0-1 and 0x01020304 at bytes 2-5, which bcdToStr
        // prints as uppercase hex.
        Convert.shortToByteArray((short) 0xBEEF, buf, 0, Convert.EEndian.BIG_ENDIAN);
        Convert.intToByteArray(0x01020304, buf, 2, Convert.EEndian.BIG_ENDIAN);
        assertEquals("BEEF01020304", Convert.bcdToStr(buf));
        assertEquals((short) 0xBEEF, Convert.shortFromByteArray(buf, 0, Convert.EEndian.BIG_ENDIAN));
        assertEquals(0x01020304, Convert.intFromByteArray(buf, 2, Convert.EEndian.BIG_ENDIAN));
        // strToBcd packs two hex digits into each byte; the odd third digit is padded with 0 on
        // the right, giving AB C0.
        assertArrayEquals(new byte[]{(byte) 0xAB, (byte) 0xC0}, Convert.strToBcd("ABC", Convert.EPaddingPosition.PADDING_RIGHT));
    }
}
