/*
 * Wraps one socket with a RescueInputStream for reading, plus the raw output stream and a UTF-8
 * writer over it, all created once in the constructor.
 */
package com.mivilin.rescuesdk.internal.comm;

import com.mivilin.rescuesdk.internal.util.io.RescueInputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * An open socket to the session server with its line-reading input and its output.
 */
public class Connection {
    private final Socket socket;
    private final RescueInputStream inputStream;
    private final OutputStream outputStream;
    private final OutputStreamWriter outputStreamWriter;

    public Connection(Socket socket) throws IOException {
        this.socket = socket;
        inputStream = new RescueInputStream(socket.getInputStream());
        outputStream = socket.getOutputStream();
        // The writer buffers over the same stream; flush it before writing raw bytes to
        // getOutputStream, or the text can land after them.
        outputStreamWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
    }

    public RescueInputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public OutputStreamWriter getOutputStreamWriter() {
        return outputStreamWriter;
    }

    /**
     * Closing twice or after the peer closed is harmless.
     */
    public void close() {
        try {
            // Closing the socket also closes both its streams, so nothing else needs closing.
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
