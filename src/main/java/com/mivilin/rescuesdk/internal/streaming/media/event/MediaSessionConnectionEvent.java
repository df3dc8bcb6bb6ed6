/*
 * Memberless Event subclass that is the shared base type of the closed and connected media-session
 * events.
 */
package com.mivilin.rescuesdk.internal.streaming.media.event;

import com.mivilin.rescuesdk.api.event.Event;

public class MediaSessionConnectionEvent extends Event {
}
