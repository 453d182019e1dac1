package com.pax.gl.commhelper.impl;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.exception.CommException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Part of the replacement of the outside communication library: the stream handling that the TCP,
 * Bluetooth, serial and USB links share. A reader thread moves incoming bytes into a buffer that
 * recv drains; send writes on a worker so that the send timeout holds.
 */
abstract class StreamComm implements IComm {

    int connectTimeout = 20000;
    private int sendTimeout = 20000;
    private int recvTimeout = 500;

    private final Object lock = new Object();
    private byte[] buffer = new byte[4096];
    private int buffered;
    private volatile boolean up;
    private boolean cancelled;
    private InputStream in;
    private OutputStream out;
    private ExecutorService writer;

    /** Opens the link and hands its streams to {@link #attach}. */
    abstract void openLink() throws IOException;

    abstract void closeLink() throws IOException;

    void attach(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    @Override
    public EConnectStatus getConnectStatus() {
        return up ? EConnectStatus.CONNECTED : EConnectStatus.DISCONNECTED;
    }

    @Override
    public void connect() throws CommException {
        try {
            openLink();
        } catch (IOException | RuntimeException e) {
            throw new CommException(CommException.CONNECT_ERROR, "connect failed: " + e.getMessage());
        }
        synchronized (lock) {
            buffered = 0;
            up = true;
        }
        writer = Executors.newSingleThreadExecutor();
        Thread reader = new Thread(this::readLoop, "comm-reader");
        reader.setDaemon(true);
        reader.start();
    }

    private void readLoop() {
        InputStream input = in;
        byte[] chunk = new byte[1024];
        try {
            int n;
            while (up && (n = input.read(chunk)) >= 0) {
                synchronized (lock) {
                    if (buffered + n > buffer.length) {
                        buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, buffered + n));
                    }
                    System.arraycopy(chunk, 0, buffer, buffered, n);
                    buffered += n;
                    lock.notifyAll();
                }
            }
        } catch (IOException e) {
            // the link is gone
        }
        synchronized (lock) {
            up = false;
            lock.notifyAll();
        }
    }

    @Override
    public void disconnect() throws CommException {
        synchronized (lock) {
            up = false;
            lock.notifyAll();
        }
        if (writer != null) {
            writer.shutdownNow();
        }
        try {
            closeLink();
        } catch (IOException e) {
            throw new CommException(CommException.DISCONNECTED, "close failed: " + e.getMessage());
        }
    }

    @Override
    public synchronized void send(final byte[] data) throws CommException {
        if (!up) {
            throw new CommException(CommException.DISCONNECTED, "not connected");
        }
        Future<?> write = writer.submit(() -> {
            out.write(data);
            out.flush();
            return null;
        });
        try {
            write.get(sendTimeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            write.cancel(true);
            throw new CommException(CommException.SEND_ERROR, "send failed: " + e);
        }
    }

    @Override
    public byte[] recv(int len) throws CommException {
        if (len <= 0) {
            return new byte[0];
        }
        long deadline = System.currentTimeMillis() + recvTimeout;
        synchronized (lock) {
            cancelled = false;
            long left = recvTimeout;
            while (buffered < len && up && !cancelled && left > 0) {
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
                left = deadline - System.currentTimeMillis();
            }
            if (buffered == 0 && !up) {
                throw new CommException(CommException.DISCONNECTED, "link lost");
            }
            int n = Math.min(len, buffered);
            byte[] result = Arrays.copyOf(buffer, n);
            System.arraycopy(buffer, n, buffer, 0, buffered - n);
            buffered -= n;
            return result;
        }
    }

    @Override
    public void reset() {
        synchronized (lock) {
            buffered = 0;
        }
    }

    @Override
    public void cancelRecv() {
        synchronized (lock) {
            cancelled = true;
            lock.notifyAll();
        }
    }

    @Override
    public void setConnectTimeout(int timeoutMs) {
        connectTimeout = timeoutMs;
    }

    @Override
    public void setSendTimeout(int timeoutMs) {
        sendTimeout = timeoutMs;
    }

    @Override
    public void setRecvTimeout(int timeoutMs) {
        recvTimeout = timeoutMs;
    }
}
