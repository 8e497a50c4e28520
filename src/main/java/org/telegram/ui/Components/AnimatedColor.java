/*
 * Blends a colour toward its latest target over a duration, 200 ms by default. The value only
 * advances when set is called, and while the blend is unfinished the parent is invalidated so that
 * later frames can call set again.
 */
package org.telegram.ui.Components;

import android.os.SystemClock;
import android.view.View;

import androidx.core.graphics.ColorUtils;

/** A colour that moves to each new target over a short time; the view is redrawn until it arrives. */
public class AnimatedColor {

    private final View parent;
    private final long duration;
    private boolean firstSet = true;
    private int value, from, target;
    private long startTime;

    public AnimatedColor(View parent) {
        this(parent, 200);
    }

    public AnimatedColor(View parent, long duration) {
        this.parent = parent;
        this.duration = duration;
    }

    public int set(int color) {
        return set(color, false);
    }

    public int set(int color, boolean force) {
        long now = SystemClock.elapsedRealtime();
        // The first value, or a forced one, is taken at once with no blend.
        if (force || firstSet) {
            firstSet = false;
            value = from = target = color;
            return value;
        }
        if (color != target) {
            // A new target starts from the current blended colour, so changing it mid-way doesn't
            // jump.
            from = value;
            target = color;
            startTime = now;
        }
        float t = duration <= 0 ? 1 : Math.min(1, (now - startTime) / (float) duration);
        value = ColorUtils.blendARGB(from, target, t);
        if (t < 1 && parent != null) {
            parent.invalidate();
        }
        return value;
    }

    public int get() {
        return value;
    }
}
