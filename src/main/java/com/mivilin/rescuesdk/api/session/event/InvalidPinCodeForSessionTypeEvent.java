/*
 * Carries the session and cause unchanged from ConnectionErrorEvent; the class alone identifies
 * this failure to subscribers.
 */
package com.mivilin.rescuesdk.api.session.event;

import com.mivilin.rescuesdk.api.session.Session;

public class InvalidPinCodeForSessionTypeEvent extends ConnectionErrorEvent {
    public InvalidPinCodeForSessionTypeEvent(Session session, Throwable error) {
        super(session, error);
    }
}
