/*
 * Stand-in for the me.vkryl.android.animator library (not served by any registry here): an animated
 * float factor that reports each frame to its target. The called members only.
 */
package me.vkryl.android.animator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.animation.Interpolator;

public class FactorAnimator {

    public interface Target {
        void onFactorChanged(int id, float factor, float fraction, FactorAnimator callee);

        default void onFactorChangeFinished(int id, float finalFactor, FactorAnimator callee) {
        }
    }

    private final int id;
    private final Target target;
    private Interpolator interpolator;
    private long duration;
    private float factor;
    private ValueAnimator animator;

    public FactorAnimator(int id, Target target, Interpolator interpolator, long duration, float startFactor) {
        this.id = id;
        this.target = target;
        this.interpolator = interpolator;
        this.duration = duration;
        this.factor = startFactor;
    }

    public FactorAnimator(int id, Target target, Interpolator interpolator, long duration) {
        this(id, target, interpolator, duration, 0f);
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public float getFactor() {
        return factor;
    }

    public boolean isAnimating() {
        return animator != null;
    }

    public void animateTo(float toFactor) {
        cancel();
        if (factor == toFactor) {
            target.onFactorChangeFinished(id, factor, this);
            return;
        }
        final float fromFactor = factor;
        final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        this.animator = animator;
        animator.setDuration(duration);
        animator.setInterpolator(interpolator);
        animator.addUpdateListener(a -> {
            if (this.animator != a) {
                return;
            }
            final float fraction = (float) a.getAnimatedValue();
            factor = fromFactor + (toFactor - fromFactor) * fraction;
            target.onFactorChanged(id, factor, fraction, this);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator a) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator a) {
                if (cancelled || FactorAnimator.this.animator != a) {
                    return;
                }
                FactorAnimator.this.animator = null;
                factor = toFactor;
                target.onFactorChanged(id, factor, 1f, FactorAnimator.this);
                target.onFactorChangeFinished(id, factor, FactorAnimator.this);
            }
        });
        animator.start();
    }

    /** Sets the factor at once, ending any running animation, and reports it to the target. */
    public void forceFactor(float factor) {
        cancel();
        this.factor = factor;
        target.onFactorChanged(id, factor, 1f, this);
        target.onFactorChangeFinished(id, factor, this);
    }

    public void cancel() {
        final ValueAnimator animator = this.animator;
        if (animator != null) {
            this.animator = null;
            animator.cancel();
        }
    }
}
