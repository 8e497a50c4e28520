/*
 * Looks up the theme colour on every call instead of storing it, so a drawable whose updateColors
 * runs after a theme change picks up the new value from this resources provider.
 */
package org.telegram.ui.Components.blur3.drawable.color;

import org.telegram.ui.ActionBar.Theme;

/** A glass background in a theme key's colour. */
public class BlurredBackgroundColorProviderThemed implements BlurredBackgroundColorProvider {

    private final Theme.ResourcesProvider resourcesProvider;
    private final int colorKey;

    public BlurredBackgroundColorProviderThemed(Theme.ResourcesProvider resourcesProvider, int colorKey) {
        this.resourcesProvider = resourcesProvider;
        this.colorKey = colorKey;
    }

    @Override
    public int getBackgroundColor() {
        return Theme.getColor(colorKey, resourcesProvider);
    }
}
