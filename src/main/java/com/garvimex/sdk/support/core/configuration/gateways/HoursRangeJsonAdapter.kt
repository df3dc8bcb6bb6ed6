/*
 * Moshi adapter methods that convert between the HoursRangeJson wire shape and
 * GarviMexSupport.HoursRange, copying the four fields in order without validation.
 */
package com.garvimex.sdk.support.core.configuration.gateways

import com.garvimex.sdk.support.GarviMexSupport
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

internal class HoursRangeJsonAdapter {
    @FromJson
    fun fromJson(json: HoursRangeJson): GarviMexSupport.HoursRange = GarviMexSupport.HoursRange(
        json.startDay,
        json.startTime,
        json.closeDay,
        json.closeTime,
    )

    /**
     * Arguments are positional, so the model's endDay and endTime fill the JSON type's third and
     * fourth slots.
     */
    @ToJson
    fun toJson(range: GarviMexSupport.HoursRange): HoursRangeJson = HoursRangeJson(
        range.startDay,
        range.startTime,
        range.endDay,
        range.endTime,
    )
}
