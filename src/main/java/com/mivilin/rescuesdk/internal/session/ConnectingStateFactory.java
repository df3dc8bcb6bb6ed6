/*
 * Creates the state a session enters once its descriptor is known.
 */
package com.mivilin.rescuesdk.internal.session;

import com.mivilin.rescuesdk.internal.session.init.SessionDescriptor;

public interface ConnectingStateFactory {
    State create(SessionImpl session, SessionDescriptor sessionDescriptor);
}
