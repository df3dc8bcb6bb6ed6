/*
 * Shows a modal dialog whose body is one of a single caption, a clickable list of captions, an
 * HTML page in a WebView, a line-selection row, or nothing. onCreateDialog picks the body from the
 * argument Bundle that one of the show methods stores. setButtonLabel maps a button bitmask to at
 * most one positive and one negative button, and clicks go to the OnClickListener as a button id,
 * or as BUTTON_ID_ITEMS combined with a list position. Labels, input type and editString are read
 * once in onCreateDialog, so they must be set before showing. A companion flag records whether an
 * instance currently has a view.
 */
package com.evvaren.instructionmanualapp.common

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.evvaren.instructionmanualapp.ApiCommunicationService
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.dataset.OwnershipDataSet
import com.evvaren.instructionmanualapp.util.Crypto

/**
 * Also registers itself as a DialogInterface.OnDismissListener so the dismiss callback can be
 * forwarded to a caller's lambda.
 */
class AlertDialogFragment : DialogFragment(), DialogInterface.OnDismissListener {

    interface PendingCallback {
        fun onPending()
    }

    /**
     * Wraps the lambda in a Listener and replaces any earlier one; it runs from onDismiss(dialog)
     * each time the dialog is dismissed.
     */
    fun setOnDismissListener(listener: () -> Unit) {
        mListener = object : Listener {
            override fun onDismiss() { listener() }
        }
    }

    /**
     * When non-null at creation, an editable field is shown prefilled with this text; an OK click
     * overwrites it with the typed text before the listener runs, so the listener can read the
     * user's input here.
     */
    var editString: String? = null
    private var mListener: Listener? = null

    override fun onDismiss(dialog: DialogInterface) {
        mListener?.onDismiss()
    }

    /**
     * Overrides for the bitmask's default texts; they change only the text, never which buttons
     * are visible.
     */
    private var _acceptButtonLabel: String? = null
    private var _declineButtonLabel: String? = null

    fun setAcceptButtonLabel(aButtonLabel: String) {
        _acceptButtonLabel = aButtonLabel
    }

    fun setDeclineButtonLabel(aButtonLabel: String) {
        _declineButtonLabel = aButtonLabel
    }

    /**
     * Applied to the edit field only when editString is non-null.
     */
    private var mInputType = InputType.TYPE_CLASS_TEXT

    fun setInputType(inputType: Int) {
        mInputType = inputType
    }

