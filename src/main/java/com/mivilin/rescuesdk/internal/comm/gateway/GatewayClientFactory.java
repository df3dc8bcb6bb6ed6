/*
 * Holds the collaborators a gateway client needs and builds clients from them, so every client it
 * makes shares the same history id, data socket handler, event bus and reconnect scheduler.
 */
package com.mivilin.rescuesdk.internal.comm.gateway;

import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;
import com.mivilin.rescuesdk.internal.app.OsInfo;
import com.mivilin.rescuesdk.internal.comm.DataSocketHandlerImpl;
import com.mivilin.rescuesdk.internal.comm.common.ReconnectScheduler;
import com.mivilin.rescuesdk.internal.comm.socket.VSocketFactory;
import com.mivilin.rescuesdk.internal.session.init.SessionDescriptor;

public class GatewayClientFactory {
    private final VSocketFactory socketFactory;
    /**
     * One HistoryId for all clients built here, so the SESSION line of each carries the same
     * value.
     */
    private final HistoryId historyId;
    private final SessionDescriptor descriptor;
    private final DataSocketHandlerImpl dataSocketHandler;
    private final OsInfo osInfo;
    private final EventDispatcher bus;
    private final GatewaySelector gatewaySelector;
    /**
     * Shared, so lost connections on any client from here feed the same retry count.
     */
    private final ReconnectScheduler reconnectScheduler;

    public GatewayClientFactory(VSocketFactory socketFactory, HistoryId historyId, SessionDescriptor descriptor,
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

    /**
     * Each call builds a fresh client with no connection; connect must be called before it reads
     * anything.
     */
    public GatewayClient newInstance() {
        return new GatewayClient(socketFactory, historyId, descriptor, dataSocketHandler, osInfo, bus,
                gatewaySelector, reconnectScheduler);
    }
}
