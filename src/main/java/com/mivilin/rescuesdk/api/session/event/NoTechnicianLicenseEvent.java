/*
 * Error event whose class is its meaning; getError supplies the underlying throwable, getSession
 * the session.
 */
package com.mivilin.rescuesdk.api.session.event;

import com.mivilin.rescuesdk.api.session.Session;

public class NoTechnicianLicenseEvent extends ConnectionErrorEvent {
    public NoTechnicianLicenseEvent(Session session, Throwable error) {
        super(session, error);
    }
}
