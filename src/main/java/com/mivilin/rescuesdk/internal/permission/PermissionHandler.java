package com.mivilin.rescuesdk.internal.permission;

/**
 * Asks the user for Android permissions; the callback hears whether all were granted.
 */
public interface PermissionHandler {
    void requestPermissions(Callback callback, java.util.List<String> permissions);

    interface Callback {
        void onResult(boolean granted);
    }
}
