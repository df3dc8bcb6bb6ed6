package com.mivilin.rescuesdk.internal.streaming;

import com.mivilin.rescuesdk.api.eventbus.Subscribe;
import com.mivilin.rescuesdk.api.streaming.event.StreamingPausedEvent;
import com.mivilin.rescuesdk.api.streaming.event.StreamingResumedEvent;

/**
 * Remembers whether the user paused streaming, so a remote-control client created later starts
 * paused too. It learns the state from the event bus it is added to.
 */
public class PauseStateHolder {
    private volatile boolean paused;

    public boolean isPaused() {
        return paused;
    }

    @Subscribe
    public void onPaused(StreamingPausedEvent event) {
        paused = true;
    }

    @Subscribe
    public void onResumed(StreamingResumedEvent event) {
        paused = false;
    }
}
