/*
 * Connection error carrying session and cause only; checking the class gives subscribers this
 * reason.
 */
package com.mivilin.rescuesdk.api.session.event;

import com.mivilin.rescuesdk.api.session.Session;

public class NoTechnicianAvailableEvent extends ConnectionErrorEvent {
    public NoTechnicianAvailableEvent(Session session, Throwable error) {
        super(session, error);
    }
}
