package com.mivilin.rescuesdk.api.session.event;

import com.mivilin.rescuesdk.api.session.Session;

/**
 * Connection state event holding its session alone; subscribers check the class to react.
 */
public class WaitingForTechnicianEvent extends ConnectionStateEvent {
    public WaitingForTechnicianEvent(Session session) {
        super(session);
    }
}
