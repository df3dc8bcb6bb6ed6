package com.mivilin.rescuesdk.internal.comm;

/**
 * One logical channel inside a {@link VChannel}, named by its channel id.
 */
public interface VChannelItem {
    int getChannelId();

    void onReceive(byte[] data);

    void send(byte[] data);

    /**
     * Called by the VChannel the item is carried by; sends go through it from then on.
     */
    void attach(VChannel channel);
}