    /**
     * Leaves no_dimming unset, so HTML dialogs always dim what is behind them. If show throws
     * IllegalStateException, for example after the host state was saved, the error is printed and
     * the dialog is simply not shown.
     */
    fun showWeb(manager: FragmentManager, title: String,
                html: String, button: Int) {
        val args = Bundle()
        args.putString("title", title)
        args.putString("html", html)
        args.putInt("button", button)
        arguments = args
        try {
            show(manager, TAG)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    /**
     * A blank caption is stored as null, so "  " reaches none of the body branches and gives a
     * dialog with title and buttons only.
     */
    fun show(manager: FragmentManager, title: String,
             caption: String?, button: Int, noDimming: Boolean = false) {
        val args = Bundle()
        args.putString("title", title)
        args.putString("caption", if (caption.isNullOrBlank()) null else caption)
        args.putInt("button", button)
        args.putBoolean("no_dimming", noDimming)
        arguments = args
        try {
            show(manager, TAG)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    /**
     * List items report clicks but do not close the dialog; the listener must dismiss it.
     */
    fun show(manager: FragmentManager, title: String,
             captions: Array<String>, button: Int, noDimming: Boolean = false) {
        val args = Bundle()
        args.putString("title", title)
        args.putStringArray("captions", captions)
        args.putInt("button", button)
        args.putBoolean("no_dimming", noDimming)
        arguments = args
        try {
            show(manager, TAG)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    /**
     * Swallows IllegalStateException so a late dismiss does not crash the caller.
     */
    override fun dismiss() {
        try {
            super.dismiss()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Index 0 holds the positive (OK-side) button and index 1 the negative (cancel-side)
        // button, for both labels and ids.
        val buttons = arrayOfNulls<String>(2)
        val buttonIds = IntArray(2)
        val args = arguments

        val dialog = Dialog(requireContext())
        // requestFeature has to run before setContentView, because Android rejects window features
        // requested after content is added.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        // Transparent window background, so only the layout's own drawing is visible.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(0))
        if (args != null && args.getBoolean("no_dimming")) {
            dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        dialog.setContentView(R.layout.fragment_alertdialog)

        val aButton: Int = args?.getInt("button") ?: BUTTON_ID_NONE
        setButtonLabel(buttons, buttonIds, aButton)
        // If the bitmask gave no button for a side, its id stays BUTTON_ID_NONE and the button
        // remains hidden even with a custom label.
        if (_acceptButtonLabel != null) buttons[0] = _acceptButtonLabel
        if (_declineButtonLabel != null) buttons[1] = _declineButtonLabel

        val aTitle: String? = args?.getString("title")
        val aCaption: String? = args?.getString("caption")
        val aCaptions: Array<String>? = args?.getStringArray("captions")
        val aHtml: String? = args?.getString("html")
        // None of the show methods here store "line", so the line-select body appears only when
        // the caller puts that key in arguments itself.
        val aLine: String? = args?.getString("line")

        val titleTextView = dialog.findViewById<TextView>(R.id.titleTextView)
        val captionTextView = dialog.findViewById<TextView>(R.id.captionTextView)
        val listView: ListView =  dialog.findViewById(R.id.captionListView)
        val lineSelectLayout: LinearLayout = dialog.findViewById(R.id.line_select_layout)
        titleTextView.text = aTitle

        // Kept in a field so onActivityResult can update the shown line later.
        mLineTextView = dialog.findViewById(R.id.line_select_textview)
        mLineTextView!!.text = aLine
        val webView = dialog.findViewById<WebView>(R.id.webView)

        // The first non-null source wins, in this order: caption, captions, html, line. The branch
        // hides every other body view.
        if (aCaption != null) {
            captionTextView.text = aCaption
            listView.visibility = View.GONE
            webView.visibility = View.GONE
            lineSelectLayout.visibility = View.GONE
        } else if (aCaptions != null) {
            listView.adapter = ArrayAdapter<String>(requireContext(), R.layout.fragment_alertdialog_view, aCaptions)
            captionTextView.visibility = View.GONE
            webView.visibility = View.GONE
            lineSelectLayout.visibility = View.GONE
            // The listener receives the sign bit combined with the position; for example, position
            // 3 arrives as 0x80000003.
            listView.setOnItemClickListener { _, _, aPosition, _ ->
                _onClickListener?.onClick(this@AlertDialogFragment, BUTTON_ID_ITEMS or aPosition)
            }
        } else if (aHtml != null) {
            val settings = webView.settings
            settings.setUseWideViewPort(true)
            settings.setLoadWithOverviewMode(true)
            settings.setSupportZoom(false)
            settings.setJavaScriptEnabled(true)
            settings.setCacheMode(WebSettings.LOAD_DEFAULT)
            settings.setSaveFormData(true)
            settings.setBuiltInZoomControls(true)
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL)

            // Text zoom is a percentage, so 260 renders text at 2.6 times normal size; older APIs
            // fall back to the coarse LARGEST size.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                settings.setTextZoom(260)
            } else {
                settings.setTextSize(WebSettings.TextSize.LARGEST)
            }
            webView.setWebViewClient(MyWebViewClient())
            // The HTML is sent base64-encoded, so characters such as '#' or '%' are not read as
            // URL syntax by loadData.
            webView.loadData(Crypto.bytesToBase64(aHtml.toByteArray()), "text/html; charset=utf-8","base64");
            listView.visibility = View.GONE
            captionTextView.visibility = View.GONE
            lineSelectLayout.visibility = View.GONE
        } else if (aLine != null) {
            lineSelectLayout.setOnClickListener {
                context?.let { ctx ->
                    val title = this.resources.getString(R.string.line_select_title)
                    val hint = this.resources.getString(R.string.line_select_hint)
                    val currentLine = aLine
                    val defaultLine = OwnershipDataSet.dataSet().currentLines() as ArrayList<String>
                    this.startActivityForResult(
                            ValueInputActivity.newIntent(
                                    ctx,
                                    title,
                                    0,
                                    currentLine,
                                    hint,
                                    defaultLine),
                            REQUEST_CODE_LINE_SELECT)
                }
            }
            listView.visibility = View.GONE
            captionTextView.visibility = View.GONE
            webView.visibility = View.GONE
            lineSelectLayout.visibility = View.VISIBLE
        } else {
            listView.visibility = View.GONE
            captionTextView.visibility = View.GONE
            webView.visibility = View.GONE
            lineSelectLayout.visibility = View.GONE
        }

        val editText = dialog.findViewById<EditText>(R.id.editTextView)
        // The field only exists in the dialog when editString was set before creation.
        if (editString != null) {
            editText.setText(editString)
            editText.inputType = mInputType
            editText.setSelection(editString!!.length)
            editText.visibility = View.VISIBLE
            // The keyboard request is posted so it runs after the focus change has finished being
            // processed.
            editText.onFocusChangeListener = View.OnFocusChangeListener { view, aFocus ->
                view.post {
                    val manager = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
                }
            }
            editText.requestFocus()
        } else {
            editText.visibility = View.GONE
        }

        val cancelButton = dialog.findViewById<Button>(R.id.cancelButton)
        cancelButton.visibility = if (buttonIds[1] != BUTTON_ID_NONE) View.VISIBLE else View.GONE
        // Back presses and outside touches do not close the dialog; only a click listener that
        // calls dismiss does.
        isCancelable = false
        if (buttons[1] != null) {
            cancelButton.text = buttons[1]
        }
        // Reports the negative id but leaves the dialog open.
        cancelButton.setOnClickListener {
            _onClickListener?.onClick(this@AlertDialogFragment, buttonIds[1])
        }

        val okButton = dialog.findViewById<Button>(R.id.okButton)
        okButton.visibility = if (buttonIds[0] != BUTTON_ID_NONE) View.VISIBLE else View.GONE
        if (buttons[0] != null) {
            okButton.text = buttons[0]
        }
        okButton.setOnClickListener {
            // Without a listener the OK click does nothing, and editString is not updated either.
            _onClickListener?.let { listener ->
                if (editString != null)
                    editString = editText.text.toString()
                listener.onClick(this@AlertDialogFragment, buttonIds[0])
            }
        }
        // Shared by all instances through the companion object.
        isShow = true
        return dialog
    }

    /**
     * Last value returned by the line-select activity; it is "" when that activity gave a null
     * value.
     */
    var line: String = ""
        private set
    private var mLineTextView: TextView? = null

    /**
     * Only a RESULT_OK result carrying data changes line; an empty value shows the
     * line_default_value text instead.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            data?.let {
                line =  ValueInputActivity.getResult(data).value ?: ""

                mLineTextView!!.text = if (line.isNotEmpty()) line else {
                    this.resources.getString(R.string.line_default_value)
                }
            }
        }
    }

    /**
     * Clears the shared flag, so with two dialogs open, closing one makes isShow() false while the
     * other is still up.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        isShow = false
    }

    /**
     * Every link navigation is handed to an external ACTION_VIEW activity and also starts
     * ApiCommunicationService. Returning true stops the WebView from loading the URL itself.
     */
    inner class MyWebViewClient : BasicAuthWebViewClient() {

        @Override
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {

            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            context?.startActivity(intent)
            context?.startService(ApiCommunicationService.newIntent(context!!))

            return true
        }
    }

    /**
     * Returns this so it can be chained before a show call.
     */
    fun setClickListener(listener: (AlertDialogFragment, Int) -> Unit): AlertDialogFragment {
        _onClickListener = object : OnClickListener {
            override fun onClick(alert: AlertDialogFragment, buttonId: Int) {
                listener(alert, buttonId)
            }
        }
        return this
    }

    interface Listener {
        fun onDismiss()
    }

    interface OnClickListener {
        fun onClick(alert: AlertDialogFragment, buttonId: Int)
    }

    private var _onClickListener: OnClickListener? = null

    /**
     * The JvmName keeps this setter from clashing on the JVM with setClickListener, which has the
     * same parameter type. A non-null assignment installs the lambda through setClickListener.
     */
    var clickListener: ((AlertDialogFragment, Int) -> Unit)? = null
        @JvmName("assignClickListener") set(value) {
            field = value
            value?.let { setClickListener(it) }
        }

    /**
     * Positive side precedence is OK, YES, DELETE, EDIT, and negative side precedence is NO,
     * CANCEL. For example, 0x0D (OK, YES, CANCEL) gives OK and CANCEL, and YES is ignored. Labels
     * are null when no context is attached.
     */
    private fun setButtonLabel(aLabel: Array<String?>, aId: IntArray, aButton: Int) {
        var button = 0
        aLabel[0] = when {
            (aButton and BUTTON_ID_OK) != 0 -> {
                button = BUTTON_ID_OK
                context?.resources?.getString(R.string.button_ok)
            }
            (aButton and BUTTON_ID_YES) != 0 -> {
                button = BUTTON_ID_YES
                context?.resources?.getString(R.string.button_yes)
            }
            (aButton and BUTTON_ID_DELETE) != 0 -> {
                button = BUTTON_ID_DELETE
                context?.resources?.getString(R.string.button_delete)
            }
            (aButton and BUTTON_ID_EDIT) != 0 -> {
                button = BUTTON_ID_EDIT
                context?.resources?.getString(R.string.button_edit)
            }
            else -> {
                null
            }
        }
        aId[0] = button

        aLabel[1] = when {
            (aButton and BUTTON_ID_NO) != 0 -> {
                button = BUTTON_ID_NO
                context?.resources?.getString(R.string.button_no)
            }
            (aButton and BUTTON_ID_CANCEL) != 0 -> {
                button = BUTTON_ID_CANCEL
                context?.resources?.getString(R.string.button_cancel)
            }
            else -> {
                button = BUTTON_ID_NONE
                null
            }
        }
        aId[1] = button
    }

    companion object {
        private const val TAG = "AlertDialogFragment"

        /**
         * Each id is a distinct bit, so callers can combine them with or.
         */
        val BUTTON_ID_CANCEL = 0x01
        val BUTTON_ID_NO     = 0x02
        val BUTTON_ID_OK     = 0x04
        val BUTTON_ID_YES    = 0x08
        val BUTTON_ID_DELETE = 0x10
        val BUTTON_ID_EDIT   = 0x20

        val BUTTON_ID_NONE          = 0
        /**
         * The sign bit does not overlap any button bit or any list position below 2^31, so
         * receivers can tell item clicks from button clicks.
         */
        val BUTTON_ID_ITEMS: Int = 0x80000000.toInt()

        private var isShow = false
        fun isShow() = isShow

        private val REQUEST_CODE_LINE_SELECT = 1

        /**
         * OK first dismisses the dialog and then runs onDismiss; any other id is ignored.
         */
        fun showErrorDialog(
                manager: FragmentManager,
                title: String,
                error: NetworkManager.Error,
                onDismiss: (() -> Unit)?) {
            AlertDialogFragment()
                    .setClickListener { aDialog, aButton ->
                        when (aButton) {
                            BUTTON_ID_OK -> {
                                aDialog.dismiss()
                                onDismiss?.invoke()
                            }
                        }
                    }
                    .show(manager, title, error.message, BUTTON_ID_OK)
        }

        /**
         * Looks the dialog up by the shared TAG; returns null when none is currently added.
         */
        fun alertFragment(manager: FragmentManager): AlertDialogFragment? {
            return manager.findFragmentByTag(TAG) as AlertDialogFragment?
        }
    }

    /**
     * 警告表示するだけであること明確化するための補助メソッド
     */
    fun showMessageWithCloseButton(activity: FragmentActivity, message: String) {
        // Click handlers read the listener only when clicked, so setting it after show still takes
        // effect.
        show(
                activity.supportFragmentManager,
                activity.resources.getString(R.string.message_dialog_title),
                message,
                AlertDialogFragment.BUTTON_ID_OK)
        setClickListener { aDialog, aButton -> dismiss() }
    }

    /**
     * ペンディングされたときのダイアログを表示する.
     */
    fun showPendingDialog(activity: FragmentActivity, onPending: () -> Unit) {
        // Builds and shows a new instance instead of using this one, so the receiver's own state
        // is left untouched.
        AlertDialogFragment()
                .setClickListener { aDialog, aButton ->
                    when (aButton) {
                        BUTTON_ID_OK -> {
                            aDialog.dismiss()
                            onPending()
                        }
                    }
                }
                .show(
                        activity.supportFragmentManager,
                        activity.resources.getString(R.string.message_dialog_title),
                        activity.resources.getString(R.string.pending_message),
                        BUTTON_ID_OK)
    }
}
