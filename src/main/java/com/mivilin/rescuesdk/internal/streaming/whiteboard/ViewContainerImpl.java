/*
 * Passes each view call straight to the WindowManager, so every view becomes its own window, and
 * the params must be ones the window manager accepts.
 */
package com.mivilin.rescuesdk.internal.streaming.whiteboard;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * Shows views as windows of their own through the window manager.
 */
public class ViewContainerImpl implements ViewContainer {
    private final WindowManager windowManager;

    public ViewContainerImpl(WindowManager windowManager) {
        this.windowManager = windowManager;
    }

    @Override
    public void addView(View view, ViewGroup.LayoutParams params) {
        // The view is attached as a new window, and updateViewLayout and removeView later act on
        // that same window.
        windowManager.addView(view, params);
    }

    @Override
    public void updateViewLayout(View view, ViewGroup.LayoutParams params) {
        windowManager.updateViewLayout(view, params);
    }

    @Override
    public void removeView(View view) {
        windowManager.removeView(view);
    }
}
