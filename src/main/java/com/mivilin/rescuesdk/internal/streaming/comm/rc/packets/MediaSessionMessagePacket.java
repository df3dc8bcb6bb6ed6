/*
 * Carries a text message, in either direction, as the whole payload of a media-session-message
 * packet. Outgoing instances are built from a string and serialized as UTF-8. Incoming ones are
 * read through the Parser, which takes the packet's full data length as the string. Equality and
 * hashing use the message text and tolerate null.
 */
package com.mivilin.rescuesdk.internal.streaming.comm.rc.packets;

import com.mivilin.rescuesdk.internal.comm.PacketBuilder;
import com.mivilin.rescuesdk.internal.comm.PacketReader;

import java.nio.charset.Charset;

public class MediaSessionMessagePacket implements Packet, WritablePacket {
    private String message;

    public static class Parser implements PacketParser {

        @Override
        public MediaSessionMessagePacket parse(PacketReader packetReader) {
            return new MediaSessionMessagePacket(packetReader);
        }
    }

    public MediaSessionMessagePacket(String message) {
        this.message = message;
    }

    private MediaSessionMessagePacket(PacketReader packetReader) {
        // Reads the entire payload as the message, so this packet type has no other fields.
        this.message = packetReader.readString(packetReader.getDataLength());
    }

    public String getMessage() {
        return message;
    }

    @Override
    public byte[] write() {
        // Encoding happens at write time, so a null message fails here rather than at
        // construction.
        byte[] utf8 = message.getBytes(Charset.forName("UTF-8"));
        // The payload length is the UTF-8 byte count, not the char count. For example, "é" is 1
        // char but 2 bytes, giving a payload length of 2.
        PacketBuilder builder = new PacketBuilder(RcPacketConstants.ID_MEDIA_SESSION_MESSAGE, utf8.length);
        builder.add(utf8);
        return builder.build();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MediaSessionMessagePacket)) return false;

        MediaSessionMessagePacket that = (MediaSessionMessagePacket)o;

        return message != null ? message.equals(that.message) : that.message == null;
    }

    @Override
    public int hashCode() {
        return message != null ? message.hashCode() : 0;
    }
}
