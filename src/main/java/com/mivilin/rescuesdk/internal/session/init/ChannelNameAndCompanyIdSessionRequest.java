/*
 * Non-instantiable holder; its Factory identifies a session request by two fields, "channelName"
 * and "companyId", both taken from one ChannelNameAndCompanyId.
 */
package com.mivilin.rescuesdk.internal.session.init;

import com.mivilin.rescuesdk.internal.session.config.ChannelNameAndCompanyId;

/**
 * A session queued on a channel named by its name and its company's id.
 */
public final class ChannelNameAndCompanyIdSessionRequest {
    private ChannelNameAndCompanyIdSessionRequest() {
    }

    public static class Factory extends SessionRequestFactory {
        private final ChannelNameAndCompanyId channel;

        public Factory(ChannelNameAndCompanyId channel) {
            this.channel = channel;
        }

        @Override
        protected void addIdentity(SessionRequest request) {
            // Both fields are always written, even when a value is null; what happens to a null is
            // up to SessionRequest.
            request.put("channelName", channel.getChannelName());
            request.put("companyId", channel.getCompanyId());
        }

        @Override
        public String toString() {
            // For name Support and company 7 this reads "channel Support of company 7".
            return "channel " + channel.getChannelName() + " of company " + channel.getCompanyId();
        }
    }
}
