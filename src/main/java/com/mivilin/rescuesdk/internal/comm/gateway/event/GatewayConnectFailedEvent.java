/*
 * Carries a failed gateway connect's exception as an event object, so the error and its cause
 * travel together.
 */
package com.mivilin.rescuesdk.internal.comm.gateway.event;

import com.mivilin.rescuesdk.internal.comm.gateway.GatewayConnectFailedException;

public class GatewayConnectFailedEvent {
    private final GatewayConnectFailedException error;

    public GatewayConnectFailedEvent(GatewayConnectFailedException error) {
        this.error = error;
    }

    public GatewayConnectFailedException getError() {
        return error;
    }
}
