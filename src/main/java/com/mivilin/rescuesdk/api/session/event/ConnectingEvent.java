package com.mivilin.rescuesdk.api.session.event;

import com.mivilin.rescuesdk.api.session.Session;

/**
 * State change carrying only its session; subscribers match on this class to react.
 */
public class ConnectingEvent extends ConnectionStateEvent {
    public ConnectingEvent(Session session) {
        super(session);
    }
}
