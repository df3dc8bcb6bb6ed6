/*
 * Streaming event whose client, from getStreamingClient, pauses and resumes the camera stream once
 * it has started running.
 */
package com.mivilin.rescuesdk.api.streaming.camera.event;

import com.mivilin.rescuesdk.api.streaming.StreamingClient;
import com.mivilin.rescuesdk.api.streaming.event.StreamingEvent;

public class CameraStreamingStartedEvent extends StreamingEvent {
    public CameraStreamingStartedEvent(StreamingClient streamingClient) {
        super(streamingClient);
    }
}
