/*
 * Builds four video-stream state notifications as text. Each method wraps an empty payload builder
 * in a Payload, and createEncodedPayloadMessage wraps that in a Message. The Message is serialized
 * to bytes, and the bytes are Base64-encoded with Guava's standard alphabet, so the result can
 * travel as a string.
 */
package com.mivilin.rescuesdk.internal.streaming.comm;

import com.google.common.io.BaseEncoding;
import com.google.inject.Inject;
import com.mivilin.rescuesdk.internal.session.ws.MessageFactory;
import com.mivilin.rescuesdk.internal.session.ws.flatbuffer.Serializer;

import rescueProtocol.Message;
import rescueProtocol.Payload;
import rescueProtocol.VideoStreamFrozen;
import rescueProtocol.VideoStreamPaused;
import rescueProtocol.VideoStreamResumed;
import rescueProtocol.VideoStreamUnfrozen;

public class FlatbufferStreamingMessageFactory implements StreamingMessageFactory {

    private final MessageFactory messageFactory;
    private final Serializer serializer;

    @Inject
    public FlatbufferStreamingMessageFactory(MessageFactory messageFactory, Serializer serializer) {
        this.messageFactory = messageFactory;
        this.serializer = serializer;
    }

    @Override
    public String pausedMessage() {
        return createEncodedPayloadMessage(Payload.asPayload(new VideoStreamPaused.Builder()));
    }

    @Override
    public String resumedMessage() {
        return createEncodedPayloadMessage(Payload.asPayload(new VideoStreamResumed.Builder()));
    }

    @Override
    public String frozenMessage() {
        return createEncodedPayloadMessage(Payload.asPayload(new VideoStreamFrozen.Builder()));
    }

    @Override
    public String unfrozenMessage() {
        return createEncodedPayloadMessage(Payload.asPayload(new VideoStreamUnfrozen.Builder()));
    }

    private String createEncodedPayloadMessage(Payload payload) {
        // The first argument to MessageFactory.create is fixed at 0 for all four messages.
        Message message = messageFactory.create(0L, payload);
        byte[] bytes = serializer.serialize(message);
        // Uses standard Base64 with padding; for example, 3 serialized bytes become 4 characters
        // and 4 bytes become 8 characters.
        return BaseEncoding.base64().encode(bytes);
    }
}
