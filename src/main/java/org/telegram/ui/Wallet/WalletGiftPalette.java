package org.telegram.ui.Wallet;

import androidx.core.graphics.ColorUtils;

/**
 * The card's colours under a gift's tones. Tones are {hue in degrees, saturation 0..1} taken from
 * the gift put on the card, or null for the plain card.
 */
public final class WalletGiftPalette {

    private WalletGiftPalette() {
    }

    /** HSL lightness, 0..1. */
    public static float lightness(int color) {
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(color, hsl);
        return hsl[2];
    }

    /** The colour with its HSL lightness kept within [min, max]. */
    public static int clampLightness(int color, float min, float max) {
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(color, hsl);
        hsl[2] = Math.max(min, Math.min(max, hsl[2]));
        return (ColorUtils.HSLToColor(hsl) & 0x00FFFFFF) | (color & 0xFF000000);
    }

    /** The colour in the gift's hue and saturation, keeping its own lightness; unchanged without tones. */
    public static int cardTone(int color, float[] tones) {
        if (tones == null || tones.length < 2) {
            return color;
        }
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(color, hsl);
        hsl[0] = tones[0];
        hsl[1] = tones[1];
        return (ColorUtils.HSLToColor(hsl) & 0x00FFFFFF) | (color & 0xFF000000);
    }
}
