/*
 * Signals that opening the gateway connection or its session handshake failed, keeping the cause.
 */
package com.mivilin.rescuesdk.internal.comm.gateway;

public class GatewayConnectFailedException extends Exception {
    public GatewayConnectFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
