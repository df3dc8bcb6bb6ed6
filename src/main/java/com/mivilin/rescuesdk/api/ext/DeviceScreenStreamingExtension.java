package com.mivilin.rescuesdk.api.ext;

/**
 * Streams the device screen to the technician through media projection.
 */
public interface DeviceScreenStreamingExtension extends Extension {
}
