// Stand-in for the trail drawing library (com.orange.dgil.trail, not served by a registry) that the
// system-overlay whiteboard draws its pencil strokes with.
// Strokes are kept as paths and drawn with the trail colour and the nib's width; a fade lowers
// the alpha in steps on the view's thread and then reports the end.
package com.orange.dgil.trail.android.impl;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.TypedValue;
import android.view.View;

import com.orange.dgil.trail.android.ITrailDrawer;
import com.orange.dgil.trail.android.TrailOptions;
import com.orange.dgil.trail.android.animation.AnimationParameters;
import com.orange.dgil.trail.android.animation.IAnimListener;

import java.util.ArrayList;
import java.util.List;

public class TrailDrawer implements ITrailDrawer {
    private static final int FADE_STEPS = 10;

    private final View view;
    private final TrailOptions trailOptions = new TrailOptions();
    private final AnimationParameters animationParameters = new AnimationParameters();
    private final List<Path> strokes = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean multistroke;
    private IAnimListener animListener;
    private Path current;
    private int alpha = 255;

    public TrailDrawer(View view) {
        this.view = view;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public void setMultistrokeEnabled(boolean enabled) {
        multistroke = enabled;
    }

    @Override
    public TrailOptions getTrailOptions() {
        return trailOptions;
    }

    @Override
    public AnimationParameters getAnimationParameters() {
        return animationParameters;
    }

    @Override
    public void setAnimationListener(IAnimListener listener) {
        animListener = listener;
    }

    @Override
    public void touchDown(int x, int y) {
        if (!multistroke) {
            strokes.clear();
        }
        alpha = 255;
        current = new Path();
        current.moveTo(x, y);
        strokes.add(current);
    }

    @Override
    public void touchMove(int x, int y) {
        if (current == null) {
            throw new IllegalArgumentException("touchMove without touchDown");
        }
        current.lineTo(x, y);
        view.invalidate();
    }

    @Override
    public void touchUp() {
        current = null;
    }

    @Override
    public void animateAlpha(int color) {
        long stepMs = Math.max(1, animationParameters.getDurationMs() / FADE_STEPS);
        for (int step = 1; step <= FADE_STEPS; step++) {
            final int stepAlpha = 255 - 255 * step / FADE_STEPS;
            final boolean last = step == FADE_STEPS;
            view.postDelayed(() -> {
                alpha = stepAlpha;
                view.invalidate();
                if (last && animListener != null) {
                    animListener.animationFinished();
                }
            }, animationParameters.getStartDelayMs() + stepMs * step);
        }
    }

    @Override
    public void clear() {
        strokes.clear();
        current = null;
        alpha = 255;
        view.invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        float widthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM,
                trailOptions.getQuillParameters().strokeWidthMicrometers() / 1000f,
                view.getResources().getDisplayMetrics());
        paint.setStrokeWidth(Math.max(1f, widthPx));
        if (trailOptions.isShadowEnabled()) {
            paint.setShadowLayer(widthPx, 0, 0, trailOptions.getShadowColor());
        } else {
            paint.clearShadowLayer();
        }
        paint.setColor(trailOptions.getColor());
        paint.setAlpha(alpha);
        for (Path stroke : strokes) {
            canvas.drawPath(stroke, paint);
        }
    }
}
