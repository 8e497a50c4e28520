/*
 * Builds FrameLayout and LinearLayout parameters from sizes and margins given in dp and converts
 * them to pixels with dp. Every factory passes width and height through getSize, so the negative
 * constants below reach the platform unchanged while positive sizes are scaled. Margins are scaled
 * too, except in createFrameMarginPx, which takes pixels. The LinearLayout variants differ only in
 * which of weight, gravity and margins they set, and those that take no gravity leave the platform
 * default.
 */
package org.telegram.ui.Components;

import android.widget.FrameLayout;
import android.widget.LinearLayout;

import static org.telegram.messenger.AndroidUtilities.dp;

/** Layout params in dp: sizes of MATCH_PARENT and WRAP_CONTENT pass through unchanged. */
public final class LayoutHelper {

    /**
     * These have the same values as the platform's MATCH_PARENT and WRAP_CONTENT, so they can be
     * passed where dp sizes are expected.
     */
    public static final int MATCH_PARENT = -1;
    public static final int WRAP_CONTENT = -2;

    /**
     * Any negative size is returned as it is, because it is a flag rather than a length, and every
     * other size goes through dp. Example: getSize(-2) gives -2 (WRAP_CONTENT), while getSize(48)
     * gives 48 dp in pixels.
     */
    private static int getSize(float size) {
        return (int) (size < 0 ? size : dp(size));
    }

    public static FrameLayout.LayoutParams createFrame(int width, float height, int gravity, float leftMargin, float topMargin, float rightMargin, float bottomMargin) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(getSize(width), getSize(height), gravity);
        layoutParams.setMargins(dp(leftMargin), dp(topMargin), dp(rightMargin), dp(bottomMargin));
        return layoutParams;
    }

    public static FrameLayout.LayoutParams createFrame(int width, int height, int gravity) {
        return new FrameLayout.LayoutParams(getSize(width), getSize(height), gravity);
    }

    public static FrameLayout.LayoutParams createFrame(int width, float height) {
        return new FrameLayout.LayoutParams(getSize(width), getSize(height));
    }

    /**
     * Works like the first createFrame, except that the four margins are already in pixels and are
     * set without conversion.
     */
    public static FrameLayout.LayoutParams createFrameMarginPx(int width, float height, int gravity, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(getSize(width), getSize(height), gravity);
        layoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
        return layoutParams;
    }

    /**
     * The int margins here are in dp as well and are scaled, just like the float margins
     * elsewhere.
     */
    public static LinearLayout.LayoutParams createLinear(int width, int height, float weight, int gravity, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(getSize(width), getSize(height), weight);
        layoutParams.setMargins(dp(leftMargin), dp(topMargin), dp(rightMargin), dp(bottomMargin));
        layoutParams.gravity = gravity;
        return layoutParams;
    }

    public static LinearLayout.LayoutParams createLinear(int width, int height, float weight, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(getSize(width), getSize(height), weight);
        layoutParams.setMargins(dp(leftMargin), dp(topMargin), dp(rightMargin), dp(bottomMargin));
        return layoutParams;
    }

    public static LinearLayout.LayoutParams createLinear(int width, int height, int gravity, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(getSize(width), getSize(height));
        layoutParams.setMargins(dp(leftMargin), dp(topMargin), dp(rightMargin), dp(bottomMargin));
        layoutParams.gravity = gravity;
        return layoutParams;
    }

    public static LinearLayout.LayoutParams createLinear(int width, int height, float leftMargin, float topMargin, float rightMargin, float bottomMargin) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(getSize(width), getSize(height));
        layoutParams.setMargins(dp(leftMargin), dp(topMargin), dp(rightMargin), dp(bottomMargin));
        return layoutParams;
    }

    public static LinearLayout.LayoutParams createLinear(int width, int height, float weight) {
        return new LinearLayout.LayoutParams(getSize(width), getSize(height), weight);
    }

    public static LinearLayout.LayoutParams createLinear(int width, int height) {
        return new LinearLayout.LayoutParams(getSize(width), getSize(height));
    }
}
