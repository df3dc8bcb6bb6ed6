/*
 * Wraps a Date for display, year extraction and null-tolerant ordering.
 */
package com.evvaren.instructionmanualapp

import java.util.Calendar
import java.util.Date

class SafeDate {
    private val date: Date

    constructor(date: Date) {
        this.date = date
    }

    constructor(date: Long) {
        this.date = Date(date)
    }

    fun toLong(): Long {
        return date.time
    }

    fun toDateString(): String {
        return ApplicationData.Companion.sharedInstance().dateFormatter(date)
    }

    /**
     * Reads the year in the device's default time zone, so a moment near New Year can give
     * different years in different zones.
     */
    fun getYear(): String {
        val c = Calendar.getInstance()
        c.time = date
        return c.get(Calendar.YEAR).toString()
    }

    companion object {
        /**
         * Nulls sort first: (null, date) gives -1 and (date, null) gives 1. Two nulls or equal
         * times give 0.
         */
        fun compare(d1: SafeDate?, d2: SafeDate?): Int {
            var ret = 0
            if ((d1 == null) != (d2 == null)) {
                ret = if (d1 == null) -1 else 1
            } else if (d1 != null && d2 != null) {
                if (d1.date.before(d2.date)) {
                    ret = -1
                } else if (d1.date.after(d2.date)) {
                    ret = 1
                }
            }
            return ret
        }
    }
}
