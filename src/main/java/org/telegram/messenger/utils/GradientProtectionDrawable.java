package org.telegram.messenger.utils;

import android.view.animation.Interpolator;

import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.CubicBezierInterpolator;

/** Colours of a protection gradient that fades a colour out with an eased alpha. */
public class GradientProtectionDrawable {

    public static final Interpolator DEFAULT_INTERPOLATOR = CubicBezierInterpolator.EASE_BOTH;

    /** Fills colors evenly from the colour at full alpha (first) to transparent (last), eased by the interpolator. */
    public static void fillColors(Interpolator interpolator, int color, int[] colors) {
        for (int i = 0; i < colors.length; i++) {
            float fraction = colors.length > 1 ? i / (float) (colors.length - 1) : 0f;
            colors[i] = Theme.multAlpha(color, interpolator.getInterpolation(1f - fraction));
        }
    }
}
