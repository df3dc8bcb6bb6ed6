package com.mivilin.rescuesdk.api.session.event;

import com.mivilin.rescuesdk.api.session.Session;

/**
 * Supertype of the session's connection state changes.
 */
public class ConnectionStateEvent extends SessionEvent {
    public ConnectionStateEvent(Session session) {
        super(session);
    }
}
