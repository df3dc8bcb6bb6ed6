/*
 * Performs the two moves this fragment can make: swapping the parent's container over to the
 * camera session fragment, or leaving for the system's details page for this app.
 */
package navigation

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.fragment.app.Fragment
import app.remote.ui.ZaltaRoFragment
import com.garvimex.sdk.support.R

internal class FragmentNavigator(private val fragment: Fragment) {

    /**
     * replace discards whatever sits in R.id.container. No back stack entry is added, and commit
     * applies the change asynchronously.
     */
    fun showCameraSession() {
        fragment.parentFragmentManager
            .beginTransaction()
            .replace(
                R.id.container,
                ZaltaRoFragment(),
                "com.garvimex.sdk.support.remote.FRAGMENT_TAG"
            )
            .commit()
    }

    fun openAppSettings() {
        // requireContext throws if the fragment is not attached. The package name points the
        // settings screen at this app.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", fragment.requireContext().packageName, null))
        fragment.startActivity(intent)
    }
}
