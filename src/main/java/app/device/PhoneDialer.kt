/*
 * Opens the system dialer with a number filled in, starting it from the application context, and
 * fails with CallNotSupportedException when no app handles the dial intent.
 */
package app.device

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.garvimex.sdk.support.GarviMexSupport

internal class PhoneDialer(private val app: Application) : CallGateway {
    override fun call(phoneNumber: String) {
        // NEW_TASK is needed because the activity is started from an Application rather than an
        // Activity. ACTION_DIAL only fills in the number and does not place the call.
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber")).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The resolve check comes before startActivity, so a device with no dialer gets the SDK's
        // own exception.
        if (app.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
            throw GarviMexSupport.CallNotSupportedException()
        }
        app.startActivity(intent)
    }
}
