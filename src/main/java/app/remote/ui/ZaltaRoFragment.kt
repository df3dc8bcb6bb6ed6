/*
 * Hosts the camera session screen. It connects a CameraSessionView to a presenter held in a
 * PresenterViewModel and forwards session-manager callbacks to that presenter. Presenter states
 * are rendered into the view and remembered for saving and restoring. Navigation events either
 * return to PIN entry or start streaming into the camera view. Listeners are attached in onStart
 * and removed in onStop. Button observers, full-screen flags and toolbar hiding follow onResume
 * and onPause.
 */
package app.remote.ui

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import app.broadcast.EventBroadcaster
import app.init.AvailabilityStatus
import app.init.ZaltaRoManager
import app.init.ZaltaRoSessionManager
import app.init.SessionError
import app.init.SessionListener
import app.init.SessionState
import app.navigation.NavigationAction
import app.navigation.ViewState
import app.remote.session.ZaltaRoViewModel
import app.zaltaro.ZaltaRoRouter
import app.session.ui.CameraSessionView
import com.garvimex.sdk.support.R
import presenter.ZaltaRoPresenter

internal class ZaltaRoFragment : Fragment(), SessionListener {
    /**
     * Shared with the activity, so the session code set on an earlier screen is visible here.
     */
    private val viewModel: ZaltaRoViewModel by activityViewModels()
    private lateinit var view: CameraSessionView
    private lateinit var router: ZaltaRoRouter
    private lateinit var sessionManager: ZaltaRoSessionManager
    private lateinit var presenter: ZaltaRoPresenter
    /**
     * Last state rendered. It stays null until the presenter emits one, and until then nothing is
     * saved.
     */
    private var viewState: ViewState? = null

    /**
     * Set on the decor view only while resumed. They hide the status bar and lay content out
     * behind it.
     */
    private val immersiveFlags: Int = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_FULLSCREEN

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        router = ZaltaRoRouter(parentFragmentManager)
        sessionManager = ZaltaRoManager.ZaltaRoManagerHolder.getInstance()
        val eventBroadcaster = EventBroadcaster(requireContext().applicationContext)
        // With no saved bundle, or nothing saved under the key, this falls back to
        // ViewState.Stopped. API 33 and later use the typed getParcelable overload.
        val viewState = (if (savedInstanceState == null) null else
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                savedInstanceState.getParcelable(VIEW_STATE_KEY, ViewState::class.java)
            else
                savedInstanceState.getParcelable<ViewState>(VIEW_STATE_KEY)) ?: ViewState.Stopped
        val pin = viewModel.sessionCode
        // ViewModelProvider reuses an existing PresenterViewModel, so pin and viewState only
        // take effect when it is first created.
        val factory = PresenterViewModel.Factory(sessionManager, eventBroadcaster, pin, viewState)
        // Scoped to this fragment, so the presenter survives configuration changes.
        presenter = ViewModelProvider(this, factory)[PresenterViewModel::class.java]
        // Passing this ties the callback to the fragment's lifecycle. While it is active, back
        // presses go to the presenter.
        activity?.onBackPressedDispatcher?.addCallback(this) {
            presenter.onBackPressed()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        view = CameraSessionView(requireContext())
        return view
    }

    override fun onPause() {
        activity?.window?.decorView?.let {
            // XOR toggles the immersive bits back after onResume ORed them in.
            it.systemUiVisibility = it.systemUiVisibility xor immersiveFlags
        }

        val toolbar = activity?.findViewById<Toolbar>(R.id.toolbar)
        toolbar?.visibility = View.VISIBLE // Show the toolbar

        // Clearing the observers stops taps from reaching the presenter while paused.
        view.flashlightButtonTapsObserver = null
        view.endButtonTapsObserver = null
        view.pauseResumeButtonTapsObserver = null
        view.cancelButtonTapsObserver = null
        view.errorOkayTapsObserver = null

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        view.also {
            // The method references rebind to the current presenter each time the fragment
            // resumes.
            it.cancelButtonTapsObserver = presenter::onCancelButtonTapped
            it.pauseResumeButtonTapsObserver = presenter::onPauseToggle
            it.flashlightButtonTapsObserver = presenter::onFlashlightToggle
            it.endButtonTapsObserver = presenter::onEndButtonTapped
            it.errorOkayTapsObserver = presenter::onRetry
        }

        activity?.window?.decorView?.let {
            it.systemUiVisibility = it.systemUiVisibility or immersiveFlags
        }

        val toolbar = activity?.findViewById<Toolbar>(R.id.toolbar)
        toolbar?.visibility = View.GONE // Hide the toolbar
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Skipped when no state has been rendered yet.
        viewState?.let {
            outState.putParcelable(VIEW_STATE_KEY, it)
        }
    }

    override fun onStart() {
        super.onStart()
        presenter.also {
            // The listeners are attached before registering with the session manager and calling
            // presenter.onStart. This way, any state or event those calls produce has a receiver.
            it.setStateListener { state ->
                viewState = state
                view.render(state)
            }
            it.setEventListener { action ->
                when (action) {
                    is NavigationAction.NavigateToPinEntry -> {
                        // Resets the shared code and type so PIN entry starts without the old
                        // session.
                        clearSessionInfo()
                        router.navigateToPinEntry(action.error)
                    }
                    is NavigationAction.Empty -> {
                        // An Empty action starts the session manager drawing into the view's
                        // camera stream.
                        sessionManager.startRendering(view.cameraStreamView)
                    }
                }
            }
        }
        sessionManager.addListener(this)
        presenter.onStart()
    }

    override fun onStop() {
        // Unregisters first, so session callbacks stop before the presenter listeners are cleared.
        sessionManager.removeListener(this)
        presenter.also {
            it.setEventListener(null)
            it.setStateListener(null)
        }
        super.onStop()
    }

    private fun clearSessionInfo() {
        viewModel.sessionCode = ""
        viewModel.sessionType = null
    }

    /**
     * Session callbacks are forwarded unchanged to the presenter, which turns them into states and
     * navigation actions.
     */
    override fun onSessionStateChanged(status: SessionState) {
        presenter.onSessionState(status)
    }

    override fun onSessionError(error: SessionError) {
        presenter.onError(error)
    }

    override fun onAvailabilityChanged(status: AvailabilityStatus) {
        // Availability changes are passed to the presenter as flashlight status.
        presenter.onFlashlightStatus(status)
    }

    companion object {
        private const val VIEW_STATE_KEY = "view_state"
    }
}
