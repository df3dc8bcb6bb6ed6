package app.callout

import com.garvimex.sdk.support.GarviMexSupport

/**
 * The app callout when the configuration has none: disabled, and every use throws.
 */
class AppCalloutFeatureImpl : GarviMexSupport.AppCalloutFeature {
    override val isEnabled: Boolean = false

    override val appName: String
        get() = throw GarviMexSupport.FeatureDisabledException("App Callout")

    override fun launch() {
        throw GarviMexSupport.FeatureDisabledException("App Callout")
    }
}
