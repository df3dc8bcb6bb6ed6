/*
 * Gets the packet parser map once by injection and passes that same map to every client it
 * creates, together with the connection, the configuration and whether to start paused.
 */
package com.mivilin.rescuesdk.internal.streaming;

import com.google.inject.Inject;
import com.mivilin.rescuesdk.internal.comm.Connection;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.PacketParser;

import java.util.Map;

/**
 * Makes the client that runs one remote-control connection of the given configuration.
 */
public class RemoteControlClientFactory {
    private final Map<Integer, PacketParser> packetParsersByType;

    @Inject
    public RemoteControlClientFactory(Map<Integer, PacketParser> packetParsersByType) {
        this.packetParsersByType = packetParsersByType;
    }

    public InternalRemoteControlClient create(Connection connection, RemoteViewConfiguration configuration, boolean paused) {
        // The returned client is not running yet; its start must be called.
        return new InternalRemoteControlClient(connection, configuration, packetParsersByType, paused);
    }
}
