/*
 * Builds a settings screen in code: a title bar, then groups of rows added one by one into a body
 * container, where every row kind (text, switch or choice) inflates the same item layout and shows
 * only its part by toggling child visibility. Choice rows added through addGroup's groups are
 * registered with the activity in order and linked through next. Clicking one opens the choice
 * area with a single-choice list, and the bottom button walks the chain until the last row's Done
 * calls onDoneClicked. onCreate must run before any add method, since they all write into
 * bodyRoot, and removeAllViews resets both the body and the chain.
 */
package com.evvaren.instructionmanualapp.settings

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.model.ChoiceItem
import com.evvaren.instructionmanualapp.util.EventTracker

/**
 * Subclasses call setTitle and the add methods after super.onCreate, and override onDoneClicked to
 * act when the last choice row is confirmed.
 */
open class SettingsBaseActivity : EventTracker.GATrackingAppCompatActivity() {

    /**
     * A row with a label and an optional text; the arrow and the tappable background appear only
     * once a non-null click listener is set.
     */
    class ItemView : LinearLayout {

        internal constructor(context: Context) : super(context) { }
        internal constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
        internal constructor(context: Context, attrs: AttributeSet?, defaultStyle: Int) : super(context, attrs, defaultStyle)

        init {
            LayoutInflater.from(getContext()).inflate(R.layout.settings_item, this)
            findViewById<View>(R.id.imageArrow).visibility = View.GONE
        }

        var label: CharSequence
            get() = findViewById<TextView>(R.id.labelView).text
            set(text) { findViewById<TextView>(R.id.labelView).text = text }

        /**
         * Setting text also shows the text view and hides the switch, since all rows share one
         * layout.
         */
        var text: CharSequence
            get() = findViewById<TextView>(R.id.textView).text
            set(text) {
                findViewById<View>(R.id.textView).visibility = View.VISIBLE
                findViewById<View>(R.id.toggleSwitch).visibility = View.GONE
                findViewById<TextView>(R.id.textView).text = text
            }

