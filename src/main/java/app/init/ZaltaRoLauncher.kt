/*
 * Starts ZaltaRoActivity from the given activity, passing the pin as EXTRAS_PIN. The pin may be
 * null.
 */
package app.init

import android.app.Activity
import android.content.Intent

import com.garvimex.sdk.support.remote.ui.ZaltaRoActivity

class ZaltaRoLauncher : ActivityLauncher {
    override fun launchSession(
        activity: Activity,
        pin: String?
    ) {
        val intent = Intent(activity, ZaltaRoActivity::class.java)
            .putExtra(ZaltaRoActivity.EXTRAS_PIN, pin)
        activity.startActivity(intent)
    }
}
