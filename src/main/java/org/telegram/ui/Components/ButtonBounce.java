package org.telegram.ui.Components;

import android.os.SystemClock;
import android.view.View;

/** The press of a button as a scale: it shrinks while pressed and comes back when released. */
public class ButtonBounce {

    private static final long DURATION = 120;

    private final View view;
    private boolean pressed;
    private float value;
    private long lastTime;

    public ButtonBounce(View view) {
        this.view = view;
    }

    public void setPressed(boolean pressed) {
        if (this.pressed != pressed) {
            // settles the old state first, so the step to the new one counts from now
            getValue();
            this.pressed = pressed;
            view.invalidate();
        }
    }

    public boolean isPressed() {
        return pressed;
    }

    /** 1 when released, 1 - diff when fully pressed. */
    public float getScale(float diff) {
        return 1f - diff * getValue();
    }

    private float getValue() {
        long now = SystemClock.elapsedRealtime();
        float step = lastTime == 0 ? 1 : Math.min(1, (now - lastTime) / (float) DURATION);
        lastTime = now;
        float target = pressed ? 1 : 0;
        value = value < target ? Math.min(target, value + step) : Math.max(target, value - step);
        if (value != target) {
            view.invalidate();
        }
        return value;
    }
}
