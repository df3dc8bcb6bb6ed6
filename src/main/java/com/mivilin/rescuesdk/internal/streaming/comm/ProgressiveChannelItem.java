package com.mivilin.rescuesdk.internal.streaming.comm;

import com.mivilin.rescuesdk.internal.comm.VChannelItemImpl;

/**
 * Registers the progressive channel and ignores the data received on it.
 */

public class ProgressiveChannelItem extends VChannelItemImpl {

    /**
     * Fixed channel id handed to the base class. Data arriving on this channel is never parsed.
     */
    private static final int CHAN_PROGRESSIVE = 0x50524F47;

    public ProgressiveChannelItem() {
        super(true, CHAN_PROGRESSIVE);
    }

    @Override
    public void onReceive(byte[] data) {
        // received data is ignored
    }
}
