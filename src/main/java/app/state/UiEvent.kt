package app.state

import app.init.SessionError

/**
 * One-shot effects the session coordinator sends to its screen.
 */
sealed class UiEvent {
    /** Leave the session screen for PIN entry, showing [error] there when it is not null. */
    data class ErrorEvent(val error: SessionError?) : UiEvent()
}
