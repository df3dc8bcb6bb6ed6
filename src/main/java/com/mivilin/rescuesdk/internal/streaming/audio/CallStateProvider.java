package com.mivilin.rescuesdk.internal.streaming.audio;

/**
 * An interface for checking call related information that may affect audio session management.
 *
 */

public interface CallStateProvider {

    /**
     * Detects incoming/outgoing calls
     * @return true if there is a call, false otherwise.
     */
    boolean isCallActive();
}
