/*
 * Hosts the screen-share session screen. onCreate builds a fragment-scoped presenter from the
 * shared session manager, the session code held by an activity-scoped view model, and any saved
 * view state. Between onStart and onStop the fragment registers as the manager's listener and
 * relays state changes and errors to the presenter. The presenter's state listener pushes each
 * AppState into the SessionView and keeps it for onSaveInstanceState. View taps reach the
 * presenter only between onResume and onPause, and an error event clears the shared session code
 * and type before routing back to PIN entry.
 */
package app.zaltaro

import android.Manifest.permission
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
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
import app.prefs.AppStorage
import app.remote.session.ZaltaRoViewModel
import app.zaltaro.ZaltaRoViewModel.ZaltaRoViewModelFactory
import app.session.SessionPresenter
import app.session.ui2.SessionView
import app.state.AppState
import app.state.UiEvent
import com.garvimex.sdk.support.R
import permission2.CameraPermissionHelper

internal class ZaltaRoFragment : Fragment(), SessionListener {
    private lateinit var sessionManager: ZaltaRoSessionManager
    private lateinit var presenter: SessionPresenter
    private lateinit var router: ZaltaRoRouter
    private lateinit var permissionsGateway: CameraPermissionHelper

    /**
     * Activity-scoped, so any fragment that requests it from the same activity sees the session
     * code and type it holds; clearSession wipes both.
     */
    private val viewModel by activityViewModels<ZaltaRoViewModel>()
    private lateinit var view: SessionView
    /**
     * Latest state from the presenter's state listener; stays null until the first state arrives,
     * and while null nothing is saved.
     */
    private var viewState: AppState? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        router = ZaltaRoRouter(parentFragmentManager)
        sessionManager = ZaltaRoManager.ZaltaRoManagerHolder.getInstance()
        val gateway = EventBroadcaster(this.requireContext().applicationContext)
        val storage = AppStorage(requireActivity().application)
        permissionsGateway = CameraPermissionHelper(this, storage)
        // Restores the state saved under "view_state" by onSaveInstanceState, using the typed
        // getParcelable overload on API 33 and above and the deprecated one below. A fresh start
        // falls back to Idle.
        val savedViewState = savedInstanceState?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable("view_state", AppState::class.java)
            } else {
                @Suppress("DEPRECATION")
                it.getParcelable<AppState>("view_state")
            }
        } ?: AppState.Idle
        // Read from the activity-scoped view model before the local name below shadows it.
        val pin = viewModel.sessionCode
        // Scoped to this fragment, so after a configuration change the provider returns the
        // existing instance. The factory, and with it the saved state and code, is used only when
        // no instance exists yet.
        val viewModel = ViewModelProvider(
            this,
            ZaltaRoViewModelFactory(sessionManager, gateway, pin, savedViewState)
        )[app.zaltaro.ZaltaRoViewModel::class.java]
        this.presenter = viewModel
        // The callback is tied to this fragment's lifecycle, so back press finishes the activity
        // with the slide-out animation only while the fragment is started.
        activity?.onBackPressedDispatcher?.addCallback(this) { dismissScreen() }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        activity?.setTitle(R.string.pocket_geek_support_remote_support_screen_share_screen_label)
        view = SessionView(requireContext())
        return view
    }

    /**
     * Detaching the observers means taps are ignored while not resumed; onResume attaches them
     * again.
     */
    override fun onPause() {
        view.endButtonTapsObserver = null
        view.cancelButtonTapsObserver = null
        view.errorOkayTapsObserver = null
        super.onPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            REQUEST_PERMISSIONS_CODE -> {
                // The first permission is passed on its own and the rest as varargs. With a single
                // permission the range 1..0 is empty, so the vararg part is empty.
                if (permissions.isNotEmpty()) {
                    permissionsGateway.markPermissionsRequested(
                        permissions[0],
                        *permissions.sliceArray(1..permissions.lastIndex)
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        view.cancelButtonTapsObserver = presenter::endSession
        view.endButtonTapsObserver = presenter::onUserStopped
        view.errorOkayTapsObserver = presenter::onErrorDismissed
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        viewState?.let { outState.putParcelable("view_state", it) }
    }

    override fun onStart() {
        super.onStart()
        activity?.findViewById<Toolbar?>(R.id.toolbar)?.let {
            val icon = ResourcesCompat.getDrawable(
                resources,
                R.drawable.ic_ptp_collapse,
                null)
            icon?.setTint(
                ResourcesCompat.getColor(
                    resources,
                    R.color.pocket_geek_support_secondary_color,
                    null))
            // Uses the tinted drawable when it loaded, otherwise falls back to the untinted
            // resource.
            icon?.let { drawable ->
                it.navigationIcon = drawable
            } ?: run {
                it.setNavigationIcon(R.drawable.ic_ptp_collapse)
            }
            it.setNavigationOnClickListener {
                activity?.let { activity ->
                    activity.finish()
                    activity.overridePendingTransition(0, R.anim.slide_out_bottom)
                }
            }
        }
        presenter.setStateListener {
            viewState = it
            view.showState(it)
        }
        // Only error events are handled: the shared session code and type are cleared first, then
        // the router goes to PIN entry with the error.
        presenter.setEventListener {
            (it as? UiEvent.ErrorEvent)?.let { event ->
                clearSession()
                router.navigateToPinEntry(event.error)
            }
        }
        // POST_NOTIFICATIONS is requested only on API 33 and above; earlier versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionsGateway.requestPermissions(
                REQUEST_PERMISSIONS_CODE,
                permission.POST_NOTIFICATIONS,
                *emptyArray())
        }
        // The listener is registered before startSession. onStop removes it together with both
        // presenter listeners, so manager updates reach the fragment only while it is started.
        sessionManager.addListener(this)
        presenter.startSession()
    }

    override fun onStop() {
        sessionManager.removeListener(this)
        presenter.setEventListener(null)
        presenter.setStateListener(null)
        activity?.findViewById<Toolbar?>(R.id.toolbar)?.let {
            it.setNavigationOnClickListener(null)
            it.setNavigationIcon(null)
        }
        super.onStop()
    }

    private fun clearSession() {
        viewModel.sessionCode = ""
        viewModel.sessionType = null
    }

    private fun dismissScreen() {
        activity?.let {
            it.finish()
            it.overridePendingTransition(0, R.anim.slide_out_bottom)
        }
    }

    override fun onSessionStateChanged(status: SessionState) {
        presenter.onSessionStateChanged(status)
    }

    override fun onSessionError(error: SessionError) {
        presenter.onError(error)
    }

    override fun onAvailabilityChanged(status: AvailabilityStatus) {}

    companion object {
        /**
         * Shared by the notification request in onStart and the match in
         * onRequestPermissionsResult.
         */
        private const val REQUEST_PERMISSIONS_CODE = 1011
    }
}