        /**
         * A null listener leaves the arrow and background as they are; it does not hide an arrow
         * shown by an earlier non-null listener.
         */
        override fun setOnClickListener(l: View.OnClickListener?) {
            super.setOnClickListener(l)
            if (l != null) {
                findViewById<View>(R.id.tapArea).setBackgroundResource(R.drawable.settings_background)
                findViewById<View>(R.id.imageArrow).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Row whose text shows the display form of its current value; it always gets the tappable
     * background because the activity attaches a click listener when the row is registered.
     */
    class ChoiceView : LinearLayout {

        internal constructor(context: Context) : super(context) { }
        internal constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
        internal constructor(context: Context, attrs: AttributeSet?, defaultStyle: Int) : super(context, attrs, defaultStyle)

        init {
            LayoutInflater.from(getContext()).inflate(R.layout.settings_item, this)

            findViewById<View>(R.id.imageArrow).visibility = View.GONE

            findViewById<View>(R.id.textView).visibility = View.VISIBLE
            findViewById<View>(R.id.toggleSwitch).visibility = View.GONE

            findViewById<View>(R.id.tapArea).setBackgroundResource(R.drawable.settings_background)
        }

        var label: CharSequence
            get() = findViewById<TextView>(R.id.labelView).text
            set(text) { findViewById<TextView>(R.id.labelView).text = text }

        /**
         * Must be set before value for the text to be mapped; replacing it later does not refresh
         * the text until value is assigned again, which updateChoiceView does.
         */
        var choices: List<ChoiceItem> = listOf()

        /**
         * The shown text comes from the first choice whose value equals the new value, via its
         * displayValue; when nothing matches, or choices is empty, the raw value itself is shown.
         */
        var value: CharSequence = ""
            set(text) {
                field = text
                for (item in choices) {
                    if (item.value == text) {
                        findViewById<TextView>(R.id.textView).text = item.displayValue
                        return
                    }
                }
                findViewById<TextView>(R.id.textView).text = text
            }
        /**
         * Set to true once the user picks from the list, so updateChoiceView keeps that pick
         * instead of overwriting it with a new default.
         */
        var changed: Boolean = false
        /**
         * The choice row registered right after this one, or null for the last; maintained by
         * appendChoiceView.
         */
        var next: ChoiceView? = null
    }

    /**
     * Row showing a label and a switch, with the text view and arrow hidden.
     */
    class SwitchView : LinearLayout {

        internal constructor(context: Context) : super(context) { }
        internal constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
        internal constructor(context: Context, attrs: AttributeSet?, defaultStyle: Int) : super(context, attrs, defaultStyle)

        init {
            LayoutInflater.from(getContext()).inflate(R.layout.settings_item, this)
            findViewById<View>(R.id.imageArrow).visibility = View.GONE
            findViewById<View>(R.id.textView).visibility = View.GONE
            findViewById<View>(R.id.toggleSwitch).visibility = View.VISIBLE
        }

        var label: CharSequence
            get() = findViewById<TextView>(R.id.labelView).text
            set(text) { findViewById<TextView>(R.id.labelView).text = text }

        /**
         * Replaces any earlier listener; the callback receives the switch itself, not this row.
         */
        fun setOnCheckedListener(onCheckedListener: ((buttonView: CompoundButton, isChecked: Boolean) -> Unit)) {
            findViewById<Switch>(R.id.toggleSwitch).setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
                onCheckedListener(buttonView, isChecked)
            }
        }

        /**
         * addSwitch calls this before attaching the listener, so the initial state does not fire
         * the callback.
         */
        fun setChecked(checked: Boolean) {
            findViewById<Switch>(R.id.toggleSwitch).isChecked = checked
        }
    }

    /**
     * A card with a header, an optional description and its rows stacked in groupRoot.
     */
    class GroupView : LinearLayout {
        /**
         * Called for each choice row added through addChoice, so the owner can chain and wire the
         * row.
         */
        val appendChoiceView: (ChoiceView) -> Unit

        internal constructor(context: Context, appendChoiceView: (ChoiceView) -> Unit) : super(context) {
            this.appendChoiceView = appendChoiceView
            LayoutInflater.from(getContext()).inflate(R.layout.settings_group, this)
        }

        /**
         * A null title hides the header; an empty string keeps it visible.
         */
        var title : CharSequence?
            get() = findViewById<TextView>(R.id.groupHeader).text
            set(text) {
                findViewById<TextView>(R.id.groupHeader).apply {
                    this.text = text
                    this.visibility = if (text != null)
                        View.VISIBLE
                    else
                        View.GONE
                }
            }

        /**
         * The description is shown only when non-blank, and then the header turns bold; clearing
         * it later hides the description but leaves the header bold.
         */
        var description : CharSequence?
            get() = findViewById<TextView>(R.id.descriptionLabel).text
            set(text) {
                findViewById<TextView>(R.id.descriptionLabel).apply {
                    this.text = text
                    if (text != null && !text.isNullOrBlank()) {
                        this.visibility = View.VISIBLE
                        this@GroupView.findViewById<TextView>(R.id.groupHeader).typeface = Typeface.DEFAULT_BOLD
                    } else
                        this.visibility = View.GONE
                }
            }

        fun addItem(
            label: CharSequence,
            text: CharSequence?,
            onClickListener: ((view: View) -> Unit)? = null
        ): ItemView {
            return ItemView(getContext()).apply {
                this.label = label
                if (text != null) {
                    this.text = text
                }
                // A null onClickListener passes null through, so the row keeps its untappable look
                // without an arrow.
                setOnClickListener(onClickListener?.let { View.OnClickListener { view ->
                    onClickListener(view)
                }})
                // Rows are appended in call order, and the border colour is set again on every
                // add.
                this@GroupView.findViewById<LinearLayout>(R.id.groupRoot).addView(this)
                this@GroupView.findViewById<LinearLayout>(R.id.groupRoot).setBackgroundResource(R.color.settings_border_color)
            }
        }

        fun addItem(
            label: CharSequence,
            onClickListener: ((view: View) -> Unit)?
        ): ItemView {
            // No text is assigned, so the text view keeps whatever the inflated layout gives it.
            return addItem(label, null, onClickListener)
        }

        fun addChoice(
            label: CharSequence,
            value: CharSequence,
            choices: List<ChoiceItem>
        ): ChoiceView {
            // Choices are set before value so the display text is mapped, and the row is
            // registered before being added so its click listener and chain link exist from the
            // start.
            return ChoiceView(getContext()).apply {
                this.choices = choices
                this.label = label
                this.value = value

                appendChoiceView(this)

                this@GroupView.findViewById<LinearLayout>(R.id.groupRoot).addView(this)
                this@GroupView.findViewById<LinearLayout>(R.id.groupRoot).setBackgroundResource(R.color.settings_border_color)
            }
        }

        fun addSwitch(
            label: CharSequence,
            initialChecked: Boolean,
            onCheckListener: ((buttonView: CompoundButton, isChecked: Boolean) -> Unit)
        ): SwitchView {
            return SwitchView(getContext()).apply {
                this.label = label
                this.setChecked(initialChecked)
                this.setOnCheckedListener(onCheckListener)
                this@GroupView.findViewById<LinearLayout>(R.id.groupRoot).addView(this)
                this@GroupView.findViewById<LinearLayout>(R.id.groupRoot).setBackgroundResource(R.color.settings_border_color)
            }
        }

        /**
         * Unlike the other add methods, this does not set the border background.
         */
        fun <V : View> addViewToGroup(view: V): V {
            return view.apply {
                this@GroupView.findViewById<LinearLayout>(R.id.groupRoot).addView(this)
            }
        }
    }

    /**
     * Inflates the group layout with no rows, giving an empty block used as spacing.
     */
    class SpacerView : LinearLayout {
        internal constructor(context: Context) : super(context) { }
        internal constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
        internal constructor(context: Context, attrs: AttributeSet?, defaultStyle: Int) : super(context, attrs, defaultStyle)

        init {
            LayoutInflater.from(getContext()).inflate(R.layout.settings_group, this)
        }
    }

    class NoEntryView : LinearLayout {

        internal constructor(context: Context) : super(context) { }
        internal constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
        internal constructor(context: Context, attrs: AttributeSet?, defaultStyle: Int) : super(context, attrs, defaultStyle)

        init {
            LayoutInflater.from(getContext()).inflate(R.layout.settings_no_entry, this)
        }

        var title : CharSequence?
            get() = labelView.text
            set(value) { labelView.text = value }

        /**
         * Lazy lookup; it runs on first use of title, which is after init has inflated the layout.
         */
        private val labelView: TextView by lazy { findViewById(R.id.label) }
    }

    /**
     * When true, back does nothing and both title bar buttons are hidden.
     */
    private var unclosable = false

    fun onCloseClicked(v: View?) {
        finish()
    }

    /**
     * super is never called, so back either finishes through onCloseClicked or is ignored.
     */
    override fun onBackPressed() {
        if (!this.unclosable) {
            onCloseClicked(null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        bodyRoot = findViewById(R.id.bodyRoot)
    }

    /**
     * Assigned in onCreate; any add or remove call before that throws because it is still
     * uninitialized.
     */
    private lateinit var bodyRoot: ViewGroup

    /**
     * Example: top=true, unclosable=false shows close and hides back; top=false shows back;
     * unclosable=true hides both whatever top is.
     */
    fun setTitle(title: CharSequence, top: Boolean, unclosable: Boolean = false) {
        fun visibleIfTrue(value: Boolean) = if (value) View.VISIBLE else View.GONE

        this.unclosable = unclosable
        findViewById<View>(R.id.closeButton).visibility = visibleIfTrue(top && !unclosable)
        findViewById<View>(R.id.backButton).visibility = visibleIfTrue(!top && !unclosable)
        findViewById<TextView>(R.id.titleLabel).text = title
    }

    fun removeAllViews() {
        bodyRoot.removeAllViews()
        // The chain is cleared too, so new choice rows do not link to removed ones.
        choiceViews.clear()
    }

    /**
     * Groups made here feed their choice rows into this activity's chain.
     */
    fun addGroup(title: String? = null, description: String? = null) = GroupView(this) {
        choiceView -> appendChoiceView(choiceView)
    }.apply {
        this.title = title
        this.description = description
        bodyRoot.addView(this)
    }

    fun <V : View> addView(view: V) = view.apply {
        bodyRoot.addView(view)
    }

    fun addSpacer() = SpacerView(this).apply {
        bodyRoot.addView(this)
    }

    fun addNoEntry(label: CharSequence) = NoEntryView(getBaseContext()).apply {
        this.title = label
        bodyRoot.addView(this)
    }

    /**
     * The previous tail links to the new row, which becomes the tail, so next follows the order
     * rows were added across all groups.
     */
    private fun appendChoiceView(choiceView: ChoiceView) {
        choiceViews.lastOrNull()?.let {
            it.next = choiceView
        }

        choiceViews.add(choiceView)

        choiceView.setOnClickListener {
            selectChoiceView(it as ChoiceView)
        }

        choiceView.next = null
    }

    /**
     * Marks only this row as selected, opens the choice area and rebuilds its list and bottom
     * button for this row.
     */
    private fun selectChoiceView(choiceView: ChoiceView) {
        for (cv in choiceViews)
            cv.isSelected = false
        choiceView.isSelected = true

        findViewById<View>(R.id.choiceArea).visibility = View.VISIBLE

        val doneButton = findViewById<Button>(R.id.nextButton)
        // The last row gets Done, which calls onDoneClicked; any other row gets Next, which opens
        // the row after it.
        if (choiceView.next == null) {
            doneButton.text = "Done"
            doneButton.setOnClickListener { onDoneClicked() }
        }
        else {
            doneButton.text = "Next"
            doneButton.setOnClickListener { selectChoiceView(choiceView.next!!) }
        }

        val listView = findViewById<ListView>(R.id.choiceListView)
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        // Picking an item marks the row changed and stores the choice's value at that position,
        // falling back to the item's shown text if the position is out of range.
        listView.setOnItemClickListener { parent, view, position, id ->
            val textView = view as CheckedTextView
            val text = textView.text.toString()
            choiceView.changed = true
            choiceView.value = choiceView.choices.getOrNull(position)?.value ?: text
        }
        // ArrayAdapter shows each ChoiceItem through its toString.
        listView.adapter = ArrayAdapter<ChoiceItem>(this,
            android.R.layout.simple_list_item_single_choice, choiceView.choices)

        // Checks and scrolls to the first choice equal to the current value; if none matches, no
        // item is checked.
        for (i in 0 until choiceView.choices.count())
            if (choiceView.choices[i].value == choiceView.value) {
                listView.setItemChecked(i, true)
                listView.setSelection(i)
                break
            }
    }

    /**
     * Replaces a row's choices and default value while keeping a value the user already picked.
     */
    fun updateChoiceView(
        choiceView: ChoiceView,
        value: CharSequence,
        choices: List<ChoiceItem>
    ) {
        choiceView.choices = choices
        choiceView.value = if (choiceView.changed) choiceView.value else value
        // An open row is reselected so its list shows the new choices.
        if (choiceView.isSelected) {
            selectChoiceView(choiceView)
        }
    }

    /**
     * Hook for subclasses; the base version does nothing.
     */
    open fun onDoneClicked() { }

    /**
     * Opens the first registered choice row; with none registered it does nothing and returns
     * null.
     */
    fun selectFirstChoiceView() = choiceViews.firstOrNull()?.let {
        selectChoiceView(it)
    }

    /**
     * Choice rows in registration order, used to clear selection and to form the Next chain.
     */
    private val choiceViews: MutableList<ChoiceView> = mutableListOf()
}
