package com.mivilin.rescuesdk.internal.app;

import android.content.Context;

import com.google.inject.Inject;

/**
 * Identifies the app the SDK runs in, for the session request.
 */
public class ComponentInfo {
    private final String packageName;

    @Inject
    public ComponentInfo(Context context) {
        packageName = context.getPackageName();
    }

    public String getPackageName() {
        return packageName;
    }
}
