/*
 * Decides whether support is available at a given instant from a weekly schedule of day and time
 * ranges plus a list of blocked dates. The instant is moved into the schedule's own time zone,
 * each range is tested in order, and the first range that matches returns AVAILABLE. If no range
 * matches, or there are no ranges, the result is UNAVAILABLE.
 */
package app.hours

import com.garvimex.sdk.support.GarviMexSupport
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

internal class HoursAvailability(private val hours: GarviMexSupport.Hours) : AvailabilityChecker {
    override fun availabilityAt(time: ZonedDateTime): GarviMexSupport.State {
        // With no ranges the time is never examined.
        if (hours.ranges.isEmpty()) return GarviMexSupport.State.UNAVAILABLE

        // Seconds are kept and nanoseconds dropped, so comparisons against the second-precision
        // range bounds are exact.
        val timeUtc = time
            .withZoneSameInstant(ZoneId.of(hours.timeZone))
            .withNano(0)

        // Blocked dates are parsed as ISO dates on every call, and an unparseable entry throws
        // DateTimeParseException.
        val isDateAvailable =
            hours.datesUnavailable.find { LocalDate.parse(it) == timeUtc.toLocalDate() } == null
        // The end-day branch checks the previous date, treating that session as having begun the
        // day before.
        val isPreviousDateAvailable =
            hours.datesUnavailable.find { LocalDate.parse(it) == timeUtc.toLocalDate().minusDays(1) } == null
        hours.ranges.forEach { range ->
            val start = LocalTime.of(
                range.startTime.hour,
                range.startTime.minute,
                range.startTime.second,
                0
            )
            val end = LocalTime.of(
                range.endTime.hour,
                range.endTime.minute,
                range.endTime.second,
                0
            )

            // Only the first matching branch runs for a range, so a range whose start day is today
            // is never checked as an end day.
            when {
                // For a same-day range the start is inclusive and the end exclusive: Mon
                // 09:00–17:00 gives AVAILABLE at 09:00:00 and UNAVAILABLE at 17:00:00. For a
                // multi-day range, any time from the start onward on the start day counts.
                range.startDay.toDayOfWeek() == timeUtc.dayOfWeek -> {
                    // Current day is start of support session
                    if (range.startDay == range.endDay) {
                        if ((timeUtc.toLocalTime() == start || timeUtc.toLocalTime().isAfter(start))
                            && timeUtc.toLocalTime().isBefore(end) && isDateAvailable
                        ) {
                            return GarviMexSupport.State.AVAILABLE
                        }
                    } else if ((timeUtc.toLocalTime() == start || timeUtc.toLocalTime()
                            .isAfter(start)) && isDateAvailable
                    ) {
                        return GarviMexSupport.State.AVAILABLE
                    }
                }

                // For Fri 22:00 to Sat 02:00, Sat 01:30 is AVAILABLE unless Friday's date is
                // blocked.
                range.endDay.toDayOfWeek() == timeUtc.dayOfWeek -> {
                    // Current day is end of support session
                    if (timeUtc.toLocalTime().isBefore(end) && isPreviousDateAvailable) {
                        return GarviMexSupport.State.AVAILABLE
                    }
                }
            }
        }
        return GarviMexSupport.State.UNAVAILABLE
    }

    /**
     * Maps the SDK day enum one-to-one onto java.time days so it can be compared with the zoned
     * time's day of week.
     */
    private fun GarviMexSupport.Day.toDayOfWeek(): DayOfWeek = when (this) {
        GarviMexSupport.Day.SUNDAY -> DayOfWeek.SUNDAY
        GarviMexSupport.Day.MONDAY -> DayOfWeek.MONDAY
        GarviMexSupport.Day.TUESDAY -> DayOfWeek.TUESDAY
        GarviMexSupport.Day.WEDNESDAY -> DayOfWeek.WEDNESDAY
        GarviMexSupport.Day.THURSDAY -> DayOfWeek.THURSDAY
        GarviMexSupport.Day.FRIDAY -> DayOfWeek.FRIDAY
        GarviMexSupport.Day.SATURDAY -> DayOfWeek.SATURDAY
    }
}
