/*
 * Writes each WritableMessage onto the connection's OutputStreamWriter and flushes it, so the
 * message leaves at once. IOExceptions from writing or flushing propagate to the caller.
 */
package com.mivilin.rescuesdk.internal.streaming.comm;

import com.mivilin.rescuesdk.internal.comm.Connection;
import com.mivilin.rescuesdk.internal.streaming.comm.messages.WritableMessage;

import java.io.IOException;
import java.io.OutputStreamWriter;

public class MessageSenderImpl implements MessageSender {

    private final Connection connection;

    public MessageSenderImpl(Connection connection) {
        this.connection = connection;
    }

    @Override
    public void send(WritableMessage writableMessage) throws IOException {

        OutputStreamWriter osw = connection.getOutputStreamWriter();
        writableMessage.write(osw);
        // Without this flush the text could stay buffered inside the writer.
        osw.flush();
    }
}
