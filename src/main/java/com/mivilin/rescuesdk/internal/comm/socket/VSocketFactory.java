package com.mivilin.rescuesdk.internal.comm.socket;

import java.io.IOException;
import java.net.Socket;

/**
 * Opens the sockets of a session to the session server.
 */
public interface VSocketFactory {
    Socket createSocket(String host, int port) throws IOException;
}
