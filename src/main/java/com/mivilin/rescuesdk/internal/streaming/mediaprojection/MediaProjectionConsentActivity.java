/*
 * Connects a caller that is not an activity to the system screen-capture consent. request stores
 * the callback in a static field and launches this activity. onCreate opens the consent dialog,
 * and onActivityResult takes the stored callback, answers it with a MediaProjection or a failure,
 * and finishes.
 */
package com.mivilin.rescuesdk.internal.streaming.mediaprojection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

/**
 * Shows the system's screen-capture consent and hands the resulting projection, or the refusal,
 * to the callback of the request that started it.
 */
public class MediaProjectionConsentActivity extends Activity {
    private static final int REQUEST_SCREEN_CAPTURE = 1;
    /**
     * Only one request can be pending; a second request before the result replaces the first
     * callback, which then gets no answer.
     */
    private static MediaProjectionRequestEvent.Callback pendingCallback;

    static synchronized void request(Context context, MediaProjectionRequestEvent.Callback callback) {
        pendingCallback = callback;
        // The new-task flag lets the activity start from a context that is not an activity.
        context.startActivity(new Intent(context, MediaProjectionConsentActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private static synchronized MediaProjectionRequestEvent.Callback takeCallback() {
        MediaProjectionRequestEvent.Callback callback = pendingCallback;
        pendingCallback = null;
        return callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity has saved state, so the consent dialog is not launched a second
        // time.
        if (savedInstanceState == null) {
            startActivityForResult(manager().createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Taking the callback clears the field, so each callback is answered at most once.
        MediaProjectionRequestEvent.Callback callback = takeCallback();
        if (callback != null) {
            // Both RESULT_OK and non-null data are needed; a cancelled dialog leads to onFailure.
            if (resultCode == RESULT_OK && data != null) {
                callback.onSuccess(manager().getMediaProjection(resultCode, data));
            } else {
                callback.onFailure();
            }
        }
        // The activity finishes whether or not a callback was waiting.
        finish();
    }

    private MediaProjectionManager manager() {
        return (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }
}
