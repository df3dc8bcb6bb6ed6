package com.mivilin.rescuesdk.api.session.event;

import com.mivilin.rescuesdk.api.session.Session;

/**
 * Error subtype holding just session and cause, so matching on the class gives the reason.
 */
public class ApiKeyMissingEvent extends ConnectionErrorEvent {
    public ApiKeyMissingEvent(Session session, Throwable error) {
        super(session, error);
    }
}
