package org.telegram.ui.Components;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.view.View;

/** Makes a view shrink a little while pressed. */
public class ScaleStateListAnimator {

    public static void apply(View view) {
        apply(view, .1f, 1.5f);
    }

    /** scale: how much smaller when pressed (0.02 = 2 %); speed: 1 is 300 ms, higher is faster. */
    public static void apply(View view, float scale, float speed) {
        StateListAnimator animator = new StateListAnimator();
        long duration = (long) (300 / speed);
        animator.addState(new int[]{android.R.attr.state_pressed}, scaleTo(view, 1f - scale, duration));
        animator.addState(new int[0], scaleTo(view, 1f, duration));
        view.setStateListAnimator(animator);
    }

    /** The view no longer shrinks when pressed, and stands at its full size. */
    public static void reset(View view) {
        view.setStateListAnimator(null);
        view.setScaleX(1f);
        view.setScaleY(1f);
    }

    private static AnimatorSet scaleTo(View view, float value, long duration) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(view, View.SCALE_X, value), ObjectAnimator.ofFloat(view, View.SCALE_Y, value));
        set.setDuration(duration);
        set.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        return set;
    }
}
