/*
 * Describes a device found by a network scan, wrapping a NetworkDeviceInfo; it parses from JSON
 * and serializes back with matching keys, nesting the device's JSON under network_device_info.
 */
package com.evvaren.instructionmanualapp.model

import com.evvaren.instructionmanualapp.SafeJSONObject

class NetworkScanDeviceInfo(
    val modelNumber: String,
    val discovery: String,
    val icon: String,
    val deviceType: String,
    val deviceInfo: NetworkDeviceInfo
) {

    val json: SafeJSONObject by lazy {
        val b = SafeJSONObject.Builder()
        b.put("model_number", modelNumber)
        b.put("discovery", discovery)
        b.put("icon", icon)
        b.put("device_type", deviceType)
        // Reuses the nested object's lazily built JSON, so serializing this object first also
        // builds that one.
        b.put("network_device_info", deviceInfo.json)
        b.build()
    }

    /**
     * Unlike the string fields, which fall back to blank, an absent nested device object throws a
     * plain Exception.
     */
    constructor(json: SafeJSONObject) : this(
        modelNumber = json.getStringOrBlank("model_number"),
        discovery = json.getStringOrBlank("discovery"),
        icon = json.getStringOrBlank("icon"),
        deviceType = json.getStringOrBlank("device_type"),
        deviceInfo = json.getJSONObject("network_device_info")?.let { NetworkDeviceInfo(it) }
            ?: throw Exception() // network_device_info is required
    )
}
