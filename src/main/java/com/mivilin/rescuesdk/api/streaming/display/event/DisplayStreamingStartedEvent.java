/*
 * Streaming event handing out the client for the device-screen stream, whose pause and resume
 * control it once it is running.
 */
package com.mivilin.rescuesdk.api.streaming.display.event;

import com.mivilin.rescuesdk.api.streaming.StreamingClient;
import com.mivilin.rescuesdk.api.streaming.event.StreamingEvent;

public class DisplayStreamingStartedEvent extends StreamingEvent {
    public DisplayStreamingStartedEvent(StreamingClient streamingClient) {
        super(streamingClient);
    }
}
