package com.mivilin.rescuesdk.internal.streaming.camera.event;

import com.mivilin.rescuesdk.api.event.Event;

/**
 *
 * SDK video sending state change event See {@link LocalVideoSendingStartedEvent} and {@link LocalVideoSendingStoppedEvent}
 *
 */
@Deprecated
public class LocalVideoSendingStateEvent extends Event {

}
