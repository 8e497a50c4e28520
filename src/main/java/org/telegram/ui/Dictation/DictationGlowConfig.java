package org.telegram.ui.Dictation;

import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

/**
 * Tuning of the dictation glow, read by index: 3 halo width, 4 halo spread, 5 day lift, 6 rim
 * width, 7 rim brightness (all scales, 1 = as designed), 8 the day animation's speed, 11 how much of
 * the border colour the day icons take.
 */
public final class DictationGlowConfig {

    private static final float[] VALUES = {0f, 0f, 0f, 1f, 1f, 1f, 1f, 1f, 0.6f, 0f, 0f, 0.35f};

    private DictationGlowConfig() {
    }

    public static float get(int index) {
        return index >= 0 && index < VALUES.length ? VALUES[index] : 0f;
    }

    /**
     * The day palette between two colours: 0..2 border tones from `from` through their middle to
     * `to`, 3 a pale highlight and 4 the rim, both from the middle tone; any further entries get the
     * rim.
     */
    public static void resolve(int from, int to, int[] out) {
        int mid = ColorUtils.blendARGB(from, to, 0.5f);
        out[0] = from | 0xFF000000;
        out[1] = mid | 0xFF000000;
        out[2] = to | 0xFF000000;
        out[3] = ColorUtils.blendARGB(mid, Color.WHITE, 0.7f) | 0xFF000000;
        for (int i = 4; i < out.length; i++) {
            out[i] = ColorUtils.blendARGB(mid, Color.WHITE, 0.4f) | 0xFF000000;
        }
    }
}
