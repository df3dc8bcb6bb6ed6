package com.mivilin.rescuesdk.internal.comm;

import com.mivilin.rescuesdk.internal.util.log.InternalLoggerFactory;

/**
 * Channel item that sends through the VChannel it is attached to; data sent before that is
 * dropped. Optional items are ones the peer may not open.
 */
public abstract class VChannelItemImpl implements VChannelItem {
    private final boolean optional;
    private final int channelId;
    private volatile VChannel channel;

    protected VChannelItemImpl(boolean optional, int channelId) {
        this.optional = optional;
        this.channelId = channelId;
    }

    @Override
    public int getChannelId() {
        return channelId;
    }

    public boolean isOptional() {
        return optional;
    }

    @Override
    public void attach(VChannel channel) {
        this.channel = channel;
    }

    @Override
    public void send(byte[] data) {
        VChannel current = channel;
        if (current == null) {
            InternalLoggerFactory.getLogger(getClass()).warn("Channel {} not open, {} bytes dropped", channelId, data.length);
            return;
        }
        current.send(channelId, data);
    }
}
