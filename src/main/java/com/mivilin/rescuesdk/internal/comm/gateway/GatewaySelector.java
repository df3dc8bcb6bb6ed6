/*
 * Splits the descriptor's gateway string into host and port.
 */
package com.mivilin.rescuesdk.internal.comm.gateway;

import com.mivilin.rescuesdk.internal.session.init.SessionDescriptor;

import java.net.InetSocketAddress;

/**
 * Picks the gateway address, "host:port", that the session descriptor names.
 */
public class GatewaySelector {
    public InetSocketAddress select(SessionDescriptor descriptor) {
        String gateway = descriptor.getGateway();
        // Last colon, so a value like h:443 gives host h and port 443, and earlier colons stay in
        // the host part.
        int colon = gateway.lastIndexOf(':');
        // Unresolved, so no name lookup happens here.
        return InetSocketAddress.createUnresolved(gateway.substring(0, colon),
                Integer.parseInt(gateway.substring(colon + 1)));
    }
}
