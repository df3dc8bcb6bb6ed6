/*
 * Starts a live chat only when support is open. start first asks the availability checker about
 * the current moment and stops with UnavailableException if the answer is UNAVAILABLE. Otherwise
 * it passes the fixed deployment settings given at construction, along with the caller's customer
 * details, to the chat gateway. The phone number goes through the phone filter on the way.
 */
package app.chat

import android.app.Activity
import app.hours.AvailabilityChecker
import app.hours.HoursAvailability
import app.phone.PhoneNumberFilter
import app.system.ChatGateway
import com.garvimex.sdk.support.GarviMexSupport
import java.time.ZonedDateTime

internal class EnabledChatFeature(
    stateEvaluator: HoursAvailability,
    private val chatGateway: ChatGateway,
    private val phoneNumberSanitizer: PhoneNumberFilter,
    private val buttonId: String,
    private val deploymentId: String,
    private val liveAgentPod: String,
    private val organizationId: String,
    private val recordTypeId: String,
    private val personRecordTypeId: String,
    private val lineOfBusiness: String
) : GarviMexSupport.ChatFeature {
    /**
     * Keeps the constructor's HoursAvailability under its AvailabilityChecker type, so this class
     * only relies on availabilityAt.
     */
    private val stateEvaluator: AvailabilityChecker = stateEvaluator

    override val isEnabled: Boolean = true

    @Throws(GarviMexSupport.UnavailableException::class)
    override fun start(
        activity: Activity,
        email: String?,
        phone: String?,
        accountNumber: String?,
        customerBrand: String?,
        customerManufacturer: String?,
        customerModelNumber: String?,
        customerVariationName: String?,
        customerCategory: String?
    ) {

        // Only UNAVAILABLE blocks the chat. Any other state returned for the current time falls
        // through to startChat.
        if (stateEvaluator.availabilityAt(ZonedDateTime.now()) == GarviMexSupport.State.UNAVAILABLE) {
            throw GarviMexSupport.UnavailableException()
        }
        // A null phone stays null and skips extractDigits. The other nullable details are passed
        // through unchanged.
        chatGateway.startChat(
            activity,
            buttonId,
            deploymentId,
            liveAgentPod,
            organizationId,
            recordTypeId,
            personRecordTypeId,
            lineOfBusiness,
            email,
            phone?.let { phoneNumberSanitizer.extractDigits(it) },
            accountNumber,
            customerBrand,
            customerManufacturer,
            customerModelNumber,
            customerVariationName,
            customerCategory
        )
    }
}
