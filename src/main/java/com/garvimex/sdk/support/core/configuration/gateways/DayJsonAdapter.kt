/*
 * Moshi adapter that stores Day as its enum ordinal, an integer, rather than its name.
 */
package com.garvimex.sdk.support.core.configuration.gateways

import com.garvimex.sdk.support.GarviMexSupport.Day
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

internal class DayJsonAdapter {

    @FromJson
    fun fromJson(ordinal: Int): Day {
        // An ordinal outside 0 until Day.values().size throws ArrayIndexOutOfBoundsException.
        return Day.values()[ordinal]
    }

    @ToJson
    fun toJson(day: Day) = day.ordinal
}
