/*
 * Wraps a Whiteboard and gates the calls that need the overlay permission. Turning the pointer on,
 * or starting drawing, asks the PermissionHandler for SYSTEM_ALERT_WINDOW when
 * Settings.canDrawOverlays is false; pointer activation then waits for a granted result, while
 * onDrawingOn forwards at once either way. Pencil down and move are dropped without the
 * permission, while create, pencil up, clear and turning the pointer off always pass through.
 */
package com.mivilin.rescuesdk.internal.streaming.whiteboard;

import android.Manifest;
import android.content.Context;
import android.provider.Settings;

import com.mivilin.rescuesdk.internal.permission.PermissionHandler;

import java.util.ArrayList;

public class PermissionRequestingWhiteboardDecorator implements Whiteboard {

    private final Whiteboard whiteboard;
    private final Context context;
    private final PermissionHandler permissionHandler;
    /**
     * Read when the permission result arrives, so turning the pointer off before the grant makes
     * the late callback forward false instead of true; volatile makes the latest write visible to
     * that callback.
     */
    private volatile boolean togglePointerRequested;

    public PermissionRequestingWhiteboardDecorator(Whiteboard whiteboard,
                                                   Context context,
                                                   PermissionHandler permissionHandler) {
        this.whiteboard = whiteboard;
        this.context = context;
        this.permissionHandler = permissionHandler;
    }

    @Override
    public void onCreate() {
        whiteboard.onCreate();
    }

    @Override
    public void togglePointer(boolean onOff) {
        togglePointerRequested = onOff;
        if (onOff) {
            // With the permission already held the pointer is turned on right away; otherwise only
            // after a granted result.
            requestPermissionIfNeeded(() -> whiteboard.togglePointer(togglePointerRequested));
        } else {
            whiteboard.togglePointer(false);
        }
    }

    @Override
    public void onPencilDown(final int x, final int y) {
        if (hasPermission()) {
            whiteboard.onPencilDown(x, y);
        }
    }

    @Override
    public void onPencilMoveTo(final int x, final int y) {
        if (hasPermission()) {
            whiteboard.onPencilMoveTo(x, y);
        }
    }

    @Override
    public void onPencilUp() {
        whiteboard.onPencilUp();
    }

    @Override
    public void onClear() {
        whiteboard.onClear();
    }

    @Override
    public void onDrawingOn() {
        // A null runnable means the request is made only for its side effect; drawing is forwarded
        // regardless of the answer.
        requestPermissionIfNeeded(null);
        whiteboard.onDrawingOn();
    }

    private void requestPermissionIfNeeded(Runnable runnable) {
        if (!hasPermission()) {
            ArrayList<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.SYSTEM_ALERT_WINDOW);
            permissionHandler.requestPermissions(result -> {
                // A denied request runs nothing, so the pointer stays off.
                if (result && runnable != null) {
                    runnable.run();
                }
            }, permissions);
        } else {
            if (runnable != null) {
                runnable.run();
            }
        }

    }

    private boolean hasPermission() {
        return Settings.canDrawOverlays(context);
    }
}
