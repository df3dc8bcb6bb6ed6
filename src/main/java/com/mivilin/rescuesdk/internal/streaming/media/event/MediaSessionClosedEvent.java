/*
 * Memberless subclass of MediaSessionConnectionEvent; only its type tells it apart from other
 * connection events.
 */
package com.mivilin.rescuesdk.internal.streaming.media.event;

public class MediaSessionClosedEvent extends MediaSessionConnectionEvent {
}
