/*
 * Opens the session's control connection and keeps a reader thread on it. connect picks the
 * address, sends the session line and requires an OK reply before storing the connection and
 * starting read. read turns SOCKET lines into data sockets on the gateway host and other lines
 * into state events until the stream ends. When reading ends, disconnectRequested decides between
 * reporting disconnected and handing over to the reconnect scheduler; requestDisconnect sets that
 * flag before closing, so the reader takes the right branch.
 */
package com.mivilin.rescuesdk.internal.comm.gateway;

import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;
import com.mivilin.rescuesdk.internal.app.OsInfo;
import com.mivilin.rescuesdk.internal.comm.AbstractDisconnectable;
import com.mivilin.rescuesdk.internal.comm.Connection;
import com.mivilin.rescuesdk.internal.comm.DataSocketHandlerImpl;
import com.mivilin.rescuesdk.internal.comm.common.ReconnectScheduler;
import com.mivilin.rescuesdk.internal.comm.gateway.event.GatewayStateEvent;
import com.mivilin.rescuesdk.internal.comm.socket.VSocketFactory;
import com.mivilin.rescuesdk.internal.session.init.SessionDescriptor;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;

/**
 * The session's control connection to the server. It announces the session
 * ("SESSION id historyId os", answered "OK"), then reads lines: "SOCKET type port" opens a data
 * socket, any other line is a state and goes on the bus as a GatewayStateEvent. A connection
 * lost without a disconnect request is handed to the reconnect scheduler.
 */
public class GatewayClient extends AbstractDisconnectable {
    private final VSocketFactory socketFactory;
    private final HistoryId historyId;
    private final SessionDescriptor descriptor;
    private final DataSocketHandlerImpl dataSocketHandler;
    private final OsInfo osInfo;
    private final EventDispatcher bus;
    private final GatewaySelector gatewaySelector;
    private final ReconnectScheduler reconnectScheduler;
    /**
     * The latest connection connect set up; read compares against it so a connection that was
     * replaced does not trigger a reconnect.
     */
    private volatile Connection connection;
    private volatile boolean disconnectRequested;
    /**
     * True while a reader thread runs; requestDisconnect reports disconnected itself only when
     * this is false.
     */
    private volatile boolean reading;

    GatewayClient(VSocketFactory socketFactory, HistoryId historyId, SessionDescriptor descriptor,
                  DataSocketHandlerImpl dataSocketHandler, OsInfo osInfo, EventDispatcher bus,
                  GatewaySelector gatewaySelector, ReconnectScheduler reconnectScheduler) {
        this.socketFactory = socketFactory;
        this.historyId = historyId;
        this.descriptor = descriptor;
        this.dataSocketHandler = dataSocketHandler;
        this.osInfo = osInfo;
        this.bus = bus;
        this.gatewaySelector = gatewaySelector;
        this.reconnectScheduler = reconnectScheduler;
    }

    public void connect() throws GatewayConnectFailedException {
        InetSocketAddress address = gatewaySelector.select(descriptor);
        final Connection newConnection;
        try {
            newConnection = new Connection(socketFactory.createSocket(address.getHostString(), address.getPort()));
        } catch (IOException e) {
            throw new GatewayConnectFailedException("Unable to connect to " + address, e);
        }
        try {
            OutputStreamWriter writer = newConnection.getOutputStreamWriter();
            writer.write("SESSION " + descriptor.getSessionId() + " " + historyId + " " + osInfo + "\n");
            writer.flush();
            String reply = newConnection.getInputStream().readLine();
            if (!"OK".equals(reply)) {
                throw new IOException("Gateway refused the session: " + reply);
            }
        } catch (IOException e) {
            // Closed here because it is never stored and no reader will close it.
            newConnection.close();
            throw new GatewayConnectFailedException("Unable to connect to " + address, e);
        }
        // Stored before the reader starts, so the reader's current == connection check holds for
        // it.
        connection = newConnection;
        reading = true;
        new Thread(() -> read(newConnection, address.getHostString()), "GatewayClient").start();
    }

    private void read(Connection current, String host) {
        try {
            String line;
            while ((line = current.getInputStream().readLine()) != null) {
                // Split on single spaces after trimming, so "SOCKET rc 5001" opens port 5001 of
                // type rc on the gateway host; doubled spaces produce empty words, the count no
                // longer matches, and the line goes out as a state.
                String[] words = line.trim().split(" ");
                if (words.length == 3 && words[0].equals("SOCKET")) {
                    dataSocketHandler.open(host, Integer.parseInt(words[2]), words[1]);
                } else {
                    bus.dispatch(new GatewayStateEvent(line.trim()));
                }
            }
        } catch (IOException ignored) {
            // Treated as a lost connection below.
        }
        // Reached both at end of stream and after a read error.
        current.close();
        reading = false;
        if (disconnectRequested) {
            dispatchDisconnected();
        } else if (current == connection) {
            reconnectScheduler.schedule();
        }
    }

    @Override
    protected void requestDisconnect() {
        // Set first, so the reader woken by the close below reports disconnected instead of
        // scheduling a reconnect.
        disconnectRequested = true;
        dataSocketHandler.disconnectAll();
        Connection current = connection;
        if (current != null) {
            try {
                current.getOutputStreamWriter().write("BYE\n");
                current.getOutputStreamWriter().flush();
            } catch (IOException ignored) {
                // The connection is closed anyway.
            }
            current.close();
        }
        // With no reader running, nothing else would report the disconnect.
        if (!reading) {
            dispatchDisconnected();
        }
    }
}
