/*
 * Error subtype with session and cause only; the class names the reason for ending.
 */
package com.mivilin.rescuesdk.api.session.event;

import com.mivilin.rescuesdk.api.session.Session;

public class UnsupportedVersionEvent extends ConnectionErrorEvent {
    public UnsupportedVersionEvent(Session session, Throwable error) {
        super(session, error);
    }
}
