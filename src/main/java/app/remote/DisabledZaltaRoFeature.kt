/*
 * Reports the feature as disabled, and start always throws FeatureDisabledException, whatever
 * arguments it is given.
 */
package app.remote

import android.app.Activity

import com.garvimex.sdk.support.GarviMexSupport

class DisabledZaltaRoFeature : GarviMexSupport.ZaltaRoFeature {
    override val isEnabled: Boolean = false

    override fun start(
        activity: Activity,
        pin: String?
    ) {
        throw GarviMexSupport.FeatureDisabledException("Remote Support")
    }
}
