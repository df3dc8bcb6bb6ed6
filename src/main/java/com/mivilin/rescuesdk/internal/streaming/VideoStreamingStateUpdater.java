/*
 * Maps the session's streaming flag onto the media session, starting video sending for true and
 * stopping it for false on every update, including repeats.
 */
package com.mivilin.rescuesdk.internal.streaming;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mivilin.mediaclientlibjava.MediaSession;

/**
 * Sends video only while streaming.
 */
public class VideoStreamingStateUpdater implements StreamingStateUpdater {
    private final MediaSession mediaSession;

    @Inject
    public VideoStreamingStateUpdater(@Assisted MediaSession mediaSession) {
        this.mediaSession = mediaSession;
    }

    @Override
    public void update(boolean streaming) {
        if (streaming) {
            // The boolean results of startVideoSending and stopVideoSending are not checked here.
            mediaSession.startVideoSending();
        } else {
            mediaSession.stopVideoSending();
        }
    }

    /**
     * The updater is created per media session; the Factory takes that session as its assisted
     * argument.
     */
    public interface Factory extends StreamingStateUpdater.Factory {
    }
}
