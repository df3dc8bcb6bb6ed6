/*
 * Memberless subclass of MediaSessionConnectionEvent; only its type tells it apart from the closed
 * event.
 */
package com.mivilin.rescuesdk.internal.streaming.media.event;

public class MediaSessionConnectedEvent extends MediaSessionConnectionEvent {
}
