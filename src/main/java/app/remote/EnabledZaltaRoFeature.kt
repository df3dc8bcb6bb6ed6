/*
 * Reports the feature as enabled, and start passes the activity and pin unchecked to the
 * ActivityLauncher.
 */
package app.remote

import android.app.Activity

import app.init.ActivityLauncher

import com.garvimex.sdk.support.GarviMexSupport

internal class EnabledZaltaRoFeature(
    private val gateway: ActivityLauncher
) : GarviMexSupport.ZaltaRoFeature {
    override val isEnabled: Boolean = true

    override fun start(
        activity: Activity,
        pin: String?
    ) {
        gateway.launchSession(activity, pin)
    }
}
