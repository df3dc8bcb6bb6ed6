package com.mivilin.rescuesdk.api.session.event;

import com.mivilin.rescuesdk.api.event.Event;
import com.mivilin.rescuesdk.api.session.Session;

/**
 * Base of the events a session dispatches; carries the session that raised it.
 */
public class SessionEvent extends Event {
    private final Session session;

    public SessionEvent(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }
}
