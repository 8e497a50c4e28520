/*
 * Eases a float toward its latest target after an optional delay, reading the clock each time set
 * is called. The invalidate callback runs while the motion is unfinished, so more frames follow.
 */
package org.telegram.ui.Components;

import android.animation.TimeInterpolator;
import android.os.SystemClock;

/** A number that moves to each new target over the duration; the callback runs while it moves. */
public class AnimatedFloat {

    private final Runnable invalidate;
    private final long delay;
    private final long duration;
    private final TimeInterpolator interpolator;
    private boolean firstSet = true;
    private float value, from, target;
    private long startTime;

    public AnimatedFloat(Runnable invalidate, long duration, TimeInterpolator interpolator) {
        this(invalidate, 0, duration, interpolator);
    }

    /** Moves after delay ms, invalidating the view while it moves. */
    public AnimatedFloat(android.view.View view, long delay, long duration, TimeInterpolator interpolator) {
        this(view::invalidate, delay, duration, interpolator);
    }

    private AnimatedFloat(Runnable invalidate, long delay, long duration, TimeInterpolator interpolator) {
        this.invalidate = invalidate;
        this.delay = delay;
        this.duration = duration;
        this.interpolator = interpolator;
    }

    public float set(boolean newTarget) {
        // true maps to 1 and false to 0, giving a 0..1 progress for on/off states.
        return set(newTarget ? 1 : 0);
    }

    /** Jumps to the value at once. */
    public float force(float newTarget) {
        return set(newTarget, true);
    }

    public float force(boolean newTarget) {
        return force(newTarget ? 1 : 0);
    }

    public float set(float newTarget) {
        return set(newTarget, false);
    }

    public float set(float newTarget, boolean force) {
        long now = SystemClock.elapsedRealtime();
        // The first set, or a forced one, jumps to the value without animating.
        if (force || firstSet) {
            firstSet = false;
            value = from = target = newTarget;
            return value;
        }
        // Timing restarts from the current value only when the target changes; repeating the same
        // target just advances the running motion.
        if (newTarget != target) {
            from = value;
            target = newTarget;
            startTime = now;
        }
        // The delay is subtracted and the result clamped to 0..1, so t stays 0 during the delay.
        // Example: with a delay of 100 and a duration of 200, 200 ms after the change gives t =
        // 0.5.
        float t = duration <= 0 ? 1 : Math.max(0, Math.min(1, (now - startTime - delay) / (float) duration));
        // Without an interpolator the motion is linear.
        value = from + (target - from) * (interpolator != null ? interpolator.getInterpolation(t) : t);
        if (t < 1 && invalidate != null) {
            invalidate.run();
        }
        return value;
    }

    public float get() {
        return value;
    }
}
