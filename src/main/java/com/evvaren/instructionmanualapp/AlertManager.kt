/*
 * Shows a server-sent AlertMessage as a dialog, picking the dialog kind from the message's type
 * string. Action types use showMessageAndStartActivity: a one- or two-button dialog that starts a
 * follow-up activity on OK and never moves on to another queued alert. Message-only types use
 * showMessageOnly or showTabAddedAlert: one OK button that marks the message notified, then
 * refreshes home data through APICommunicator. When that refresh succeeds, onCloseAlertDialog asks
 * AlertDataSet for another pending alert and shows it, or else completes the listener. sFragment
 * holds the latest action dialog so that a newer action dialog dismisses the older one.
 */
package com.evvaren.instructionmanualapp

import android.content.Intent
import android.content.res.Resources
import androidx.fragment.app.FragmentActivity
import com.evvaren.instructionmanualapp.au.AuTermsOfUseActivity
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.dataset.AlertDataSet
import com.evvaren.instructionmanualapp.model.AlertMessage
import com.evvaren.instructionmanualapp.model.TermsOfUse
import com.evvaren.instructionmanualapp.mytokyogas.MyTokyoGasSettingsActivity
import com.evvaren.instructionmanualapp.mytokyogas.MyTokyoGasTermsOfUseActivity
import com.evvaren.instructionmanualapp.mytokyogas.MyTokyoGasWebContentActivity
import com.evvaren.instructionmanualapp.settings.TorisetsuLinkageLinkActivity
import com.evvaren.instructionmanualapp.tutorial.TermsOfUseActivity
import com.evvaren.instructionmanualapp.util.EventTracker
import kotlin.jvm.JvmStatic

object AlertManager {
  /**
   * Implemented by callers of showDialog. On the message-only paths it is told that alert display
   * has finished. The action paths never call it.
   */
  interface Listener {
    fun onComplete()
  }

  private val TAG =
    "AlertManager"

  /**
   * Set only for action dialogs through removeOldFragmentAndSetCurrentFragment. It is cleared by
   * that dialog's own dismiss listener. Message-only dialogs are never stored here.
   */
  private var
      sFragment: AlertDialogFragment? =
    null

  const val ERROR_CODE_REQUEST_SHOW_TEXT: Int =
    11000
  const val ERROR_CODE_REQUEST_SHOW_HTML: Int =
    11100
  const val ERROR_CODE_REQUEST_FORCE_MODE: Int =
    11200

  @JvmStatic
  fun sharedInstance(): AlertManager = this

