package org.telegram.ui.Components.blur3.drawable.color;

import org.telegram.ui.ActionBar.Theme;

/**
 * Builds a glass colour provider from functions of the colours. The glass drawn in this build has
 * no stroke or shadow of its own, so those colours are taken and have no effect.
 */
public class BlurredBackgroundProviderBuilder {

    /** A colour for the colour type (only COLOR_TYPE_BACKGROUND here) at the given alpha. */
    public interface ColorFunction {
        int getColor(int colorType, int alpha);
    }

    public static final int COLOR_TYPE_BACKGROUND = 0;

    private ColorFunction backgroundColor;

    public BlurredBackgroundProviderBuilder(Theme.ResourcesProvider resourcesProvider) {
        backgroundColor = (colorType, alpha) -> Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider);
    }

    public BlurredBackgroundProviderBuilder setBackgroundColor(ColorFunction color) {
        backgroundColor = color;
        return this;
    }

    public BlurredBackgroundProviderBuilder setStrokeColorTop(int color, int darkColor) {
        return this;
    }

    public BlurredBackgroundProviderBuilder setStrokeColorBottom(int color, int darkColor) {
        return this;
    }

    public BlurredBackgroundProviderBuilder setShadowColor(int color, int darkColor) {
        return this;
    }

    public BlurredBackgroundColorProvider build() {
        final ColorFunction color = backgroundColor;
        return () -> color.getColor(COLOR_TYPE_BACKGROUND, 255);
    }
}
