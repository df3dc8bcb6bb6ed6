package com.mivilin.rescuesdk.api;

import android.app.Application;

import com.mivilin.rescuesdk.internal.app.LifecycleReporter;

/**
 * Process-wide set-up of the SDK.
 */
public final class RescueSDK {

    private RescueSDK() {
    }

    /**
     * Starts tracking whether the app is in the foreground, so streaming can pause the camera
     * when the app goes to the background.
     */
    public static void initializeLifecycleReporter(Application application) {
        LifecycleReporter.getInstance().init(application);
    }
}
