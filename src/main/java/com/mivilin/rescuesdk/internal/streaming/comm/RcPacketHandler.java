package com.mivilin.rescuesdk.internal.streaming.comm;

import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.Packet;

/**
 * RemoteControlChannelItem asks handlers in list order, so the earlier handler gets each packet
 * first.
 */
public interface RcPacketHandler {

    /**
     *
     * Implements handling of particular packet.
     *
     * @param packet Incoming packet to handle.
     * @return True if the packet was handled and no further handler is allowed to try to
     * handle the packet. False if the packet wasn't handled and further handler is allowed to try to
     * handle the packet.
     */
    boolean handleRcPacket(Packet packet);

}
