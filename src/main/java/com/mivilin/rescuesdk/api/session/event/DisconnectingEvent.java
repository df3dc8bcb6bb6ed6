/*
 * Connection state event holding just the session; its class is what subscribers check.
 */
package com.mivilin.rescuesdk.api.session.event;

import com.mivilin.rescuesdk.api.session.Session;

public class DisconnectingEvent extends ConnectionStateEvent {
    public DisconnectingEvent(Session session) {
        super(session);
    }
}
