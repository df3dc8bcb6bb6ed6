package com.mivilin.rescuesdk.internal.streaming.audio;

/**
 * An adapter interface for Android's AudioManager.
 *
 */

public interface AudioManagerAdapter {
    /**
     * Request Audio Focus.
     */
    boolean requestAudioFocus(AudioFocusChangeListener listener);
    /**
     * Release Audio Focus.
     */
    boolean abandonAudioFocus(AudioFocusChangeListener listener);

    /**
     * Returns whether a headset is plugged in.
     *
     * @return true if a headset is plugged in, false otherwise.
     */
    boolean isHeadSetPluggedIn();

    /**
     * Sets speakerphone on.
     *
     * @param on true if speaker use is required, false otherwise.
     */
    void setSpeakerphoneOn(boolean on);

    /**
     * Adds a headset state listener to listen for headset unplugged or plugged in.
     * @param listener The listener to notify.
     */
    void addHeadsetStateListener(final HeadsetStateListener listener);

    /**
     * Removes a headset state listener from the pool of listeners.
     * @param listener The listener to remove.
     */
    void removeHeadsetStateListener(final HeadsetStateListener listener);

    /**
     * Set the audio mode to normal.
     */
    void setNormalMode();

    /**
     * Set the audio mode to in communication.
     */
    void setInCommunicationMode();
}
