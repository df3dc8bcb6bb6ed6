/*
 * Turns each streaming lifecycle call into one event on the given dispatcher; only the started
 * event varies, built by the function passed in, which lets the camera and screen configurations
 * share this class.
 */
package com.mivilin.rescuesdk.internal.streaming;

import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;
import com.mivilin.rescuesdk.api.streaming.StreamingClient;
import com.mivilin.rescuesdk.api.streaming.event.StreamingPausedEvent;
import com.mivilin.rescuesdk.api.streaming.event.StreamingResumedEvent;
import com.mivilin.rescuesdk.api.streaming.event.StreamingStoppedEvent;

import java.util.function.Function;

/**
 * Dispatches a remote view's events on the session's bus: the started event is the view's own
 * (camera or display), stopped, paused and resumed are the common streaming events.
 */
class BusEventStrategy implements RemoteViewEventStrategy {
    private final EventDispatcher bus;
    /**
     * Maps the client to the view's own started event, e.g. a constructor reference such as
     * CameraStreamingStartedEvent::new.
     */
    private final Function<StreamingClient, Object> startedEvent;

    BusEventStrategy(EventDispatcher bus, Function<StreamingClient, Object> startedEvent) {
        this.bus = bus;
        this.startedEvent = startedEvent;
    }

    @Override
    public void dispatchStartedEvent(StreamingClient streamingClient) {
        // The event is built at dispatch time from the client passed in, not when the strategy is
        // created.
        bus.dispatch(startedEvent.apply(streamingClient));
    }

    @Override
    public void dispatchStoppedEvent(StreamingClient streamingClient) {
        bus.dispatch(new StreamingStoppedEvent(streamingClient));
    }

    @Override
    public void dispatchPausedEvent(StreamingClient streamingClient) {
        bus.dispatch(new StreamingPausedEvent(streamingClient));
    }

    @Override
    public void dispatchResumedEvent(StreamingClient streamingClient) {
        bus.dispatch(new StreamingResumedEvent(streamingClient));
    }
}
