/*
 * Serves one accepted remote control connection: on start, a background task reads three header
 * lines from it, looks up the last one in the injected configuration map, and uses the factory to
 * build and start a remote control client with the current pause state. Build failures are
 * answered over the same connection with a failure message. The synchronized closed flag ties
 * setup and disconnect together: once requestDisconnect has run, no client is created. The
 * disconnect event is then dispatched either after the inner client reports disconnection or after
 * the raw connection is closed.
 */
package com.mivilin.rescuesdk.internal.streaming.comm;

import com.google.inject.Provider;
import com.mivilin.rescuesdk.internal.comm.AbstractDisconnectable;
import com.mivilin.rescuesdk.internal.comm.Connection;
import com.mivilin.rescuesdk.internal.comm.Disconnectable;
import com.mivilin.rescuesdk.internal.comm.RescueClient;
import com.mivilin.rescuesdk.internal.streaming.InternalRemoteControlClient;
import com.mivilin.rescuesdk.internal.streaming.PauseStateHolder;
import com.mivilin.rescuesdk.internal.streaming.RemoteControlClientFactory;
import com.mivilin.rescuesdk.internal.streaming.RemoteViewConfiguration;
import com.mivilin.rescuesdk.internal.streaming.comm.messages.FailureMessage;
import com.mivilin.rescuesdk.internal.streaming.exceptions.RcCreationFailure;
import com.mivilin.rescuesdk.internal.util.log.InternalLoggerFactory;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Executor;

import org.slf4j.Logger;

public class RemoteControlSocketClient extends AbstractDisconnectable implements RescueClient {

    private final Logger logger = InternalLoggerFactory.getLogger(getClass());

    private final Executor executor;
    private final PauseStateHolder pauseStateHolder;
    private final Connection connection;
    /**
     * Keys are request type strings exactly as read from the connection; a provider is asked for
     * its configuration only when a matching request arrives.
     */
    private final Map<String, Provider<RemoteViewConfiguration>> configs;
    private final RemoteControlClientFactory rcClientFactory;
    /**
     * Assigned under the object lock and read by requestDisconnect; stays null until a supported
     * request was read and the factory succeeded.
     */
    private InternalRemoteControlClient remoteControlClient;
    /**
     * Once true it stays true, so requestDisconnect acts only once and a late negotiation creates
     * no client.
     */
    private boolean closed;

    public RemoteControlSocketClient(Executor executor, PauseStateHolder pauseStateHolder,
                                     RemoteControlClientFactory rcClientFactory, Connection connection,
                                     Map<String, Provider<RemoteViewConfiguration>> configs) {
        this.executor = executor;
        this.pauseStateHolder = pauseStateHolder;
        this.rcClientFactory = rcClientFactory;
        this.connection = connection;
        this.configs = configs;
    }

    @Override
    public void start() {
        // The header reads block on the connection, so they run on the executor instead of the
        // caller's thread.
        executor.execute(new StarterTask());
    }

    @Override
    protected synchronized void requestDisconnect() {
        if (!closed){
            closed = true;
            if (remoteControlClient != null) {

                // The listener is added before disconnect is called so a disconnection reported
                // during that call still reaches it; it removes itself, then signals this object's
                // own disconnection.
                remoteControlClient.addDisconnectedListener(new Disconnectable.Listener() {
                    @Override
                    public void onDisconnected() {
                        remoteControlClient.removeDisconnectedListener(this);
                        dispatchDisconnected();
                    }
                });

                remoteControlClient.disconnect();
            } else {
                // With no inner client yet, closing the connection and dispatching are moved onto
                // the executor, outside this lock.
                executor.execute(() -> {
                    connection.close();
                    dispatchDisconnected();
                });
            }

        }
    }

    private synchronized void createAndStartRemoteControlClient(String requestType){
        if (!closed) {

            MessageSender messageSender = new MessageSenderImpl(connection);

            try {
                // Because this runs under the object lock, a concurrent requestDisconnect either
                // sets closed first and creation is skipped, or waits and then finds this client
                // to disconnect.
                remoteControlClient = createRemoteControlClient(requestType, connection);

                remoteControlClient.start();

            } catch (RcCreationFailure e) {
                // The failure reply is best effort: a write error is swallowed so the failure is
                // still logged.
                try {
                    messageSender.send(FailureMessage.createInternalErrorMessage());
                } catch (IOException ignored) {
                }
                logger.error("RC initialization failed.");
            } catch (UnsupportedRcRequestTypeException e) {
                try {
                    messageSender.send(FailureMessage.createInvalidRcTypeMessage());
                } catch (IOException ignored) {
                }
            }
        }
    }

    private InternalRemoteControlClient createRemoteControlClient(String requestType, Connection connection) throws RcCreationFailure, UnsupportedRcRequestTypeException {
        // An unknown type is logged here and becomes the invalid-type reply sent by the caller.
        if (!configs.containsKey(requestType)) {
            logger.error("Unsupported Remote Control request type received: [{}]", requestType);
            throw new UnsupportedRcRequestTypeException("Invalid remote control type received.");
        }

        // The key check above guarantees a provider exists before get is called on it.
        RemoteViewConfiguration rcConfig = configs.get(requestType).get();

        // The pause state is sampled once, when the client is created.
        return rcClientFactory.create(connection, rcConfig, pauseStateHolder.isPaused());
    }

    private String readProtocolVersion() throws IOException{
        return connection.getInputStream().readLine();
    }

    private String readTunnelId() throws IOException{
        return connection.getInputStream().readLine();
    }

    private String readRemoteControlRequestType() throws IOException{
        return connection.getInputStream().readLine();
    }

    private class StarterTask implements Runnable {

        @Override
        public void run() {
            try {
                // Wire order is tunnel id, protocol version, then request type; the first two
                // lines are read only to consume them.
                readTunnelId();
                readProtocolVersion();
                String requestType = readRemoteControlRequestType();
                createAndStartRemoteControlClient(requestType);
            } catch (IOException e) {
                // A read error ends negotiation with a log entry only: no failure message is sent
                // and no client is created.
                logger.error("RC negotiation failed.");
            }
        }

    }

    private class UnsupportedRcRequestTypeException extends Exception {
        public UnsupportedRcRequestTypeException(String message) {
            super(message);
        }
    }
}
