/*
 * Recording decorator that records nothing: each GL lifecycle and blur call goes straight to the
 * fixed target. replayInvocationsOn does nothing, so a renderer swapped in afterwards gets none of
 * this target's surface or mask state replayed.
 */
package com.mivilin.rescuesdk.internal.streaming.renderer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ForwardingNoOpRenderer implements RecordingRendererDecorator {

    /**
     * Set once; a null target fails on the first forwarded call.
     */
    private BlurableGlRenderer target;

    public ForwardingNoOpRenderer(BlurableGlRenderer target) {
        this.target = target;
    }

    @Override
    public void replayInvocationsOn(BlurableGlRenderer renderer) {
        //intentionally empty
    }

    @Override
    public void onSurfaceCreated(GL10 camera, EGLConfig eglConfig) {
        target.onSurfaceCreated(camera, eglConfig);
    }

    @Override
    public void onSurfaceChanged(GL10 camera, int width, int height) {
        target.onSurfaceChanged(camera, width, height);
    }

    @Override
    public void onDrawFrame(GL10 camera) {
        target.onDrawFrame(camera);
    }

    @Override
    public void setBlurMask(float[] blurMask) {
        target.setBlurMask(blurMask);
    }

    @Override
    public void deleteBlurMask() {
        target.deleteBlurMask();
    }
}
