package com.mivilin.rescuesdk.internal.streaming.camera.event;

import com.mivilin.rescuesdk.api.event.Event;

/**
 *
 * Camera state change event See {@link CameraAcquiredEvent} and {@link CameraReleasedEvent}
 *
 */
public class CameraStateEvent extends Event {
}
