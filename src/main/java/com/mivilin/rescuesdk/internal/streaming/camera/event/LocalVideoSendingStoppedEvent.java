package com.mivilin.rescuesdk.internal.streaming.camera.event;

/**
 *
 * Indicates that the SDK has stopped sending locally camera-captured video.
 *
 */
public class LocalVideoSendingStoppedEvent extends LocalVideoSendingStateEvent {

}
