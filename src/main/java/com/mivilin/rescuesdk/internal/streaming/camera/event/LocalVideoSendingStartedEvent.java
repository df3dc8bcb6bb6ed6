package com.mivilin.rescuesdk.internal.streaming.camera.event;

/**
 *
 * Indicates that the SDK has started sending locally camera-captured video.
 *
 */
public class LocalVideoSendingStartedEvent extends LocalVideoSendingStateEvent {

}
