package com.mivilin.rescuesdk.internal.comm.gateway.event;

/**
 * A state line the session server sent on the gateway connection (WAITING, CONNECTED, HOLD,
 * CLOSED); the session turns it into its own event.
 */
public class GatewayStateEvent {
    private final String state;

    public GatewayStateEvent(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }
}
