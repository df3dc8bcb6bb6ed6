/*
 * Maps a session-request exception to a public error event on the bus, naming the connection's
 * session as source.
 */
package com.mivilin.rescuesdk.internal.session;

import com.google.inject.Inject;
import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;
import com.mivilin.rescuesdk.api.session.event.GeneralErrorEvent;
import com.mivilin.rescuesdk.api.session.event.NetworkErrorEvent;

import java.io.IOException;

/**
 * Reports a failed session request: I/O failures as NetworkErrorEvent, anything else as
 * GeneralErrorEvent.
 */
public class ConnectionErrorProducer {
    private final EventDispatcher bus;
    private final SessionImpl session;

    @Inject
    public ConnectionErrorProducer(EventDispatcher bus, SessionImpl session) {
        this.bus = bus;
        this.session = session;
    }

    public void onException(Exception e) {
        // IOException subclasses also count as network errors; a null argument fails this test and
        // becomes a GeneralErrorEvent.
        if (e instanceof IOException) {
            bus.dispatch(new NetworkErrorEvent(session, e));
        } else {
            bus.dispatch(new GeneralErrorEvent(session, e));
        }
    }
}
