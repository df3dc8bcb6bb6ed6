package app.navigation

import android.os.Parcelable
import app.init.SessionError
import kotlinx.parcelize.Parcelize

@Parcelize
sealed class ViewState : Parcelable {

    /** Shown after the session has disconnected. */
    @Parcelize
    object Idle : ViewState()

    /** Shown while the session disconnects, before PIN entry comes back. */
    @Parcelize
    object Connecting : ViewState()

    /**
     * Displayed when the user is actively streaming their camera feed. Reflects whether the
     * user or the analyst has paused the stream and whether the flashlight can be used.
     */
    @Parcelize
    data class Streaming(
        val isPausedByUser: Boolean,
        val isPausedRemotely: Boolean,
        val isFlashlightAvailable: Boolean,
    ) : ViewState()

    /**
     * Set when the session is established but nothing is streaming yet.
     */
    @Parcelize
    object Ready : ViewState()

    /**
     * Set when the session reports it is paused.
     */
    @Parcelize
    object Paused : ViewState()

    /** Carries the [SessionError] to present. */
    @Parcelize
    data class Error(val error: SessionError) : ViewState()

    /**
     * The only state from which sharing can start.
     */
    @Parcelize
    object Stopped : ViewState()
}
