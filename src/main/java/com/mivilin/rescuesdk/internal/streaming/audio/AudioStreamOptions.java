package com.mivilin.rescuesdk.internal.streaming.audio;

/**
 * Options that make the Audio streaming more capable.
 */

public interface AudioStreamOptions {
    /**
     * Starts the audio streaming with muted playout.
     *
     * @return the options to configure, so you can call it in a builder way.
     */
    AudioStreamOptions startAsMuted();
}
