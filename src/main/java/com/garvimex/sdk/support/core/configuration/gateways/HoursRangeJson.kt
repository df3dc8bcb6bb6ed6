/*
 * Moshi-readable shape of one open range, from a start day and time to a close day and time.
 */
package com.garvimex.sdk.support.core.configuration.gateways

import com.garvimex.sdk.support.GarviMexSupport.Day
import com.garvimex.sdk.support.GarviMexSupport.Time

data class HoursRangeJson(val startDay: Day, val startTime: Time, val closeDay: Day, val closeTime: Time)
