package com.mivilin.rescuesdk.api.streaming.camera.event;

/**
 * The flashlight was switched on or off.
 */
public class FlashlightStateEvent extends FlashlightEvent {
    private final boolean on;

    public FlashlightStateEvent(boolean on) {
        this.on = on;
    }

    public boolean isOn() {
        return on;
    }
}
