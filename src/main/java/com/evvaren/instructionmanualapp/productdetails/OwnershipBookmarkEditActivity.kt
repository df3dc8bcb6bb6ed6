/*
 * Shows a form for editing a URL and title pair, which it receives as intent extras and returns as
 * an activity result. Callers build the launch intent with newIntent and read the reply with
 * getResult. When both incoming values are empty, the screen acts as an add form and the delete
 * button is disabled. Otherwise, delete asks for confirmation and, on yes, returns both values as
 * empty strings. Leaving through the return button or back returns whatever the fields hold, with
 * RESULT_OK.
 */
package com.evvaren.instructionmanualapp.productdetails

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.util.EventTracker

class OwnershipBookmarkEditActivity : EventTracker.GATrackingAppCompatActivity() {

    private lateinit var urlEditText: EditText
    private lateinit var titleEditText: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ownershipbookmarkedit)

        val intent = intent
        // The !! makes a launch without these extras throw, while newIntent always sets both.
        val url = intent.getStringExtra(EXTRA_URL)!!
        val title = intent.getStringExtra(EXTRA_TITLE)!!

        val titleLabel = findViewById<TextView>(R.id.titleLabel)
        val returnButton = findViewById<ImageButton>(R.id.returnButton)
        val deleteButton = findViewById<ImageButton>(R.id.deleteButton)
        val urlEditText = findViewById<EditText>(R.id.urlEditText)
        val titleEditText = findViewById<EditText>(R.id.titleEditText)
        // These are kept in fields so onBackPressed can read the text as it stands when the user
        // leaves.
        this.urlEditText = urlEditText
        this.titleEditText = titleEditText

        //proper message if the url and title is empty, that is to say, if the user wishes to make a new bookmark
        urlEditText.setText(url)
        titleEditText.setText(title)


        // A new entry needs both values empty: newIntent(ctx, "", "") shows the add label and
        // greys out delete, but a URL with an empty title still counts as existing.
        if (url.isEmpty() && title.isEmpty()) {
            titleLabel.text = applicationContext.resources.getString(R.string.ownership_bookmark_edit_add_bookmark)
            deleteButton.isEnabled = false
            deleteButton.setColorFilter(Color.rgb(101, 103, 120))
        } else {
            titleLabel.text = applicationContext.resources.getString(R.string.ownership_bookmark_edit_edit_bookmark)
            //deletion of an existing bookmark
            deleteButton.setOnClickListener {
                val dialog = AlertDialogFragment()
                dialog.setClickListener { alert, buttonId ->
                    alert.dismiss()
                    if (buttonId == AlertDialogFragment.BUTTON_ID_YES) {
                        // The empty pair is how the caller tells a deletion apart from an edit,
                        // and getResult reads it back unchanged.
                        intent.putExtra(EXTRA_URL, "")
                        intent.putExtra(EXTRA_TITLE, "")
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                }
                // The flags are combined with or so the dialog shows both the No and Yes buttons.
                dialog.show(supportFragmentManager, applicationContext.resources.getString(R.string.button_confirm),
                        applicationContext.resources.getString(R.string.ownership_nodes_edit_dialog_message),
                        AlertDialogFragment.BUTTON_ID_NO or AlertDialogFragment.BUTTON_ID_YES)
            }
        }

        //return, passing back the edited url and title
        returnButton.setOnClickListener { onBackPressed() }

    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Back and the return button both end here, so every exit except deletion returns the edited
     * text. An untouched add form therefore returns two empty strings, exactly like a delete.
     */
    override fun onBackPressed() {
        val intent = Intent()

        intent.putExtra(EXTRA_URL, urlEditText.text.toString())
        intent.putExtra(EXTRA_TITLE, titleEditText.text.toString())

        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    class ActivityResult(val url: String, val title: String)

    companion object {
        private const val TAG = "OwnershipBookmarkEditAct"

        private const val EXTRA_URL = "url"
        private const val EXTRA_TITLE = "title"

        fun newIntent(context: Context, url: String, title: String): Intent {
            val intent = Intent(context, OwnershipBookmarkEditActivity::class.java)

            intent.putExtra(EXTRA_URL, url)
            intent.putExtra(EXTRA_TITLE, title)

            return intent
        }

        fun getResult(intent: Intent): ActivityResult {
            // Missing extras fall back to empty strings, so a result without them reads the same
            // as a deletion.
            val url = intent.getStringExtra(EXTRA_URL) ?: ""
            val title = intent.getStringExtra(EXTRA_TITLE) ?: ""
            return ActivityResult(url, title)
        }
    }
}
