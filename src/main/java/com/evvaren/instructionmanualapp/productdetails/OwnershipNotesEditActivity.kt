/*
 * Edits the free-text note of one ownership record, which arrives and leaves as a JSON string
 * under the same extra key. onCreate parses the ownership, fills the editor and sets the delete
 * button's state. It also starts a timer whose background task calls saveIfEdited once a text
 * change has stamped lastEditedAt. The return action, the back key and a confirmed delete all end
 * in onReturnClicked, which saves one last time, sends an analytics event, stops the timer and
 * returns the updated ownership as the activity result.
 */
package com.evvaren.instructionmanualapp.productdetails

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.SafeJSONObject
import com.evvaren.instructionmanualapp.common.AlertDialogFragment
import com.evvaren.instructionmanualapp.dataset.OwnershipDataSet
import com.evvaren.instructionmanualapp.model.Ownership
import com.evvaren.instructionmanualapp.util.EventTracker
import java.util.Date
import java.util.Timer
import java.util.TimerTask

class OwnershipNotesEditActivity : EventTracker.GATrackingAppCompatActivity() {
    private var editText: EditText? = null
    private var placeholderLabel: TextView? = null
    private var deleteButton: ImageButton? = null
    /**
     * Started in onCreate, and cancelled both in onReturnClicked and in onDestroy.
     */
    private var autoSaveTimer: Timer? = null
    /**
     * Time of the latest unsaved edit, where null means nothing is pending. The text watcher sets
     * it and the timer task clears it after saving.
     */
    private var lastEditedAt: Date? = null
    /**
     * Replaced by the object that the data set returns after each save, so later comparisons and
     * the result use the stored note.
     */
    private lateinit var ownership: Ownership

    /**
     * Wraps the ownership that getResult parses from a returned intent.
     */
    class ActivityResult(val ownership: Ownership)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ownershipnotesedit)

        editText = findViewById(R.id.editText) as EditText
        placeholderLabel = findViewById(R.id.placeholderLabel) as TextView
        deleteButton = findViewById(R.id.deleteButton) as ImageButton

        val intent = getIntent()
        val ownershipJson =  intent.getStringExtra(EXTRA_OWNERSHIP)!!
        ownership = Ownership(SafeJSONObject(ownershipJson))

        /**
         * The button starts disabled and dimmed. It turns enabled and white only when a note
         * already exists or the user edits the text.
         */
        deleteButton!!.setEnabled(false)
        deleteButton!!.setColorFilter(Color.rgb(0x65, 0x67, 0x78))
        var notes = ownership.note
        if (notes == null) {
            notes = ""
        }
        /**
         * A null note counts as empty, so only a non-empty note hides the placeholder and fills
         * the editor.
         */
        if (notes.length != 0) {
            placeholderLabel!!.setVisibility(View.GONE)
            editText!!.setText(notes)
            deleteButton!!.setEnabled(true)
            deleteButton!!.setColorFilter(Color.WHITE)
        }
        /**
         * The watcher is added after the initial setText, so loading the stored note is not
         * counted as an edit.
         */
        editText!!.addTextChangedListener(object : TextWatcher {
            public override fun afterTextChanged(s: Editable) {
                placeholderLabel!!.setVisibility(View.GONE)
                deleteButton!!.setEnabled(true)
                deleteButton!!.setColorFilter(Color.WHITE)
                lastEditedAt = Date()
            }

            public override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            public override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)

        lastEditedAt = null
        autoSaveTimer = Timer()
        // Checks every second whether a pending edit should be saved
        autoSaveTimer!!.schedule(object : TimerTask() {
            public override fun run() {
                lastEditedAt?.run {
                    val nowDate = Date()
                    val now = nowDate.getTime()
                    // Both values are in milliseconds, so with the one-second period any edit
                    // stamped before the current tick passes this check and is saved on that tick.
                    val diff = now - getTime()
                    if (diff >= 5) {
                        saveIfEdited()
                        lastEditedAt = null
                    }
                }
            }
        }, 1000, 1000)
    }

    public override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        autoSaveTimer?.cancel()
        super.onDestroy()
    }

    /**
     * Compares the editor text with the stored note, treating null as "". An unchanged note makes
     * no data-set call.
     */
    private fun saveIfEdited() {
        var oldNotes = ownership.note
        if (oldNotes == null) {
            oldNotes = ""
        }
        val newNotes = editText!!.getText().toString()
        if (oldNotes != newNotes) {
            val dataSet = OwnershipDataSet.dataSet()
            ownership = dataSet.updateOwnershipWithString(ownership, "note", newNotes)
        }
    }

    fun onReturnClicked(v: View?) {
        saveIfEdited()
        var notes = ownership.note
        if (notes == null) {
            notes = ""
        }
        // After the save, an empty note sends the removal event and any other text sends the set
        // event, both keyed by product id.
        if (notes == "") {
            EventTracker.Event.OwnershipsRemoveNotes(ownership.productId).send()
        } else {
            EventTracker.Event.OwnershipsSetNotes(ownership.productId).send()
        }

        autoSaveTimer!!.cancel()
        val resultData = Intent()
        // The same "ownership" key that getResult reads through EXTRA_OWNERSHIP.
        resultData.putExtra("ownership", SafeJSONObject.Builder(ownership.json).toString())
        setResult(RESULT_OK, resultData)
        finish()
    }

    public override fun onBackPressed() {
        onReturnClicked(null)
    }

    fun onDeleteClicked(v: View) {
        val alert = AlertDialogFragment()
        alert.setClickListener { alert, buttonId ->
            alert.dismiss()
            if (buttonId == AlertDialogFragment.BUTTON_ID_YES) {
                // Clearing the text makes the next save store an empty note, so onReturnClicked
                // sends the removal event.
                editText!!.setText("")
                onReturnClicked(null)
            }
        }
        alert.show(supportFragmentManager, applicationContext.resources.getString(R.string.button_confirm), applicationContext.resources.getString(R.string.ownership_nodes_edit_dialog_message),
                AlertDialogFragment.BUTTON_ID_YES or AlertDialogFragment.BUTTON_ID_NO)
    }

    companion object {
        private const val EXTRA_OWNERSHIP = "ownership"
        private const val TAG = "OwnershipNotesEditLAct"

        fun newIntent(context: Context, ownership: Ownership): Intent {
            val intent = Intent(context, OwnershipNotesEditActivity::class.java)
            // The literal equals EXTRA_OWNERSHIP, and onCreate reads it with a non-null assertion,
            // so every launch must carry this extra.
            intent.putExtra("ownership", SafeJSONObject.Builder(ownership.json).toString())
            return intent
        }

        fun getResult(intent: Intent): ActivityResult {
            val ownershipJson =  intent.getStringExtra(EXTRA_OWNERSHIP)!!
            val ownership = Ownership(SafeJSONObject(ownershipJson))
            return ActivityResult(ownership)
        }
    }
}
