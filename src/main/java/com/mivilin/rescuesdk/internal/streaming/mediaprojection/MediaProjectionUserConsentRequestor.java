/*
 * Turns a permission request into a MediaProjectionRequestEvent on the event bus. When the handler
 * reports success, the projection goes first to the assisted ScreenCaptureIntentCallback and then
 * the caller's onGranted runs; a failure becomes onDenied. Control permission is requested exactly
 * as view permission is.
 */
package com.mivilin.rescuesdk.internal.streaming.mediaprojection;

import android.media.projection.MediaProjection;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;
import com.mivilin.rescuesdk.internal.streaming.RcPermissionRequestor;

public class MediaProjectionUserConsentRequestor implements RcPermissionRequestor {
    private final EventDispatcher bus;
    private final ScreenCaptureIntentCallback screenCaptureIntentCallback;

    @Inject
    public MediaProjectionUserConsentRequestor(EventDispatcher bus, @Assisted ScreenCaptureIntentCallback screenCaptureIntentCallback) {
        this.bus = bus;
        this.screenCaptureIntentCallback = screenCaptureIntentCallback;
    }

    @Override
    public void askPermissionForView(Callback callback) {
        bus.dispatch(new MediaProjectionRequestEvent(new MediaProjectionRequestEvent.Callback() {
            @Override
            public void onSuccess(MediaProjection mediaProjection) {
                // The projection callback runs before onGranted, so the screen provider is already
                // set up when the granting caller continues.
                screenCaptureIntentCallback.onMediaProjectionCreated(mediaProjection);
                callback.onGranted();
            }

            @Override
            public void onFailure() {
                callback.onDenied();
            }
        }));
    }

    @Override
    public void askPermissionForControl(Callback callback) {
        // Control has no consent step of its own here; it goes through the same projection
        // request.
        askPermissionForView(callback);
    }

    /**
     * Implemented by Guice assisted injection, which fills in the EventDispatcher and takes the
     * callback as the create() argument.
     */
    public interface Factory {
        MediaProjectionUserConsentRequestor create(ScreenCaptureIntentCallback screenCaptureIntentCallback);
    }

    public interface ScreenCaptureIntentCallback {
        void onMediaProjectionCreated(MediaProjection mediaProjection);
    }
}
