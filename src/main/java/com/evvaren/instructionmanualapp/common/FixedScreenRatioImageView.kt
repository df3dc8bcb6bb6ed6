/*
 * An image view whose height follows its width. The height is width × yRatio / xRatio, but never
 * below the suggested minimum height. For example, a 400 px width at the default 40:21 ratio gives
 * 210 px. The ratio comes from styled attributes or from setRatio.
 */
package com.evvaren.instructionmanualapp.common

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import com.evvaren.instructionmanualapp.R
import kotlin.math.max

/**
 * ImageView with a ratio that is not changed.
 */
class FixedScreenRatioImageView: androidx.appcompat.widget.AppCompatImageView {
    /**
     * The ratio of width to height of the image.
     */
    private var xRatio:Float = 40.0f
    private var yRatio:Float = 21.0f

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.FixedScreenRatioImageView)
        setAttr(a)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.FixedScreenRatioImageView, defStyleAttr, 0)
        setAttr(a)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(
                max(
                    suggestedMinimumHeight.toFloat(),
                    MeasureSpec.getSize(widthMeasureSpec) * yRatio / xRatio
                ).toInt(),
                MeasureSpec.EXACTLY
            )
        )
    }

    private fun setAttr(attrs: TypedArray) {
        // Indexes 0 and 1 of the styleable array; a missing attribute keeps the current default.
        xRatio = attrs.getFloat(0, xRatio)
        yRatio = attrs.getFloat(1, yRatio)
    }

    /**
     * Does not request a new layout, so the new ratio takes effect at the next measure pass.
     */
    fun setRatio(x: Int, y: Int) {
        xRatio = x.toFloat()
        yRatio = y.toFloat()
    }
}
