/*
 * Connection error subtype; like its siblings it holds only session and cause.
 */
package com.mivilin.rescuesdk.api.session.event;

import com.mivilin.rescuesdk.api.session.Session;

public class NetworkErrorEvent extends ConnectionErrorEvent {
    public NetworkErrorEvent(Session session, Throwable error) {
        super(session, error);
    }
}
