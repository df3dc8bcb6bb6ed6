/*
 * Passes view attach and detach calls to another ViewContainer only while Settings.canDrawOverlays
 * is true, and keeps one attached flag so repeated adds or removes are dropped. Layout updates
 * pass through without any check.
 */
package com.mivilin.rescuesdk.internal.streaming.whiteboard;

import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

public class PermissionCheckingViewContainerDecorator implements ViewContainer {

    private final ViewContainer viewContainer;
    private final Context context;
    /**
     * One flag for the whole decorator, so it tracks a single view; a second view's add is ignored
     * while one is attached.
     */
    private boolean viewAttached;

    public PermissionCheckingViewContainerDecorator(ViewContainer viewContainer,
                                                    Context context) {
        this.viewContainer = viewContainer;
        this.context = context;
    }

    @Override
    public void addView(View view, ViewGroup.LayoutParams params) {
        // Without the permission the add is dropped and the flag stays false, so a later add can
        // still go through.
        if (hasPermission() && !viewAttached) {
            viewAttached = true;
            viewContainer.addView(view, params);
        }
    }

    @Override
    public void updateViewLayout(View view, ViewGroup.LayoutParams params) {
        viewContainer.updateViewLayout(view, params);
    }

    @Override
    public void removeView(View view) {
        // If the permission is lost while attached, the remove is skipped and the flag stays true.
        if (hasPermission() && viewAttached) {
            viewContainer.removeView(view);
            viewAttached = false;
        }
    }

    private boolean hasPermission() {
        return Settings.canDrawOverlays(context);
    }
}
