package com.mivilin.rescuesdk.api.session.event;

import com.mivilin.rescuesdk.api.session.Session;

/**
 * Connection error subtype with no fields of its own; subscribers tell it apart by class.
 */
public class ApiKeyDisabledEvent extends ConnectionErrorEvent {
    public ApiKeyDisabledEvent(Session session, Throwable error) {
        super(session, error);
    }
}
