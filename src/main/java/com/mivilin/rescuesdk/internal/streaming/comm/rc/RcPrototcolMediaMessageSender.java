/*
 * Turns streaming and media notifications into RC protocol packets and hands each one to a single
 * RcPacketSender. Each send method builds one fresh packet object, and the class keeps no state
 * beyond the injected sender. Delivery and ordering are left to that sender. Resolution and
 * media-session messages carry payloads. The pause, resume, flash, playout and mute notifications
 * map to header-only packets.
 */
package com.mivilin.rescuesdk.internal.streaming.comm.rc;

import com.mivilin.rescuesdk.internal.streaming.comm.MediaMessageSender;
import com.mivilin.rescuesdk.internal.streaming.comm.RcPacketSender;
import com.mivilin.rescuesdk.internal.streaming.comm.StreamingMessageSender;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.CallDisconnectedPacket;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.CallIncomingPacket;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.CustomerMutedPacket;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.CustomerUnmutedPacket;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.FlashOffPacket;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.FlashOnPacket;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.MediaSessionMessagePacket;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.MediaStreamResolutionPacket;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.RcPausedPacket;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.RcResumedPacket;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.StreamFrozenPacket;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.StreamUnFrozenPacket;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.WritablePacket;

public class RcPrototcolMediaMessageSender implements StreamingMessageSender, MediaMessageSender {
    /**
     * Injected once and shared by every send method; all outgoing packets pass through it.
     */
    private final RcPacketSender packetSender;

    public RcPrototcolMediaMessageSender(RcPacketSender packetSender) {
        this.packetSender = packetSender;
    }

    @Override
    public void sendPaused() {
        packetSender.sendPacket(new RcPausedPacket());
    }

    @Override
    public void sendResumed() {
        packetSender.sendPacket(new RcResumedPacket());
    }

    @Override
    public void sendResolution(int width, int height) {
        // Width and height travel as two ints after the header, 8 payload bytes in all.
        packetSender.sendPacket(new MediaStreamResolutionPacket(width, height));
    }

    @Override
    public void sendMediaMessage(String xml) {
        // The XML text becomes the UTF-8 payload of a media-session-message packet. The packet
        // constructor stores it without checking it; it is converted to bytes only when the packet
        // is written.
        packetSender.sendPacket(createMediaStreamAnswer(xml));
    }

    @Override
    public void sendFlashOn() {
        packetSender.sendPacket(new FlashOnPacket());
    }

    @Override
    public void sendFlashOff() {
        packetSender.sendPacket(new FlashOffPacket());
    }

    @Override
    public void sendPlayoutStarted() {
        // Playout start is signalled with the call-incoming packet ID rather than an ID of its
        // own, and the matching stop below uses call-disconnected.
        packetSender.sendPacket(new CallIncomingPacket());
    }

    @Override
    public void sendPlayoutStopped() {
        packetSender.sendPacket(new CallDisconnectedPacket());
    }

    @Override
    public void sendFrozenMessage() {
        packetSender.sendPacket(new StreamFrozenPacket());
    }

    @Override
    public void sendUnfrozenMessage() {
        packetSender.sendPacket(new StreamUnFrozenPacket());
    }

    @Override
    public void sendCustomerMutedMessage() {
        packetSender.sendPacket(new CustomerMutedPacket());
    }

    @Override
    public void sendCustomerUnmutedMessage() {
        packetSender.sendPacket(new CustomerUnmutedPacket());
    }

    /**
     * Wraps the XML in a MediaSessionMessagePacket. The return type is WritablePacket, the type
     * passed to sendPacket here.
     */
    private static WritablePacket createMediaStreamAnswer(String xml) {
        return new MediaSessionMessagePacket(xml);
    }
}
