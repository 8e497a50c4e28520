package org.telegram.ui.Components;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

import org.telegram.ui.ActionBar.Theme;

/** Colours text with a theme key's current colour. */
public class ForegroundColorSpanThemable extends CharacterStyle {

    private final int colorKey;
    private final Theme.ResourcesProvider resourcesProvider;

    public ForegroundColorSpanThemable(int colorKey, Theme.ResourcesProvider resourcesProvider) {
        this.colorKey = colorKey;
        this.resourcesProvider = resourcesProvider;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setColor(Theme.getColor(colorKey, resourcesProvider));
    }
}
