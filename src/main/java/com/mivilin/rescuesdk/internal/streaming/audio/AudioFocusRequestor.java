package com.mivilin.rescuesdk.internal.streaming.audio;

/**
 * This interface is used for components that need to request
 * audio focus.
 */

public interface AudioFocusRequestor {

    /**
     * Request Audio Focus.
     */
    void requestFocus(final AudioFocusChangeListener listener);

    /**
     * Release Audio Focus.
     */
    void abandonFocus(final AudioFocusChangeListener listener);

}
