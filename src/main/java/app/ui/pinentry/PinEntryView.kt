/*
 * Builds a PIN entry screen that forwards every edit of the PIN field to the presenter and offers
 * a screen share choice and a camera share choice. Choosing one hides the keyboard, passes the
 * type and current PIN to the presenter, then opens a terms dialog whose buttons and cancel report
 * back to it. The PinView methods update button appearance, errors, the PIN text and the toolbar.
 * The presenter must be assigned before any input arrives, and the terms helper before a session
 * is chosen if the dialog should show body text.
 */
package app.ui.pinentry

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import app.remote.ShareType
import app.remote.session.clearNavigationIcon
import app.remote.session.setBackNavigationIcon
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.garvimex.sdk.support.R
import com.garvimex.sdk.support.remote.ui.ZaltaRoActivity
import com.garvimex.sdk.support.remote.ui.pinEntry.view.SessionTypeWidget
import support.pin.presenter.PinEntryContract
import support.pin.state.PinEntryViewState

class PinEntryView(context: Context): ConstraintLayout(context), PinView {

    private val pinInputLayout: TextInputLayout
    private val pinInputEditText: TextInputEditText
    /**
     * Must be set before the user types or taps; the text watcher and click listeners read it and
     * throw if it is still unset.
     */
    lateinit var presenter: PinEntryContract

    private val screenShareView: SessionTypeWidget
    private val cameraShareView: SessionTypeWidget

    /**
     * Optional; while null, the terms dialog body gets no text.
     */
    private var termsHelper: TermsOfServiceHelper? = null
    /**
     * Holds the most recently built terms dialog so dismissTermsDialog can close it; each new
     * dialog replaces the reference.
     */
    private var termsDialog: AlertDialog? = null


    init {
        // Inflates with this view as the root, so the findViewById calls below find children of
        // this view.
        View.inflate(context, R.layout.pin_entry_view, this)

        pinInputLayout = findViewById(R.id.pinInputEditTextLayout)
        pinInputEditText = findViewById(R.id.pinInputEditText)
        screenShareView = findViewById(R.id.screenShareView)
        cameraShareView = findViewById(R.id.cameraShareView)

        // Toolbar setup
        val zaltaRoActivity = context as? ZaltaRoActivity
        // The toolbar is only changed when the view is hosted by `ZaltaRoActivity`. Other
        // hosts skip this step.
        zaltaRoActivity?.toolbar?.let { toolbar ->
            toolbar.setBackNavigationIcon()
        }

        pinInputEditText.addTextChangedListener( object: TextWatcher {
            // Runs on every change with the whole current text, including changes made by
            // setPinText, so setting the text in code also calls submitPin.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                presenter.submitPin(s.toString())
            }

            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

        })

        // Button listeners

        screenShareView.setOnClickListener {
            val screenShare = ShareType.SCREEN_SHARE
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Hides the keyboard before the dialog opens so it does not stay over the dialog.
            imm.hideSoftInputFromWindow(pinInputEditText.windowToken, 0)
            // The presenter gets the session type and the PIN before the dialog opens, so it has
            // both before agreeSession or disagreeSession.
            presenter.selectSessionType(screenShare)
            presenter.confirmPin(screenShare, getPin())
            showTermsOfService(screenShare)
        }

        cameraShareView.setOnClickListener {
            val cameraShare = ShareType.CAMERA_SHARE
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(pinInputEditText.windowToken, 0)
            presenter.selectSessionType(cameraShare)
            presenter.confirmPin(cameraShare, getPin())
            showTermsOfService(cameraShare)
        }

    }


    private fun getPin(): String {
        return "${pinInputEditText.text}"
    }

    override fun setPinText(pin: String) {
        pinInputEditText.setText(pin)
    }

    fun setSpannableTosHelper(helper: TermsOfServiceHelper) {
        termsHelper = helper
    }

    override fun showViewState(viewState: PinEntryViewState) {
        // A null `isPinValid` is treated as invalid, so both session buttons look disabled.
        screenShareView.setEnabledAppearance(viewState.isPinValid ?: false)
        cameraShareView.setEnabledAppearance(viewState.isPinValid ?: false)
    }

    override fun showPinError(errorMessage: String) {
        pinInputLayout.error = errorMessage
    }

    override fun showErrorDialog(errorMessage: String) {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = layoutInflater.inflate(R.layout.error_dialog_modal, null)
        val dialogBody = dialogView.findViewById<TextView>(R.id.body)

        dialogBody.movementMethod = LinkMovementMethod.getInstance()
        dialogBody.text = errorMessage

        // Not cancelable, so a back press or outside tap does not close it; only the positive
        // button does.
        MaterialAlertDialogBuilder(context)
            .setView(dialogView)
            .setPositiveButton(R.string.pocket_geek_support_error_dialog_positive) { dialogInterface, _ ->
                dialogInterface.dismiss()
            }
            .setCancelable(false)
            .setTitle(R.string.pocket_geek_support_error_dialog_title)
            .create()
            ?.show()
    }

    override fun hideToolbar() {
        val zaltaRoActivity = context as? ZaltaRoActivity
        // Clears only the navigation icon, and only when the host activity is the type that
        // exposes this toolbar.
        zaltaRoActivity?.toolbar?.clearNavigationIcon()
    }

    override fun dismissTermsDialog() {
        termsDialog?.dismiss()
    }

    fun showTermsOfService(shareType: ShareType) {

        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = layoutInflater.inflate(R.layout.terms_of_service_modal, null)
        val dialogBody = dialogView.findViewById<TextView>(R.id.body)

        dialogBody.movementMethod = LinkMovementMethod.getInstance()
        // A new dialog is built on each call, with text made for the chosen share type.
        dialogBody.text = termsHelper?.buildTermsText(context, shareType)

        termsDialog = MaterialAlertDialogBuilder(context)
            .setView(dialogView)
            .setPositiveButton(R.string.pocket_geek_support_terms_of_service_agree) { _, _ ->
                presenter.agreeSession()
            }
            .setNegativeButton(R.string.pocket_geek_support_terms_of_service_disagree) { dialogInterface, _ ->
                presenter.disagreeSession()
                dialogInterface.dismiss()
            }
            .setOnCancelListener {
                presenter.cancelSession()
            }
            .setTitle(R.string.pocket_geek_support_terms_of_service)
            .create()
            .also { dialog ->
                dialog?.show()
            }

    }


}
