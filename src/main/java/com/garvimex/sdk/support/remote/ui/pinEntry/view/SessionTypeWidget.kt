/*
 * Shows one row with an icon, title, description, arrow and two dividers, inflated into this
 * RelativeLayout. Kotlin runs the first init, the child lookups and the second init in declaration
 * order, so the children exist before the XML attributes fill them. setEnabledAppearance keeps the
 * dimmed look in step with the enabled flag.
 */
package com.garvimex.sdk.support.remote.ui.pinEntry.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.garvimex.sdk.support.R

internal class SessionTypeWidget
constructor(context: Context, attrs: AttributeSet? = null) : RelativeLayout(context, attrs) {

    // This block must stay above the findViewById properties; placed below them, the lookups would
    // run before any child exists.
    init {
        inflate(context, R.layout.session_type_widget_layout, this)
    }

    val iconView: ImageView = findViewById(R.id.iconView)
    val titleView: TextView = findViewById(R.id.titleView)
    val descriptionView: TextView = findViewById(R.id.descriptionView)
    val arrowImageView: ImageView = findViewById(R.id.arrow_image_view)
    val topDivider: View = findViewById(R.id.topDivider)
    val bottomDivider: View = findViewById(R.id.bottomDivider)

    init {
        // With no attributes, as when built from code, the layout's own text and icon stay and no
        // dimming is applied.
        attrs?.let {
            val styleAttrs = getContext().obtainStyledAttributes(it, R.styleable.SessionTypeWidget, 0, 0)
            val title = styleAttrs.getString(R.styleable.SessionTypeWidget_title)
            val description = styleAttrs.getString(R.styleable.SessionTypeWidget_description)
            val icon = styleAttrs.getDrawable(R.styleable.SessionTypeWidget_icon)
            // android:enabled is applied by the View constructor.
            val isEnabled = this.isEnabled
            iconView.setImageDrawable(icon)
            titleView.text = title
            descriptionView.text = description
            setEnabledAppearance(isEnabled)
            styleAttrs.recycle()
        }
    }

    // false sets the icon, text and arrow to 0.3 alpha and the dividers to 0.15; true sets all of
    // them back to 1.
    fun setEnabledAppearance(isEnabled: Boolean) {
        when {
            isEnabled -> {
                iconView.alpha = 1f
                titleView.alpha = 1f
                descriptionView.alpha = 1f
                arrowImageView.alpha = 1f
                topDivider.alpha = 1f
                bottomDivider.alpha = 1f
            }
            else -> {
                iconView.alpha = 0.3f
                titleView.alpha = 0.3f
                descriptionView.alpha = 0.3f
                arrowImageView.alpha = 0.3f
                topDivider.alpha = 0.15f
                bottomDivider.alpha = 0.15f
            }
        }
        this.isEnabled = isEnabled
    }
}
