package com.mivilin.rescuesdk.api.session.event;

import com.mivilin.rescuesdk.api.session.Session;

/**
 * Connection state event with no data beyond the session that raised it.
 */
public class ConnectedEvent extends ConnectionStateEvent {
    public ConnectedEvent(Session session) {
        super(session);
    }
}
