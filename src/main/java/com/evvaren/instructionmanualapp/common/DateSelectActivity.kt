/*
 * Shows a DatePicker seeded from a millisecond date extra and returns the chosen date as a result
 * extra. The value is held in _dateTime while the activity is open. The companion's newIntent and
 * getResult build the launch intent and read the result. Both use Long.MIN_VALUE as the "no date"
 * marker, which maps to and from a null SafeDate. Back and the return button both finish with
 * RESULT_OK and the current value. Delete resets the value to the marker first, so the caller
 * receives a null date.
 */
package com.evvaren.instructionmanualapp.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.SafeDate
import java.util.Calendar
import java.util.Date

/**
 * Lets the user pick a date and returns it to the caller.
 */
class DateSelectActivity : AppCompatActivity() {
    /**
     * Millisecond time that is sent back to the caller; it holds INVALID_DATE_TIME while no date
     * is chosen.
     */
    private var _dateTime: Long = INVALID_DATE_TIME
    private lateinit var _dateTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dateselect)
        _dateTextView = findViewById(R.id.dateTextView)

        val intent = this.intent
        intent.getStringExtra(EXTRA_TITLE)
        val iconResId = intent.getIntExtra(EXTRA_CAPTION_ICON, 0)
        val explanation = intent.getStringExtra(EXTRA_EXPLANATION) ?: ""
        val dateTime = intent.getLongExtra(EXTRA_DATE, INVALID_DATE_TIME)

        findViewById<ImageView>(R.id.guideImageView).setImageResource(iconResId)
        findViewById<TextView>(R.id.explanationTextView).text = explanation
        // Without an incoming date the picker opens on today's date, but _dateTime keeps the
        // marker. Returning without touching the picker therefore yields a null result.
        var date = Date()
        if (dateTime != INVALID_DATE_TIME){
            date = Date(dateTime)
            _dateTime = dateTime
            _dateTextView.text = ApplicationData.sharedInstance().dateFormatter(date)
        } else {
            _dateTextView.text = ""
        }

        val calendar = Calendar.getInstance()
        calendar.time = date
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        val datePicker = findViewById<DatePicker>(R.id.datePicker)
        // The listener runs on every picker change and keeps _dateTime and the label in step.
        datePicker.init(year, month, day) { _, year, month, day ->
            val newCalender = Calendar.getInstance()
            // Calendar.getInstance() starts at the current moment, so the stored time carries
            // today's time of day. The month is zero-based, matching Calendar.MONTH.
            newCalender.set(year, month, day)
            val newTime = newCalender.time
            _dateTime = newTime.time
            _dateTextView.text = ApplicationData.sharedInstance().dateFormatter(newTime)
        }
    }

    public override fun onResume() {
        super.onResume()
    }

    fun onReturnClicked(v: View?) {
        val resultIntent = Intent()
        resultIntent.putExtra(EXTRA_DATE, this._dateTime)
        // Always RESULT_OK, so a cancelled pick is told apart only by the date extra.
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    override fun onBackPressed() {
        onReturnClicked(null)
    }

    fun onDeleteClick(v: View) {
        // The marker is set before returning so that getResult turns it into a null date.
        _dateTime = INVALID_DATE_TIME
        _dateTextView.text = ""
        onReturnClicked(null)
    }

    /**
     * Holds the result of the DateSelectActivity passed to the caller.
     */
    class ActivityResult(val date: SafeDate?)

    companion object {
        private val TAG = "DateSelectActivity"

        private const val EXTRA_TITLE = "title"
        private const val EXTRA_CAPTION_ICON = "captionIcon"
        private const val EXTRA_EXPLANATION = "explanation"
        private const val EXTRA_DATE = "date"

        /**
         * Any real time equal to Long.MIN_VALUE would be read as "no date".
         */
        private const val INVALID_DATE_TIME = Long.MIN_VALUE

        /**
         * Creates an intent to be used to launch this activity.
         *
         * Note that the result of this activity will be of type `DateSelectActivity.ActivityResult` type.
         *
         */
        fun newIntent(context: Context, title: String, @DrawableRes captionIcon: Int = 0, explanation: String? = "", date: SafeDate? = null): Intent {
            val intent = Intent(context, DateSelectActivity::class.java)
            intent.putExtra(EXTRA_TITLE, title)
            intent.putExtra(EXTRA_CAPTION_ICON, captionIcon)
            intent.putExtra(EXTRA_EXPLANATION, explanation)
            // A null date is sent as the marker, which keeps the picker's starting value empty.
            intent.putExtra(EXTRA_DATE, date?.toLong() ?: INVALID_DATE_TIME)
            return intent
        }

        /**
         * Convenient method for the caller of the activity to parse the result data of this activity.
         */
        fun getResult(intent: Intent): ActivityResult {
            val dataLong = intent.getLongExtra(EXTRA_DATE, INVALID_DATE_TIME)
            // The marker becomes null; any other value is wrapped as a SafeDate.
            return ActivityResult(if(dataLong == INVALID_DATE_TIME) null else SafeDate(dataLong))
        }
    }
}
