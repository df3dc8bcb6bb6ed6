/*
 * Streaming state change that hands back the client, which can pause the stream again.
 */
package com.mivilin.rescuesdk.api.streaming.event;

import com.mivilin.rescuesdk.api.streaming.StreamingClient;

public class StreamingResumedEvent extends StreamingEvent {
    public StreamingResumedEvent(StreamingClient streamingClient) {
        super(streamingClient);
    }
}
