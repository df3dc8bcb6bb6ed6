/*
 * Walks the user through a list of terms of use one at a time: it fetches each document from the
 * network, shows it in a WebView, and requires the accept checkbox before the done button moves
 * on. The list arrives as a JSON string extra, and currentTermsOfUse indexes into it.
 * agreeWithTermsOfUse advances that index and either loads the next document or, after the last
 * one, returns the whole list as a JSON result extra, with versions filled in from the responses.
 * Launcher and the companion show function register the result callback and build the launch
 * intent, so callers receive the agreed list.
 */
package com.evvaren.instructionmanualapp.settings

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.NetworkManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.SafeJSONArray
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.model.TermsOfUse
import com.evvaren.instructionmanualapp.util.Crypto
import com.evvaren.instructionmanualapp.util.EventTracker

class GenericTermsOfUseActivity: EventTracker.GATrackingAppCompatActivity() {
    /**
     * Filled in onCreate from the "terms_of_uses" extra; each entry's version is overwritten when
     * its document's response arrives.
     */
    private var termsOfUses = listOf<TermsOfUse>()

    /**
     * Index of the document on screen; it reaches termsOfUses.size only just before the activity
     * finishes.
     */
    private var currentTermsOfUse = 0
    private var accepted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_generic_terms_of_use)

        // The extra must be present, or the !! throws. It must also hold at least one entry,
        // because loadTermsOfUse reads index 0 straight away.
        termsOfUses = SafeJSONArray(intent.getStringExtra("terms_of_uses")!!).toList { TermsOfUse(it) }
        val message = intent.getStringExtra("message")
        val showBackButton = intent.getBooleanExtra("show_backbutton", true)

        findViewById<TextView>(R.id.messageText).text = message

        val backButton = findViewById<ImageButton>(R.id.backButton)
        if (showBackButton) {
            backButton.visibility = View.VISIBLE
            backButton.setOnClickListener { finish() }
        } else {
            backButton.visibility = View.INVISIBLE
        }

        // Tapping the frame toggles acceptance, and the done button ignores taps until acceptance
        // is on.
        findViewById<View>(R.id.acceptFrame).setOnClickListener { setAccepted(!accepted) }
        findViewById<TextView>(R.id.doneButton).setOnClickListener {
            if (accepted) {
                agreeWithTermsOfUse()
            }
        }

        loadTermsOfUse()
    }

    private fun loadTermsOfUse() {
        // Clears the checkbox so each document has to be accepted on its own.
        setAccepted(false)

        val payload = NetworkManager.Payload()
        // Captures the index this request is for, so the callback can tell whether its response is
        // stale.
        val index = currentTermsOfUse

        NetworkManager.getRequestWithURL(ApplicationData.sharedInstance().apiClientsTermsOfUseURL(termsOfUses[currentTermsOfUse].type), payload) { response ->
            if (response.ok()) {
                val json = response.resultAsJson
                 if (json != null) {
                     // The version is stored even if the user has already moved on, so the
                     // returned list carries it.
                     termsOfUses[index].version = json.getStringOrBlank("version")
                     // Once the user has advanced, a late response only updates the version and
                     // does not replace the newer page.
                     if (index != currentTermsOfUse) return@getRequestWithURL

                     var body = json.getStringOrBlank("body")

                     // Non-HTML bodies are escaped and wrapped in a pre-wrap block, so plain text
                     // keeps its line breaks and any markup characters show literally.
                     if (json.getStringOrBlank("content_type") != "html") {
                         body =
                             "<pre style=\"white-space: pre-wrap;\">${TextUtils.htmlEncode(body)}</pre>"
                     }
                     findViewById<WebView>(R.id.bodyHtmlView).apply {
                         settings.defaultFontSize = 12
                         settings.defaultFixedFontSize = 12
                         // Base64 encoding stops characters such as '#' or '%' in the body from
                         // being read as URL syntax by loadData.
                         loadData(
                             Crypto.bytesToBase64(body.toByteArray()),
                             "text/html; charset=utf-8",
                             "base64"
                         )
                     }

                     var title = resources.getString(R.string.generic_terms_of_use_title)
                     // The counter shows only for two or more documents; for example, the second
                     // of three reads "(2/3)".
                     if (termsOfUses.size >= 2) {
                         title += " (${currentTermsOfUse + 1}/${termsOfUses.size})"
                     }
                     findViewById<TextView>(R.id.titleLabel).text = title
                 }
            } else {
                // On any failed request, pressing OK finishes the activity without setting a
                // result, so the Launcher callback is not called.
                AlertDialogFragment().apply {
                    show(supportFragmentManager,
                        this@GenericTermsOfUseActivity.resources.getString(R.string.dialog_title_error),
                        response.error.message,
                        AlertDialogFragment.BUTTON_ID_OK)
                    setClickListener { _, _ ->
                        finish()
                    }
                }
            }
        }
    }

    /**
     * Keeps the flag, the checkbox image and the done button colours in step.
     */
    private fun setAccepted(b: Boolean) {
        accepted = b
        findViewById<ImageView>(R.id.acceptCheckImageView).setImageResource(if (accepted) R.drawable.common_check_button_highlight_terms else R.drawable.common_check_button_terms)
        findViewById<TextView>(R.id.doneButton).setBackgroundColor(if (accepted) resources.getColor(R.color.generic_termsofuse_button) else Color.WHITE)
        findViewById<TextView>(R.id.doneButton).setTextColor(if (accepted) Color.WHITE else Color.DKGRAY)
    }

    private fun agreeWithTermsOfUse() {
        // The increment happens before the check, so after the last document the index equals the
        // list size.
        currentTermsOfUse +=1

        if (currentTermsOfUse == termsOfUses.size)
        {
            // Sends one tracking event per document, each with the version taken from its own
            // response.
            termsOfUses.forEach { EventTracker.Event.AccountsAgreeTermsOfUse(it.type, it.version).send() }
            Intent().apply {
                putExtra("agreed_terms_of_uses", SafeJSONArray.Builder().putIter(termsOfUses) { it.json }.toString())
                setResult(RESULT_OK, this)
            }
            finish()
        } else {
            loadTermsOfUse()
        }
    }

    /**
     * The callback runs only for RESULT_OK with the "agreed_terms_of_uses" extra present; the JSON
     * array written in agreeWithTermsOfUse is parsed back into TermsOfUse objects.
     */
    private class Launcher(private val activity: ComponentActivity, private val callback: (List<TermsOfUse>) -> Unit) {
        private val getContent = activity.activityResultRegistry.register(REGISTRY_KEY, ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == RESULT_OK) {
                it.data?.getStringExtra("agreed_terms_of_uses")?.let { agreedTermsOfUsesJSON ->
                    callback(SafeJSONArray(agreedTermsOfUsesJSON).toList { json -> TermsOfUse(json) })
                }
            }
        }

        fun launch(requiredTermsOfUses: List<TermsOfUse>, message: String, showBackButton: Boolean) {
            getContent.launch(Intent(activity, GenericTermsOfUseActivity::class.java).apply {
                // The list travels as a JSON string, which onCreate parses back into TermsOfUse
                // objects.
                putExtra("terms_of_uses", SafeJSONArray.Builder().putIter(requiredTermsOfUses) {it.json}.toString())
                putExtra("message", message)
                putExtra("show_backbutton", showBackButton)
            })
        }

        private companion object {
            private const val REGISTRY_KEY = "GenericTermsOfUses"
        }
    }

    class ActivityResult(val agreedTermsOfUses: List<TermsOfUse>)

    companion object {
        /**
         * Each call creates a new Launcher and launches it at once.
         */
        fun show(activity: ComponentActivity, requiredTermsOfUses: List<TermsOfUse>, message: String, showBackButton: Boolean = true, callback: (List<TermsOfUse>) -> Unit) {
            Launcher(activity, callback).launch(requiredTermsOfUses, message, showBackButton)
        }
    }
}
