/*
 * Base for drawables that animate themselves. start builds one ValueAnimator the first time and
 * registers this object as both its update listener and its lifecycle listener. Every frame turns
 * the animated value into a subclass applyAlpha call, followed by invalidateSelf so the host
 * redraws. setAlpha and setColorFilter are passed on to the subclass, and onAnimationRepeat is
 * left for the subclass to implement.
 */
package app.text;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

/**
 * A drawable run by one endlessly repeating 0..1 animator. Subclasses draw and answer the hooks:
 * init once with a context, setupAnimator before the first start, applyAlpha on every update and
 * onAnimationRepeat on every repeat; reset when started or stopped.
 */
public abstract class AnimatedBaseDrawable extends Drawable implements Animatable,
        ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {

    /**
     * Null until the first start, then kept, so later starts reuse it and isRunning can ask it.
     */
    public ValueAnimator animator;

    public abstract void init(Context context);

    public abstract void setupAnimator(ValueAnimator animator);

    public abstract void applyAlpha(ValueAnimator animator, float scale);

    public abstract void reset();

    public abstract void applyAlphaValue(int alpha);

    public abstract void applyColorFilter(ColorFilter colorFilter);

    @Override
    public void start() {
        // The listeners and setupAnimator run only when the animator is first created, so a
        // restart never adds a second listener.
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.RESTART);
            animator.addUpdateListener(this);
            animator.addListener(this);
            setupAnimator(animator);
        }
        // reset runs before every start, so a restarted animation begins from the subclass's
        // initial state.
        reset();
        animator.start();
    }

    @Override
    public void stop() {
        if (animator != null) {
            // end, unlike cancel, jumps to the last value and finishes; reset then clears whatever
            // that final update left.
            animator.end();
        }
        reset();
    }

    @Override
    public boolean isRunning() {
        return animator != null && animator.isRunning();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The value is a boxed Float from ofFloat(0f, 1f), unless setupAnimator changed the
        // animator's values.
        applyAlpha(animation, (float) animation.getAnimatedValue());
        invalidateSelf();
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void setAlpha(int alpha) {
        applyAlphaValue(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        applyColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT tells the host that pixels beneath this drawable may show through.
        return PixelFormat.TRANSLUCENT;
    }

    public float getCenterX() {
        return getBounds().exactCenterX();
    }

    public float getCenterY() {
        return getBounds().exactCenterY();
    }
}
