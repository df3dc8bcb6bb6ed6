/*
 * Implements the listener half of Disconnectable so that each listener fires at most once, whether
 * it was added before or after disconnection.
 */
package com.mivilin.rescuesdk.internal.comm;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the listeners; subclasses do the disconnecting and call dispatchDisconnected when done.
 * A listener added after that is called at once.
 */
public abstract class AbstractDisconnectable implements Disconnectable {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile so a listener added on another thread sees the flag set by dispatchDisconnected.
     */
    private volatile boolean disconnected;

    @Override
    public void disconnect() {
        requestDisconnect();
    }

    protected abstract void requestDisconnect();

    @Override
    public void addDisconnectedListener(Listener listener) {
        listeners.add(listener);
        // Remove-then-call: whichever of this method and dispatchDisconnected removes the listener
        // first calls it, so a racing listener fires once.
        if (disconnected && listeners.remove(listener)) {
            listener.onDisconnected();
        }
    }

    @Override
    public void removeDisconnectedListener(Listener listener) {
        listeners.remove(listener);
    }

    protected void dispatchDisconnected() {
        disconnected = true;
        for (Listener listener : listeners) {
            // Same removal test as in addDisconnectedListener, so a second dispatch finds nothing
            // to call.
            if (listeners.remove(listener)) {
                listener.onDisconnected();
            }
        }
    }
}
