/*
 * Maps a point in time to the GarviMexSupport.State in effect then.
 */
package app.hours

import com.garvimex.sdk.support.GarviMexSupport
import java.time.ZonedDateTime

interface AvailabilityChecker {
    fun availabilityAt(time: ZonedDateTime): GarviMexSupport.State
}
