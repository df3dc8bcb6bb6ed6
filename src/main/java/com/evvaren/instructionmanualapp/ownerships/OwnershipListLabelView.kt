/*
 * Renders the header bar of one accordion group in the ownership list. init colors the bar and
 * label from the group's hex colors, shows the group name with its ownership count, and picks the
 * toggle mark from the accordion status. The default bar type then overrides those colors with
 * fixed ones and shows no image. Other types load the group image and resize the bar to the
 * image's proportions once it arrives.
 */
package com.evvaren.instructionmanualapp.ownerships

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.evvaren.instructionmanualapp.CacheManager
import com.evvaren.instructionmanualapp.R
import com.evvaren.instructionmanualapp.common.FixedScreenRatioImageView
import com.evvaren.instructionmanualapp.model.AccordionGroup
import com.evvaren.instructionmanualapp.ownerships.OwnershipListFragment.AccordionStatus

class OwnershipListLabelView : RelativeLayout {
    constructor(context: Context) : super(context) {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.ownershiplistlabelview, this)
    }

    fun init(groupItem: OwnershipListFragment.OwnershipGroupItem) {
        val view = this.findViewById<ImageView>(R.id.accordionBackGroundImageView)
        // The stored color has no leading '#', so one is prepended; Color.parseColor throws
        // IllegalArgumentException if the result is not a valid color string.
        view.setBackgroundColor(Color.parseColor("#" + groupItem.group.backGroundColor))

        val label = this.findViewById<TextView>(R.id.label)
        label.visibility = if (AccordionGroup.DEFAULT_ACCORDION_BAR_TYPE == groupItem.group.barType)
            VISIBLE
        else
            GONE
        // E.g. display name "Kitchen" with three ownerships gives "Kitchen (3)".
        label.text = groupItem.group.displayName + " (" + groupItem.ownerships.size + ")"
        label.setTextColor(Color.parseColor("#" + groupItem.group.textColor))

        val accordionToggleImageView = this.findViewById<ImageView>(R.id.accordionToggleImageView)
        // Transitional states show the mark of the state being entered, so OPENING already shows
        // the open mark.
        val icon = when (groupItem.status) {
            AccordionStatus.OPEN, AccordionStatus.OPENING -> R.drawable.open_mark
            AccordionStatus.CLOSE, AccordionStatus.CLOSING -> R.drawable.close_mark
        }
        accordionToggleImageView.setImageDrawable(resources.getDrawable(icon))

        if (AccordionGroup.DEFAULT_ACCORDION_BAR_TYPE == groupItem.group.barType) {
            val imageView =
                this.findViewById<FixedScreenRatioImageView>(R.id.accordionBackGroundImageView)
            // The default bar drops any image left from an earlier binding and replaces the colors
            // set above with fixed ones.
            imageView.setImageBitmap(null)
            imageView.setBackgroundColor(Color.parseColor("#e8e8e8"))
            imageView.setRatio(1, 0)

            val textView = this.findViewById<TextView>(R.id.label)
            textView.setTextColor(Color.parseColor("#606060"))
        } else {
            val imageView =
                this.findViewById<FixedScreenRatioImageView>(R.id.accordionBackGroundImageView)
            if (AccordionGroup.DEFAULT_ACCORDION_BAR_TYPE == groupItem.group.barType) {
                imageView.setRatio(1, 0)
            }
            CacheManager.loadImage(
                imageView, groupItem.group.imageUrl, null, null
            ) { bitmap, isCache ->
                imageView.visibility = if (bitmap != null || isCache) VISIBLE else INVISIBLE
                if (bitmap != null && bitmap.width > 0 &&
                    groupItem.group.barType != AccordionGroup.DEFAULT_ACCORDION_BAR_TYPE) {
                    // The bar takes the bitmap's own proportions; e.g. a 640 by 120 image sets a
                    // ratio of 640 to 120.
                    imageView.setRatio(bitmap.width, bitmap.height)
                } else {
                    Log.e("OwnershipListLabelView", "loaded image.width is 0")
                    imageView.setRatio(1, 0)
                }
                // The ratio changes the header's size, so layout is requested again once the
                // asynchronous load calls back.
                this@OwnershipListLabelView.requestLayout()
            }
        }
    }

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        OwnershipListItemAnimation.setPressed(this, pressed)
    }
}
