/*
 * Availability event with no fields; FlashlightUnavailableEvent is its counterpart under the same
 * supertype.
 */
package com.mivilin.rescuesdk.api.streaming.camera.event;

public class FlashlightAvailableEvent extends FlashlightAvailabilityStateEvent {
}
