/*
 * Outbound stream state notifications: pause, freeze, playout, customer mute, flash, and a width
 * and height resolution.
 */
package com.mivilin.rescuesdk.internal.streaming.comm;

public interface StreamingMessageSender {
    void sendPaused();
    void sendResumed();
    void sendFrozenMessage();
    void sendUnfrozenMessage();
    void sendPlayoutStarted();
    void sendPlayoutStopped();
    void sendCustomerMutedMessage();
    void sendCustomerUnmutedMessage();
    void sendFlashOn();
    void sendFlashOff();
    void sendResolution(int width, int height);
}
