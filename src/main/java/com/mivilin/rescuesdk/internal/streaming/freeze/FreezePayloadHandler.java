/*
 * Payload visitor that turns VideoStreamFrozen and VideoStreamUnfrozen payloads into freeze and
 * unfreeze calls on one Freezeable; it overrides only these two visit methods.
 */
package com.mivilin.rescuesdk.internal.streaming.freeze;

import com.google.inject.Inject;
import com.mivilin.rescuesdk.internal.session.ws.PayloadHandlerFactory;

import rescueProtocol.Message;
import rescueProtocol.Payload;
import rescueProtocol.VideoStreamFrozen;
import rescueProtocol.VideoStreamUnfrozen;

/**
 * Freezes and unfreezes the stream when the technician sends the frozen and unfrozen payloads
 * over the data channel.
 */
public class FreezePayloadHandler extends Payload.Visitor {
    private final Freezeable freezeable;

    public FreezePayloadHandler(Freezeable freezeable) {
        this.freezeable = freezeable;
    }

    @Override
    public void visitVideoStreamFrozen(VideoStreamFrozen payload) {
        freezeable.freeze();
    }

    @Override
    public void visitVideoStreamUnfrozen(VideoStreamUnfrozen payload) {
        freezeable.unfreeze();
    }

    /**
     * Builds a fresh handler for each message without reading the message, and all handlers share
     * the injected Freezeable.
     */
    public static class Factory implements PayloadHandlerFactory {
        private final Freezeable freezeable;

        @Inject
        public Factory(Freezeable freezeable) {
            this.freezeable = freezeable;
        }

        @Override
        public Payload.Visitor create(Message message) {
            return new FreezePayloadHandler(freezeable);
        }
    }
}
