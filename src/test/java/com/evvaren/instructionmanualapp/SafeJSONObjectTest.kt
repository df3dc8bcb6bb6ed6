/*
 * Checks that SafeJSONObject reads dates, date-times, colours and server paths in the app's
 * formats, and gives null for bad, wrongly typed or missing keys. It also checks that a colour
 * written by its Builder reads back unchanged.
 */
package com.evvaren.instructionmanualapp

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SafeJSONObjectTest {
    @Test
    fun serverValuesAreReadWithTheAppFormatsAndBadOnesGiveNull() {
        val json = SafeJSONObject("""{"on":"2024-03-05","at":"2024-03-05T10:20:30+09:00","color":"#336699",
            "path":"/images/a.png","bad_date":"March 5","bad_color":"blue-ish"}""")

        assertEquals("2024-03-05", json.getDateOrNull("on")!!.toDateString())
        // 10:20:30 at +09:00 is 01:20:30 UTC on 2024-03-05, which is 1709601630 seconds after the
        // epoch.
        assertEquals(1709601630000L, json.getDateTimeOrNull("at")!!.getDateObject().time)
        assertEquals(Color.rgb(0x33, 0x66, 0x99), json.getColorOrNull("color"))
        assertEquals(ApplicationData.serverRootURL() + "images/a.png", json.getPathUrlOrNull("path"))
        assertNull(json.getDateOrNull("bad_date"))
        // A date-only string is not a date-time, so it gives null too.
        assertNull(json.getDateTimeOrNull("on"))
        assertNull(json.getColorOrNull("bad_color"))
        assertNull(json.getDateOrNull("missing"))
    }

    @Test
    fun aStoredColourWithDarkChannelsReadsBackTheSame() {
        val dark = Color.rgb(0x05, 0x00, 0x9A)
        val json = SafeJSONObject.Builder().putColor("color", dark).build()

        assertEquals(dark, json.getColorOrNull("color"))
    }
}
