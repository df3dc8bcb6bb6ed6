/*
 * Wraps a SessionCoordinator in a ViewModel so it survives configuration changes, forwarding every
 * SessionPresenter call to it through interface delegation.
 */
package app.zaltaro

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.broadcast.EventBroadcaster
import app.init.ZaltaRoManager
import app.session.SessionCoordinator
import app.session.SessionPresenter
import app.state.AppState
import kotlinx.coroutines.Dispatchers

internal class ZaltaRoViewModel(
    private val presenter: SessionCoordinator
) : ViewModel(), SessionPresenter by presenter {

    class ZaltaRoViewModelFactory(
        private val sessionManager: ZaltaRoManager,
        private val eventsGateway: EventBroadcaster,
        private val pin: String,
        private val initialState: AppState
    ) : ViewModelProvider.Factory {
        /**
         * Ignores modelClass and builds a coordinator on Dispatchers.Main with the given code and
         * initial state. Because the cast is unchecked, this is correct only when ZaltaRoViewModel
         * is requested.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            val presenter = SessionCoordinator(sessionManager, eventsGateway, pin, initialState, Dispatchers.Main)
            @Suppress("UNCHECKED_CAST")
            return ZaltaRoViewModel(presenter) as T
        }
    }
}
