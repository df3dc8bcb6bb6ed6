// Stand-in for the trail drawing library (com.orange.dgil.trail, not served by a registry) that the
// system-overlay whiteboard draws its pencil strokes with.
package com.orange.dgil.trail.android;

import android.graphics.Canvas;

import com.orange.dgil.trail.android.animation.AnimationParameters;
import com.orange.dgil.trail.android.animation.IAnimListener;

public interface ITrailDrawer {
    void setMultistrokeEnabled(boolean enabled);

    TrailOptions getTrailOptions();

    AnimationParameters getAnimationParameters();

    void setAnimationListener(IAnimListener listener);

    void touchDown(int x, int y);

    void touchMove(int x, int y);

    void touchUp();

    /** Fades the trail out towards the given colour, then tells the animation listener. */
    void animateAlpha(int color);

    void clear();

    void draw(Canvas canvas);
}
