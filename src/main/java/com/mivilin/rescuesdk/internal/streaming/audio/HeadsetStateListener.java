package com.mivilin.rescuesdk.internal.streaming.audio;

/**
 * Interface for receiving notification about audio connectivity changes.
 */

public interface HeadsetStateListener {

    /**
     * Called when a headset is plugged in.
     */
    void onHeadsetPluggedIn();

    /**
     * Called when a headset is unplugged.
     */
    void onHeadsetUnplugged();
}
