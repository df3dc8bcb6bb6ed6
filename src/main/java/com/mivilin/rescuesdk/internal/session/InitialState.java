/*
 * First state of a session; its only job is to choose the next state. Connecting with a config
 * moves the session to a DescriptorAcquiringState. Connecting with a ready descriptor skips that
 * step and moves straight to the state built by the injected ConnectingStateFactory. It starts no
 * work of its own: disconnect does nothing and task() returns null.
 */
package com.mivilin.rescuesdk.internal.session;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mivilin.rescuesdk.internal.session.init.SessionDescriptor;

public class InitialState implements State {

    private final DescriptorAcquiringState.Factory descriptorAcquiringStateFactory;
    private final ConnectingStateFactory connectingStateFactory;
    private final SessionImpl session;

    @Inject
    public InitialState(DescriptorAcquiringState.Factory descriptorAcquiringStateFactory,
                        ConnectingStateFactory connectingStateFactory,
                        @Assisted SessionImpl session) {
        this.descriptorAcquiringStateFactory = descriptorAcquiringStateFactory;
        this.connectingStateFactory = connectingStateFactory;
        this.session = session;
    }

    @Override
    public void connect(SessionConfigInternal sessionConfig) {
        DescriptorAcquiringState nextState = descriptorAcquiringStateFactory.create(session, sessionConfig);
        session.setState(nextState);
    }

    @Override
    public void connect(SessionDescriptor descriptor) {
        State nextState = connectingStateFactory.create(session, descriptor);
        session.setState(nextState);
    }

    @Override
    public void disconnect() {

    }

    @Override
    public Runnable task() {
        return null;
    }

    /**
     * Assisted-injection factory: the session is supplied per call, and the other dependencies
     * come from the injector.
     */
    interface Factory {
        State create(SessionImpl session);
    }
}
