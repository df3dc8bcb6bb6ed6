/*
 * Event subclass with an empty constructor, used as the base type of MediaProjectionRequestEvent.
 */
package com.mivilin.rescuesdk.internal.streaming.mediaprojection;

import com.mivilin.rescuesdk.api.event.Event;

public class MediaProjectionEvent extends Event {

    public MediaProjectionEvent() {
    }
}
