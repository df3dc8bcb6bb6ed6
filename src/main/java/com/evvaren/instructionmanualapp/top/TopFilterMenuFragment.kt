/*
 * Builds a side sheet that lets the user pick a sort order and a product category, each shown as a
 * header, a list of radio rows and a spacer. The creating screen passes the current choices, the
 * option lists and a callback for each section, and choosing a row runs its callback and then
 * dismisses the sheet. A section is left out when its list or callback is null, and a sheet
 * rebuilt through the no-argument constructor dismisses itself at once. Nested view classes
 * inflate the small layouts, and MenuRadioButton colours its icon and checked background from its
 * color field.
 */
package com.evvaren.instructionmanualapp.top

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat

import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.common.SideSheetDialogFragment
import com.evvaren.instructionmanualapp.model.AccordionOrder
import com.evvaren.instructionmanualapp.model.ProductCategoryGroup

class TopFilterMenuFragment(
    private val currentOrder: AccordionOrder?,
    private val orders: List<AccordionOrder>?,
    private val onOrderSelected: ((accordionOrder: AccordionOrder) -> Unit)?,
    private val currentCategory: String?,
    private val categories: List<ProductCategoryGroup>?,
    private val onCategorySelected: ((category: String?) -> Unit)?,
) : SideSheetDialogFragment() {

    // Set when the fragment manager rebuilds the sheet; its lists and callbacks are then gone
    private var rebuilt = false

    /**
     * The fragment manager recreates fragments with a no-argument constructor, which lands here
     * with every argument null.
     */
    constructor() : this(null, null, null, null, null, null) {
        rebuilt = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Dismissing in onCreate closes a recreated sheet before it can show empty sections with
        // no callbacks.
        if (rebuilt) dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_top_filter_menu_dialog, container, false).apply {
            // Fixes the sheet at 250 dp wide (500 px at density 2.0) and the full available
            // height.
            layoutParams = ViewGroup.LayoutParams(
                (250 * resources.displayMetrics.density).toInt(),
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View>(R.id.close_button).setOnClickListener {
            dismiss()
        }
        view.findViewById<ViewGroup>(R.id.root_view).let {
            // The sort section is added before the filter section, so it appears above it.
            addOrders(it)
            addCategories(it)
        }
    }

    private fun addSpacer(rootView: ViewGroup): SpacerView {
        return SpacerView(requireContext()).apply {
            rootView.addView(this)
        }
    }

    private fun addHeader(rootView: ViewGroup, name: String, icon: Drawable): MenuHeaderView {
        return MenuHeaderView(requireContext()).apply {
            title = name
            setIcon(icon)
            rootView.addView(this)
        }
    }

    private fun addOrders(rootView: ViewGroup) {
        // If either the list or the callback is null, the whole section is skipped, header
        // included.
        val orders = orders ?: return
        val onSelect = onOrderSelected ?: return
        addHeader(
            rootView,
            getString(R.string.top_filter_menu_header_sort),
            ContextCompat.getDrawable(requireContext(), R.drawable.menu_order_icon_inset)!!
        )
        MenuOrderView(requireContext()).apply {
            // Choosing an order passes it to the caller's callback first and then closes the
            // sheet.
            updateMenuItems(currentOrder, orders) { o ->
                onSelect(o)
                dismiss()
            }
            rootView.addView(this)
            addSpacer(rootView)
        }
    }

    private fun addCategories(rootView: ViewGroup) {
        val categories = categories ?: return
        val onSelect = onCategorySelected ?: return
        addHeader(
            rootView,
            getString(R.string.top_filter_menu_header_filter),
            ContextCompat.getDrawable(requireContext(), R.drawable.menu_filter_icon_inset)!!
        )
        MenuCategoryFilterView(requireContext()).apply {
            updateMenuItems(currentCategory, categories) { c ->
                onSelect(c)
                dismiss()
            }
            rootView.addView(this)
            addSpacer(rootView)
        }
    }

    class MenuHeaderView: RelativeLayout {
        constructor(context: Context): super(context) {
            LayoutInflater.from(context).inflate(R.layout.top_filter_menu_header_view, this)
        }
        var title: CharSequence
            get() = findViewById<TextView>(R.id.label).text
            set(value) {
                findViewById<TextView>(R.id.label).text = value
            }
        fun setIcon(drawable: Drawable?) {
            findViewById<ImageView>(R.id.icon).setImageDrawable(drawable)
        }
    }

    class MenuOrderView: LinearLayout {
        constructor(context: Context): super(context) {
            LayoutInflater.from(context).inflate(R.layout.top_filter_menu_selector_view, this)
        }

        /**
         * Earlier rows are cleared first, so calling this again rebuilds the list instead of
         * appending to it. Each option gets a row followed by a divider.
         */
        fun updateMenuItems(currentOrder: AccordionOrder?, orders: List<AccordionOrder>, onSelect: ((accordionOrder: AccordionOrder) -> Unit)) {
            findViewById<LinearLayout>(R.id.group).apply {
                removeAllViews()
                for(o in orders) {
                    MenuRadioButton(context).apply {
                        // Inside apply, addView resolves to the enclosing group, while
                        // desiredLayoutParams is the button's own property, so each row is full
                        // width and 44 dp tall.
                        addView(this, desiredLayoutParams)
                        text = o.displayName
                        // Orders are matched by name. The checked state is set before the listener
                        // is attached, so the initial check fires no callback.
                        isChecked = currentOrder?.name == o.name
                        setDrawable(
                            R.drawable.menu_radio_button_icon2,
                            0
                        )
                        // A background id of 0 gives the row a plain white background, and only
                        // the icon is tinted.
                        setOnCheckedChangeListener { _, checked ->
                            if(checked) onSelect.invoke(o)
                        }
                    }
                    addView(DividerView(context))
                }
            }
        }
    }

    class MenuCategoryFilterView: LinearLayout {
        constructor(context: Context): super(context) {
            LayoutInflater.from(context).inflate(R.layout.top_filter_menu_selector_view, this)
        }

        // Placeholder entry that stands for "all categories"
        private val allCategory: ProductCategoryGroup? = null

        fun updateMenuItems(categoryFilter: String?, categories: List<ProductCategoryGroup>, onSelect: ((category: String?) -> Unit)) {
            findViewById<RadioGroup>(R.id.group).apply {
                removeAllViews()
                // The leading null entry adds an "ALL" row whose name is null. That row starts
                // checked when categoryFilter is null, since null == null, and choosing it sends
                // null to onSelect.
                for(c in listOf(allCategory) + categories) {
                    MenuRadioButton(context).apply {
                        addView(this, desiredLayoutParams)
                        // The "ALL" row keeps the button's default dark grey. The color must be
                        // set before setDrawable, because the tint is read from it at that moment.
                        color = c?.color ?: color
                        isChecked = c?.name == categoryFilter
                        // Newlines in display names are removed so each label stays on one line.
                        text = c?.displayName?.replace("\n", "") ?: "ALL"
                        setDrawable(
                            R.drawable.menu_radio_button_icon,
                            R.drawable.menu_radio_button_back
                        )
                        setOnCheckedChangeListener { _, checked ->
                            if(checked) onSelect.invoke(c?.name)
                        }
                    }
                    addView(DividerView(context))
                }
            }
        }
    }

    class MenuRadioButton: AppCompatRadioButton {
        constructor(context: Context): super(context)

        /**
         * Default colour used for the icon and the checked background when no category colour is
         * given.
         */
        var color: Int = 0xFF333333.toInt()

        // Only kept before Lollipop, where the checked tint is applied by hand
        private var backDrawable: Drawable? = null

        /**
         * Reads color at call time, so a later change to color does not retint an icon already
         * set.
         */
        fun setDrawable(buttonId: Int, backgroundId: Int) {
            val drawable = if(buttonId != 0) {
                ContextCompat.getDrawable(context, buttonId)?.mutate()?.also {
                    // Lollipop and later tint through DrawableCompat. Older versions apply a
                    // SRC_IN colour filter, which gives the icon the same solid colour.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        DrawableCompat.setTint(it, color)
                    } else {
                        it.setColorFilter(color, PorterDuff.Mode.SRC_IN)
                    }
                }
            } else {
                null
            }
            // A buttonId of 0 leaves the row with no button icon.
            buttonDrawable = drawable

            if(backgroundId != 0) {
                val backDrawable = ContextCompat.getDrawable(context, backgroundId)?.mutate()
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if(backDrawable != null) {
                        // The state list keeps unchecked rows white and gives checked rows the
                        // lightened colour, so the background follows the checked state with no
                        // further code.
                        DrawableCompat.setTintList(backDrawable, ColorStateList(
                            arrayOf(
                                intArrayOf(-android.R.attr.state_checked),
                                intArrayOf(android.R.attr.state_checked)
                            ),
                            intArrayOf(
                                0xFFFFFFFF.toInt(),
                                lighten(color)
                            )
                        ))
                    }
                    background = backDrawable
                } else {
                    // A colour filter cannot follow the checked state, so it is fixed from the
                    // current isChecked and the drawable is stored for onLayout to refresh.
                    backDrawable?.setColorFilter(
                        if(isChecked) lighten(color) else 0xFFFFFFFF.toInt(),
                        PorterDuff.Mode.SRC_IN
                    )
                    setBackgroundDrawable(backDrawable)
                    this.backDrawable = backDrawable
                }
            } else {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    background = ColorDrawable(0xFFFFFFFF.toInt())
                } else {
                    setBackgroundDrawable(ColorDrawable(0xFFFFFFFF.toInt()))
                }
            }
        }

        // Blends a faint version of the color over white
        private fun lighten(color: Int): Int {
            // For the default 0xFF333333, a channel value of 51 at alpha 32 over white 255 gives
            // about 255 - 204 × 32/255 ≈ 229 per channel, a pale grey.
            val back = Color.argb(32, Color.red(color), Color.green(color), Color.blue(color))
            return ColorUtils.compositeColors(back, 0xFFFFFFFF.toInt())
        }

        /**
         * Evaluated during construction from the display density, for example 132 px at density
         * 3.0.
         */
        val desiredLayoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            (44 * context.resources.displayMetrics.density).toInt()
        )

        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            super.onLayout(changed, left, top, right, bottom)
            // Only pre-Lollipop rows store backDrawable, so on those rows the background colour is
            // reapplied from isChecked at each layout pass. On newer versions this block is
            // skipped.
            backDrawable?.mutate()?.let { tmpDrawable ->
                tmpDrawable.setColorFilter(
                    if(isChecked) lighten(color) else 0xFFFFFFFF.toInt(),
                    PorterDuff.Mode.SRC_IN
                )
                setBackgroundDrawable(tmpDrawable)
            }
        }
    }

    class SpacerView : FrameLayout {
        constructor(context: Context): super(context) {
            LayoutInflater.from(context).inflate(R.layout.top_filter_menu_spacer_view, this)
        }
    }

    class DividerView : FrameLayout {
        constructor(context: Context): super(context) {
            LayoutInflater.from(context).inflate(R.layout.top_filter_menu_divider_view, this)
        }
    }

}
