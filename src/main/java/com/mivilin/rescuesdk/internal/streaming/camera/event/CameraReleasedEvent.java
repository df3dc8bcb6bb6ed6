package com.mivilin.rescuesdk.internal.streaming.camera.event;

/**
 *
 * Indicates that the SDK has released the device's camera.
 *
 */
public class CameraReleasedEvent extends CameraStateEvent {

}
