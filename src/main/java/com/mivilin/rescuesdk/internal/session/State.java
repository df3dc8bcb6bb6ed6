package com.mivilin.rescuesdk.internal.session;

import com.mivilin.rescuesdk.internal.session.init.SessionDescriptor;

/**
 * One stage of a session. The session hands its calls to the current state; a state's task, if
 * any, runs on the session's executor once the state is set.
 */
public interface State {
    void connect(SessionConfigInternal sessionConfig);

    void connect(SessionDescriptor descriptor);

    void disconnect();

    Runnable task();
}
