package com.pax.gl.commhelper;

import com.pax.gl.commhelper.exception.CommException;

/**
 * Replacement of the outside communication library's link interface (not served by any
 * registry), written from the SDK's calls: a byte link with connect, send, a timed recv and reset.
 */
public interface IComm {

    enum EConnectStatus { CONNECTED, DISCONNECTED }

    EConnectStatus getConnectStatus();

    void connect() throws CommException;

    void disconnect() throws CommException;

    void send(byte[] data) throws CommException;

    /**
     * Waits up to the receive timeout for len bytes; returns the bytes that came, never null.
     */
    byte[] recv(int len) throws CommException;

    /** Drops buffered input. */
    void reset();

    /** Wakes a waiting recv, which returns what it has. */
    void cancelRecv();

    void setConnectTimeout(int timeoutMs);

    void setSendTimeout(int timeoutMs);

    void setRecvTimeout(int timeoutMs);
}
