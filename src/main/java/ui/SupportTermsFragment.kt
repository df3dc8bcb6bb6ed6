/*
 * Hosts the terms-of-service screen. onCreate gets the session manager and hooks the system back
 * button. onCreateView builds the presenter and wires it to the view, navigator, broadcaster and
 * view model. onStart shows it and binds the toolbar's navigation icon. Both back paths count as
 * disagreeing and then pop the back stack. The presenter is created in onCreateView, so onStart
 * and the back handlers need that to have run first.
 */
package ui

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
import app.fragment.FragmentScreenNavigator
import app.init.ZaltaRoManager
import app.init.ZaltaRoSessionManager
import app.callback.TermsOfServicePresenter
import app.remote.session.ZaltaRoViewModel
import app.callback.TermsOfServiceView

class SupportTermsFragment : Fragment() {
    private lateinit var sessionManager: ZaltaRoSessionManager
    private lateinit var presenter: TermsOfServicePresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sessionManager = ZaltaRoManager.ZaltaRoManagerHolder.getInstance()
        // The callback is tied to this fragment's lifecycle, so it only intercepts back presses
        // while the fragment is started.
        this.activity?.onBackPressedDispatcher?.addCallback(this) {
            navigateBack(this@SupportTermsFragment)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view model is scoped to the activity, so the presenter shares its state with other
        // fragments of the same activity.
        val viewModel: ZaltaRoViewModel by activityViewModels()
        activity?.setTitle(R.string.pocket_geek_support_terms_of_service)
        val url = sessionManager.termsOfServiceUrl
        presenter = TermsOfServicePresenter(url)
        val screenNavigator = FragmentScreenNavigator(parentFragmentManager)
        val termsOfServiceView = TermsOfServiceView(requireContext())
        presenter.setView(termsOfServiceView)
        presenter.setNavigator(screenNavigator)
        presenter.setEventBroadcaster(EventBroadcaster(requireContext().applicationContext))
        presenter.setViewModel(viewModel)
        // The view and presenter hold references to each other, so user actions in the view reach
        // the presenter.
        termsOfServiceView.presenter = presenter

        return termsOfServiceView
    }

    override fun onStart() {
        super.onStart()
        (activity as? ZaltaRoActivity)?.toolbar?.setNavigationOnClickListener {
            navigateBack(this@SupportTermsFragment)
        }
        presenter.show()
    }

    override fun onStop() {
        (activity as? ZaltaRoActivity)?.toolbar?.setNavigationOnClickListener(null)
        super.onStop()
    }

    /**
     * Disagreement is reported before popping, while the fragment is still attached and the
     * presenter can still act.
     */
    private fun navigateBack(fragment: SupportTermsFragment) {
        fragment.presenter.onDisagree()
        fragment.parentFragmentManager.popBackStack()
    }
}
