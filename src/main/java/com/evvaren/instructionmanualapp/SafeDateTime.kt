/*
 * Wraps a Date for formatted display, either through ApplicationData or with a pattern the caller
 * gives, and for ordering that can place nulls first or last.
 */
package com.evvaren.instructionmanualapp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SafeDateTime(private val date: Date) {
    fun after(o: SafeDateTime): Boolean {
        return date.after(o.date)
    }

    fun toDateTimeString(): String {
        return ApplicationData.Companion.sharedInstance().dateTimeFormatter(date)
    }

    fun toDateTimeWithWeekString(): String {
        return ApplicationData.Companion.sharedInstance().dateTimeFormatterWithWeek(date)
    }

    fun getDateObject(): Date {
        return date
    }

    fun format(pattern: String, locale: Locale): String {
        // Builds a new formatter on each call; it uses the device's default time zone.
        val dt = SimpleDateFormat(pattern, locale)
        return dt.format(date)
    }

    companion object {
        /**
         * When exactly one date is null, nullIsLatest decides its side. With true, (null, d) gives
         * 1 and (d, null) gives -1; with false the signs flip. Equal millisecond values give 0.
         */
        fun compare(d1: SafeDateTime?, d2: SafeDateTime?, nullIsLatest: Boolean = false): Int {
            var ret = 0
            if ((d1 == null) != (d2 == null)) {
                ret = if (nullIsLatest) 1 else -1
                ret *= if (d1 == null) 1 else -1
            } else if (d1 != null && d2 != null) {
                if (d1.date.time > d2.date.time) {
                    ret = 1
                } else if (d1.date.time < d2.date.time) {
                    ret = -1
                }
            }
            return ret
        }
    }
}
