/*
 * Listens on the bus for gateway state strings and re-dispatches each known one as the matching
 * public session event naming this connection's session; any other state string produces nothing.
 */
package com.mivilin.rescuesdk.internal.session;

import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;
import com.mivilin.rescuesdk.api.eventbus.Subscribe;
import com.mivilin.rescuesdk.api.session.event.ConnectedEvent;
import com.mivilin.rescuesdk.api.session.event.SessionClosedByTechEvent;
import com.mivilin.rescuesdk.api.session.event.SessionHoldEvent;
import com.mivilin.rescuesdk.api.session.event.WaitingForTechnicianEvent;
import com.mivilin.rescuesdk.internal.comm.gateway.event.GatewayStateEvent;

/**
 * Turns the server's state lines into session events: the technician's side closing the
 * session (CLOSED) becomes SessionClosedByTechEvent, WAITING, CONNECTED and HOLD their events.
 */
class ChatSocketCloseEventAdapter {
    /**
     * The session every dispatched event names as its source.
     */
    private final SessionImpl session;
    private final EventDispatcher bus;

    ChatSocketCloseEventAdapter(SessionImpl session, EventDispatcher bus) {
        this.session = session;
        this.bus = bus;
    }

    @Subscribe
    public void onGatewayState(GatewayStateEvent event) {
        // Matching is on exact, case-sensitive strings, so "closed" or any unlisted state falls to
        // default and is dropped.
        switch (event.getState()) {
            case "WAITING":
                bus.dispatch(new WaitingForTechnicianEvent(session));
                break;
            case "CONNECTED":
                bus.dispatch(new ConnectedEvent(session));
                break;
            case "HOLD":
                bus.dispatch(new SessionHoldEvent(session));
                break;
            case "CLOSED":
                bus.dispatch(new SessionClosedByTechEvent(session));
                break;
            default:
                break;
        }
    }
}
