package com.mivilin.rescuesdk.internal.streaming;

/**
 * Grants at once: the user already agreed by starting the session.
 */
public class GrantingPermissionRequestor implements RcPermissionRequestor {
    @Override
    public void askPermissionForView(Callback callback) {
        callback.onGranted();
    }

    @Override
    public void askPermissionForControl(Callback callback) {
        callback.onGranted();
    }
}
