/*
 * Reassembles remote-control packets from chunks arriving on the channel. Each onReceive appends
 * the chunk to a growable buffer and cuts out as many complete packets as the buffer holds. Each
 * packet is parsed with the parser registered for its type, then offered to the handlers in list
 * order until one returns true. The bytes of an incomplete packet are moved to the front of the
 * buffer for the next call. Unknown types, and packets no handler accepts, are logged and skipped.
 */
package com.mivilin.rescuesdk.internal.streaming.comm;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mivilin.rescuesdk.internal.comm.PacketReader;
import com.mivilin.rescuesdk.internal.comm.VChannelItemImpl;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.Packet;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.PacketParser;
import com.mivilin.rescuesdk.internal.util.log.InternalLoggerFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class RemoteControlChannelItem extends VChannelItemImpl {
    public static final int CHAN_REMOTECONTROL = 0x5243544C;

    private final Logger logger = InternalLoggerFactory.getLogger(getClass());

    private final Map<Integer, PacketParser> packetParsersByType;
    /**
     * Number of valid bytes at the start of callbackBuffer, carried over between calls.
     */
    private int callbackLength;
    /**
     * Starts at 64000 bytes; ensureCapacity grows it, and it never shrinks.
     */
    private byte[] callbackBuffer = new byte[64000];
    private final List<RcPacketHandler> packetHandlers;

    @Inject
    public RemoteControlChannelItem(Map<Integer, PacketParser> packetParsersByType, @Assisted List<RcPacketHandler> packetHandlers) {
        super(false, CHAN_REMOTECONTROL);
        this.packetHandlers = packetHandlers;
        this.packetParsersByType = packetParsersByType;
    }

    @Override
    public void onReceive(byte[] data) {
        // Grows the buffer first so the copy below fits. A sum that overflows int turns negative
        // and makes ensureCapacity throw.
        ensureCapacity(callbackLength + data.length);
        System.arraycopy(data, 0, callbackBuffer, callbackLength, data.length);
        callbackLength += data.length;

        // Fewer than 8 bytes cannot hold a minimal packet, so they stay buffered until more data
        // arrives.
        if (callbackLength < 8) {
            logger.debug("RCCB: insufficient data.");
            return;
        }

        int pos = 0;

        while (callbackLength - pos >= 8) {
            PacketReader packetReader = new PacketReader(callbackBuffer, pos);
            int nSize = packetReader.getPacketLength();
            // A length below 8 stops this pass without consuming the header, so those bytes stay
            // buffered.
            if (nSize < 8) {
                logger.debug("RCCB: invalid size.");
                break;
            }
            // Example: with 20 bytes left from pos and a header declaring 24, the loop stops and
            // the 20 bytes wait for the next chunk.
            if (nSize > callbackLength - pos) {
                logger.debug("RCCB: insufficient data, wait for next chunk");
                break;
            }

            Packet packet = parsePacket(packetReader);
            // An unknown type (null parse), or a packet no handler claims, is only logged; the
            // loop still moves past it.
            if (packet == null || !handlePacket(packet)) {
                logger.warn("Unhandled RC Packet: {}", packetReader.getType());
            }

            // Example: 30 bytes hold packets of 12 and 10 bytes plus the first 8 bytes of a
            // 16-byte packet. pos goes 0, 12, 22; the third header declares 16, which exceeds the
            // 8 bytes left, so those 8 bytes are kept.
            pos += nSize;
        }

        // Move the unprocessed bytes to the start of the buffer.

        System.arraycopy(callbackBuffer, pos, callbackBuffer, 0, callbackLength - pos);

        // Becomes 0 when every byte was consumed.
        callbackLength = callbackLength - pos;

        if (callbackLength > 0) {
            logger.info("RCCB: remaining {}.", callbackLength);
        }
    }

    private void ensureCapacity(int required) {
        if (required < 0) {
            throw new IllegalStateException("RCCB: buffer size overflow.");
        }
        if (required > callbackBuffer.length) {
            // Doubles the array unless the required size is larger, and falls back to exactly the
            // required size if doubling overflows. Example: needing 70000 bytes with a 64000-byte
            // buffer gives 128000.
            int newLength = Math.max(required, callbackBuffer.length * 2);
            if (newLength < 0) {
                newLength = required;
            }
            callbackBuffer = Arrays.copyOf(callbackBuffer, newLength);
        }
    }

    private Packet parsePacket(PacketReader packetReader) {

        // The type comes from the packet header through PacketReader. The injected map decides
        // which types can be parsed.
        PacketParser parser = packetParsersByType.get(packetReader.getType());
        if (parser == null)
            return null;

        return parser.parse(packetReader);
    }

    private boolean handlePacket(Packet packet) {

        // The order of the injected list sets priority: the first handler that returns true ends
        // the search.
        for (RcPacketHandler handler : packetHandlers) {
            if (handler.handleRcPacket(packet))
                return true;
        }

        return false;
    }

    /**
     * Assisted-inject factory: the caller supplies the handler list, and Guice supplies the parser
     * map.
     */
    public interface Factory {
        RemoteControlChannelItem create(List<RcPacketHandler> packetHandlers);
    }
}
