/*
 * Gives each StreamingMessageSender method declared here an empty body, so subclasses override
 * only the messages they care about. The class is abstract, so it cannot be instantiated directly.
 */
package com.mivilin.rescuesdk.internal.streaming.media;

import com.mivilin.rescuesdk.internal.streaming.comm.StreamingMessageSender;

public abstract class NoOpStreamingMessageSender implements StreamingMessageSender {

    @Override
    public void sendPlayoutStarted() {

    }

    @Override
    public void sendPlayoutStopped() {

    }

    @Override
    public void sendPaused() {

    }

    @Override
    public void sendResumed() {

    }

    @Override
    public void sendResolution(int width, int height) {

    }

    @Override
    public void sendFlashOn() {

    }

    @Override
    public void sendFlashOff() {

    }

    @Override
    public void sendCustomerMutedMessage() {

    }

    @Override
    public void sendCustomerUnmutedMessage() {

    }

    @Override
    public void sendFrozenMessage() {

    }

    @Override
    public void sendUnfrozenMessage() {

    }
}
