/*
 * Records the startAsMuted option; the flag starts false and, once set, cannot be cleared here.
 */
package com.mivilin.rescuesdk.internal.streaming.audio;

public class AudioStreamOptionsImpl implements AudioStreamOptions {
    private boolean startAsMuted;

    @Override
    public AudioStreamOptions startAsMuted() {
        startAsMuted = true;
        return this;
    }

    public boolean isStartAsMuted() {
        return startAsMuted;
    }
}
