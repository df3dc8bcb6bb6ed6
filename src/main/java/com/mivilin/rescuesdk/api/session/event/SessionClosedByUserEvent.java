/*
 * Carries just the session, like its sibling state events; subscribers act on its class.
 */
package com.mivilin.rescuesdk.api.session.event;

import com.mivilin.rescuesdk.api.session.Session;

public class SessionClosedByUserEvent extends ConnectionStateEvent {
    public SessionClosedByUserEvent(Session session) {
        super(session);
    }
}
