package app.call

import com.garvimex.sdk.support.GarviMexSupport

/**
 * The call feature when the configuration has no call section: disabled, and starting it throws.
 */
class CallFeatureImpl : GarviMexSupport.CallFeature {
    override val isEnabled: Boolean = false

    override fun start() {
        throw GarviMexSupport.FeatureDisabledException("Call")
    }
}
