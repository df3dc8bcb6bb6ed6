/*
 * Hosts the PIN entry screen. It builds the presenter, view, router and terms helper by hand,
 * wires them to one another, and shares the session view model with its activity. Any session
 * error passed in the arguments is shown right after the stored PIN is rendered. Back presses and
 * the toolbar navigation button both finish the activity rather than popping the fragment.
 */
package support.remote.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.broadcast.EventBroadcaster
import com.garvimex.sdk.support.R
import com.garvimex.sdk.support.remote.ui.ZaltaRoActivity
import app.init.SessionError
import app.ui.pinentry.PinEntryView
import app.ui.pinentry.TermsOfServiceHelper
import support.pin.presenter.PinEntryPresenter
import router.FragmentPinRouter
import app.remote.session.ZaltaRoViewModel

class PinScreenFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The callback is bound to this fragment's lifecycle, so it is removed when the fragment
        // is destroyed.
        activity?.onBackPressedDispatcher?.addCallback(this) {
            activity?.finish()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val sessionError = arguments
            ?.getSerializable("com.garvimex.sdk.support.remote.error") as SessionError?
        val model: ZaltaRoViewModel by activityViewModels()
        activity?.setTitle(R.string.pocket_geek_support_pin_screen_label)
        val pinRouter = FragmentPinRouter(parentFragmentManager)
        // All four lateinit fields of the presenter are set here, before renderPin or
        // showSessionError reads them.
        val pinPresenter = PinEntryPresenter(requireContext()).apply {
            eventsGateway = EventBroadcaster(requireContext().applicationContext)
            this.model = model

            val termsHelper = TermsOfServiceHelper()
            termsHelper.presenter = this

            view = PinEntryView(requireContext()).apply {
                setSpannableTosHelper(termsHelper)
            }
            this.router = pinRouter
            view.presenter = this
        }
        pinPresenter.renderPin()

        sessionError?.let { error ->
            pinPresenter.showSessionError(error)
        }
        return pinPresenter.view
    }

    override fun onStart() {
        super.onStart()
        (activity as? ZaltaRoActivity)?.toolbar?.setNavigationOnClickListener {
            activity?.finish()
        }
    }

    /**
     * Clears the listener set in onStart, so the toolbar does not keep finishing the activity
     * after this screen stops.
     */
    override fun onStop() {
        (activity as? ZaltaRoActivity)?.toolbar?.setNavigationOnClickListener(null)
        super.onStop()
    }

}
