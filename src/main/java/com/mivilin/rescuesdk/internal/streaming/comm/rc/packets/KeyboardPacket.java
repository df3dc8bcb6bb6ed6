/*
 * Inbound keyboard event that only its Parser can create. It reads four ints from the packet and
 * exposes them through read-only getters. It implements Packet but not WritablePacket, so it has
 * no write method.
 */
package com.mivilin.rescuesdk.internal.streaming.comm.rc.packets;

import com.mivilin.rescuesdk.internal.comm.PacketReader;

public class KeyboardPacket implements Packet {
    private int event;
    private int keycode;
    private int character;
    private int mods;


    public static class Parser implements PacketParser {

        @Override
        public KeyboardPacket parse(PacketReader packetReader) {
            return new KeyboardPacket(packetReader);
        }
    }


    private KeyboardPacket(PacketReader packetReader) {
        // The read order fixes the wire layout: event, keycode, character, then modifiers.
        // Reordering these lines would shuffle the fields.
        event = packetReader.readInt();
        keycode = packetReader.readInt();
        character = packetReader.readInt();
        mods = packetReader.readInt();
    }

    public int getEvent() {
        return event;
    }

    public int getKeycode() {
        return keycode;
    }

    public int getCharacter() {
        return character;
    }

    public int getMods() {
        return mods;
    }
}
