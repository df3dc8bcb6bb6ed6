package com.mivilin.rescuesdk.api.session.event;

import com.mivilin.rescuesdk.api.session.Session;

/**
 * Carries only the session and the error; the class is the whole message to subscribers.
 */
public class ApiKeyDoesNotExistEvent extends ConnectionErrorEvent {
    public ApiKeyDoesNotExistEvent(Session session, Throwable error) {
        super(session, error);
    }
}
