/*
 * Availability event with no fields; FlashlightAvailableEvent is its counterpart under the same
 * supertype.
 */
package com.mivilin.rescuesdk.api.streaming.camera.event;

public class FlashlightUnavailableEvent extends FlashlightAvailabilityStateEvent {
}
