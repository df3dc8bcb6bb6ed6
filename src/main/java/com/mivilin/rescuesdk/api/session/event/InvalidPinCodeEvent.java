/*
 * Error event adding nothing to its supertype; subscribers distinguish this reason by its class.
 */
package com.mivilin.rescuesdk.api.session.event;

import com.mivilin.rescuesdk.api.session.Session;

public class InvalidPinCodeEvent extends ConnectionErrorEvent {
    public InvalidPinCodeEvent(Session session, Throwable error) {
        super(session, error);
    }
}
