/*
 * Non-instantiable holder; its Factory puts the channel id into a session request as "channelId"
 * and leaves the rest to SessionRequestFactory.
 */
package com.mivilin.rescuesdk.internal.session.init;

import com.mivilin.rescuesdk.internal.session.config.ChannelId;

/**
 * A session queued on a channel named by its id.
 */
public final class ChannelIdSessionRequest {
    private ChannelIdSessionRequest() {
    }

    public static class Factory extends SessionRequestFactory {
        private final ChannelId channelId;

        public Factory(ChannelId channelId) {
            this.channelId = channelId;
        }

        @Override
        protected void addIdentity(SessionRequest request) {
            request.put("channelId", channelId.getValue());
        }

        @Override
        public String toString() {
            // For id 42 this reads "channel 42".
            return "channel " + channelId.getValue();
        }
    }
}
