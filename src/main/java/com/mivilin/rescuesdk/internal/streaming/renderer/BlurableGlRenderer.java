package com.mivilin.rescuesdk.internal.streaming.renderer;

import android.opengl.GLSurfaceView;

/**
 * A GL renderer that can also take a blur mask.
 */
public interface BlurableGlRenderer extends GLSurfaceView.Renderer {

    /**
     * Sets the blur mask to use at the next render call.
     *
     * @param blurMask mask that specifies the blur level of areas
     */
    void setBlurMask(float[] blurMask);

    /**
     * Stops using the blur mask at the next render call.
     */
    void deleteBlurMask();

}
