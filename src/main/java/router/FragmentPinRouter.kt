package router

import androidx.fragment.app.FragmentManager
import app.fragment.FragmentScreenNavigator
import com.garvimex.sdk.support.R
import ui.SupportTermsFragment

/**
 * Leaves PIN entry: for the terms page (Back returns), the camera pre-screen or the screen share.
 */
class FragmentPinRouter(private val fragmentManager: FragmentManager) {
    private val navigator = FragmentScreenNavigator(fragmentManager)

    /** Opens the terms page; the PIN screen stays underneath. */
    fun openTermsOfService() {
        fragmentManager.beginTransaction()
            .replace(R.id.container, SupportTermsFragment(), "com.garvimex.sdk.support.remote.FRAGMENT_TAG")
            .addToBackStack(null)
            .commit()
    }

    fun navigateToCameraShare() = navigator.showCameraPreScreen()

    fun navigateToScreenShare() = navigator.showScreenShare()
}
