/*
 * Stands in for chat when the feature is off. isEnabled is false, and start ignores every argument
 * and throws FeatureDisabledException naming Chat.
 */
package app.chat

import android.app.Activity
import com.garvimex.sdk.support.GarviMexSupport

internal class DisabledChatFeature : GarviMexSupport.ChatFeature {
    override val isEnabled: Boolean = false

    @Throws(GarviMexSupport.FeatureDisabledException::class)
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
        // Throwing here, rather than returning quietly, keeps a switched-off chat distinct from an
        // UnavailableException raised outside support hours.
        throw GarviMexSupport.FeatureDisabledException("Chat")
    }
}
