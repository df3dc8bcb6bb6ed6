/*
 * Supplies the parts of a SCREEN remote view to the client: view permission through the
 * screen-stream method's requestor, an init protocol with the SCREEN type and the camera
 * configuration's denied message, packet handlers for the whiteboard plus any input handlers the
 * method creates, and a ScreenContentStreamer fed by the method's screen provider. Creating the
 * whiteboard takes the overlay permission handler at the end of the class.
 */
package com.mivilin.rescuesdk.internal.streaming;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.google.inject.Inject;
import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;
import com.mivilin.rescuesdk.api.streaming.display.event.DisplayStreamingStartedEvent;
import com.mivilin.rescuesdk.internal.comm.Connection;
import com.mivilin.rescuesdk.internal.comm.VChannelItem;
import com.mivilin.rescuesdk.internal.permission.PermissionHandler;
import com.mivilin.rescuesdk.internal.streaming.comm.OptionHandlerImpl;
import com.mivilin.rescuesdk.internal.streaming.comm.RcPacketHandler;
import com.mivilin.rescuesdk.internal.streaming.comm.RcPacketSender;
import com.mivilin.rescuesdk.internal.streaming.comm.RemoteViewInitProtocol;
import com.mivilin.rescuesdk.internal.streaming.comm.RemoteViewInitProtocolImpl;
import com.mivilin.rescuesdk.internal.streaming.exceptions.RcCreationFailure;
import com.mivilin.rescuesdk.internal.streaming.remoteinput.RemoteInputHandler;
import com.mivilin.rescuesdk.internal.streaming.screenstreaming.ContentStreamer;
import com.mivilin.rescuesdk.internal.streaming.screenstreaming.ScreenContentStreamer;
import com.mivilin.rescuesdk.internal.streaming.whiteboard.MainThreadWhiteboard;
import com.mivilin.rescuesdk.internal.streaming.whiteboard.WhiteboardPacketHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The screen ("SCREEN") remote view: the screenshots of the screen-streaming method go out on the
 * remote-control channel, the technician's pointer and drawing show on a system overlay, and the
 * started event is the display one.
 */
public class ScreenStreamConfiguration implements RemoteViewConfiguration {
    static final String CONNECTION_TYPE = "SCREEN";

    /**
     * Takes the concrete screen-stream method, which besides the requestor also makes the
     * whiteboard, the input handlers and the screen provider.
     */
    private final ScreenStreamRemoteControlMethod method;
    private final EventDispatcher bus;
    private final OptionHandlerImpl optionHandler;
    /**
     * Used to check and ask for the overlay permission; starting an activity from a context that
     * is not an activity needs the new-task flag.
     */
    private final Context context;

    @Inject
    public ScreenStreamConfiguration(ScreenStreamRemoteControlMethod method, EventDispatcher bus,
                                     OptionHandlerImpl optionHandler, Context context) {
        this.method = method;
        this.bus = bus;
        this.optionHandler = optionHandler;
        this.context = context;
    }

    @Override
    public RemoteViewPermissionStrategy createPermissionStrategy() throws RcCreationFailure {
        // The requestor is made when this strategy is built, so a failure to create it throws
        // RcCreationFailure before the user is asked.
        return method.createRcPermissionRequestor()::askPermissionForView;
    }

    @Override
    public RemoteViewEventStrategy createEventDispatchStrategy() {
        return new BusEventStrategy(bus, DisplayStreamingStartedEvent::new);
    }

    @Override
    public List<RcPacketHandler> createPacketHandlers() throws RcCreationFailure {
        List<RcPacketHandler> handlers = new ArrayList<>();
        handlers.add(new WhiteboardPacketHandler(bus, new MainThreadWhiteboard(method.createWhiteboard(overlayPermission()))));
        List<RemoteInputHandler> inputHandlers = method.createInputHandlers();
        // A null list from the method means no remote input, so only the whiteboard handler is
        // returned.
        if (inputHandlers != null) {
            handlers.addAll(inputHandlers);
        }
        return handlers;
    }

    @Override
    public ContentStreamer createContentStreamer(RcPacketSender packetSender) throws RcCreationFailure {
        // The method is asked for a screen provider on each call; if it cannot make one,
        // RcCreationFailure ends the client's run.
        return new ScreenContentStreamer(method.createScreenProvider(), packetSender);
    }

    @Override
    public RemoteViewInitProtocol createInitProtocol(Connection connection) {
        // Shares the camera configuration's denied text, so both views refuse with the same
        // message.
        return new RemoteViewInitProtocolImpl(connection, optionHandler, MediaStreamConfiguration.DENIED_MESSAGE, CONNECTION_TYPE);
    }

    @Override
    public List<VChannelItem> createAdditionalChannels() {
        return Collections.emptyList();
    }

    /**
     * The overlay permission is granted in the system settings screen, which this opens; the
     * callback hears whether it is granted now, and drawing follows once the user has allowed it.
     */
    private PermissionHandler overlayPermission() {
        return (callback, permissions) -> {
            // The settings page is opened only when the permission is missing, on this app's own
            // package entry.
            if (!Settings.canDrawOverlays(context)) {
                context.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + context.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            // startActivity returns before the user can act on the settings page, so right after
            // opening it this second check normally still yields false.
            callback.onResult(Settings.canDrawOverlays(context));
        };
    }
}
