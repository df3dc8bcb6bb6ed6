/*
 * Registers itself on the event bus when constructed and, for each MediaProjectionRequestEvent,
 * opens the consent activity with the event's callback.
 */
package com.mivilin.rescuesdk.internal.streaming.mediaprojection;

import android.content.Context;

import com.google.inject.Inject;
import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;
import com.mivilin.rescuesdk.api.eventbus.Subscribe;

/**
 * Answers the session's screen-capture requests with the system consent screen.
 */
public class MediaProjectionRequestHandler {
    private final Context context;

    @Inject
    public MediaProjectionRequestHandler(Context context, EventDispatcher bus) {
        this.context = context;
        // Because it registers in the constructor, it handles requests as soon as it is built.
        bus.add(this);
    }

    @Subscribe
    public void onMediaProjectionRequest(MediaProjectionRequestEvent event) {
        MediaProjectionConsentActivity.request(context, event.getCallback());
    }
}
