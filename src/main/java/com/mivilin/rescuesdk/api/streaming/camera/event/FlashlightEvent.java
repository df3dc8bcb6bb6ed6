/*
 * Base of the flashlight events, holding no data; subtypes carry availability or state.
 */
package com.mivilin.rescuesdk.api.streaming.camera.event;

import com.mivilin.rescuesdk.api.event.Event;

public class FlashlightEvent extends Event {
}
