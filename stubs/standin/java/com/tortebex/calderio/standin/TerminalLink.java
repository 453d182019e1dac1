/*
 * Two daemon threads started by start() share the link. The reader checks each frame's LRC and
 * routes it: confirm frames go on the confirms queue, and a report reply goes on the replies queue
 * only while report() waits for one. Completed data packages (frames joined until ETX) go on the
 * packages queue, while a repeated package and frame number is only confirmed again. The worker
 * takes one package at a time, clears the cancel flag, and has the terminal answer it while
 * calling back report() and cancelled(). It sends the answer in frames of up to 1024 bytes, trying
 * each frame at most three times with a two-second wait for its confirm, and drops the rest if
 * none comes. Closing, or a failed read, queues an empty array so the worker stops.
 */
package com.tortebex.calderio.standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the payment terminal (a device, not rebuilt here): the terminal side of the SDK's
 * framed link protocol over any pair of streams. It answers sync requests, confirms every request
 * frame (NAK on a bad check byte), puts packages together and hands each to {@link Terminal},
 * sends the reports a command makes and waits for the host's reply, notes cancel frames, and
 * sends each response frame by frame, waiting for the host's confirm.
 * <p>
 * Frame: STX 02, type 01, package no. (2), frame no. (2), data length (2), data, LRC (XOR of all
 * bytes before it), ETX 03 (last frame) or ETB 17. Package 0 confirm, 1 sync, 3 report, 4 cancel,
 * 1000 and up data.
 */
public class TerminalLink implements Terminal.Host {

    static final int PACK_SIZE = 8192;
    static final int FRAME_SIZE = 1024;

    private final Terminal terminal;
    private final InputStream in;
    private final OutputStream out;
    private final Closeable link;
    private final BlockingQueue<int[]> confirms = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
    private final BlockingQueue<Object[]> packages = new LinkedBlockingQueue<>();
    private volatile boolean cancelled;
    private volatile boolean closed;
    private volatile boolean awaitingReply;

    /**
     * @param link closed when the terminal drops the link (reboot), may be null
     */
    public TerminalLink(Terminal terminal, InputStream in, OutputStream out, Closeable link) {
        this.terminal = terminal;
        this.in = in;
        this.out = out;
        this.link = link;
    }

    public TerminalLink start() {
        Thread reader = new Thread(this::readLoop, "terminal-reader");
        reader.setDaemon(true);
        reader.start();
        Thread worker = new Thread(this::workLoop, "terminal-worker");
        worker.setDaemon(true);
        worker.start();
        return this;
    }

