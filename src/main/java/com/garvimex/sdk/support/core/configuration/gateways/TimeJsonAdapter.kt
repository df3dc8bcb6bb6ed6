/*
 * Moshi adapter that stores GarviMexSupport.Time as a three-integer list of hour, minute and
 * second, range-checking values both when reading and writing.
 */
package com.garvimex.sdk.support.core.configuration.gateways

import com.garvimex.sdk.support.GarviMexSupport
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

internal class TimeJsonAdapter {
    @FromJson
    fun fromJson(values: List<Int>): GarviMexSupport.Time {

        // Indexing means a list shorter than three throws IndexOutOfBoundsException, while
        // elements past the third are silently ignored.
        val hour = values[0]
        // require throws IllegalArgumentException, so a list like [24, 0, 0] fails here and aborts
        // the whole Moshi parse.
        require(hour in 0..23) { "$hour is not a valid hour value, (0..23)" }

        val minute = values[1]
        require(minute in 0..59) { "$minute is not a valid minute value, (0..59)" }

        val second = values[2]
        require(second in 0..59) { "$second is not a valid second value, (0..59)" }

        return GarviMexSupport.Time(
            hour = hour,
            minute = minute,
            second = second
        )
    }

    @ToJson
    fun toJson(time: GarviMexSupport.Time): List<Int> {
        // Checks repeat on write, so a Time holding, say, minute 60 cannot be serialized.
        return listOf(
            time.hour.also {
                require(it in 0..23) { "$it is not a valid hour value, (0..23)" }
            },
            time.minute.also {
                require(it in 0..59) { "$it is not a valid minute value, (0..59)" }
            },
            time.second.also {
                require(it in 0..59) { "$it is not a valid second value, (0..59)" }
            }
        )
    }
}
