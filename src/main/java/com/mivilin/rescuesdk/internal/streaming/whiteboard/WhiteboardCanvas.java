/*
 * Connects whiteboard commands to an Android view that draws a red, shadowed pen trail and a
 * pointer dot. The pencil methods feed touch events to a trail library. The view records the
 * pointer position and invalidates only the area around it. A flag tracks whether any move has
 * reached the trail drawer since the last touch-down or clear. That flag decides whether pencil-up
 * and clear call the drawer, or whether the trail is wiped at once through animationFinished. The
 * shared position and state fields are read back in onDraw, which paints the trail first and the
 * pointer on top.
 */
package com.mivilin.rescuesdk.internal.streaming.whiteboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.orange.dgil.trail.android.ITrailDrawer;
import com.orange.dgil.trail.android.animation.IAnimListener;
import com.orange.dgil.trail.android.impl.TrailDrawer;

/**
 * For drawing Whiteboard events to a {@link Canvas}.
 */
@SuppressLint("ViewConstructor")
public class WhiteboardCanvas extends View implements Whiteboard, IAnimListener {

    public static final int QUILL_ANGLE_DEG = 90;
    public static final int QUILL_WIDTH_UM = 1500;
    public static final int QUILL_HEIGHT_UM = 500;

    private static final int TRAIL_COLOR = Color.RED;

    private final Paint pointerPaint;
    private final int pointerRadius;

    /**
     * Created bound to this view in the constructor. With this view as its animation listener, the
     * fade started in onClear ends in animationFinished.
     */
    private ITrailDrawer trailDrawer;

    // Whiteboard internal state
    private int pointerX;
    private int pointerY;
    private boolean pencilDown;
    private boolean pointerVisible;
    private boolean hasTrailContent;
    /**
     * Starts true: no move has reached the drawer since the last touch-down or clear. While it is
     * true, onPencilUp skips touchUp and onClear clears at once instead of fading.
     */
    private boolean trailDrawerCrashWithoutDrawing = true;

    public WhiteboardCanvas(Context context, WhiteboardParams params) {
        super(context);
        trailDrawer = new TrailDrawer(this);
        trailDrawer.setMultistrokeEnabled(true);

        trailDrawer.getTrailOptions().setColor(TRAIL_COLOR);
        trailDrawer.getTrailOptions().setShadowEnabled(true);
        trailDrawer.getTrailOptions().setShadowColor(Color.BLACK);

        trailDrawer.setAnimationListener(this);

        trailDrawer.getTrailOptions()
                .getQuillParameters()
                .setQuillWidthHeightMicrometers(QUILL_WIDTH_UM, QUILL_HEIGHT_UM);
        trailDrawer.getTrailOptions()
                .getQuillParameters()
                .setQuillAngleDeg(QUILL_ANGLE_DEG);

        pointerPaint = params.getPointerPaint();

        // The pointer is drawn as a point whose size is the paint's stroke width.
        pointerRadius = (int) pointerPaint.getStrokeWidth();
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void togglePointer(boolean on) {
        // Only the pointer's neighbourhood is repainted, because the trail itself does not change.
        pointerVisible = on;
        invalidateNearPointer();
    }

    @Override
    public void onPencilDown(int x, int y) {
        // A stroke starts in the trail drawer only while the pointer is hidden. The position and
        // pencilDown are recorded in either case, so later moves still reach touchMove.
        if (!pointerVisible) {
            try {
                trailDrawer.touchDown(x, y);
            } catch (IllegalArgumentException e) {
                // TrailDrawer may throw here; the stroke is simply skipped.
            }
            // Set after touchDown, so a press with no moves never sends touchUp or starts a fade.
            trailDrawerCrashWithoutDrawing = true;
        }

        pointerX = x;
        pointerY = y;
        pencilDown = true;
    }

    @Override
    public void onPencilMoveTo(int x, int y) {
        // A move to the current position does nothing: no repaint and no touchMove.
        if (x == pointerX && y == pointerY) {
            return;
        }
        if (pointerVisible) {
            // Repainting the old spot before the coordinates change erases the previous dot. The
            // second repaint below draws the dot at the new spot.
            invalidateNearPointer();
        }
        if (pencilDown) {
            try {
                trailDrawer.touchMove(x, y);
            } catch (IllegalArgumentException e) {
                // Ignore crash, see details in onPencilDown comment
            }
            // These assignments run even when touchMove threw, so the stroke still counts as
            // drawn.
            trailDrawerCrashWithoutDrawing = false;
            hasTrailContent = true;
        }
        pointerX = x;
        pointerY = y;
        if (pointerVisible) {
            invalidateNearPointer();
        }
    }

    @Override
    public void onPencilUp() {
        // From here on, moves only move the pointer until the next onPencilDown.
        pencilDown = false;
        // touchUp is only passed on when something was drawn since the last touchDown.
        if (!trailDrawerCrashWithoutDrawing) {
            try {
                trailDrawer.touchUp();
            } catch (IllegalArgumentException e) {
                // Ignore crash, see details in onPencilDown comment
            }
        }
    }

    @Override
    public void onDrawingOn() {
    }

    @Override
    public void onClear() {
        pencilDown = false;
        if (!trailDrawerCrashWithoutDrawing) {
            // Fade the trail out over 500ms; it is cleared in animationFinished().
            try {
                trailDrawer.getAnimationParameters().setTimeProperties(0, 500);
                trailDrawer.animateAlpha(TRAIL_COLOR);
            } catch (IllegalArgumentException e) {
                // Ignore crash, see details in onPencilDown comment
            }
        } else {
            // Nothing was drawn since the last touch-down, so the drawer is cleared immediately
            // without an animation.
            animationFinished();
        }
        invalidate(0, 0, getWidth(), getHeight());
    }

    public boolean hasContent() {
        // Stays true after a clear until animationFinished resets hasTrailContent, or while the
        // pointer is shown.
        return hasTrailContent || pointerVisible;
    }

    public Paint getPointerPaint() {
        return pointerPaint;
    }

    private void invalidateNearPointer() {
        // The rectangle reaches one pixel past the radius on each side. For example, a pointer at
        // (100,50) with radius 4 repaints (95,45) to (105,55).
        invalidate(pointerX - pointerRadius - 1, pointerY - pointerRadius - 1,
                pointerX + pointerRadius + 1, pointerY + pointerRadius + 1);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        try {
            trailDrawer.draw(canvas);
        } catch (IllegalArgumentException e) {
            // TrailDrawer may throw while drawing; this is silently ignored.
        }
        // Drawn after the trail so the dot stays visible over strokes.
        drawPointer(canvas);
    }

    private void drawPointer(Canvas canvas) {
        if (pointerVisible) {
            canvas.drawPoint(pointerX, pointerY, pointerPaint);
        }
    }

    @Override
    public void animationFinished() {
        // Reached either from the drawer's listener after the fade or directly from onClear. It
        // restores the no-drawing state so the next clear does not animate.
        trailDrawerCrashWithoutDrawing = true;
        trailDrawer.clear();
        hasTrailContent = false;
    }
}
