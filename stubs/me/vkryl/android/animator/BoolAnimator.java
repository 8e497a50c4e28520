/*
 * Stand-in for the me.vkryl.android.animator library (not served by any registry here): a boolean
 * state whose 0..1 factor animates toward the state. The called members only.
 */
package me.vkryl.android.animator;

import android.view.animation.Interpolator;

public class BoolAnimator {

    private final FactorAnimator animator;
    private boolean value;

    public BoolAnimator(int id, FactorAnimator.Target target, Interpolator interpolator, long duration, boolean initialValue) {
        animator = new FactorAnimator(id, target, interpolator, duration, initialValue ? 1f : 0f);
        value = initialValue;
    }

    public BoolAnimator(int id, FactorAnimator.Target target, Interpolator interpolator, long duration) {
        this(id, target, interpolator, duration, false);
    }

    public void setInterpolator(Interpolator interpolator) {
        animator.setInterpolator(interpolator);
    }

    public void setDuration(long duration) {
        animator.setDuration(duration);
    }

    public boolean getValue() {
        return value;
    }

    public float getFloatValue() {
        return animator.getFactor();
    }

    public void setValue(boolean value, boolean animated) {
        final float target = value ? 1f : 0f;
        if (this.value == value && (animator.isAnimating() ? animated : animator.getFactor() == target)) {
            return;
        }
        this.value = value;
        if (animated) {
            animator.animateTo(target);
        } else {
            animator.forceFactor(target);
        }
    }
}
