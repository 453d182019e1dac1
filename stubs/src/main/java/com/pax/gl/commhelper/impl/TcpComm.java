package com.pax.gl.commhelper.impl;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Part of the replacement of the outside communication library: the TCP client link.
 */
class TcpComm extends StreamComm {

    private final String ip;
    private final int port;
    private Socket socket;

    TcpComm(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    @Override
    void openLink() throws IOException {
        socket = new Socket();
        socket.setTcpNoDelay(true);
        socket.connect(new InetSocketAddress(ip, port), connectTimeout);
        attach(socket.getInputStream(), socket.getOutputStream());
    }

    @Override
    void closeLink() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }
}
