/*
 * Animates a renderer's blur level from its current value to 1 (blur) or 0 (unblur) over 300 ms,
 * writing each animated value back with setBlurLevel. At most one animation runs at a time: a new
 * request first ends the running one, and onAnimationEnd clears the reference. The start value is
 * read from the renderer, not from this object.
 */
package com.mivilin.rescuesdk.internal.streaming.renderer;

import android.animation.Animator;
import android.animation.ValueAnimator;

public class VideoBlurLevelControllerImpl implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener,
        VideoBlurLevelController
{
    private ValueAnimator pendingAnimation;
    private BlurableImageRenderer renderer;

    VideoBlurLevelControllerImpl(BlurableImageRenderer renderer)
    {
        this.renderer = renderer;
    }
    
    @Override
    public void blur()
    {
        animateToValue(1.0f);
    }

    @Override
    public void unblur()
    {
        animateToValue(0f);
    }

    private void animateToValue(float targetValue)
    {
        // ValueAnimator.end() jumps to the end value, sends a final update and calls
        // onAnimationEnd. Example: blur at 0.4 then unblur jumps to 1.0, then animates 1.0 to 0.
        clearPendingAnimation();

        if (isAnimationNeeded(targetValue))
        {
            pendingAnimation = ValueAnimator.ofFloat(renderer.getBlurLevel(), targetValue);
            startPendingAnimation();
        }
    }

    private void clearPendingAnimation()
    {
        if (pendingAnimation != null)
        {
            pendingAnimation.end();
        }
    }

    private boolean isAnimationNeeded(float targetValue)
    {
        // Differences of 0.01 or less start no animation. Example: level 0.995 and target 1.0 give
        // 0.005, so the level stays at 0.995.
        return Math.abs(renderer.getBlurLevel()-targetValue) > 0.01f;
    }

    private void startPendingAnimation()
    {
        pendingAnimation.setDuration(300L);
        pendingAnimation.addUpdateListener(this);
        pendingAnimation.addListener(this);
        pendingAnimation.start();
    }

    @Override
    public void onAnimationStart(Animator animator)
    {

    }

    @Override
    public void onAnimationEnd(Animator animator)
    {
        // Clears the reference so the next request has nothing to end.
        pendingAnimation = null;
    }

    @Override
    public void onAnimationCancel(Animator animator)
    {

    }

    @Override
    public void onAnimationRepeat(Animator animator)
    {

    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator)
    {
        // The cast holds because the animator was built with ofFloat.
        renderer.setBlurLevel((float) valueAnimator.getAnimatedValue());
    }
}
