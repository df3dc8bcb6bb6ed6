/*
 * Event carrying a callback through which the handler of a screen-capture request reports either a
 * granted MediaProjection or a failure.
 */
package com.mivilin.rescuesdk.internal.streaming.mediaprojection;

import android.media.projection.MediaProjection;

public class MediaProjectionRequestEvent extends MediaProjectionEvent {

    private final Callback callback;

    public MediaProjectionRequestEvent(Callback callback) {
        this.callback = callback;
    }

    public Callback getCallback() {
        return callback;
    }


    public interface Callback {
        void onSuccess(MediaProjection mediaProjection);
        void onFailure();
    }
}
