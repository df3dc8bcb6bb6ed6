/*
 * Provides a top bar that inflates its own layout and switches between a browsing mode and an edit
 * mode. Three flags record whether editing is offered, whether it is active and whether deleting
 * is allowed. Each setter stores its flag and calls update, which recomputes scroll behaviour and
 * button visibility from all three flags at once. Callers wire the actions through setListeners,
 * and the bar must sit directly inside an AppBarLayout for update to work.
 */
package com.evvaren.instructionmanualapp.top

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.android.material.appbar.AppBarLayout
import com.evvaren.instructionmanualapp.R

class TopFilterBarView: RelativeLayout {

    constructor(context: Context): this(context, null)
    constructor(context: Context, attrs: AttributeSet?): this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defaultStyle: Int): super(context, attrs, defaultStyle) {
        // Inflating with this view as root attaches the layout's children directly, so the
        // findViewById calls below find them on this view.
        LayoutInflater.from(context).inflate(R.layout.top_filter_menu_bar, this)
    }

    var title: CharSequence
        get() = findViewById<TextView>(R.id.label).text
        set(value) {
            // The icon's content description follows the label, so accessibility services announce
            // the same title.
            findViewById<TextView>(R.id.label).text = value
            findViewById<ImageView>(R.id.icon).contentDescription = value
        }

    private var editable: Boolean = false
    private var editting: Boolean = false
    private var deletable: Boolean = false

    fun enableEditMenu(enabled: Boolean) {
        editable = enabled
        update()
    }

    fun toggleEditMenu(edit: Boolean) {
        editting = edit
        update()
    }

    fun enableDeleteButton(enabled: Boolean) {
        deletable = enabled
        update()
    }

    /**
     * All state is derived from the three flags rather than from the last call, so the setters may
     * be called in any order; for example, editable true and editting true shows cancel and delete
     * and hides edit and sort.
     */
    fun update() {
        layoutParams.apply {
            // The cast throws unless the bar's layout params are AppBarLayout params, so update
            // can only run once the bar is a direct child of an AppBarLayout.
            val params = this as AppBarLayout.LayoutParams
            // The bar stays pinned while editing
            params.scrollFlags = when(editting) {
                true -> 0
                else -> AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
            }
        }
        findViewById<Button>(R.id.top_bar_edit_button).apply {
            visibility = when(editable && !editting) {
                true -> View.VISIBLE
                else -> View.GONE
            }
        }
        findViewById<Button>(R.id.top_bar_cancel_button).apply {
            visibility = when(editting) {
                true -> View.VISIBLE
                else -> View.GONE
            }
        }
        findViewById<Button>(R.id.top_bar_delete_button).apply {
            // Delete stays visible while editing but is disabled until enableDeleteButton(true) is
            // called.
            isEnabled = deletable
            visibility = when(editting) {
                true -> View.VISIBLE
                else -> View.GONE
            }
        }
        findViewById<View>(R.id.top_bar_sort_view)?.apply {
            visibility = when(editting) {
                true -> View.GONE
                else -> View.VISIBLE
            }
        }
    }

    /**
     * Each click only forwards to the matching callback, and calling this again replaces the
     * earlier callbacks.
     */
    fun setListeners(
        onFilter: () -> Unit,
        onEdit: () -> Unit,
        onCancel: () -> Unit,
        onDelete: () -> Unit,
    ) {
        findViewById<ViewGroup>(R.id.top_bar_sort_view).setOnClickListener {
            onFilter.invoke()
        }
        findViewById<Button>(R.id.top_bar_edit_button).setOnClickListener {
            onEdit.invoke()
        }
        findViewById<Button>(R.id.top_bar_cancel_button).setOnClickListener {
            onCancel.invoke()
        }
        findViewById<Button>(R.id.top_bar_delete_button).setOnClickListener {
            onDelete.invoke()
        }
    }
}
