/*
 * Streaming state change holding the client, through which the stream can be resumed again.
 */
package com.mivilin.rescuesdk.api.streaming.event;

import com.mivilin.rescuesdk.api.streaming.StreamingClient;

public class StreamingPausedEvent extends StreamingEvent {
    public StreamingPausedEvent(StreamingClient streamingClient) {
        super(streamingClient);
    }
}
