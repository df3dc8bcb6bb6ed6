/*
 * Clips an image view's drawing to a rounded rectangle that fills the view. The corner radius is
 * read once from styled attributes, the clip path is rebuilt on layout only when the size differs
 * from the last one built, and each draw clips the canvas to that path before the image is drawn.
 */
package com.evvaren.instructionmanualapp.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView
import com.evvaren.instructionmanualapp.R

class RoundedImageView @JvmOverloads constructor (context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : ImageView(context, attrs, defStyle) {
    private var mCornerRadius = 0
    private var mClipPath: Path? = null
    private var mWidth = 0
    private var mHeight = 0

    init {
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView, defStyle, 0)
        // Index 0 of the RoundedImageView styleable; with no value the radius stays 0, giving
        // square corners.
        mCornerRadius = attributes.getDimensionPixelSize(0, 0)
        attributes.recycle()
    }

    private fun invalidateClipPath() {
        val width = this.width
        val height = this.height

        if (mClipPath == null) {
            mClipPath = Path()
        }

        // A layout change that keeps the same width and height reuses the existing path.
        if (mWidth != width || mHeight != height) {
            val rect = RectF(0F, 0F, width.toFloat(), height.toFloat())
            mClipPath!!.rewind()
            mClipPath!!.addRoundRect(rect, mCornerRadius.toFloat(), mCornerRadius.toFloat(), Path.Direction.CW)
            mWidth = width
            mHeight = height
        }
    }

    protected override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (changed) invalidateClipPath()
    }

    protected override fun onDraw(canvas: Canvas) {
        canvas.clipPath(mClipPath!!)
        super.onDraw(canvas)
    }

    companion object {
        private const val TAG = "RoundedImageView"
    }
}
