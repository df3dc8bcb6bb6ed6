package com.mivilin.rescuesdk.internal.streaming;

import com.mivilin.mediaclientlibjava.MediaSession;

/**
 * Applies the streaming session's state to one part of a media session.
 */
public interface StreamingStateUpdater {

    /**
     * @param streaming true while the stream is started, connected, not paused and in the foreground
     */
    void update(boolean streaming);

    interface Factory {
        StreamingStateUpdater create(MediaSession mediaSession);
    }
}
