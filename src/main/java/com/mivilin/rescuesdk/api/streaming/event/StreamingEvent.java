package com.mivilin.rescuesdk.api.streaming.event;

import com.mivilin.rescuesdk.api.event.Event;
import com.mivilin.rescuesdk.api.streaming.StreamingClient;

/**
 * Supertype of stream state changes; carries the client that controls the stream.
 */
public class StreamingEvent extends Event {
    private final StreamingClient streamingClient;

    public StreamingEvent(StreamingClient streamingClient) {
        this.streamingClient = streamingClient;
    }

    public StreamingClient getStreamingClient() {
        return streamingClient;
    }
}
