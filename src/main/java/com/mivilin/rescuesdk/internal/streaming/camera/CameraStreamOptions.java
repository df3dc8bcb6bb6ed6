package com.mivilin.rescuesdk.internal.streaming.camera;

/**
 * Options for a camera streaming session. Each method sets one flag and returns the same object,
 * so calls can be chained.
 */
public interface CameraStreamOptions {

    /**
     *
     * Indicates that the session should start paused.
     *
     * @return this options object, for chaining
     */
    CameraStreamOptions startAsPaused();

    /**
     *
     * Indicates that frame rendering should not be paused while the session is paused.
     *
     * @return this options object, for chaining
     */
    CameraStreamOptions renderWhilePaused();
}
