package com.mivilin.rescuesdk.internal.app;

import android.os.Build;

/**
 * The device's OS, as told to the session server: "Android-release-API".
 */
public class OsInfo {
    @Override
    public String toString() {
        return "Android-" + Build.VERSION.RELEASE + "-" + Build.VERSION.SDK_INT;
    }
}
