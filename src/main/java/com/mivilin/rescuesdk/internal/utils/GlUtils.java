/*
 * Reports whether the device supports OpenGL ES 3.0 or later. reqGlEsVersion keeps the major
 * version in its upper 16 bits, and a missing ActivityManager gives false.
 */
package com.mivilin.rescuesdk.internal.utils;

import android.app.ActivityManager;
import android.content.Context;

public final class GlUtils {
    private GlUtils() {
    }

    public static boolean hasGles30(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager != null
                && activityManager.getDeviceConfigurationInfo().reqGlEsVersion >= 0x30000;
    }
}
