/*
 * Implements AppCalloutGateway: it launches an ACTION_VIEW intent only when the package manager
 * resolves an activity for the URL, and otherwise returns false.
 */
package app.resource

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

class ResourceProvider(private val app: Application) : AppCalloutGateway {
    override fun open(url: String): Boolean {
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from the Application context.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (app.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
            return false
        }
        app.startActivity(intent)
        return true
    }
}
