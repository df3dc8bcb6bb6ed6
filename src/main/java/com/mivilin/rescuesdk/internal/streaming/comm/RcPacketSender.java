/*
 * Sends one WritablePacket; the shown implementations write it to a channel item.
 */
package com.mivilin.rescuesdk.internal.streaming.comm;

import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.WritablePacket;

public interface RcPacketSender {

    void sendPacket(WritablePacket packet);

}
