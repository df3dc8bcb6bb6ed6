package com.mivilin.rescuesdk.internal.session;

import com.mivilin.rescuesdk.internal.session.init.SessionDescriptor;
import com.mivilin.rescuesdk.internal.util.log.ExternalLoggerFactory;

/**
 * A state that is already connecting: further connect requests only log a warning.
 */
public abstract class BaseState implements State {
    @Override
    public void connect(SessionConfigInternal sessionConfig) {
        ExternalLoggerFactory.getLogger(getClass()).warn("This session instance is already connecting");
    }

    @Override
    public void connect(SessionDescriptor descriptor) {
        ExternalLoggerFactory.getLogger(getClass()).warn("This session instance is already connecting");
    }
}
