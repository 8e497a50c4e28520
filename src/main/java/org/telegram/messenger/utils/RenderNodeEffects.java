/*
 * Builds a colour-filter RenderEffect that triples colour saturation. The effect is created on the
 * first call and kept in a static field, so every later call returns that same instance.
 */
package org.telegram.messenger.utils;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.RenderEffect;
import android.os.Build;

import androidx.annotation.RequiresApi;

/** Shared RenderEffects for render nodes. */
public class RenderNodeEffects {

    /**
     * Stays null until the first call to getSaturationX3RenderEffect, which fills it.
     */
    private static RenderEffect saturationX3;

    /** Colours with three times their saturation. */
    @RequiresApi(api = Build.VERSION_CODES.S)
    public static RenderEffect getSaturationX3RenderEffect() {
        if (saturationX3 == null) {
            ColorMatrix matrix = new ColorMatrix();
            // A saturation of 1 leaves colours as they are and 0 turns them grey, so 3 pushes each
            // colour three times further from its grey value.
            matrix.setSaturation(3f);
            saturationX3 = RenderEffect.createColorFilterEffect(new ColorMatrixColorFilter(matrix));
        }
        return saturationX3;
    }
}
