package app.zaltaro

import android.os.Bundle
import androidx.fragment.app.FragmentManager
import app.init.SessionError
import com.garvimex.sdk.support.R
import support.remote.ui.PinScreenFragment

/**
 * Takes both session screens back to PIN entry, which shows the error that ended the session.
 */
internal class ZaltaRoRouter(private val fragmentManager: FragmentManager) {

    fun navigateToPinEntry(error: SessionError?) {
        val fragment = PinScreenFragment().apply {
            arguments = Bundle().apply { putSerializable("com.garvimex.sdk.support.remote.error", error) }
        }
        fragmentManager.beginTransaction()
            .replace(R.id.container, fragment, "com.garvimex.sdk.support.remote.FRAGMENT_TAG")
            .commit()
    }
}
