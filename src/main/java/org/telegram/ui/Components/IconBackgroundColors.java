/*
 * Names three fixed colour pairs, each an opaque ARGB top and bottom value, for icon background
 * gradients.
 */
package org.telegram.ui.Components;

/** The two-colour gradients behind settings-style icons. */
public enum IconBackgroundColors {
    RED(0xFFFF6B6B, 0xFFF04848),
    GRAY(0xFFA8B3BE, 0xFF8C97A3),
    BLUE(0xFF5AB4FF, 0xFF3A8FEB);

    public final int top;
    public final int bottom;

    IconBackgroundColors(int top, int bottom) {
        this.top = top;
        this.bottom = bottom;
    }
}
