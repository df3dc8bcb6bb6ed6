/*
 * Receives notice when audio playout starts and when it stops.
 */
package com.mivilin.rescuesdk.internal.streaming.audio;

public interface PlayoutStateChangeListener {
    void onPlayoutStarted();
    void onPlayoutStopped();
}
