/*
 * Shows a one-choice list of string values and hands the chosen value back to the launching
 * screen. A caller builds the launch Intent with newIntent, which flattens a list of Item into
 * parallel value, label and icon arrays. onCreate rebuilds the items from those arrays, and
 * ListAdapter draws a caption image at position 0 followed by one row per item, ticking the row
 * whose value matches the initial value. Tapping a row or pressing back finishes with RESULT_OK
 * and the current value, which the caller reads with getResult.
 */
package com.evvaren.instructionmanualapp.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.evvaren.instructionmanualapp.R

class ValueSelectActivity : AppCompatActivity() {

    /**
     * value is what gets returned, label is the row text, and a resId of 0 hides the row icon.
     */
    class Item(var value: String, var label: String, var resId: Int = 0)
    /**
     * value is null when the result Intent carries no value extra.
     */
    class ActivityResult(var value: String?)

    /**
     * Index in items of the initial value, or -1 when nothing matches; only the check mark uses
     * it, and it is never updated because a tap finishes the screen at once.
     */
    private var valueIndex = 0
    private var value: String? = null
    private var items: Array<Item> = arrayOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_valueselect)

        val intent = intent
        val title = intent.getStringExtra(EXTRA_TITLE)
        val captionIcon = intent.getIntExtra(EXTRA_CAPTION_ICON, 0)

        val values = intent.getStringArrayExtra(EXTRA_VALUES)!!
        val labels = intent.getStringArrayExtra(EXTRA_LABELS)!!
        val resIds = intent.getIntArrayExtra(EXTRA_RESIDS)!!
        // For example, values ["a","b"], labels ["A","B"] and resIds [0,5] give Item("a","A",0)
        // and Item("b","B",5).
        items = Array(values.size) { i -> Item(values[i], labels[i], resIds[i]) }
        value = intent.getStringExtra(EXTRA_VALUE)

        findViewById<TextView>(R.id.titleLabel).text = title

        val listView: ListView = findViewById(R.id.listView)
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        listView.adapter = ListAdapter(this@ValueSelectActivity, captionIcon)
        listView.setOnItemClickListener { _, _, _index, _ ->
            // Position 0 is the caption row, not a selectable item
            if (_index == 0) return@setOnItemClickListener

            // The list is shifted by the caption row, so tapping position 2 selects items[1].
            val index = _index - 1
            value = items[index].value
            onReturnClicked(null)
        }

        // No row gets a check when value is null or matches no item.
        valueIndex = indexAtValue(value)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Always reports RESULT_OK, so a caller can only tell a cancel apart by the value being
     * unchanged.
     */
    fun onReturnClicked(view: View?) {
        val intent = Intent()
        intent.putExtra(EXTRA_VALUE, value)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Back also returns the current value, which is still the value passed in at launch.
     */
    override fun onBackPressed() {
        onReturnClicked(null)
    }

    // Position 0 shows the caption icon; items start at position 1
    private inner class ListAdapter internal constructor(private val context: Context, private val captionIcon: Int) :
        BaseAdapter() {

        override fun getCount(): Int {
            // One extra row for the caption image.
            return items.size + 1
        }

        override fun getItem(position: Int): Any {
            // Valid only for item rows; position 0 would read index -1 and throw.
            return items[position - 1]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getViewTypeCount(): Int {
            return 2
        }

        override fun getItemViewType(position: Int): Int {
            // Two view types keep recycled caption views and item views from being swapped.
            return if (position == 0) VIEW_TYPE_IMAGE_VIEW else VIEW_TYPE_LINEAR_LAYOUT
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            var view: View? = convertView
            val type = getItemViewType(position)
            if (type == VIEW_TYPE_IMAGE_VIEW) {
                view = if (convertView is ImageView) {
                    convertView
                } else {
                    LayoutInflater.from(context).inflate(R.layout.valueselect_guide, null) as ImageView
                }
                (view as ImageView).setImageResource(captionIcon)
            }
            else if (type == VIEW_TYPE_LINEAR_LAYOUT) {
                val index = position - 1
                val record = items[index]
                view = if (convertView is LinearLayout) {
                    convertView
                } else {
                    LayoutInflater.from(context).inflate(R.layout.valueselect_item, null) as LinearLayout
                }
                val iconImageView = view.findViewById<ImageView>(R.id.iconImageView)
                iconImageView.setImageResource(record.resId)
                iconImageView.visibility = if (record.resId != 0) View.VISIBLE else View.GONE

                val itemTextView = view.findViewById<TextView>(R.id.itemTextView)
                itemTextView.text = record.label

                val checkImageView = view.findViewById<ImageView>(R.id.checkImageView)
                // INVISIBLE rather than GONE keeps the space for the mark, so rows keep the same
                // layout whether or not they are ticked.
                checkImageView.visibility = if (index != valueIndex) View.INVISIBLE else View.VISIBLE
            }
            return view
        }
    }

    /**
     * Linear search where the first match wins on duplicate values; a null argument never matches
     * because item values are non-null.
     */
    private fun indexAtValue(aValue: String?): Int {
        for (i in items.indices) {
            if (aValue == items[i].value) {
                return i
            }
        }
        return -1
    }

    companion object {
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_CAPTION_ICON = "captionIcon"
        private const val EXTRA_VALUES = "values"
        private const val EXTRA_LABELS = "labels"
        private const val EXTRA_RESIDS = "resids"
        private const val EXTRA_VALUE = "value"

        private const val TAG = "ValueSelectActivity"
        private const val VIEW_TYPE_IMAGE_VIEW = 0
        private const val VIEW_TYPE_LINEAR_LAYOUT = 1

        /**
         * The three arrays are built from the same list, so they have equal length as onCreate
         * requires.
         */
        fun newIntent(context: Context, title: String, captionIcon: Int = 0, items: List<Item>, value: String? = null): Intent {
            val intent = Intent(context, ValueSelectActivity::class.java)
            intent.putExtra(EXTRA_TITLE, title)
            intent.putExtra(EXTRA_CAPTION_ICON, captionIcon)
            intent.putExtra(EXTRA_VALUES, items.map { it.value }.toTypedArray())
            intent.putExtra(EXTRA_LABELS, items.map { it.label }.toTypedArray())
            intent.putExtra(EXTRA_RESIDS, items.map { it.resId }.toIntArray())
            intent.putExtra(EXTRA_VALUE, value)
            return intent
        }

        /**
         * Reads the Intent handed back by this screen's setResult.
         */
        fun getResult(intent: Intent): ActivityResult {
            return ActivityResult(intent.getStringExtra(EXTRA_VALUE))
        }
    }
}