  fun showDialog(
    activity: FragmentActivity,
    alertMessage: AlertMessage?,
    listener: Listener?
  ) {
    // A null message shows nothing, and the listener is not called.
    alertMessage ?: return

    val resource: Resources =
      activity.resources
    val alertType: String? =
      alertMessage.type

    // An unrecognised type reaches the else branch and returns silently, also without calling the
    // listener.
    when (alertType) {
      "terms_of_use" -> {
        // If requirements is null, the safe-call chain ends and no dialog is shown. Each
        // requirement is wrapped as a TermsOfUse and passed to TopActivity's intent.
        alertMessage
          .requirements
          ?.toList {
            TermsOfUse(
              it
            )
          }
          ?.also { termsOfUseList ->
            showMessageAndStartActivity(
              resource.getString(
                R.string.mytokyogas_need_auth_dialog_title
              ),
              resource.getString(
                R.string.generic_terms_of_use_show
              ),
              null,
              alertMessage,
              activity,
              EventTracker.Event.AlertAcceptTermsOfUseUpdated(),
              null,
              TopActivity.newIntentWithRequiredTermsOfUses(
                activity,
                termsOfUseList
              )
            )
          }
      }
      "mtg_login_required" -> {
        showMessageAndStartActivity(
          resource.getString(
            R.string.message_dialog_title
          ),
          activity.resources.getString(
            R.string
              .alertmanager_mytokyogas_sign_in_yes
          ),
          activity.resources.getString(
            R.string
              .alertmanager_mytokyogas_sign_in_no
          ),
          alertMessage,
          activity,
          EventTracker.Event.AlertAcceptMyTokyoGasSignIn(),
          EventTracker.Event.AlertDeclineMyTokyoGasSignIn(),
          MyTokyoGasSettingsActivity.newIntent(
            activity
          )
        )
      }
      "au_terms_of_use" -> {
        // This event is sent as soon as the dialog is requested. The accept event is sent
        // separately, only when OK is tapped.
        EventTracker.Event.AlertAuIdTermsOfUseUpdated()
          .send()
        showMessageAndStartActivity(
          resource.getString(
            R.string.au_need_auth_dialog_title
          ),
          resource.getString(
            R.string
              .au_upated_terms_of_use_dialog_button_yes
          ),
          null,
          alertMessage,
          activity,
          EventTracker.Event.AlertAcceptAuIdTermsOfUseUpdated(),
          null,
          AuTermsOfUseActivity.newIntent(
            activity,
            AuTermsOfUseActivity.NextActivity.NONE
          )
        )
      }
      "mtg_unlinked" -> {
        showMessageOnly(
          alertMessage,
          activity,
          listener,
          EventTracker.Event.AlertUnlinkedFromMyTokyoGas(),
          resource.getString(
            R.string.mytokyogas_unlink_title
          )
        )
      }
      "au_unlinked" -> {
        showMessageOnly(
          alertMessage,
          activity,
          listener,
          EventTracker.Event.AlertUnlinkedFromAuId(),
          activity.resources.getString(
            R.string.au_unlink_title
          )
        )
      }
      "simple" -> {
        // The "simple", "service_contract_cancelled" and "reactions" types share this path with no
        // analytics event and the default title.
        showMessageOnly(
          alertMessage,
          activity,
          listener,
          null
        )
      }
      "tab_added" -> {
        showTabAddedAlert(
          alertMessage,
          activity,
          listener
        )
      }
      "service_contract_cancelled" -> {
        showMessageOnly(
          alertMessage,
          activity,
          listener,
          null
        )
      }
      "reactions" -> {
        showMessageOnly(
          alertMessage,
          activity,
          listener,
          null
        )
      }
      "mtg_update" -> {
        // As with the other update types, the notice event fires before the dialog opens,
        // independent of the user's choice.
        EventTracker.Event.AlertMyTokyoGasUpdateRequired()
          .send()
        showMessageAndStartActivity(
          resource.getString(
            R.string.mytokyogas_need_auth_dialog_title
          ),
          resource.getString(
            R.string
              .mytokyogas_need_auth_dialog_button_yes
          ),
          resource.getString(
            R.string
              .mytokyogas_need_auth_dialog_button_no
          ),
          alertMessage,
          activity,
          EventTracker.Event.AlertAcceptMyTokyoGasUpdate(),
          EventTracker.Event.AlertDeclineMyTokyoGasUpdate(),
          MyTokyoGasWebContentActivity
            .newIntentForUpdate(
              activity
            )
        )
      }
      "mtg_terms_of_use" -> {
        EventTracker.Event.AlertMyTokyoGasTermsOfUseUpdated()
          .send()
        showMessageAndStartActivity(
          resource.getString(
            R.string.mytokyogas_need_auth_dialog_title
          ),
          resource.getString(
            R.string
              .mytokyogas_upated_terms_of_use_dialog_button_yes
          ),
          null,
          alertMessage,
          activity,
          EventTracker.Event.AlertAcceptMyTokyoGasTermsOfUseUpdated(),
          null,
          MyTokyoGasTermsOfUseActivity
            .newIntent(
              activity,
              MyTokyoGasTermsOfUseActivity.NextActivity.NONE
            )
        )
      }
      "mtg_link_required" -> {
        showMessageAndStartActivity(
          resource.getString(
            R.string.message_dialog_title
          ),
          activity.resources.getString(
            R.string
              .alertmanager_mytokyogas_link_yes
          ),
          activity.resources.getString(
            R.string
              .alertmanager_mytokyogas_link_no
          ),
          alertMessage,
          activity,
          EventTracker.Event.AlertAcceptMyTokyoGasLink(),
          EventTracker.Event.AlertDeclineMyTokyoGasLink(),
          MyTokyoGasSettingsActivity.newIntent(
            activity
          )
        )
      }
      "mtg_link_id_mismatched" -> {
        showMessageOnly(
          alertMessage,
          activity,
          listener,
          EventTracker.Event.AlertMyTokyoGasLinkIdMismatched()
        )
      }
      "torisetsu_terms_of_use" -> {
        showMessageAndStartActivity(
          resource.getString(
            R.string.message_dialog_title
          ),
          resource.getString(
            R.string
              .button_see_details
          ),
          null,
          alertMessage,
          activity,
          EventTracker.Event.AlertAcceptTorisetsuTermsOfUseUpdated(),
          null,
          TermsOfUseActivity.newIntent(
            activity
          )
        )
      }
      // links 系の alert_type では、アラート自身の extra キーの code を使う
      "links_link_required", "links_signin_required" -> {
        // The linkage screen needs the alert's own "code" extra. When it is absent, the method
        // returns without showing a dialog or marking the message notified.
        val code: String =
          alertMessage.extra?.getStringOrNull("code")
            ?: return

        showMessageAndStartActivity(
          resource.getString(
            R.string.torisetsu_linkage_list_title
          ),
          resource.getString(
            R.string
              .torisetsu_linkage_list_link
          ),
          null,
          alertMessage,
          activity,
          EventTracker.Event
            .AlertAcceptLinkSignIn(),
          null,
          TorisetsuLinkageLinkActivity
            .newIntent(activity, code)
        )
      }
      // 未知の alert_type の場合は、何もさせない
      else -> return
    }
  }

  // ダイアログを閉じる際、まだアラートが残っている場合は、更にダイアログ
  // を表示する
  internal fun onCloseAlertDialog(
    activity: FragmentActivity,
    listener: Listener?
  ) {
    // The first call only checks whether anything is pending, and the second fetches what to show.
    // A null listener is passed on, so with alerts A and B queued, closing A shows B, and the
    // listener given for A is never completed.
    if (AlertDataSet.dataSet().getAlertMessage() !=
      null
    ) {
      showDialog(
        activity,
        AlertDataSet.dataSet()
          .getAlertMessage(),
        // Listener は渡さない
        null
      )
    } else {
      listener?.onComplete()
    }
  }

