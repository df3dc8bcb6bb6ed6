/*
 * Session state entered once a disconnect has begun. Every further connect or disconnect request
 * only logs a warning through the external logger, and the state offers no work to run.
 */
package com.mivilin.rescuesdk.internal.session;

import com.mivilin.rescuesdk.internal.session.init.SessionDescriptor;
import com.mivilin.rescuesdk.internal.util.log.ExternalLoggerFactory;

import org.slf4j.Logger;

public class DisconnectingState implements State {
    private final Logger externalLogger = ExternalLoggerFactory.getLogger(getClass());
    @Override
    public void connect(SessionConfigInternal sessionConfig) {
        externalLogger.warn("This session instance is already disconnecting");
    }

    @Override
    public void connect(SessionDescriptor descriptor) {
        externalLogger.warn("This session instance is already disconnecting");
    }

    @Override
    public void disconnect() {
        externalLogger.warn("This session instance is already disconnecting");
    }

    @Override
    public Runnable task() {
        return null;
    }
}
