/*
 * Holds the view, the scale type and the latest frame size, and apply recomputes the view's scaleX
 * and scaleY from them. A new scale type or view size applies at once on the caller's thread,
 * while a new frame size is posted to the view's thread.
 */
package com.mivilin.rescuesdk.internal.utils;

import android.view.View;

import com.mivilin.rescuesdk.api.ext.CameraStreamView;

/**
 * Scales a view so a frame of the given size keeps its aspect in it: FIT_CENTER shrinks one axis,
 * CENTER_CROP enlarges the other.
 */
public class ViewScaler {
    private final View view;
    private CameraStreamView.ScaleType scaleType = CameraStreamView.ScaleType.FIT_CENTER;
    private int frameWidth;
    private int frameHeight;

    private ViewScaler(View view) {
        this.view = view;
    }

    public static ViewScaler forClass(View view) {
        return new ViewScaler(view);
    }

    public void setScaleType(CameraStreamView.ScaleType scaleType) {
        this.scaleType = scaleType;
        apply();
    }

    public void setFrameSize(int width, int height) {
        frameWidth = width;
        frameHeight = height;
        view.post(this::apply);
    }

    public void onViewSizeChanged() {
        apply();
    }

    private void apply() {
        int width = view.getWidth();
        int height = view.getHeight();
        // Before layout or the first frame a size is zero and nothing changes, and a later call
        // applies the scale.
        if (width == 0 || height == 0 || frameWidth == 0 || frameHeight == 0) {
            return;
        }
        float frameAspect = (float) frameWidth / frameHeight;
        float viewAspect = (float) width / height;
        float scaleX = 1f;
        float scaleY = 1f;
        boolean wider = frameAspect > viewAspect;
        // For example, a 16:9 frame (1.78) in a square view under FIT_CENTER is wider, so scaleY
        // becomes 1 / 1.78 = 0.56. CENTER_CROP takes the else branch and sets scaleX = 1.78. A 4:3
        // frame in a 16:9 view under FIT_CENTER gets scaleX = 1.33 / 1.78 = 0.75.
        if (wider == (scaleType == CameraStreamView.ScaleType.FIT_CENTER)) {
            scaleY = viewAspect / frameAspect;
        } else {
            scaleX = frameAspect / viewAspect;
        }
        view.setScaleX(scaleX);
        view.setScaleY(scaleY);
    }
}
