package com.mivilin.rescuesdk.internal.streaming.audio;

/**
 * This interface is used for component's that have special behavior
 * when losing or gaining Audio Focus.
 */

public interface AudioFocusChangeListener {

    /**
     * Called when the AudioFocus is gained.
     */
    void onFocusGained();

    /**
     * Called when the AudioFocus is lost.
     */
    void onFocusLost();

}
