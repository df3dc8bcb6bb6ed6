package com.mivilin.rescuesdk.api.ext;

/**
 * Lets the technician see the device's system information.
 */
public interface DeviceInfoExtension extends Extension {
}
