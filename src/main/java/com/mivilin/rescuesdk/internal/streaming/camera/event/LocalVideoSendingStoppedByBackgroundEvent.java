package com.mivilin.rescuesdk.internal.streaming.camera.event;

/**
 *
 * Indicates that the SDK has stopped sending locally camera-captured video because the
 * application went to background.
 *
 */
public class LocalVideoSendingStoppedByBackgroundEvent extends LocalVideoSendingStateEvent {

}
