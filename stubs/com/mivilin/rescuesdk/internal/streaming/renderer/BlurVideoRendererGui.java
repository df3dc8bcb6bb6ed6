/*
 * Each frame's centre Y, U and V samples become an RGB colour in 0..1 and a redraw request; each
 * draw clears the surface to that colour pulled toward 0.5 by the blur level, and blur masks are
 * ignored.
 */
package com.mivilin.rescuesdk.internal.streaming.renderer;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.webrtc_lmi.VideoFrame;

/**
 * Plain stand-in for the local preview renderer (a renderer is not rebuilt): each frame is shown
 * as one flat colour, the colour of its centre pixel, faded toward grey by the blur level.
 */
public class BlurVideoRendererGui {
    private final CustomGLSurfaceView view;

    public BlurVideoRendererGui(CustomGLSurfaceView view) {
        this.view = view;
    }

    /**
     * Makes a renderer and sets it on the view.
     */
    public BlurableImageRenderer createRenderer() {
        FlatColourRenderer renderer = new FlatColourRenderer();
        view.setRenderer(renderer);
        return renderer;
    }

    private class FlatColourRenderer implements BlurableImageRenderer, BlurableGlRenderer {
        private volatile float[] rgb = {0f, 0f, 0f};
        private volatile float blurLevel;

        @Override
        public void renderFrame(VideoFrame.I420Buffer frame) {
            int x = frame.getWidth() / 2;
            int y = frame.getHeight() / 2;
            int luma = sample(frame.getDataY(), y * frame.getStrideY() + x);
            int u = sample(frame.getDataU(), y / 2 * frame.getStrideU() + x / 2) - 128;
            int v = sample(frame.getDataV(), y / 2 * frame.getStrideV() + x / 2) - 128;
            rgb = new float[]{clamp(luma + 1.402f * v), clamp(luma - 0.344f * u - 0.714f * v), clamp(luma + 1.772f * u)};
            view.requestRender();
        }

        @Override
        public void setBlurLevel(float blurLevel) {
            this.blurLevel = blurLevel;
            view.requestRender();
        }

        @Override
        public float getBlurLevel() {
            return blurLevel;
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            gl.glViewport(0, 0, width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            float[] colour = rgb;
            float blur = blurLevel;
            gl.glClearColor(mix(colour[0], blur), mix(colour[1], blur), mix(colour[2], blur), 1f);
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        }

        @Override
        public void setBlurMask(float[] blurMask) {
        }

        @Override
        public void deleteBlurMask() {
        }

        private int sample(ByteBuffer plane, int index) {
            return index < plane.capacity() ? plane.get(index) & 0xFF : 0;
        }

        private float clamp(float value) {
            return Math.max(0f, Math.min(255f, value)) / 255f;
        }

        private float mix(float value, float blur) {
            return value + (0.5f - value) * blur;
        }
    }
}
