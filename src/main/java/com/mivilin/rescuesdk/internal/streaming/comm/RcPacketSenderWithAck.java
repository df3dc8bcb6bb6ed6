/*
 * Sends each packet the same way as RcPacketSenderImpl, then calls Acker.sendAck. Every data
 * packet is therefore followed by an ack and counts toward the acker's limit on unreturned acks.
 */
package com.mivilin.rescuesdk.internal.streaming.comm;

import com.mivilin.rescuesdk.internal.comm.VChannelItem;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.WritablePacket;

public class RcPacketSenderWithAck implements RcPacketSender {

    private final VChannelItem channelItem;
    private final Acker acker;

    public RcPacketSenderWithAck(VChannelItem channelItem, Acker acker) {
        this.channelItem = channelItem;
        this.acker = acker;
    }

    @Override
    public void sendPacket(WritablePacket packet) {

        byte[] outData = packet.write();
        channelItem.send(outData);
        // Runs after the data send, so with an interrupted AckerImpl the packet still goes out but
        // no ack follows it.
        acker.sendAck();
    }
}
