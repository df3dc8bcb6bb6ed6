/*
 * Reports whether the device declares a camera flash feature through the package manager.
 */
package com.mivilin.rescuesdk.internal.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public final class CameraUtils {
    private CameraUtils() {
    }

    public static boolean hasFlashLight(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }
}
