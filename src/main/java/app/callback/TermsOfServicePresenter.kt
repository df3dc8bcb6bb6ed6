/*
 * Drives the terms page. show passes the stored url to the view callback. The agree and disagree
 * handlers first report the answer as a SessionActionEvent for the session type held in the view
 * model, then navigate. The view, navigator, events gateway and view model are injected through
 * setters after construction.
 */
package app.callback

import app.analytics.AnalyticsEvent
import app.broadcast.EventsGateway
import app.choice.ConsentChoice
import app.fragment.ScreenNavigator
import app.remote.ShareType
import app.remote.session.ZaltaRoViewModel

/**
 * The terms page: shows the terms at [url]; agreeing goes on to the chosen session type, and
 * disagreeing back to PIN entry. Each answer is sent to the host app.
 */
class TermsOfServicePresenter(private val url: String) {
    /**
     * All four are lateinit, so every setter must run before show or a click handler, or Kotlin
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var view: StringCallback
    private lateinit var navigator: ScreenNavigator
    private lateinit var eventsGateway: EventsGateway
    private lateinit var viewModel: ZaltaRoViewModel

    fun setView(view: StringCallback) {
        this.view = view
    }

    fun setNavigator(navigator: ScreenNavigator) {
        this.navigator = navigator
    }

    fun setEventBroadcaster(eventsGateway: EventsGateway) {
        this.eventsGateway = eventsGateway
    }

    internal fun setViewModel(viewModel: ZaltaRoViewModel) {
        this.viewModel = viewModel
    }

    fun show() = view.accept(url)

    fun onAgreeClicked() {
        // With no session type chosen the tap does nothing: no event is sent and no navigation
        // happens.
        val sessionType = viewModel.sessionType ?: return
        eventsGateway.broadcastEvent(AnalyticsEvent.SessionActionEvent(sessionType, ConsentChoice.AGREE))
        when (sessionType) {
            ShareType.CAMERA_SHARE -> navigator.showCameraPreScreen()
            ShareType.SCREEN_SHARE -> navigator.showScreenShare()
        }
    }

    fun onDisagreeClicked() {
        // The return to PIN entry happens even when onDisagree sent nothing because no session
        // type was set.
        onDisagree()
        navigator.showPinEntry()
    }

    fun onDisagree() {
        val sessionType = viewModel.sessionType ?: return
        eventsGateway.broadcastEvent(AnalyticsEvent.SessionActionEvent(sessionType, ConsentChoice.DISAGREE))
    }
}
