/*
 * Builds the About screen: a title, an inflated header, a group showing the app version text, and
 * a group whose item opens the terms of use. On every resume it attaches click listeners to the
 * title's left and right views. Those listeners feed a small tap history, and when the history
 * matches a fixed pattern a password dialog opens. A password accepted by ApplicationData sets
 * debugModeEnabled and starts DebugModeActivity. After that, any tap on either side goes straight
 * to the debug screen.
 */
package com.evvaren.instructionmanualapp.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.productcontent.WebContentActivity
import com.evvaren.instructionmanualapp.util.EventTracker

class AboutAppActivity : SettingsBaseActivity() {

    companion object {
        fun newIntent(context: Context): Intent {
            return Intent(context, AboutAppActivity::class.java)
        }
    }

    /**
     * Header placed at the top of the list. Each of the three constructors inflates
     * settings_aboutapp_header into this layout, so the view works whether it is built in code or
     * from XML.
     */
    class AboutAppHeaderView : LinearLayout {

        constructor(context: Context) : super(context) {
            LayoutInflater.from(context).inflate(R.layout.settings_aboutapp_header, this)
        }

        constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
            LayoutInflater.from(context).inflate(R.layout.settings_aboutapp_header, this)
        }

        constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
            LayoutInflater.from(context).inflate(R.layout.settings_aboutapp_header, this)
        }
    }

    /**
     * Becomes true only after a correct password. While it is true, onTap ignores the pattern and
     * opens the debug screen on any tap.
     */
    var debugModeEnabled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val title = resources.getString(R.string.settings_item_about_app)
        setTitle(title, false)

        addView(AboutAppHeaderView(applicationContext))

        val appVersionGroup = addGroup()
        // The version is a fixed literal passed as the item's value text. It is not read from
        // package info.
        appVersionGroup.addItem(getString(R.string.settings_item_version), "16.0.2024070801")

        addGroup().addItem(getString(R.string.settings_item_terms_of_service)) {
            onTermsOfUseClicked()
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so the click listeners are replaced and the tap history starts
        // empty again each time the screen returns.
        initDebugMode()
    }

    internal fun startDebugActivity() {
        startActivity(DebugModeActivity.newIntent(this))
    }

    private fun initDebugMode() {
        // Captured by the local onTap function, so the history persists across taps until
        // initDebugMode runs again.
        var history = ""
        fun onTap(pattern: String, input: String) {
            if (debugModeEnabled) {
                startDebugActivity()
                return
            }

            history += input
            // Keeps only the last pattern-length taps. With the 7-character pattern, an 8th tap
            // gives 8 characters, and drop(1) keeps the newest 7. A correct sequence is therefore
            // still recognised after stray taps.
            if (history.length > pattern.length) {
                history = history.drop(history.length - pattern.length)
            }
            if (history == pattern) {
                val dialog = AlertDialogFragment()
                // Starts with an empty field, and the password input type masks what is typed.
                dialog.editString = ""
                dialog.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                val title = resources.getString(R.string.debug_mode_dialog_title)
                dialog.show(supportFragmentManager,
                    title,
                    resources.getString(R.string.debug_mode_dialog_message),
                    AlertDialogFragment.BUTTON_ID_OK or AlertDialogFragment.BUTTON_ID_CANCEL)
                // Cancel only dismisses. On OK, a null edit string is checked as an empty string,
                // and the dialog is dismissed in either case.
                dialog.setClickListener { dialog: AlertDialogFragment, buttonId: Int ->
                    if (buttonId == AlertDialogFragment.BUTTON_ID_OK) {
                        val password = dialog.editString
                        if (ApplicationData.isDebugModePass(password ?: "")) {
                            debugModeEnabled = true
                            startDebugActivity()
                        } else {
                            showIncorrectPasswordDialog()
                        }
                    }
                    dialog.dismiss()
                }
            }
        }

        findViewById<View>(R.id.title_left).setOnClickListener {
            onTap("LLRRRRL", "L")
        }
        findViewById<View>(R.id.title_right).setOnClickListener {
            onTap("LLRRRRL", "R")
        }
    }

    /**
     * An OK-only dialog. Any button press just dismisses it, and the user can repeat the tap
     * pattern to try again.
     */
    internal fun showIncorrectPasswordDialog() {
        val dialog = AlertDialogFragment()
        dialog.setClickListener { _, _ ->
            dialog.dismiss()
        }
        val title2 = resources.getString(R.string.debug_mode_incorrect_password_dialog_title)
        dialog.show(supportFragmentManager,
            title2,
            resources.getString(R.string.debug_mode_incorrect_password_dialog_message),
            AlertDialogFragment.BUTTON_ID_OK)
    }

    private fun onTermsOfUseClicked() {
        val title = applicationContext.resources.getString(R.string.settings_terms_of_use)
        // The URL comes from ApplicationData. The tracking event is sent after the web screen is
        // started, tagged with the TORISETSU type.
        val uri = Uri.parse(ApplicationData.sharedInstance().supportTermsOfUseURL())
        startActivity(WebContentActivity.newIntent(applicationContext, uri, title))
        val e = EventTracker.Event.SettingsOpenTermsOfUse(EventTracker.TermsOfUseType.TORISETSU)
        e.send()
    }
}
