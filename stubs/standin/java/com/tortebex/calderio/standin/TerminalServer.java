package com.tortebex.calderio.standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the payment terminal's TCP interface: serves one {@link Terminal} on a loopback
 * port (0 lets the system pick), one {@link TerminalLink} a connection.
 */
public class TerminalServer implements AutoCloseable {

    private final Terminal terminal;
    private final ServerSocket server;
    private volatile TerminalLink link;

    public TerminalServer(Terminal terminal, int port) throws IOException {
        this.terminal = terminal;
        this.server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "terminal-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Drops the current connection, as a terminal that is switched off. */
    public void dropLink() {
        TerminalLink current = link;
        if (current != null) {
            current.close();
        }
    }

    private void acceptLoop() {
        try {
            while (!server.isClosed()) {
                Socket socket = server.accept();
                socket.setTcpNoDelay(true);
                link = new TerminalLink(terminal, socket.getInputStream(), socket.getOutputStream(), socket).start();
            }
        } catch (IOException e) {
            // server closed
        }
    }

    @Override
    public void close() throws IOException {
        dropLink();
        server.close();
    }
}
