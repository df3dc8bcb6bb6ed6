package app.remote.session

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.remote.ShareType

internal class ZaltaRoViewModel(
    application: Application
) : AndroidViewModel(application) {
    /**
     * Empty means no session code. The fragment resets this together with sessionType.
     */
    var sessionCode: String = ""
    var sessionType: ShareType? = null

}
