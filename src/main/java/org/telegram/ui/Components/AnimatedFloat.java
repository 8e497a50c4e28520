package org.telegram.ui.Components;

import android.animation.TimeInterpolator;
import android.os.SystemClock;

/** A number that moves to each new target over the duration; the callback runs while it moves. */
public class AnimatedFloat {

    private final Runnable invalidate;
    private final long duration;
    private final TimeInterpolator interpolator;
    private boolean firstSet = true;
    private float value, from, target;
    private long startTime;

    public AnimatedFloat(Runnable invalidate, long duration, TimeInterpolator interpolator) {
        this.invalidate = invalidate;
        this.duration = duration;
        this.interpolator = interpolator;
    }

    public float set(float newTarget) {
        return set(newTarget, false);
    }

    public float set(float newTarget, boolean force) {
        long now = SystemClock.elapsedRealtime();
        if (force || firstSet) {
            firstSet = false;
            value = from = target = newTarget;
            return value;
        }
        if (newTarget != target) {
            from = value;
            target = newTarget;
            startTime = now;
        }
        float t = duration <= 0 ? 1 : Math.min(1, (now - startTime) / (float) duration);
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