    public void close() {
        closed = true;
        packages.offer(new Object[0]);
        try {
            in.close();
            out.close();
            if (link != null) {
                link.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    public boolean isClosed() {
        return closed;
    }

    private void readLoop() {
        ByteArrayOutputStream partial = new ByteArrayOutputStream();
        int lastPkg = -1;
        int lastFrame = -1;
        try {
            while (!closed) {
                byte[] head = readFully(8);
                if (head[0] != 0x02 || head[1] != 0x01) {
                    continue;
                }
                int pkg = ((head[2] & 0xFF) << 8) | (head[3] & 0xFF);
                int frameNo = ((head[4] & 0xFF) << 8) | (head[5] & 0xFF);
                byte[] data = readFully(((head[6] & 0xFF) << 8) | (head[7] & 0xFF));
                byte[] tail = readFully(2);
                byte lrc = 0;
                for (byte b : head) {
                    lrc ^= b;
                }
                for (byte b : data) {
                    lrc ^= b;
                }
                if (lrc != tail[0] || (tail[1] != 0x03 && tail[1] != 0x17)) {
                    if (pkg >= 1000) {
                        sendFrame(0, frameNo, new byte[]{0x15}, true);
                    }
                    continue;
                }
                if (pkg == 1) {
                    partial.reset();
                    lastFrame = -1;
                    sendFrame(1, 1, new byte[]{0, 0, (byte) (PACK_SIZE >> 8), (byte) PACK_SIZE,
                            0, 0, (byte) (FRAME_SIZE >> 8), (byte) FRAME_SIZE}, true);
                } else if (pkg == 0 && data.length == 1) {
                    confirms.offer(new int[]{frameNo, data[0]});
                } else if (pkg == 3) {
                    if (awaitingReply) {
                        awaitingReply = false;
                        sendFrame(0, 1, new byte[]{0x06}, true);
                        replies.offer(data);
                    }
                } else if (pkg == 4) {
                    cancelled = true;
                } else if (pkg >= 1000) {
                    if (pkg == lastPkg && frameNo == lastFrame) {
                        sendFrame(0, frameNo, new byte[]{0x06}, true);
                        continue;
                    }
                    if (frameNo == 1) {
                        partial.reset();
                    }
                    partial.write(data);
                    lastPkg = pkg;
                    lastFrame = frameNo;
                    sendFrame(0, frameNo, new byte[]{0x06}, true);
                    if (tail[1] == 0x03) {
                        packages.offer(new Object[]{pkg, partial.toByteArray()});
                        partial.reset();
                    }
                }
            }
        } catch (IOException e) {
            // the host closed the link
        }
        closed = true;
        packages.offer(new Object[0]);
    }

    private void workLoop() {
        try {
            while (!closed) {
                Object[] request = packages.take();
                if (request.length == 0) {
                    break;
                }
                cancelled = false;
                byte[] response = terminal.handle((byte[]) request[1], this);
                sendPackage((Integer) request[0], response);
                if (terminal.takeDropLink()) {
                    close();
                }
            }
        } catch (InterruptedException | IOException e) {
            close();
        }
    }

    private void sendPackage(int pkg, byte[] data) throws IOException, InterruptedException {
        int frames = Math.max(1, (data.length + FRAME_SIZE - 1) / FRAME_SIZE);
        for (int frame = 1; frame <= frames; frame++) {
            int off = (frame - 1) * FRAME_SIZE;
            byte[] chunk = java.util.Arrays.copyOfRange(data, off, Math.min(data.length, off + FRAME_SIZE));
            boolean acked = false;
            for (int attempt = 0; attempt < 3 && !acked && !closed; attempt++) {
                confirms.clear();
                sendFrame(pkg, frame, chunk, frame == frames);
                int[] confirm = confirms.poll(2, TimeUnit.SECONDS);
                acked = confirm != null && confirm[0] == frame && confirm[1] == 0x06;
            }
            if (!acked) {
                return;
            }
        }
    }

    @Override
    public byte[] report(byte[] report) {
        try {
            replies.clear();
            awaitingReply = true;
            sendFrame(3, 1, report, true);
            long deadline = System.currentTimeMillis() + 120000;
            while (!closed && !cancelled && System.currentTimeMillis() < deadline) {
                byte[] reply = replies.poll(100, TimeUnit.MILLISECONDS);
                if (reply != null) {
                    return reply;
                }
            }
        } catch (IOException | InterruptedException e) {
            // no reply
        }
        awaitingReply = false;
        return null;
    }

    @Override
    public boolean cancelled() {
        return cancelled || closed;
    }

    private void sendFrame(int pkg, int frameNo, byte[] data, boolean last) throws IOException {
        byte[] frame = frame(pkg, frameNo, data, last);
        synchronized (out) {
            out.write(frame);
            out.flush();
        }
    }

    /** One frame of the link protocol, as described at the top. */
    public static byte[] frame(int pkg, int frameNo, byte[] data, boolean last) {
        byte[] frame = new byte[10 + data.length];
        frame[0] = 0x02;
        frame[1] = 0x01;
        frame[2] = (byte) (pkg >> 8);
        frame[3] = (byte) pkg;
        frame[4] = (byte) (frameNo >> 8);
        frame[5] = (byte) frameNo;
        frame[6] = (byte) (data.length >> 8);
        frame[7] = (byte) data.length;
        System.arraycopy(data, 0, frame, 8, data.length);
        byte lrc = 0;
        for (int i = 0; i < 8 + data.length; i++) {
            lrc ^= frame[i];
        }
        frame[8 + data.length] = lrc;
        frame[9 + data.length] = (byte) (last ? 0x03 : 0x17);
        return frame;
    }

    private byte[] readFully(int len) throws IOException {
        byte[] buf = new byte[len];
        int off = 0;
        while (off < len) {
            int n = in.read(buf, off, len - off);
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
        }
        return buf;
    }
}
