/*
 * Turns the torch on or off through Flashlight. When setFlashlight reports success, it first sends
 * the flash message through the sender it was created with, then dispatches a FlashlightStateEvent
 * carrying the new state. StreamingSessionImpl builds one instance on each start, bound to the
 * sender passed to that start.
 */
package com.mivilin.rescuesdk.internal.streaming.flash;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;
import com.mivilin.rescuesdk.api.streaming.camera.event.FlashlightStateEvent;
import com.mivilin.rescuesdk.internal.streaming.comm.StreamingMessageSender;

import org.webrtc_lmi.Flashlight;

/**
 * A switch that the torch refuses changes nothing and reports nothing; otherwise the technician
 * (through the sender) and the app (through the bus) are told.
 */
public class FlashSwitcherImpl implements FlashSwitcher {
    private final Flashlight flashlight;
    private final EventDispatcher bus;
    private final StreamingMessageSender streamingMessageSender;

    @Inject
    public FlashSwitcherImpl(Flashlight flashlight, EventDispatcher bus,
                             @Assisted StreamingMessageSender streamingMessageSender) {
        this.flashlight = flashlight;
        this.bus = bus;
        this.streamingMessageSender = streamingMessageSender;
    }

    @Override
    public void flashOn() {
        // A false result means the torch state was not changed, so neither the technician nor the
        // app is told.
        if (flashlight.setFlashlight(true)) {
            streamingMessageSender.sendFlashOn();
            bus.dispatch(new FlashlightStateEvent(true));
        }
    }

    @Override
    public void flashOff() {
        if (flashlight.setFlashlight(false)) {
            streamingMessageSender.sendFlashOff();
            bus.dispatch(new FlashlightStateEvent(false));
        }
    }

    /**
     * The sender is the assisted argument; Flashlight and the bus are injected.
     */
    public interface Factory {
        FlashSwitcher create(StreamingMessageSender streamingMessageSender);
    }
}
