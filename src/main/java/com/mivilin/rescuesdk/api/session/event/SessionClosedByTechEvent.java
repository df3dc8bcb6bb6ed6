/*
 * Connection state subtype with no fields of its own; its class tells subscribers what happened.
 */
package com.mivilin.rescuesdk.api.session.event;

import com.mivilin.rescuesdk.api.session.Session;

public class SessionClosedByTechEvent extends ConnectionStateEvent {
    public SessionClosedByTechEvent(Session session) {
        super(session);
    }
}
