package com.garvanix.common.remote.comtest;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * A local listening socket that never accepts, with its accept queue filled: further connects to it hang until
 * their timeout (the system drops their SYNs).
 */
public class FullBacklogSocket {
    static ServerSocket server;
    static final List<Socket> held = new ArrayList<Socket>();

    /**
     * @return the port of the socket on 127.0.0.1
     */
    public static synchronized int open() {
        try {
            if (server == null) {
                server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
                for (int i = 0; i < 16; i++) {
                    Socket s = new Socket();
                    try {
                        s.connect(new InetSocketAddress("127.0.0.1", server.getLocalPort()), 300);
                        held.add(s);
                    } catch (SocketTimeoutException e) {
                        s.close();
                        break;
                    }
                }
            }
            return server.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException("can't open a local socket", e);
        }
    }
}
