/*
 * Moshi adapter between HoursJson and Hours. Parsing is used only to check values, which are
 * passed on as the original strings.
 */
package com.garvimex.sdk.support.core.configuration.gateways

import com.garvimex.sdk.support.GarviMexSupport.Hours
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.time.LocalDate
import java.time.ZoneId

internal class HoursJsonAdapter {
    @FromJson
    fun fromJson(json: HoursJson): Hours {
        // ZoneId.of throws on an unknown id; the string itself is kept.
        val timeZone = json.timeZone.also { ZoneId.of(it) }

        val openHours = json.openHours
        // Each entry must be an ISO date such as yyyy-MM-dd, or LocalDate.parse throws.
        val overrideDays = json.overrideDays.onEach { LocalDate.parse(it) }

        return Hours(timeZone, openHours, overrideDays)
    }

    @ToJson
    fun toJson(hours: Hours): HoursJson {
        val timeZone = hours.timeZone.also { ZoneId.of(it) }

        val openHours = hours.ranges
        // Writing applies the same checks to datesUnavailable.
        val overrideDays = hours.datesUnavailable.onEach { LocalDate.parse(it) }

        return HoursJson(timeZone, openHours, overrideDays)
    }
}
