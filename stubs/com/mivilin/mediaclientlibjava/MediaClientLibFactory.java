// Stand-in for the vendored media client library (com.mivilin.mediaclientlibjava, not served by a registry).
package com.mivilin.mediaclientlibjava;

import android.content.Context;

public final class MediaClientLibFactory {
    private MediaClientLibFactory() {
    }

    public static MediaClientLib create(Context context) {
        return new StandInMediaClientLib();
    }
}
