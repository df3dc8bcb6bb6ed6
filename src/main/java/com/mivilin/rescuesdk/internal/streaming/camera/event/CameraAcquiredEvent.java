package com.mivilin.rescuesdk.internal.streaming.camera.event;

/**
 *
 * Indicates that the SDK has acquired the device's camera.
 *
 */
public class CameraAcquiredEvent extends CameraStateEvent {

}
