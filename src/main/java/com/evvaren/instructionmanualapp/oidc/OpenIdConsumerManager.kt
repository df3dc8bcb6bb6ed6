/*
 * Runs account sign-up, sign-in, linking and unlinking with external identity providers through
 * the app's server. startOpenId asks the server whether the flow may begin, collects agreement to
 * any required terms of use and confirmation of any server message, then passes the agreed terms
 * to its callback. startSignUp, startSignIn and startLink post those choices to a create-session
 * endpoint and open the returned auth_url with an ACTION_VIEW intent. signIn and link later trade
 * a session id for an account switch, and unlink posts the service straight away.
 * startSessionInner records the chosen service in shared memory state, and signIn and link read it
 * only to label tracking events.
 */
package com.evvaren.instructionmanualapp.oidc

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import com.evvaren.instructionmanualapp.APICommunicator
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.dataset.OwnershipDataSet
import com.evvaren.instructionmanualapp.model.TermsOfUse
import com.evvaren.instructionmanualapp.settings.GenericTermsOfUseActivity
import com.evvaren.instructionmanualapp.util.EventTracker
import java.io.Serializable

object OpenIdConsumerManager {
    /**
     * Written only by startSessionInner and read by signIn and link; while it is null their events
     * are labelled "unknown".
     */
    private var lastService: Service? = null
    /**
     * Each str is the value sent as auth_action.
     */
    enum class Action(val str: String) {
        SIGNUP("signup"),
        SIGNIN("signin"),
        LINK("link"),
        UNLINK("unlink");

        companion object{
            // Unknown values yield an Exception instance rather than throwing.
            fun from(str: String?): Serializable =
                when {
                    // Matching is exact and case-sensitive, so from("link") gives LINK while
                    // from("LINK") or from(null) gives an Exception instance; callers must check
                    // the type of the result.
                    str == SIGNUP.str -> SIGNUP
                    str == SIGNIN.str -> SIGNIN
                    str == LINK.str -> LINK
                    str == UNLINK.str -> UNLINK
                    else -> Exception()
                }
        }
    }

    /**
     * Each str is sent as auth_type and also used as the tracking label.
     */
    enum class Service(val str: String) {
        GOOGLE("google"),
        FACEBOOK("facebook"),
        TWITTER("twitter"),
        APPLE("apple"),
        DOCOMO("docomo")
    }

    /**
     * Nothing here starts a session; onSuccess receives the agreed terms, or an empty list when
     * none were required, so the caller can build the agreed value for a later start call.
     */
    fun startOpenId(activity: FragmentActivity,
                    service: Service,
                    action: Action,
                    onSuccess: (List<TermsOfUse>)->Unit) {
        // Shows the server's message, if any, and continues only when it is confirmed.
        val nextStep: (message: String, agreedTermsOfUses: List<TermsOfUse>) -> Unit =
            { message, agreedTermsOfUses ->
            if (message.isBlank()) {
                // A blank message skips the dialog and continues at once.
                onSuccess(agreedTermsOfUses)
            } else {
                AlertDialogFragment().apply{
                    clickListener = { _, buttonId ->
                        dismiss()
                        if (buttonId == AlertDialogFragment.BUTTON_ID_OK) {
                            // Cancel only dismisses the dialog, so the flow stops without calling
                            // onSuccess.
                            onSuccess(agreedTermsOfUses)
                        }
                    }
                }.show(activity.supportFragmentManager,
                    activity.resources.getString(R.string.message_dialog_title),
                    message, AlertDialogFragment.BUTTON_ID_OK or AlertDialogFragment.BUTTON_ID_CANCEL)
            }
        }
        val parameters = NetworkManager.Payload()
        parameters.put("auth_type", service.str)
        parameters.put("auth_action", action.str)
        NetworkManager.postRequestWithURL(
            ApplicationData.sharedInstance().apiOpenIdConsumerStartUrl(),
            parameters = parameters,
            progress = false
        ) { response ->
            if (response.ok()) {
                // When the body is not JSON, no callback runs and no dialog is shown, so the flow
                // just ends.
                response.resultAsJson?.let { json ->
                    val message = json.getStringOrBlank("message")
                    // A missing array falls back to an empty list, which sends the flow straight
                    // to nextStep.
                    val requiredTermsOfUses =
                        json.getJSONArray("required_terms_of_uses")?.toList { TermsOfUse(it) } ?: emptyList()
                    if (requiredTermsOfUses.isNotEmpty()) {
                        // Only LINK gets its own title; SIGNUP, SIGNIN and UNLINK all share the
                        // sign-in title.
                        val titleResource = if (action == Action.LINK)
                            R.string.oidc_agree_to_terms_of_uses_title_link
                        else
                            R.string.oidc_agree_to_terms_of_uses_title_singin
                        GenericTermsOfUseActivity.show(activity,
                            requiredTermsOfUses,
                            activity.getString(titleResource)) {
                            // The list the terms screen returns is passed on instead of the
                            // required list, and the server message comes only after agreement.
                            nextStep.invoke(message, it)
                        }
                    } else {
                        nextStep.invoke(message, emptyList())
                    }
                }
            } else {
                // On a failed request the error is shown with an OK button only, and onSuccess is
                // never called.
                AlertDialogFragment().apply{
                    clickListener = { _, _ ->
                        dismiss()
                    }
                }.show(activity.supportFragmentManager,
                    activity.resources.getString(R.string.dialog_title_error),
                    response.error.message, AlertDialogFragment.BUTTON_ID_OK)
            }
        }
    }

