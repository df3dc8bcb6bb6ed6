/*
 * Lets a signed-in user delete their account, but only after ticking an acceptance row and
 * confirming in a dialog. Tapping the row flips `accepted` through `setAccepted`, which also
 * enables the delete button. The button opens a Cancel/OK dialog, and OK sends the delete request
 * through `APICommunicator.switchAccountWithURL`. The lambda passed to that call opens a
 * completion dialog, whose OK opens `TopActivity` and closes this screen. A user who is not signed
 * in gets an OK-only dialog instead, which sends them to sign-in.
 */
package com.evvaren.instructionmanualapp.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.evvaren.instructionmanualapp.APICommunicator
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.TopActivity
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.dataset.SettingData

class CancelMembershipActivity: AppCompatActivity() {
	/**
	 * Mirrors the checkbox state; it is only written through setAccepted so the check image and
	 * both delete controls stay in step with it.
	 */
	private var accepted = false
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_cancel_membership)
		
		findViewById<LinearLayout>(R.id.acceptLayout).setOnClickListener {
			setAccepted(!accepted)
		}
		findViewById<Button>(R.id.deleteButton).setOnClickListener {
			onAccountDelete()
		}
		findViewById<ImageButton>(R.id.backButton).setOnClickListener {
			finish()
		}
		// The check image does not handle taps itself; toggling is done by the acceptLayout
		// listener.
		findViewById<ImageButton>(R.id.acceptCheckImageView).setClickable(false)
		
		// Starting unaccepted keeps the delete button disabled until the row is tapped once.
		setAccepted(false)	// initial state
		
		// Guests cannot delete an account; the dialog's only button replaces this screen with the
		// sign-in flow.
		if (!SettingData.sharedInstance().isSignedIn()) {
			val alertDialogFragment = AlertDialogFragment().apply {
				clickListener = fun(alert: AlertDialogFragment, buttonId: Int) {
					if (buttonId == AlertDialogFragment.BUTTON_ID_OK) {
						alert.dismiss()
						startActivity(AuthSelectActivity.newIntent(this@CancelMembershipActivity,
								action = AuthSelectActivity.Action.SIGNIN))
						finish()
					}
				}
			}
			alertDialogFragment.show(
					supportFragmentManager,
					applicationContext.resources.getString(R.string.message_dialog_title),
					applicationContext.resources.getString(R.string.settings_delete_account_in_guest_message),
					AlertDialogFragment.BUTTON_ID_OK)
		}
	}
	
	/**
	 * Updates the flag and all three views together, so there is one source for the
	 * enabled/selected state.
	 */
	private fun setAccepted(accepted: Boolean) {
		this.accepted = accepted
		findViewById<ImageButton>(R.id.acceptCheckImageView).isSelected = this.accepted
		findViewById<Button>(R.id.deleteButton).isEnabled = this.accepted
		findViewById<ImageButton>(R.id.imageDeleteButton).isSelected = this.accepted
	}
	
	fun onAccountDelete() {
		val alertDialogFragment = AlertDialogFragment().apply {
			setAcceptButtonLabel(this@CancelMembershipActivity.resources.getString(R.string.alelrtdialog_ok))
		}
		alertDialogFragment.show(
				supportFragmentManager,
				resources.getString(R.string.button_confirm),
				resources.getString(R.string.settings_delete_account_confirmation_verbose),
				AlertDialogFragment.BUTTON_ID_CANCEL or AlertDialogFragment.BUTTON_ID_OK)
		// Any button dismisses the dialog, and only OK goes on to the delete request.
		alertDialogFragment.clickListener = { alert, buttonId ->
			alertDialogFragment.dismiss()
			if (buttonId == AlertDialogFragment.BUTTON_ID_OK) {
				// Sends an empty Payload to the delete-account URL along with the unlink/delete
				// message string; the trailing lambda shows the completion dialog.
				APICommunicator.switchAccountWithURL(ApplicationData.sharedInstance().apiDeleteAccountUrl(),
					NetworkManager.Payload(),
					this@CancelMembershipActivity,
					applicationContext.resources.getString(R.string.account_unlink_or_delete_message),
					{
						showDialogDoneDelete()
					})
			}
		}
	}
	
	fun showDialogDoneDelete() {
		val alertDialogFragment = AlertDialogFragment().apply {
			setAcceptButtonLabel(this@CancelMembershipActivity.resources.getString(R.string.alelrtdialog_ok))
		}
		alertDialogFragment.show(
				supportFragmentManager,
				resources.getString(R.string.message_dialog_title),
				resources.getString(R.string.settings_delete_account_completed),
				AlertDialogFragment.BUTTON_ID_OK)
		alertDialogFragment.clickListener = { alert, buttonId ->
			alertDialogFragment.dismiss()
			if (buttonId == AlertDialogFragment.BUTTON_ID_OK) {
				// Finishing after starting TopActivity removes this screen from the back stack, so
				// Back cannot return to the deleted account's page.
				startActivity(TopActivity.newIntentToOpenOwned(this))
				finish()
			}
		}
	}
	
	companion object {
		/**
		 * The intent carries no extras, so the screen decides the signed-in case itself in
		 * onCreate.
		 */
		fun newIntent(context: Context): Intent {
			val intent = Intent(context, CancelMembershipActivity::class.java)
			return intent
		}
	}
}
