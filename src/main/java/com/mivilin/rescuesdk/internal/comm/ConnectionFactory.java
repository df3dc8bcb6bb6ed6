/*
 * Builds the Connection for a newly opened socket; DataSocketHandlerImpl calls it per data socket.
 */
package com.mivilin.rescuesdk.internal.comm;

import java.io.IOException;
import java.net.Socket;

public interface ConnectionFactory {
    Connection create(Socket socket) throws IOException;
}
