package com.mivilin.rescuesdk.internal.streaming.flash;

/**
 * Switches the camera's torch and reports the change.
 */
public interface FlashSwitcher {
    void flashOn();

    void flashOff();
}
