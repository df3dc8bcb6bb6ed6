/*
 * Starts a phone call to a fixed number only when the availability checker, asked about the
 * current time, does not report UNAVAILABLE. Otherwise start throws UnavailableException and no
 * call is placed.
 */
package app.call

import com.garvimex.sdk.support.GarviMexSupport
import app.device.CallGateway
import app.hours.AvailabilityChecker
import java.time.ZonedDateTime

class GatedCallFeature(stateEvaluator: AvailabilityChecker,
                       private val callGateway: CallGateway,
                       private val phoneNumber: String) : GarviMexSupport.CallFeature {

    private val stateEvaluator: AvailabilityChecker = stateEvaluator

    @Throws(GarviMexSupport.UnavailableException::class)
    override fun start() {
        val now = ZonedDateTime.now()
        val state = stateEvaluator.availabilityAt(now)

        // Only UNAVAILABLE blocks the call, and every other state goes ahead.
        if (state == GarviMexSupport.State.UNAVAILABLE) {
            throw GarviMexSupport.UnavailableException()
        }

        callGateway.call(phoneNumber)
    }

    override val isEnabled: Boolean = true
}