  private fun removeOldFragmentAndSetCurrentFragment(
    currentFragment: AlertDialogFragment
  ) {
    // The previous action dialog is dismissed only if AlertDialogFragment reports that one is
    // showing. This keeps two action dialogs from stacking.
    if (AlertDialogFragment.isShow()) {
      sFragment?.dismiss()
    }

    // When this dialog is dismissed, the stored reference is cleared, so sFragment does not keep a
    // closed fragment.
    currentFragment.setOnDismissListener {
      sFragment = null
    }
    sFragment = currentFragment
  }

  private fun showMessageAndStartActivity(
    dialogTitle: String,
    acceptButtonLabel: String,
    declineButtonLabel: String?,
    message: AlertMessage,
    activity: FragmentActivity,
    acceptEvent: EventTracker.Event,
    declineEvent: EventTracker.Event?,
    nextActivityIntent: Intent
  ) {
    val alert =
      AlertDialogFragment().apply {
        setAcceptButtonLabel(
          acceptButtonLabel
        )
      }

    // The flag is a bitmask of the buttons to show. A decline label gives BUTTON_ID_OK or
    // BUTTON_ID_CANCEL, i.e. two buttons. A null label gives BUTTON_ID_OK alone, and
    // setDeclineButtonLabel is never called.
    val buttonFlag: Int =
      declineButtonLabel?.let {
        alert.setDeclineButtonLabel(
          declineButtonLabel
        )

        AlertDialogFragment.BUTTON_ID_OK or
          AlertDialogFragment.BUTTON_ID_CANCEL
      } ?: AlertDialogFragment.BUTTON_ID_OK

    removeOldFragmentAndSetCurrentFragment(
      alert
    )
    // The new dialog is registered before it is shown, so the older action dialog is dismissed
    // first.
    alert.show(
      activity.supportFragmentManager,
      dialogTitle,
      message.message,
      buttonFlag
    )
    // Whichever button is tapped, the dialog closes and the message is marked notified. OK sends
    // the accept event and launches the intent. Any other button id sends the decline event, if
    // one was given. No further queued alert is shown from here.
    alert.clickListener = { dialog, buttonId ->
      dialog.dismiss()

      AlertDataSet.dataSet()
        .onNotified(message.id)

      when (buttonId) {
        AlertDialogFragment.BUTTON_ID_OK -> {
          acceptEvent.send()
          activity.startActivity(
            nextActivityIntent
          )
        }
        else -> {
          declineEvent?.send()
        }
      }
    }
  }

  private fun showMessageOnly(
    message: AlertMessage,
    activity: FragmentActivity,
    listener: Listener?,
    gaEvent: EventTracker.Event?,
    dialogTitle: String? = null
  ) {
    // This dialog is not stored in sFragment, so a later action dialog does not dismiss it.
    val alert = AlertDialogFragment()

    alert.show(
      activity.supportFragmentManager,
      dialogTitle ?: activity.resources.getString(
        R.string.message_dialog_title
      ),
      message.message,
      AlertDialogFragment.BUTTON_ID_OK
    )
    // The button id is ignored. The message is marked notified and the optional event is sent
    // before the home API call, so both happen even if the refresh fails.
    alert.clickListener = { dialog, _ ->
      AlertDataSet.dataSet()
        .onNotified(message.id)

      gaEvent?.send()
      APICommunicator.invokeHomeApi(
        {
          // This runs only after the home refresh succeeds, and it runs before dismissing, so the
          // next alert's dialog is requested while this one is still open.
          onCloseAlertDialog(
            activity,
            listener
          )
          dialog.dismiss()
        },
        {
          // On failure the dialog just closes. No next alert is shown and the listener is not
          // completed.
          dialog.dismiss()
        }
      )
    }
  }

  /**
   * Works like showMessageOnly, with two differences: no analytics event is sent, and the listener
   * is completed directly.
   */
  private fun showTabAddedAlert(
    message: AlertMessage,
    activity: FragmentActivity,
    listener: Listener?,
    dialogTitle: String? = null
  ) {
    val alert = AlertDialogFragment()

    alert.show(
      activity.supportFragmentManager,
      dialogTitle ?: activity.resources.getString(
        R.string.message_dialog_title
      ),
      message.message,
      AlertDialogFragment.BUTTON_ID_OK
    )
    alert.clickListener = { dialog, _ ->
      AlertDataSet.dataSet()
        .onNotified(message.id)

      APICommunicator.invokeHomeApi(
        {
          // The listener completes right after a successful refresh, even if more alerts are
          // pending. Null is then passed on, so onCloseAlertDialog cannot complete it a second
          // time.
          listener?.onComplete()
          onCloseAlertDialog(
            activity,
            null
          )
          dialog.dismiss()
        },
        {
          // On failure neither the listener nor any next alert is triggered.
          dialog.dismiss()
        }
      )
    }
  }
}
