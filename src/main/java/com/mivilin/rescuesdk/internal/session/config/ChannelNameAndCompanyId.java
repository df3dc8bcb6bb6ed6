/*
 * Serializable pair naming a channel by its name and its company's id; both strings are stored as
 * given and sent as separate request fields.
 */
package com.mivilin.rescuesdk.internal.session.config;

import java.io.Serializable;

public final class ChannelNameAndCompanyId implements Serializable {
    private final String channelName;
    private final String companyId;

    public ChannelNameAndCompanyId(String channelName, String companyId) {
        this.channelName = channelName;
        this.companyId = companyId;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getCompanyId() {
        return companyId;
    }
}
