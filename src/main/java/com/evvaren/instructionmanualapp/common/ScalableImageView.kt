/*
 * Lets the user pan, pinch-zoom and double-tap-zoom an image by editing the image matrix directly.
 * The image starts centered inside the view, and the first touch switches to matrix scaling while
 * keeping its on-screen placement. After that, each event goes to a scroll/double-tap detector and
 * a pinch detector. defaultMatrix is the fitted matrix captured after a bitmap is set, and both
 * the zoom limits and the double-tap reset are measured against its x scale.
 */
package com.evvaren.instructionmanualapp.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class ScalableImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {
    private lateinit var scaleGestureDetector: ScaleGestureDetector;
    private lateinit var gestureDetector: GestureDetector;
    private var defaultMatrix = Matrix();

    init {
        init(context)
    }

    private fun init(context: Context) {
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        scaleGestureDetector = ScaleGestureDetector(
            context,
            object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    // scale is the fitted-to-current ratio, so the clamp keeps the resulting zoom
                    // between SCALE_MIN and SCALE_MAX times the fitted scale. Example: fitted 1
                    // and current 2 give bounds 0.25 to 2, so a pinch factor of 3 becomes 2 and
                    // the zoom ends at 4.
                    val scale = getDefaultMatrixValue(Matrix.MSCALE_X) / getMatrixValue(Matrix.MSCALE_X)
                    val scaleFactor = max((SCALE_MIN * scale).toDouble(), min((SCALE_MAX * scale).toDouble(), detector.scaleFactor.toDouble())).toFloat()
                    imageMatrix.postScale(
                        scaleFactor,
                        scaleFactor,
                        detector.focusX,
                        detector.focusY
                    )
                    invalidate()
                    return true
                }

                override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                    return true
                }
            }
        )

        gestureDetector = GestureDetector(
            context,
            object : GestureDetector.SimpleOnGestureListener() {
                override fun onScroll(
                    e1: MotionEvent,
                    e2: MotionEvent,
                    distanceX: Float,
                    distanceY: Float
                ): Boolean {
                    // Scroll distances are old position minus new, so they are negated to move the
                    // image with the finger.
                    imageMatrix.postTranslate(-distanceX, -distanceY)
                    invalidate()
                    return super.onScroll(e1, e2, distanceX, distanceY)
                }

                override fun onDoubleTap(e: MotionEvent): Boolean {
                    val defaultScale = getDefaultMatrixValue(Matrix.MSCALE_X)
                    val scale = getMatrixValue(Matrix.MSCALE_X)

                    // Any zoom away from the fitted scale resets to a copy of defaultMatrix. At
                    // the fitted scale the factor works out to SCALE_MAX (4 × d / d), zooming to
                    // four times around the tap.
                    if (abs(defaultScale - scale) > 0.00000001) {
                        imageMatrix = Matrix(defaultMatrix)
                    }
                    else {
                        val scaleFactor = SCALE_MAX * defaultScale / scale
                        imageMatrix.postScale(scaleFactor, scaleFactor, e.x, e.y)
                    }

                    invalidate()
                    return super.onDoubleTap(e)
                }
            })
    }

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm);
        // Posted to a later turn of the UI thread, giving the view a chance to fit the new bitmap
        // before its matrix is copied as the fitted baseline.
        post {
            defaultMatrix = Matrix(imageMatrix)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (scaleType != ImageView.ScaleType.MATRIX) {
            // Copied before the scale type changes and re-applied afterwards, so switching to
            // MATRIX keeps the image where CENTER_INSIDE placed it.
            val currentMatrix = Matrix(imageMatrix)
            scaleType = ImageView.ScaleType.MATRIX
            imageMatrix = currentMatrix
        }
        gestureDetector.onTouchEvent(event)
        scaleGestureDetector.onTouchEvent(event)
        // Returning true claims the gesture, so its later events keep arriving here.
        return true
    }

    private fun getMatrixValue(index: Int): Float {
        val values = FloatArray(9)
        imageMatrix.getValues(values)
        return values[index]
    }

    private fun getDefaultMatrixValue(index: Int): Float {
        val values = FloatArray(9)
        defaultMatrix.getValues(values)
        return values[index]
    }

    companion object {
        private const val SCALE_MIN = 0.5f
        private const val SCALE_MAX = 4.0f
    }
}
