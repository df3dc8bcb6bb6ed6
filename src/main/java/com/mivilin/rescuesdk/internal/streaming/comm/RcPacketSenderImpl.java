/*
 * Serializes each packet with write() and passes the bytes to the VChannelItem in one send call,
 * with no ack accounting.
 */
package com.mivilin.rescuesdk.internal.streaming.comm;

import com.mivilin.rescuesdk.internal.comm.VChannelItem;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.WritablePacket;

public class RcPacketSenderImpl implements RcPacketSender {

    private final VChannelItem channelItem;

    public RcPacketSenderImpl(VChannelItem channelItem) {
        this.channelItem = channelItem;
    }

    @Override
    public void sendPacket(WritablePacket packet) {

        byte[] outData = packet.write();
        channelItem.send(outData);
    }
}
