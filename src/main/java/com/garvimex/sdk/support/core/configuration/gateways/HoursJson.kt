/*
 * Moshi-readable shape of opening hours: a zone id, open ranges and override date strings.
 */
package com.garvimex.sdk.support.core.configuration.gateways

import com.garvimex.sdk.support.GarviMexSupport.HoursRange

data class HoursJson(val timeZone: String, val openHours: List<HoursRange>, val overrideDays: List<String>)
