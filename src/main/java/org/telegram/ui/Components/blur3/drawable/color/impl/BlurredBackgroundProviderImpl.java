package org.telegram.ui.Components.blur3.drawable.color.impl;

import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;

/** A glass tint read from a theme key at a fixed alpha, so it follows theme changes. */
public class BlurredBackgroundProviderImpl implements BlurredBackgroundColorProvider {

    private final Theme.ResourcesProvider resourcesProvider;
    private final int key;
    private final float alpha;

    public BlurredBackgroundProviderImpl(Theme.ResourcesProvider resourcesProvider, int key, float alpha) {
        this.resourcesProvider = resourcesProvider;
        this.key = key;
        this.alpha = alpha;
    }

    /** The glass of a simple action bar's buttons: the window background, mostly opaque. */
    public static BlurredBackgroundProviderImpl simpleActionBar(Theme.ResourcesProvider resourcesProvider) {
        return new BlurredBackgroundProviderImpl(resourcesProvider, Theme.key_windowBackgroundWhite, 0.72f);
    }

    /** The glass of a screen's top panel (header, search field). */
    public static BlurredBackgroundProviderImpl topPanel(Theme.ResourcesProvider resourcesProvider) {
        return new BlurredBackgroundProviderImpl(resourcesProvider, Theme.key_windowBackgroundWhite, 0.8f);
    }

    /** The glass of a top panel's tab strip. */
    public static BlurredBackgroundProviderImpl topPanelTabs(Theme.ResourcesProvider resourcesProvider) {
        return new BlurredBackgroundProviderImpl(resourcesProvider, Theme.key_windowBackgroundWhite, 0.9f);
    }

    @Override
    public int getBackgroundColor() {
        return Theme.multAlpha(Theme.getColor(key, resourcesProvider), alpha);
    }
}
