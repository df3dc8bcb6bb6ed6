/*
 * Opens data sockets asynchronously: each open call runs on the executor, picks the first socket
 * handler whose type matches, connects through the socket factory, wraps the socket in a
 * Connection, writes the handshake line, then hands the connection over. Failures are logged only,
 * and a type with no handler just logs a warning. disconnectAll reaches every handler, each of
 * which owns the connections it received.
 */
package com.mivilin.rescuesdk.internal.comm;

import com.mivilin.rescuesdk.internal.comm.socket.SocketHandler;
import com.mivilin.rescuesdk.internal.comm.socket.VSocketFactory;
import com.mivilin.rescuesdk.internal.util.log.InternalLoggerFactory;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Opens the data sockets the server asks for. Each one is announced with
 * "DATA sessionId type" and handed to the socket handler of its type.
 */
public class DataSocketHandlerImpl {
    private final Executor executor;
    private final VSocketFactory socketFactory;
    private final List<SocketHandler> socketHandlers;
    private final ConnectionFactory connectionFactory;
    private final String sessionId;

    public DataSocketHandlerImpl(Executor executor, VSocketFactory socketFactory, List<SocketHandler> socketHandlers,
                                 ConnectionFactory connectionFactory, String sessionId) {
        this.executor = executor;
        this.socketFactory = socketFactory;
        this.socketHandlers = socketHandlers;
        this.connectionFactory = connectionFactory;
        this.sessionId = sessionId;
    }

    public void open(String host, int port, String type) {
        // Runs on the executor so open returns at once; connecting and the handshake never block
        // the caller.
        executor.execute(() -> {
            for (SocketHandler handler : socketHandlers) {
                // The first matching handler wins; later handlers with the same type are never
                // used.
                if (handler.getType().equals(type)) {
                    try {
                        Connection connection = connectionFactory.create(socketFactory.createSocket(host, port));
                        OutputStreamWriter writer = connection.getOutputStreamWriter();
                        // E.g. session "s1" and type "CHAT" send the line "DATA s1 CHAT" before
                        // the handler sees the connection.
                        writer.write("DATA " + sessionId + " " + type + "\n");
                        // Flushed before handing over, so the line reaches the server ahead of
                        // anything the handler writes.
                        writer.flush();
                        handler.handle(connection);
                    } catch (IOException e) {
                        InternalLoggerFactory.getLogger(getClass()).error("Unable to open {} socket", type, e);
                    }
                    // Ends the search whether or not the socket opened, so the warning below only
                    // follows when no handler matches.
                    return;
                }
            }
            InternalLoggerFactory.getLogger(getClass()).warn("No handler for {} socket", type);
        });
    }

    /**
     * Delegates to each handler in list order.
     */
    public void disconnectAll() {
        for (SocketHandler handler : socketHandlers) {
            handler.disconnectAll();
        }
    }
}
