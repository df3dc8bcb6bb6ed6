package com.mivilin.rescuesdk.internal.session.ws;

import com.mivilin.rescuesdk.internal.session.SessionImpl;
import com.mivilin.rescuesdk.internal.session.State;
import com.mivilin.rescuesdk.internal.session.init.SessionDescriptor;

/**
 * Creates the state of a session whose descriptor names a websocket URL.
 */
public interface WebsocketConnectedStateFactory {
    State create(SessionImpl session, SessionDescriptor sessionDescriptor);
}
