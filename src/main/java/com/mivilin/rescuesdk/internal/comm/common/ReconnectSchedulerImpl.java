/*
 * Runs the retry round after a lost connection: the first schedule reports ReconnectingEvent, each
 * retry runs the Reconnector after RETRY_DELAY_SECONDS, and a failed retry calls schedule again. A
 * success resets the count and reports ConnectedEvent, while running out of attempts sets
 * cancelled and reports ReconnectingFailedEvent. All state is guarded by the instance lock.
 */
package com.mivilin.rescuesdk.internal.comm.common;

import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;
import com.mivilin.rescuesdk.api.session.Session;
import com.mivilin.rescuesdk.api.session.event.ConnectedEvent;
import com.mivilin.rescuesdk.api.session.event.ReconnectingEvent;
import com.mivilin.rescuesdk.api.session.event.ReconnectingFailedEvent;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * On a lost connection, reports ReconnectingEvent and retries every RETRY_DELAY_SECONDS, at most
 * MAX_ATTEMPTS times; success reports ConnectedEvent, giving up ReconnectingFailedEvent.
 */
public class ReconnectSchedulerImpl implements ReconnectScheduler {
    static final int MAX_ATTEMPTS = 5;
    static final long RETRY_DELAY_SECONDS = 2;

    private final Session session;
    private final ScheduledExecutorService executor;
    private final Reconnector reconnector;
    private final EventDispatcher bus;
    /**
     * Calls to schedule since the last success; 0 means no round is running, which is when
     * ReconnectingEvent goes out.
     */
    private int attempts;
    private ScheduledFuture<?> pending;
    /**
     * Nothing here clears this, so after cancel or after giving up, schedule does nothing.
     */
    private boolean cancelled;

    public ReconnectSchedulerImpl(Session session, ScheduledExecutorService executor, Reconnector reconnector,
                                  EventDispatcher bus) {
        this.session = session;
        this.executor = executor;
        this.reconnector = reconnector;
        this.bus = bus;
    }

    @Override
    public synchronized void schedule() {
        if (cancelled) {
            return;
        }
        if (attempts == 0) {
            bus.dispatch(new ReconnectingEvent(session));
        }
        // Compares the count before the increment: calls with attempts 0 to 4 each schedule a
        // retry, five in all, and the sixth call, seeing 5, gives up.
        if (attempts++ == MAX_ATTEMPTS) {
            cancelled = true;
            bus.dispatch(new ReconnectingFailedEvent(session));
            return;
        }
        pending = executor.schedule(() -> reconnector.reconnect(new Reconnector.ReconnectListener() {
            @Override
            public void onReconnected() {
                // Reset under the lock so the next lost connection starts a fresh round.
                synchronized (ReconnectSchedulerImpl.this) {
                    attempts = 0;
                }
                bus.dispatch(new ConnectedEvent(session));
            }

            @Override
            public void onReconnectFailed(Exception e) {
                schedule();
            }
        }), RETRY_DELAY_SECONDS, TimeUnit.SECONDS);
    }

    @Override
    public synchronized void cancel() {
        cancelled = true;
        if (pending != null) {
            // false leaves a retry already running alone; the cancelled flag keeps it from
            // scheduling another.
            pending.cancel(false);
        }
    }
}
