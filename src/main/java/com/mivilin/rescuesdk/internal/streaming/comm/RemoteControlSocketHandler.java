/*
 * Plugs remote control into the generic socket handling: the handler registers under the type
 * string passed to SocketHandler, and for each connection given to createRescueClient it builds a
 * new RemoteControlSocketClient. The executor, factory, pause state holder and configuration map
 * injected here are shared by every client it creates.
 */
package com.mivilin.rescuesdk.internal.streaming.comm;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;
import com.mivilin.rescuesdk.internal.comm.Connection;
import com.mivilin.rescuesdk.internal.comm.RescueClient;
import com.mivilin.rescuesdk.internal.comm.socket.SocketHandler;
import com.mivilin.rescuesdk.internal.streaming.PauseStateHolder;
import com.mivilin.rescuesdk.internal.streaming.RemoteControlClientFactory;
import com.mivilin.rescuesdk.internal.streaming.RemoteViewConfiguration;

import java.util.Map;
import java.util.concurrent.ExecutorService;

public class RemoteControlSocketHandler extends SocketHandler {

    private static final String TYPE = "REMCTRL";

    private ExecutorService executor;
    private final RemoteControlClientFactory rcClientFactory;
    private final PauseStateHolder pauseStateHolder;
    private final Map<String, Provider<RemoteViewConfiguration>> configs;

    @Inject
    public RemoteControlSocketHandler(ExecutorService executor, EventDispatcher dispatcher, RemoteControlClientFactory rcClientFactory, PauseStateHolder pauseStateHolder, Map<String, Provider<RemoteViewConfiguration>> configs) {
        super(TYPE);
        this.executor = executor;
        this.rcClientFactory = rcClientFactory;
        this.pauseStateHolder = pauseStateHolder;
        this.configs = configs;

        // Registration with the dispatcher happens once per handler, not per connection, so all
        // clients read one shared pause state holder.
        dispatcher.add(pauseStateHolder);
    }

    @Override
    protected RescueClient createRescueClient(Connection connection) {
        // Called per connection; the returned client has not started reading yet.
        return new RemoteControlSocketClient(executor, pauseStateHolder, rcClientFactory, connection, configs);
    }
}
