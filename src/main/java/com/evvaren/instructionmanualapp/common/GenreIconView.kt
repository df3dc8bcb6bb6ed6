/*
 * An icon view that stays hidden until an image is loaded into it. After inflation it is set to
 * GONE. setImageAsync hides it when the path is empty and otherwise loads through CacheManager,
 * updating visibility when loading ends.
 */
package com.evvaren.instructionmanualapp.common

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import com.evvaren.instructionmanualapp.CacheManager

/**
 * ImageView for genre icon
 */
class GenreIconView: ImageView {
    constructor(context: Context): super(context) {
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        visibility = GONE
    }

    // === ImageView interfaces ===
    fun setImageAsync(iconPath: String?) {
        if (iconPath.isNullOrEmpty()) {
            visibility = GONE
        } else {
            // Hidden only when loading ends without a bitmap and was not cancelled; a cancelled
            // load leaves the view VISIBLE.
            CacheManager.loadImage(this, iconPath, null, null, onFinished = { bitmap, isCanceled ->
                visibility = if ((bitmap == null) && !isCanceled) GONE else VISIBLE
            })
        }
    }

    companion object {
        private const val TAG = "GenreIconView"
    }
}
