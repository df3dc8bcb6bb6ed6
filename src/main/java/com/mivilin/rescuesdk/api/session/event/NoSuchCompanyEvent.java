/*
 * Subtype with no own members; subscribers read the reason from the class, the cause from
 * getError.
 */
package com.mivilin.rescuesdk.api.session.event;

import com.mivilin.rescuesdk.api.session.Session;

public class NoSuchCompanyEvent extends ConnectionErrorEvent {
    public NoSuchCompanyEvent(Session session, Throwable error) {
        super(session, error);
    }
}
