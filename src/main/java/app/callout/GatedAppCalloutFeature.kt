package app.callout

import app.resource.AppCalloutGateway
import com.garvimex.sdk.support.GarviMexSupport

/**
 * Opens the configured app, or its store page when the app is not installed.
 */
class GatedAppCalloutFeature(
    private val gateway: AppCalloutGateway,
    override val appName: String,
    private val appUrl: String,
    private val appStoreUrl: String
) : GarviMexSupport.AppCalloutFeature {
    override val isEnabled: Boolean = true

    override fun launch() {
        if (!gateway.open(appUrl) && !gateway.open(appStoreUrl)) {
            throw GarviMexSupport.AppCalloutException()
        }
    }
}
