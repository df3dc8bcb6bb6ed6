package com.mivilin.rescuesdk.internal.comm.gateway;

import com.google.inject.Inject;

import java.util.UUID;

/**
 * Names this session's connections to the server, so it can tie a reconnect to the earlier
 * connection.
 */
public class HistoryId {
    private final String value;

    @Inject
    public HistoryId() {
        value = UUID.randomUUID().toString();
    }

    @Override
    public String toString() {
        return value;
    }
}
