/*
 * Reconnects registered connections in registration order: reconnect queues a pass on the
 * executor, and each connection's success callback starts the next one. The caller's listener
 * hears onReconnected after the last connection, or onReconnectFailed from the first one that
 * fails.
 */
package com.mivilin.rescuesdk.internal.comm.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Reconnects the registered connections one after the other on its executor, stopping at the
 * first failure.
 */
public class ReconnectorImpl implements Reconnector {
    private final ScheduledExecutorService executor;
    private final List<Reconnectable> reconnectables = new CopyOnWriteArrayList<>();

    public ReconnectorImpl(ScheduledExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public void addReconnectable(Reconnectable reconnectable) {
        reconnectables.add(reconnectable);
    }

    @Override
    public void reconnect(ReconnectListener listener) {
        executor.execute(() -> reconnectFrom(0, listener));
    }

    private void reconnectFrom(int index, ReconnectListener listener) {
        // Also reached at once when nothing is registered, which counts as success.
        if (index == reconnectables.size()) {
            listener.onReconnected();
            return;
        }
        reconnectables.get(index).reconnect(new ReconnectListener() {
            @Override
            public void onReconnected() {
                // Runs on whatever thread the connection calls back on, not necessarily the
                // executor.
                reconnectFrom(index + 1, listener);
            }

            @Override
            public void onReconnectFailed(Exception e) {
                listener.onReconnectFailed(e);
            }
        });
    }
}
