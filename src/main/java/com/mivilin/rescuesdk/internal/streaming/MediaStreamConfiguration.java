/*
 * Supplies each part an InternalRemoteControlClient asks for, for the camera stream: view
 * permission through the injected method's requestor, an init protocol with the MEDIA_STREAM type
 * and the denied message, the advanced whiteboard as the only packet handler, and a content
 * streamer from the media factory bound to the client's packet sender. It adds no extra channels.
 */
package com.mivilin.rescuesdk.internal.streaming;

import com.google.inject.Inject;
import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;
import com.mivilin.rescuesdk.api.streaming.camera.event.CameraStreamingStartedEvent;
import com.mivilin.rescuesdk.internal.comm.Connection;
import com.mivilin.rescuesdk.internal.comm.VChannelItem;
import com.mivilin.rescuesdk.internal.streaming.comm.OptionHandlerImpl;
import com.mivilin.rescuesdk.internal.streaming.comm.RcPacketHandler;
import com.mivilin.rescuesdk.internal.streaming.comm.RcPacketSender;
import com.mivilin.rescuesdk.internal.streaming.comm.RemoteViewInitProtocol;
import com.mivilin.rescuesdk.internal.streaming.comm.RemoteViewInitProtocolImpl;
import com.mivilin.rescuesdk.internal.streaming.exceptions.RcCreationFailure;
import com.mivilin.rescuesdk.internal.streaming.screenstreaming.ContentStreamer;
import com.mivilin.rescuesdk.internal.streaming.whiteboard.AdvancedWhiteBoard;
import com.mivilin.rescuesdk.internal.streaming.whiteboard.AdvancedWhiteboardPacketHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The camera stream ("MEDIA_STREAM") remote view: media signalling and the segment whiteboard
 * travel on the remote-control channel, and the started event is the camera one.
 */
public class MediaStreamConfiguration implements RemoteViewConfiguration {
    static final String CONNECTION_TYPE = "MEDIA_STREAM";
    /**
     * Sent by the init protocol on refusal; ScreenStreamConfiguration reuses this constant, so
     * changing it changes both views.
     */
    static final String DENIED_MESSAGE = "DENIED\n\n\n";

    private final RemoteControlMethod remoteControlMethod;
    private final EventDispatcher bus;
    private final OptionHandlerImpl optionHandler;
    private final MediaContentStreamerFactory mediaContentStreamerFactory;
    private final AdvancedWhiteBoard advancedWhiteBoard;

    @Inject
    public MediaStreamConfiguration(RemoteControlMethod remoteControlMethod, EventDispatcher bus,
                                    OptionHandlerImpl optionHandler,
                                    MediaContentStreamerFactory mediaContentStreamerFactory,
                                    AdvancedWhiteBoard advancedWhiteBoard) {
        this.remoteControlMethod = remoteControlMethod;
        this.bus = bus;
        this.optionHandler = optionHandler;
        this.mediaContentStreamerFactory = mediaContentStreamerFactory;
        this.advancedWhiteBoard = advancedWhiteBoard;
    }

    @Override
    public RemoteViewPermissionStrategy createPermissionStrategy() throws RcCreationFailure {
        // The requestor is obtained when the strategy is created, since a method reference
        // evaluates its receiver at once; only its view method is used, and a creation failure
        // throws RcCreationFailure, which the client logs as a failure.
        return remoteControlMethod.createRcPermissionRequestor()::askPermissionForView;
    }

    @Override
    public RemoteViewEventStrategy createEventDispatchStrategy() {
        return new BusEventStrategy(bus, CameraStreamingStartedEvent::new);
    }

    @Override
    public List<RcPacketHandler> createPacketHandlers() {
        List<RcPacketHandler> handlers = new ArrayList<>();
        // A new handler on each call, sharing the injected whiteboard and bus.
        handlers.add(new AdvancedWhiteboardPacketHandler(bus, advancedWhiteBoard));
        return handlers;
    }

    @Override
    public ContentStreamer createContentStreamer(RcPacketSender packetSender) {
        // The sender the client passes writes onto its remote-control channel item.
        return mediaContentStreamerFactory.create(packetSender);
    }

    @Override
    public RemoteViewInitProtocol createInitProtocol(Connection connection) {
        return new RemoteViewInitProtocolImpl(connection, optionHandler, DENIED_MESSAGE, CONNECTION_TYPE);
    }

    @Override
    public List<VChannelItem> createAdditionalChannels() {
        // Empty, so the channel carries only the remote-control item.
        return Collections.emptyList();
    }
}
