/*
 * State change holding only the session; unlike error events it carries no throwable.
 */
package com.mivilin.rescuesdk.api.session.event;

import com.mivilin.rescuesdk.api.session.Session;

public class ReconnectingFailedEvent extends ConnectionStateEvent {
    public ReconnectingFailedEvent(Session session) {
        super(session);
    }
}
