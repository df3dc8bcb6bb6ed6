/*
 * Runs the remote view handshake over one connection. negotiateOptions lets the option handler
 * read the peer's options and answer unsupported ones, then, if the resulting options ask for it,
 * sends the connection type block, and finally sends the OK block and returns the options. Write
 * errors surface as IOException, and a failed negotiation as ProtocolException.
 */
package com.mivilin.rescuesdk.internal.streaming.comm;

import com.mivilin.rescuesdk.internal.comm.Connection;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.ProtocolException;
import java.util.Locale;

public class RemoteViewInitProtocolImpl implements RemoteViewInitProtocol {

    private final Connection connection;
    private final OptionHandler optionHandler;
    private final String deniedMessage;
    private final String connectionType;

    public RemoteViewInitProtocolImpl(Connection connection, OptionHandler optionHandler, String deniedMessage, String connectionType) {
        this.connection = connection;
        this.optionHandler = optionHandler;
        this.deniedMessage = deniedMessage;
        this.connectionType = connectionType;
    }

    @Override
    public void sendDeniedMessage() throws IOException {
        sendMessage(deniedMessage);
    }

    @Override
    public Options negotiateOptions() throws IOException{
        // A false result aborts before anything else is written, so the peer gets neither a
        // connection type nor OK.
        boolean negotiationSuccess = optionHandler.readAndSendUnsupportedOptions(connection);
        if (!negotiationSuccess) {
            throw new ProtocolException("Negotiation failed");
        }

        Options options = optionHandler.getOptions();

        if (options.isSendConnType()) {
            sendMessage(getConnectionTypeMessage());
        }

        sendMessage(MSG_OK);

        return options;
    }

    private void sendMessage(String message) throws IOException {
        OutputStreamWriter outputStreamWriter = connection.getOutputStreamWriter();
        outputStreamWriter.write(message);
        // Flushing after each message puts it on the wire at once, so the peer receives CONNTYPE
        // before OK.
        outputStreamWriter.flush();
    }

    private String getConnectionTypeMessage() {
        // Locale.US keeps the formatting independent of the device locale; with connectionType
        // "TCP" the block is CONNTYPE, newline, TCP, two newlines.
        return String.format(Locale.US, MSG_CONNECTION_TYPE_TEMPLATE, connectionType);
    }


    private static final String MSG_OK = "OK\n\n\n";
    private static final String MSG_CONNECTION_TYPE_TEMPLATE = "CONNTYPE\n%s\n\n";

}
