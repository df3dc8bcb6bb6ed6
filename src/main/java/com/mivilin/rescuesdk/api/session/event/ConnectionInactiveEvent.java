/*
 * Connection state subtype; DisconnectedEvent extends it, so instanceof checks on this class also
 * match disconnections.
 */
package com.mivilin.rescuesdk.api.session.event;

import com.mivilin.rescuesdk.api.session.Session;

public class ConnectionInactiveEvent extends ConnectionStateEvent {
    public ConnectionInactiveEvent(Session session) {
        super(session);
    }
}
