/*
 * Wraps a MediaSession and tells a listener when playout starts or stops, leaving every other call
 * to the decorator base.
 */
package com.mivilin.rescuesdk.internal.streaming.audio;

import com.mivilin.mediaclientlibjava.MediaSession;
import com.mivilin.rescuesdk.internal.streaming.media.MediaSessionDecorator;

public class SpeakerManagingMediaSession extends MediaSessionDecorator {

    private final PlayoutStateChangeListener playoutStateChangeListener;

    public SpeakerManagingMediaSession(
            MediaSession source, PlayoutStateChangeListener playoutStateChangeListener) {
        super(source);
        this.playoutStateChangeListener = playoutStateChangeListener;
    }

    @Override
    public boolean startPlayout() {
        // The listener is told only after the wrapped session reports success; a false result is
        // passed through with no notification.
        boolean retVal = super.startPlayout();
        if(retVal)
            playoutStateChangeListener.onPlayoutStarted();
        return retVal;
    }

    @Override
    public boolean stopPlayout() {
        boolean retVal = super.stopPlayout();
        if(retVal)
            playoutStateChangeListener.onPlayoutStopped();
        return retVal;
    }
}
