/*
 * Ending reason expressed only by this class; session and cause come from ConnectionErrorEvent.
 */
package com.mivilin.rescuesdk.api.session.event;

import com.mivilin.rescuesdk.api.session.Session;

public class ExpiredPinCodeEvent extends ConnectionErrorEvent {
    public ExpiredPinCodeEvent(Session session, Throwable error) {
        super(session, error);
    }
}
