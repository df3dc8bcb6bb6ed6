/*
 * Packet-handler decorator. Mouse packets are rebuilt with their x and y passed through
 * scaler.scaleUp before going to the target handler, and every other packet goes to the target
 * unchanged. The target's boolean result is returned in both cases.
 */
package com.mivilin.rescuesdk.internal.streaming.mediaprojection;

import com.mivilin.rescuesdk.internal.streaming.Scaler;
import com.mivilin.rescuesdk.internal.streaming.comm.RcPacketHandler;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.MousePacket;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.Packet;

public class MousePacketScaler implements RcPacketHandler {
    private final Scaler scaler;
    private final RcPacketHandler target;

    public MousePacketScaler(Scaler scaler, RcPacketHandler target) {
        this.scaler = scaler;
        this.target = target;
    }

    @Override
    public boolean handleRcPacket(Packet packet) {
        if (shouldIntercept(packet)) {
            return intercept(packet);
        } else {
            return target.handleRcPacket(packet);
        }
    }

    private boolean intercept(Packet packet) {
        if(packet instanceof MousePacket) {
            return intercept((MousePacket)packet);
        }

        // shouldIntercept already checks the same type, so this false return is only reached for a
        // non-mouse packet.
        return false;
    }

    private boolean intercept(MousePacket packet) {
        int x = scaler.scaleUp(packet.getX());
        int y = scaler.scaleUp(packet.getY());

        // A new packet is built rather than changing the incoming one; action, pointer mask and
        // click count are copied unchanged.
        MousePacket modifiedPacket = new MousePacket(x, y,
                packet.getAction(),
                packet.getPtrMask(),
                packet.getClickCount());

        return target.handleRcPacket(modifiedPacket);
    }

    private boolean shouldIntercept(Packet packet) {
        return packet instanceof MousePacket;
    }
}
