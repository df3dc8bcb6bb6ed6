/*
 * Records two camera-session flags that start false. Each fluent setter only turns its flag on and
 * returns the same object, so calls can be chained. The session reads the flags later through the
 * two getters.
 */
package com.mivilin.rescuesdk.internal.streaming.camera;

public class CameraStreamOptionsImpl implements CameraStreamOptions {

    private boolean startAsPaused;
    private boolean renderWhilePaused;

    @Override
    public CameraStreamOptions startAsPaused() {
        startAsPaused = true;
        return this;
    }

    @Override
    public CameraStreamOptions renderWhilePaused() {
        renderWhilePaused = true;
        return this;
    }

    public boolean isStartAsPaused() {
        return startAsPaused;
    }

    public boolean isRenderWhilePaused() {
        return renderWhilePaused;
    }
}
