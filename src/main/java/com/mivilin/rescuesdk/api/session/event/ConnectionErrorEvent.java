package com.mivilin.rescuesdk.api.session.event;

import com.mivilin.rescuesdk.api.session.Session;

/**
 * Supertype of the errors that end a session; the subtype names the reason.
 */
public class ConnectionErrorEvent extends SessionEvent {
    private final Throwable error;

    public ConnectionErrorEvent(Session session, Throwable error) {
        super(session);
        this.error = error;
    }

    public Throwable getError() {
        return error;
    }
}
