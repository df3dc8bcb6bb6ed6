/*
 * State machine of one connection. Calls to connect and disconnect go to whichever State is
 * current; setState swaps it, dispatches DisconnectingEvent for a DisconnectingState, and hands
 * the new state's task to the executor. Producers contributed for connected sessions are added to
 * the shared bus at construction, while the traffic counter and the internal bus belong to this
 * object alone.
 */
package com.mivilin.rescuesdk.internal.session;

import com.google.inject.Inject;
import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;
import com.mivilin.rescuesdk.api.eventbus.Producer;
import com.mivilin.rescuesdk.api.ext.Extension;
import com.mivilin.rescuesdk.api.session.config.SessionConfig;
import com.mivilin.rescuesdk.api.session.event.DisconnectingEvent;
import com.mivilin.rescuesdk.internal.chat.ChatFileTransfer;
import com.mivilin.rescuesdk.internal.chat.ChatSocketHandler;
import com.mivilin.rescuesdk.internal.comm.AggregatingTrafficCounter;
import com.mivilin.rescuesdk.internal.ext.Extensions;
import com.mivilin.rescuesdk.internal.session.init.SessionDescriptor;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * One connection of a session: hands each call to its current {@link State} and runs the task a
 * new state brings on the executor. It starts in InitialState.
 */
public class SessionImpl implements InternalSession {
    private final EventDispatcher bus;
    /**
     * Separate from the public bus that getEventBus returns, and built with the no-argument
     * constructor rather than the UI-thread executor.
     */
    private final EventDispatcher internalBus = new EventDispatcher();
    private final ExecutorService executor;
    private final Map<Class, Object> extensions;
    private final AggregatingTrafficCounter trafficCounter = new AggregatingTrafficCounter();
    /**
     * Volatile so a state set on one thread is seen by calls from others, such as a disconnect
     * from the app while a task runs on the executor.
     */
    private volatile State state;
    private volatile SessionDescriptor descriptor;

    @Inject
    public SessionImpl(EventDispatcher bus, ExecutorService executor, @Extensions Map<Class, Object> extensions,
                       @AdditionalConnectedProducers Set<Producer> producers, InitialState.Factory initialStateFactory) {
        this.bus = bus;
        this.executor = executor;
        this.extensions = extensions;
        for (Producer producer : producers) {
            bus.add(producer);
        }
        // The factory receives this before the constructor returns; the fields above are already
        // assigned by then.
        state = initialStateFactory.create(this);
    }

    @Override
    public void setState(State state) {
        // The field is set before the task starts, so a disconnect arriving while the task runs
        // reaches the new state.
        this.state = state;
        // DisconnectingEvent goes out before the disconnecting state's task is started.
        if (state instanceof DisconnectingState) {
            bus.dispatch(new DisconnectingEvent(this));
        }
        Runnable task = state.task();
        // A null task means the state has nothing to run on the executor.
        if (task != null) {
            executor.execute(task);
        }
    }

    @Override
    public void connect(SessionConfig config) {
        // Every SessionConfig passed here must be a SessionConfigInternal; anything else throws
        // ClassCastException.
        state.connect((SessionConfigInternal) config);
    }

    @Override
    public void connect(SessionDescriptor descriptor) {
        // Stored before the state sees it, so getDescriptor returns it even when the current state
        // only logs and ignores the call.
        this.descriptor = descriptor;
        state.connect(descriptor);
    }

    @Override
    public void disconnect() {
        state.disconnect();
    }

    void setDescriptor(SessionDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public SessionDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public RescueTrafficStats getTrafficStats() {
        return trafficCounter.getTrafficStats();
    }

    @Override
    public AggregatingTrafficCounter getTrafficCounter() {
        return trafficCounter;
    }

    @Override
    public EventDispatcher getEventBus() {
        return bus;
    }

    @Override
    public EventDispatcher getInternalEventBus() {
        return internalBus;
    }

    @Override
    public ChatFileTransfer getChatFileTransfer() {
        // Reads the volatile field once so the type check and the cast see the same state; outside
        // GatewayConnectedState the result is null.
        State current = state;
        return current instanceof GatewayConnectedState ? ((GatewayConnectedState) current).getChatFileTransfer() : null;
    }

    @Override
    public ChatSocketHandler getChatRequestListener() {
        State current = state;
        return current instanceof GatewayConnectedState ? ((GatewayConnectedState) current).getChatRequestListener() : null;
    }

    @Override
    public <T extends Extension> T getExtension(Class<T> extensionClass) {
        // With no extension registered for the class, get yields null and cast passes it through,
        // so the caller gets null.
        return extensionClass.cast(extensions.get(extensionClass));
    }
}