    /**
     * Shared by the three start methods; the payload they build decides which flow the server
     * starts.
     */
    private fun startSessionInner(
        activity: FragmentActivity,
        service: Service,
        parameters: NetworkManager.Payload) {
        // Set before the request is sent, so a failed request still leaves this service as the one
        // signIn and link report.
        lastService = service
        NetworkManager.postRequestWithURL(
            ApplicationData.sharedInstance().apiOpenIdConsumerCreateSessionUrl(),
            parameters = parameters,
            progress = false
        ) { response ->
            if (response.ok()) {
                response.resultAsJson?.let {
                    val authUrl = it.getStringOrBlank("auth_url")
                    // The provider's login page is opened outside this activity, and this method's
                    // work ends here.
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(authUrl)))
                }
            } else {
                AlertDialogFragment().apply {
                    clickListener = { _, _ ->
                        dismiss()
                    }
                }.show(
                    activity.supportFragmentManager,
                    activity.resources.getString(R.string.dialog_title_error),
                    response.error.message,
                    AlertDialogFragment.BUTTON_ID_OK
                )
            }
        }
    }

    fun startSignUp(activity: FragmentActivity,
                    service: OpenIdConsumerManager.Service,
                    agreed: String) {
        // A pending ownership update blocks sign-up: the dialog's callback is empty and no event
        // is sent.
        if (OwnershipDataSet.dataSet().hasPendingUpdate(activity)) {
            val dialog = AlertDialogFragment()
            dialog.showPendingDialog(activity) {
            }
            return
        }
        EventTracker.Event.AccountsStartSignUp(service.str).send()

        startSessionInner(activity, service, NetworkManager.Payload().apply {
            put("auth_type", service.str)
            put("auth_action", OpenIdConsumerManager.Action.SIGNUP.str)
            // Sign-up always asks for a merge; only sign-in lets the caller choose.
            put("migrate_action", "merge")
            put("agreed_terms_of_uses", agreed)
        })
    }

    fun startSignIn(activity: FragmentActivity,
                    service: Service,
                    merge: Boolean,
                    agreed: String) {
        if (OwnershipDataSet.dataSet().hasPendingUpdate(activity)) {
            val dialog = AlertDialogFragment()
            dialog.showPendingDialog(activity) {}
            return
        }
        EventTracker.Event.AccountsStartSignIn(service.str).send()

        startSessionInner(activity, service, NetworkManager.Payload().apply {
            put("auth_type", service.str)
            put("auth_action", OpenIdConsumerManager.Action.SIGNIN.str)
            // merge true sends "merge" and false sends "delete".
            put("migrate_action", if (merge) "merge" else "delete")
            put("agreed_terms_of_uses", agreed)
        })
    }

    /**
     * Unlike sign-up and sign-in, linking neither checks for pending updates nor sends a
     * migrate_action.
     */
    fun startLink(activity: FragmentActivity,
                    service: Service,
                    agreed: String) {
        EventTracker.Event.AccountsStartLink(service.str).send()

        startSessionInner(activity, service, NetworkManager.Payload().apply {
            put("auth_type", service.str)
            put("auth_action", OpenIdConsumerManager.Action.LINK.str)
            put("agreed_terms_of_uses", agreed)
        })
    }

    fun signIn(activity: FragmentActivity, sessionId: String, onSuccess: () -> Unit) {
        // The networkErrorFailures lambda always returns false, and the SignIn event is sent only
        // on success, before the caller's onSuccess.
        APICommunicator.switchAccountWithURL(
            apiUrl = ApplicationData.sharedInstance().apiOpenIdConsumerSignInUrl(),
            parameters = NetworkManager.Payload().apply {
                put("session_id", sessionId)
            },
            context = activity,
            message = activity.resources.getString(R.string.sign_in_loading_message),
            onSuccess = {
                EventTracker.Event.AccountsSignIn(lastService?.str ?: "unknown").send()
                onSuccess()
            },
            networkErrorFailures = { _, _ -> false }
        )
    }

    fun link(activity: FragmentActivity, sessionId: String, onSuccess: () -> Unit) {
        // Same exchange as signIn but against the link endpoint; lastService is read when the call
        // succeeds, so it reflects the most recent startSessionInner call in this process.
        APICommunicator.switchAccountWithURL(
            apiUrl = ApplicationData.sharedInstance().apiOpenIdConsumerLinkUrl(),
            parameters = NetworkManager.Payload().apply {
                put("session_id", sessionId)
            },
            context = activity,
            message = activity.resources.getString(R.string.link_loading_message),
            onSuccess = {
                EventTracker.Event.AccountsLink(lastService?.str ?: "unknown").send()
                onSuccess()
            },
            networkErrorFailures = { _, _ -> false }
        )
    }

    /**
     * Needs only a Context because no dialog or browser step is involved; StartUnlink is sent
     * before the request and Unlink only after success.
     */
    fun unlink(context: Context, service: Service, onSuccess: () -> Unit) {
        EventTracker.Event.AccountsStartUnlink(service.str).send()

        APICommunicator.switchAccountWithURL(
            apiUrl = ApplicationData.sharedInstance().apiOpenIdConsumerUnlinkUrl(),
            parameters = NetworkManager.Payload().apply {
                put("auth_type", service.str)
            },
            context = context,
            message = context.resources.getString(R.string.account_unlink_or_delete_message),
            onSuccess = {
                EventTracker.Event.AccountsUnlink(service.str).send()
                onSuccess()
            },
            networkErrorFailures = { _, _ -> false }
        )
    }
}
