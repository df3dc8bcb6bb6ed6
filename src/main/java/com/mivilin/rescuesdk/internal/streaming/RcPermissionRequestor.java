package com.mivilin.rescuesdk.internal.streaming;

/**
 * Asks the user to allow the technician to view or control the device.
 */
public interface RcPermissionRequestor {

    interface Callback {
        void onGranted();

        void onDenied();
    }

    void askPermissionForView(Callback callback);

    void askPermissionForControl(Callback callback);
}
