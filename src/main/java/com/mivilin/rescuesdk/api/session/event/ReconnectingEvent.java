/*
 * Connection state event with nothing but its session; the type carries the meaning.
 */
package com.mivilin.rescuesdk.api.session.event;

import com.mivilin.rescuesdk.api.session.Session;

public class ReconnectingEvent extends ConnectionStateEvent {
    public ReconnectingEvent(Session session) {
        super(session);
    }
}
