/*
 * Presenter contract for camera sharing. The view forwards taps and back presses, the session side
 * forwards state, errors and flashlight availability, and answers go out through the ViewState and
 * NavigationAction listeners.
 */
package presenter

import app.init.AvailabilityStatus
import app.init.SessionError
import app.init.SessionState
import app.navigation.NavigationAction
import app.navigation.ViewState

/**
 * What the camera-share fragment asks of its presenter, CameraPresenter.
 */
interface ZaltaRoPresenter {
    fun onCancelButtonTapped()
    fun onRetry()
    fun onStart()
    fun onPauseToggle()
    fun onFlashlightToggle()
    fun onBackPressed()
    fun onEndButtonTapped()
    fun setStateListener(listener: ((ViewState) -> Unit)?)
    fun setEventListener(listener: ((NavigationAction) -> Unit)?)
    fun onSessionState(sessionState: SessionState)
    fun onError(error: SessionError)
    fun onFlashlightStatus(flashlightStatus: AvailabilityStatus)
}
