package app.remote.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.broadcast.EventBroadcaster
import app.broadcast.EventsGateway
import app.init.ZaltaRoManager
import app.navigation.ViewState
import kotlinx.coroutines.Dispatchers
import presenter.CameraPresenter
import presenter.ZaltaRoPresenter

/**
 * Exposes the ZaltaRoPresenter calls by delegating every one to the wrapped CameraPresenter,
 * so the view model adds no presenter logic of its own.
 */
class PresenterViewModel(
    presenter: CameraPresenter,
) : ViewModel(), ZaltaRoPresenter by presenter {

    class Factory(
        private val sessionManager: ZaltaRoManager,
        eventsGateway: EventBroadcaster,
        private val pin: String,
        private val initialState: ViewState,
    ) : ViewModelProvider.Factory {

        /**
         * Kept only as the EventsGateway interface, so the presenter is handed the interface
         * rather than the concrete EventBroadcaster.
         */
        private val eventsGateway: EventsGateway = eventsGateway

        /**
         * Always builds a PresenterViewModel, whatever modelClass is requested. The cast holds
         * only when this factory is asked for that type.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            PresenterViewModel(
                CameraPresenter(
                    sessionManager = sessionManager,
                    eventsGateway = eventsGateway,
                    pin = pin,
                    initialState = initialState,
                    dispatcher = Dispatchers.Main,
                ),
            ) as T
    }
}
