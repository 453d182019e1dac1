/*
 * Drives ProtocolHost against Peer, an in-memory Transport whose send hook decodes each outgoing
 * frame and can queue reply frames built with TerminalLink.frame. The tests cover a peer that
 * never answers the sync, a report arriving between two frames of a package, a frame numbered for
 * another package, and package number 0xFFFF. Failures surface as ProtoException codes.
 */
package app.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import app.proto.error.ProtoException;
import app.proto.link.Transport;

import com.tortebex.calderio.standin.TerminalLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * The link protocol's rules for odd frames, against a peer that answers each frame the host sends.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolHostTest {

    /** The far end: bytes queued for the host, which receive hands out whole or not at all (null). */
    private static class Peer implements Transport {
        /**
         * Bytes the host will read, in order: onFrame fills it through queue, and receive drains
         * it from the front.
         */
        private final LinkedList<Byte> incoming = new LinkedList<>();

        /** What the peer does when the host sends a frame; answers the sync (8192, 1024). */
        void onFrame(int pkg, int frameNo, byte[] data) {
            // Only package 1 gets an answer; any other frame gets no reply unless a subclass adds
            // one.
            if (pkg == 1) {
                queue(1, 1, true, (byte) 0, (byte) 0, (byte) 0x20, (byte) 0, (byte) 0, (byte) 0, (byte) 4, (byte) 0);
            }
        }

        void queue(int pkg, int frameNo, boolean last, byte... data) {
            for (byte b : TerminalLink.frame(pkg, frameNo, data, last)) {
                incoming.add(b);
            }
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void send(byte[] frame) {
            // Reads bytes 2-3 as the big-endian package number and bytes 4-5 as the frame number,
            // and takes the data from byte 8 up to the last two bytes.
            onFrame(((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF), ((frame[4] & 0xFF) << 8) | (frame[5] & 0xFF),
                    Arrays.copyOfRange(frame, 8, frame.length - 2));
        }

        @Override
        public byte[] receive(int length) {
            // A short read consumes nothing, so a later call made once enough bytes are queued
            // still gets the full run.
            if (incoming.size() < length) {
                return null;
            }
            byte[] bytes = new byte[length];
            for (int i = 0; i < length; i++) {
                bytes[i] = incoming.poll();
            }
            return bytes;
        }

        @Override
        public void reset() {
            incoming.clear();
        }
    }

    @Test
    public void silentPeerFailsTheSyncWithACode() {
        // This peer ignores every frame, so the sync that sendData needs first never gets an
        // answer.
        ProtocolHost host = new ProtocolHost(new Peer() {
            @Override
            void onFrame(int pkg, int frameNo, byte[] data) {
            }
        }, null);
        try {
            host.sendData(new byte[]{1});
            fail("sent without a sync");
        } catch (ProtoException e) {
            // The unanswered sync must surface as code -108.
            assertEquals(-108, e.getExceptionCode());
        }
    }

    @Test
    public void reportBetweenFramesIsAnsweredAndThePackageCompleted() throws Exception {
        final List<String> reports = new ArrayList<>();
        Peer peer = new Peer() {
            boolean reported;

            @Override
            void onFrame(int pkg, int frameNo, byte[] data) {
                // The host's first package-0 frame makes the peer insert a report (package 3, R).
                // The host's package-3 reply then brings a package-0 frame holding 0x06, followed
                // by frame 2, the last frame of package 1000.
                if (pkg == 0 && !reported) {
                    reported = true;
                    queue(3, 1, true, (byte) 'R');
                } else if (pkg == 3) {
                    queue(0, 1, true, (byte) 0x06);
                    queue(1000, 2, true, (byte) 'C');
                }
            }
        };
        // The handler records each report and replies with A.
        ProtocolHost host = new ProtocolHost(peer, report -> {
            reports.add(new String(report));
            return new byte[]{'A'};
        });
        // Frame 1 of package 1000 is queued as not last, so the host has to keep reading past the
        // report to complete the package.
        peer.queue(1000, 1, false, (byte) 'B');

        // The result joins the data of frames 1 and 2 (B and C), keeps the report out, and passes
        // the report to the handler exactly once.
        assertEquals("BC", new String(host.receivePack()));
        assertEquals("[R]", reports.toString());
    }

    @Test
    public void frameOfAnotherPackageEndsTheReceiveAfterASync() {
        Peer peer = new Peer();
        ProtocolHost host = new ProtocolHost(peer, null);
        // A complete frame numbered 1005 is waiting, so receivePack must fail with -102 rather
        // than return X.
        peer.queue(1005, 1, true, (byte) 'X');
        try {
            host.receivePack();
            fail("took the other package's frame");
        } catch (ProtoException e) {
            assertEquals(-102, e.getExceptionCode());
        }
    }

    @Test
    public void packageNumbersAreReadUnsignedAndWrapTo1000() throws Exception {
        Peer peer = new Peer();
        ProtocolHost host = new ProtocolHost(peer, null);
        // packNo is set to 0xFFFF directly, and the queued header bytes FF FF must read as 65535,
        // not -1, for the frame to match.
        host.packNo = 0xFFFF;
        peer.queue(0xFFFF, 1, true, (byte) 'Y');

        assertEquals("Y", new String(host.receivePack()));
        // After that package, packNo wraps to 1000 rather than to 0 or 65536.
        assertEquals(1000, host.packNo);
    }
}
