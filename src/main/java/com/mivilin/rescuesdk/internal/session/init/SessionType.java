package com.mivilin.rescuesdk.internal.session.init;

/**
 * Which kind of client asks for the session, as the request names it.
 */
public interface SessionType {
    String getSessionType();
}
