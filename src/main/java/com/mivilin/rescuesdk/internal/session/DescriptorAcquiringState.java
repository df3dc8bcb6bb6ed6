/*
 * Second stage of connecting. Its task announces ConnectingEvent and returns a cancellable runner
 * around the descriptor fetch, which the session runs on its executor. The fetch's reply stores
 * the descriptor on the session and then either moves to the connecting state or, if a pre-session
 * condition fails, ends. Ending always sets DisconnectingState before dispatching
 * DisconnectedEvent.
 */
package com.mivilin.rescuesdk.internal.session;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;
import com.mivilin.rescuesdk.api.session.event.ConnectingEvent;
import com.mivilin.rescuesdk.api.session.event.DisconnectedEvent;
import com.mivilin.rescuesdk.internal.session.init.SessionDescriptor;
import com.mivilin.rescuesdk.internal.util.CancellableTaskRunner;

/**
 * Reports ConnectingEvent and fetches the session descriptor; with it, and the pre-session
 * conditions met, the session moves on to connecting. A disconnect meanwhile cancels the fetch
 * and ends the session.
 */
public class DescriptorAcquiringState extends BaseState {
    private final SessionDescriptorFetcherTask.Factory fetcherFactory;
    private final ConnectingStateFactory connectingStateFactory;
    private final EventDispatcher bus;
    private final SessionImpl session;
    private final SessionConfigInternal sessionConfig;
    private final PreSessionConditionChecker preSessionConditionChecker = new PreSessionConditionChecker();
    /**
     * Volatile so disconnect() sees the runner task() stored even when called from another thread;
     * null means task() has not run yet.
     */
    private volatile CancellableTaskRunner<?> runner;

    @Inject
    public DescriptorAcquiringState(SessionDescriptorFetcherTask.Factory fetcherFactory,
                                    ConnectingStateFactory connectingStateFactory, EventDispatcher bus,
                                    @Assisted SessionImpl session, @Assisted SessionConfigInternal sessionConfig) {
        this.fetcherFactory = fetcherFactory;
        this.connectingStateFactory = connectingStateFactory;
        this.bus = bus;
        this.session = session;
        this.sessionConfig = sessionConfig;
    }

    @Override
    public Runnable task() {
        bus.dispatch(new ConnectingEvent(session));
        // The reply goes to onReply; wrapping the fetcher task in a runner is what lets
        // disconnect() ask for it to be cancelled.
        runner = new CancellableTaskRunner<>(fetcherFactory.create(sessionConfig, this::onReply));
        return runner;
    }

    private void onReply(SessionDescriptor descriptor) {
        // Stored before the check, so getDescriptor still returns it when the session then ends.
        session.setDescriptor(descriptor);
        if (preSessionConditionChecker.check(descriptor)) {
            session.setState(connectingStateFactory.create(session, descriptor));
        } else {
            end();
        }
    }

    @Override
    public void disconnect() {
        CancellableTaskRunner<?> current = runner;
        // With no runner yet there is nothing to cancel, so the session ends at once.
        if (current == null) {
            end();
        } else {
            // Otherwise end is handed to the runner's cancel request rather than called here.
            current.requestCancel(this::end);
        }
    }

    private void end() {
        session.setState(new DisconnectingState());
        bus.dispatch(new DisconnectedEvent(session));
    }

    public interface Factory {
        DescriptorAcquiringState create(SessionImpl session, SessionConfigInternal sessionConfig);
    }
}
