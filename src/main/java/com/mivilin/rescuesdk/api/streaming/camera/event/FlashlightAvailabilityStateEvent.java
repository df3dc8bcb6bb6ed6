package com.mivilin.rescuesdk.api.streaming.camera.event;

/**
 * Supertype of {@link FlashlightAvailableEvent} and {@link FlashlightUnavailableEvent}.
 */
public class FlashlightAvailabilityStateEvent extends FlashlightEvent {
}
