/*
 * Declares the remote-control bindings that streaming extensions share: it adds the remote-control
 * socket handler to the socket handler set, declares the remote view configuration map and the
 * option set for other modules to fill, and maps packet ids to their parsers.
 */
package com.mivilin.rescuesdk.internal.ext;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.mivilin.rescuesdk.internal.comm.socket.SocketHandler;
import com.mivilin.rescuesdk.internal.streaming.RemoteViewConfiguration;
import com.mivilin.rescuesdk.internal.streaming.comm.RcOption;
import com.mivilin.rescuesdk.internal.streaming.comm.RcOptions;
import com.mivilin.rescuesdk.internal.streaming.comm.RemoteControlSocketHandler;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.AckPacket;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.ControlEventPacket;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.KeyboardPacket;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.MousePacket;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.PacketParser;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.RcPacketConstants;
import com.mivilin.rescuesdk.internal.streaming.comm.rc.packets.SetScreenPacket;

/**
 * What every streaming extension's connection has: the remote-control socket handler, the
 * remote view configurations by type, the options offered, and the parsers of the packets every remote view reads.
 */
public class StreamingModule extends AbstractModule {
    @Override
    protected void configure() {
        Multibinder.newSetBinder(binder(), SocketHandler.class).addBinding().to(RemoteControlSocketHandler.class);
        // Declared with no entries so Map<String, RemoteViewConfiguration> can be injected even
        // when no module adds one.
        MapBinder.newMapBinder(binder(), String.class, RemoteViewConfiguration.class);
        // Same for the Set<RcOption> qualified by @RcOptions.
        Multibinder.newSetBinder(binder(), RcOption.class, RcOptions.class);
        // Keyed by packet id; Guice rejects a second parser for an id that is already bound unless
        // duplicates are permitted, which this binder does not do.
        MapBinder<Integer, PacketParser> parsers = MapBinder.newMapBinder(binder(), Integer.class, PacketParser.class);
        // Each parser is bound by class, so Guice builds it along with its own injections.
        parsers.addBinding(RcPacketConstants.ID_ACK).to(AckPacket.Parser.class);
        parsers.addBinding(RcPacketConstants.ID_SPECIAL).to(ControlEventPacket.Parser.class);
        parsers.addBinding(RcPacketConstants.ID_KBD).to(KeyboardPacket.Parser.class);
        parsers.addBinding(RcPacketConstants.ID_MOUSE).to(MousePacket.Parser.class);
        parsers.addBinding(RcPacketConstants.ID_SETSCREEN).to(SetScreenPacket.Parser.class);
    }
}
