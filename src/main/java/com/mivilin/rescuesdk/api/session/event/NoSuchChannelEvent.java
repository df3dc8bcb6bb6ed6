/*
 * Adds no state to ConnectionErrorEvent, so its type is the only extra information.
 */
package com.mivilin.rescuesdk.api.session.event;

import com.mivilin.rescuesdk.api.session.Session;

public class NoSuchChannelEvent extends ConnectionErrorEvent {
    public NoSuchChannelEvent(Session session, Throwable error) {
        super(session, error);
    }
}
