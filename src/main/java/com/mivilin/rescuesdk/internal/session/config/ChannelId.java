/*
 * Serializable holder for a channel id string, stored as given.
 */
package com.mivilin.rescuesdk.internal.session.config;

import java.io.Serializable;

public final class ChannelId implements Serializable {
    private final String value;

    public ChannelId(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
