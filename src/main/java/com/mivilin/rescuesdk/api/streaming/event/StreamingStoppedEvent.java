/*
 * Final streaming state change; the event still carries the client that controlled the stream.
 */
package com.mivilin.rescuesdk.api.streaming.event;

import com.mivilin.rescuesdk.api.streaming.StreamingClient;

public class StreamingStoppedEvent extends StreamingEvent {
    public StreamingStoppedEvent(StreamingClient streamingClient) {
        super(streamingClient);
    }
}
