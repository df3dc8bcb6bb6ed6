package com.mivilin.rescuesdk.internal.comm;

/**
 * Something that can be asked to disconnect and tells its listeners once it has.
 */
public interface Disconnectable {
    void disconnect();

    void addDisconnectedListener(Listener listener);

    void removeDisconnectedListener(Listener listener);

    interface Listener {
        void onDisconnected();
    }
}
