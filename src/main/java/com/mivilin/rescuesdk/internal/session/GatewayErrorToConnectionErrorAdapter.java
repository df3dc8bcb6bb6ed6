/*
 * Bridges internal gateway failures to the public event type. Each GatewayConnectFailedEvent seen
 * by a subscribed instance is re-dispatched to targetBus as a NetworkErrorEvent carrying the
 * session and the original error.
 */
package com.mivilin.rescuesdk.internal.session;

import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;
import com.mivilin.rescuesdk.api.eventbus.Subscribe;
import com.mivilin.rescuesdk.api.session.Session;
import com.mivilin.rescuesdk.api.session.event.NetworkErrorEvent;
import com.mivilin.rescuesdk.internal.comm.gateway.event.GatewayConnectFailedEvent;

final class GatewayErrorToConnectionErrorAdapter {

    private final Session session;
    private final EventDispatcher targetBus;

    public GatewayErrorToConnectionErrorAdapter(Session session, EventDispatcher targetBus) {
        this.session = session;
        this.targetBus = targetBus;
    }

    @Subscribe
    public void onEvent(GatewayConnectFailedEvent e) {
        targetBus.dispatch(new NetworkErrorEvent(session, e.getError()));
    }
}
