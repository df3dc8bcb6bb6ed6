package com.mivilin.rescuesdk.internal.streaming.screenstreaming;

import com.mivilin.rescuesdk.internal.streaming.comm.RcOption;

import java.util.Set;

/**
 * Streams the device's content to the technician over a remote-control connection.
 */
public interface ContentStreamer {

    /**
     * Told when streaming ends without the technician or the user asking for it.
     */
    interface OnInterruptedListener {
        void onInterrupted();
    }

    void start(Set<RcOption> options);

    void pause();

    void resume();

    void stop();

    void setOnInterruptedListener(OnInterruptedListener onInterruptedListener);
}
