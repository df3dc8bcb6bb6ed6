/*
 * Drives the PIN entry screen. It records the chosen session type and PIN in the shared view
 * model, reports type, start and consent choices through the event broadcaster, and routes agreed
 * sessions to camera or screen sharing. The router, broadcaster, view and model are lateinit, so
 * each must be set before any method uses it, or access throws. Session errors become a localized
 * message, shown either inline on the PIN field or as a dialog.
 */
package support.pin.presenter

import app.analytics.AnalyticsEvent
import android.content.Context
import app.broadcast.EventBroadcaster
import app.choice.ConsentChoice
import com.garvimex.sdk.support.R
import app.init.SessionError
import app.ui.pinentry.PinEntryView
import app.remote.PinValidator
import app.remote.ShareType
import router.FragmentPinRouter
import app.remote.session.ZaltaRoViewModel
import support.pin.state.PinEntryViewState

internal class PinEntryPresenter(private val context: Context) : PinEntryContract {

    lateinit var router: FragmentPinRouter
    lateinit var eventsGateway: EventBroadcaster
    lateinit var view: PinEntryView
    lateinit var model: ZaltaRoViewModel

    override fun onTermsLinkTapped() {
        // The start event is sent only if a session type was confirmed; the terms dialog is closed
        // before the router opens the terms page.
        model.sessionType?.let { sessionType ->
            eventsGateway.broadcastEvent(AnalyticsEvent.SessionStartedEvent(sessionType))
        }
        view.dismissTermsDialog()
        router.openTermsOfService()
    }

    override fun agreeSession() {
        // Consent is reported only once confirmPin has stored a session type; without one, agree,
        // disagree and cancel do nothing.
        val sessionType = model.sessionType ?: return
        eventsGateway.broadcastEvent(AnalyticsEvent.SessionActionEvent(sessionType, ConsentChoice.AGREE))
        // Screen sharing also hides the toolbar before navigating; any other type gets only the
        // event and no navigation.
        when (sessionType) {
            ShareType.CAMERA_SHARE -> router.navigateToCameraShare()
            ShareType.SCREEN_SHARE -> {
                view.hideToolbar()
                router.navigateToScreenShare()
            }
            else -> {}
        }
    }

    override fun disagreeSession() {
        val sessionType = model.sessionType ?: return
        eventsGateway.broadcastEvent(AnalyticsEvent.SessionActionEvent(sessionType, ConsentChoice.DISAGREE))
    }

    override fun cancelSession() {
        val sessionType = model.sessionType ?: return
        eventsGateway.broadcastEvent(AnalyticsEvent.SessionActionEvent(sessionType, ConsentChoice.CANCEL))
    }

    /**
     * Stores both values for later use by the consent methods and renderPin; nothing is validated
     * or broadcast here.
     */
    override fun confirmPin(sessionType: ShareType, pin: String) {
        model.apply {
            this.sessionType = sessionType
            sessionCode = pin
        }
    }

    override fun submitPin(pin: String) {
        // Only validity is pushed to the view, so errorMessage stays null in this state.
        val isValid = PinValidator.isValidPin(pin)
        view.showViewState(PinEntryViewState(isPinValid = isValid))
    }

    override fun selectSessionType(sessionType: ShareType) {
        eventsGateway.broadcastEvent(AnalyticsEvent.SessionTypeEvent(sessionType))
    }

    fun renderPin() {
        view.setPinText(model.sessionCode)
    }

    fun showSessionError(sessionError: SessionError) {
        val errorMessage = context.resources.getString(
            when (sessionError) {
                SessionError.INVALID_PIN_CODE -> R.string.pocket_geek_support_error_invalid_pin
                SessionError.INVALID_PIN_CODE_FOR_SESSION_TYPE -> R.string.pocket_geek_support_error_invalid_pin_code_for_session_type
                SessionError.EXPIRED_PIN_CODE -> R.string.pocket_geek_support_error_expired_pin
                SessionError.PIN_CODE_AND_API_KEY_NOT_FROM_SAME_COMPANY -> R.string.pocket_geek_support_error_pin_code_api_key_not_same_company
                else -> R.string.pocket_geek_support_error_general_error
            }
        )
        // The four PIN-specific errors are shown on the PIN field itself; every other error opens
        // a dialog with the general message.
        val showPinError = when (sessionError) {
            SessionError.INVALID_PIN_CODE,
            SessionError.INVALID_PIN_CODE_FOR_SESSION_TYPE,
            SessionError.EXPIRED_PIN_CODE,
            SessionError.PIN_CODE_AND_API_KEY_NOT_FROM_SAME_COMPANY -> {
                true
            }
            else -> {
                false
            }
        }
        if (showPinError) {
            view.showPinError(errorMessage)
        } else {
            view.showErrorDialog(errorMessage)
        }
    }

}
