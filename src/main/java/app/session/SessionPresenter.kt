package app.session

import app.init.SessionError
import app.init.SessionState

/**
 * What the screen-share fragment asks of its presenter, SessionCoordinator.
 */
interface SessionPresenter {
    fun startSession()
    fun endSession()
    fun onUserStopped()
    fun onErrorDismissed()
    fun setStateListener(listener: StateListener?)
    fun setEventListener(listener: EventListener?)
    fun onSessionStateChanged(sessionState: SessionState)
    fun onError(error: SessionError)
}
