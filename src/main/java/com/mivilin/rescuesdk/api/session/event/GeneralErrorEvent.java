/*
 * Connection error subtype without fields of its own; the reason is the class itself.
 */
package com.mivilin.rescuesdk.api.session.event;

import com.mivilin.rescuesdk.api.session.Session;

public class GeneralErrorEvent extends ConnectionErrorEvent {
    public GeneralErrorEvent(Session session, Throwable error) {
        super(session, error);
    }
}
