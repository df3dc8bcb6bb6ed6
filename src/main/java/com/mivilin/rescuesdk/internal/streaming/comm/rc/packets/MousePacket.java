/*
 * Mouse event holding position, action, pointer mask and click count. It is either built directly
 * or read by its Parser as five consecutive ints. It has only getters and no write method, so it
 * is never serialized by this class.
 */
package com.mivilin.rescuesdk.internal.streaming.comm.rc.packets;

import com.mivilin.rescuesdk.internal.comm.PacketReader;

public class MousePacket implements Packet {
    private int x;
    private int y;
    private int action;
    private int ptrMask;
    private int clickCount;

    public MousePacket(int x, int y, int action, int ptrMask, int clickCount) {
        this.x = x;
        this.y = y;
        this.action = action;
        this.ptrMask = ptrMask;
        this.clickCount = clickCount;
    }

    public static class Parser implements PacketParser {

        @Override
        public MousePacket parse(PacketReader packetReader) {
            return new MousePacket(packetReader);
        }
    }

    private MousePacket(PacketReader packetReader) {
        // Fields are read in wire order x, y, action, ptrMask, clickCount, the same order the
        // public constructor takes them.
        this.x = packetReader.readInt();
        this.y = packetReader.readInt();
        this.action = packetReader.readInt();
        this.ptrMask = packetReader.readInt();
        this.clickCount = packetReader.readInt();
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getAction() {
        return action;
    }

    public int getPtrMask() {
        return ptrMask;
    }

    public int getClickCount() {
        return clickCount;
    }
}
