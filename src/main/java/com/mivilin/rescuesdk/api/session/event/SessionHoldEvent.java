/*
 * State event adding nothing to ConnectionStateEvent; only the class differs from siblings.
 */
package com.mivilin.rescuesdk.api.session.event;

import com.mivilin.rescuesdk.api.session.Session;

public class SessionHoldEvent extends ConnectionStateEvent {
    public SessionHoldEvent(Session session) {
        super(session);
    }
}
