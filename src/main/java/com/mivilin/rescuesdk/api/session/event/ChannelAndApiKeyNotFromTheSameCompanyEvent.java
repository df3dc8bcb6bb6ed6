package com.mivilin.rescuesdk.api.session.event;

import com.mivilin.rescuesdk.api.session.Session;

/**
 * Connection error with no extra data; getError and getSession come from the supertype, the reason
 * from this class.
 */
public class ChannelAndApiKeyNotFromTheSameCompanyEvent extends ConnectionErrorEvent {
    public ChannelAndApiKeyNotFromTheSameCompanyEvent(Session session, Throwable error) {
        super(session, error);
    }
}
