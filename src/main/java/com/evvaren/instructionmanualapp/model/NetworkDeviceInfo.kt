/*
 * Carries a network device's address, name, model, manufacturer and MAC address, built directly or
 * from JSON with blank defaults, and serializes back under the same keys so the two forms
 * round-trip.
 */
package com.evvaren.instructionmanualapp.model

import com.evvaren.instructionmanualapp.SafeJSONObject

class NetworkDeviceInfo(
    val ipAddress: String,
    val name: String,
    val modelNumber: String,
    val manufacturer: String,
    val macAddress: String
) {

    /**
     * Built once on first access; because every field is a val, the cached object cannot drift
     * from them.
     */
    val json: SafeJSONObject by lazy {
        val b = SafeJSONObject.Builder()
        b.put("ip_address", ipAddress)
        b.put("name", name)
        b.put("model_number", modelNumber)
        b.put("manufacturer", manufacturer)
        b.put("mac_address", macAddress)
        b.build()
    }

    constructor(json: SafeJSONObject) : this(
        ipAddress = json.getStringOrBlank("ip_address"),
        name = json.getStringOrBlank("name"),
        modelNumber = json.getStringOrBlank("model_number"),
        manufacturer = json.getStringOrBlank("manufacturer"),
        macAddress = json.getStringOrBlank("mac_address")
    )
}
