package com.mivilin.rescuesdk.api.streaming.camera.event;

import com.mivilin.rescuesdk.api.event.Event;

/**
 * No camera or capture format could be chosen, so camera streaming cannot start.
 */
public class CameraUnableToStartEvent extends Event {
}
