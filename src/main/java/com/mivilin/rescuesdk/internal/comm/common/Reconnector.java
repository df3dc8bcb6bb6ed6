package com.mivilin.rescuesdk.internal.comm.common;

/**
 * Re-establishes the connections registered with it.
 */
public interface Reconnector {
    void addReconnectable(Reconnectable reconnectable);

    /**
     * Reconnects every registered connection; the listener hears the outcome once.
     */
    void reconnect(ReconnectListener listener);

    interface Reconnectable {
        void reconnect(ReconnectListener listener);
    }

    interface ReconnectListener {
        void onReconnected();

        void onReconnectFailed(Exception e);
    }
}
