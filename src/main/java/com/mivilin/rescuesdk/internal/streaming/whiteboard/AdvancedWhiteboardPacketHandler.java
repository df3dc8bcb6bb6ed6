/*
 * Routes incoming remote-control packets to an AdvancedWhiteBoard: point packets extend a segment,
 * segment clear packets remove that one segment, transformation packets replace its matrix, and
 * control event 30 wipes the whole board. The constructor registers the handler with the event
 * dispatcher, so a StreamingStoppedEvent also clears the board. handleRcPacket returns true for
 * the packets it acted on and false for any other packet type or control event.
 */
package com.mivilin.rescuesdk.internal.streaming.whiteboard;

import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;
import com.mivilin.rescuesdk.api.eventbus.Subscribe;
import com.mivilin.rescuesdk.api.streaming.event.StreamingStoppedEvent;
import com.mivilin.rescuesdk.internal.streaming.comm.RcPacketHandler;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.ControlEventPacket;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.Packet;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.WhiteBoardSegmentClearPacket;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.WhiteBoardSegmentPointPacket;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.WhiteBoardSegmentTransformationPacket;

public class AdvancedWhiteboardPacketHandler implements RcPacketHandler {

    private final AdvancedWhiteBoard advancedWhiteBoard;

    public AdvancedWhiteboardPacketHandler(EventDispatcher dispatcher, AdvancedWhiteBoard advancedWhiteBoard) {
        // The board is assigned before registering, so an event delivered during registration
        // already finds it.
        this.advancedWhiteBoard = advancedWhiteBoard;
        dispatcher.add(this);
    }

    /**
     * Ending the stream wipes every segment, so drawings do not remain on screen after streaming
     * stops.
     */
    @Subscribe
    public void clear(StreamingStoppedEvent event) {
        advancedWhiteBoard.clear();
    }

    @Override
    public boolean handleRcPacket(Packet packet) {
        if (packet instanceof ControlEventPacket) {
            return onControlEvent((ControlEventPacket) packet);
        } else if (packet instanceof WhiteBoardSegmentPointPacket) {
            WhiteBoardSegmentPointPacket pointPacket = (WhiteBoardSegmentPointPacket) packet;
            advancedWhiteBoard.lineTo(
                    pointPacket.getSegmentId(), pointPacket.getX(), pointPacket.getY()
            );
            return true;
        } else if (packet instanceof WhiteBoardSegmentClearPacket) {
            // Despite the packet name, only the given segment is removed; the rest of the board
            // stays.
            WhiteBoardSegmentClearPacket removePacket = (WhiteBoardSegmentClearPacket) packet;
            advancedWhiteBoard.remove(removePacket.getSegmentId());
            return true;
        } else if (packet instanceof WhiteBoardSegmentTransformationPacket) {
            WhiteBoardSegmentTransformationPacket transformPacket = (WhiteBoardSegmentTransformationPacket) packet;
            advancedWhiteBoard.transform(transformPacket.getTransformation());
            return true;
        }
        return false;
    }

    private boolean onControlEvent(ControlEventPacket packet) {
        // Only event code 30 is acted on; every other code returns false and stays unhandled here.
        switch (packet.getEvent()) {
            // control event that clears the whiteboard
            case 30:
                advancedWhiteBoard.clear();
                return true;

            default:
                return false;
        }
    }
}
