/*
 * GL renderer that only clears the colour and depth buffers, keeps the viewport at full surface
 * size and ignores blur masks. CustomGLSurfaceView starts with it, and stopRendering swaps it in
 * to blank the view.
 */
package com.mivilin.rescuesdk.internal.streaming.renderer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ClearRenderer implements BlurableGlRenderer {

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        //intentionally empty
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
    }

    @Override
    public void setBlurMask(float[] blurMask) {
        //do nothing
    }

    @Override
    public void deleteBlurMask() {
        //do nothing
    }
}
