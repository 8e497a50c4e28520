package org.telegram.ui.Stories;

import org.telegram.ui.ActionBar.Theme;

/** The night palette for screens that are always dark, whichever theme the app uses. */
public class DarkThemeResourceProvider implements Theme.ResourcesProvider {

    @Override
    public int getColor(int key) {
        return Theme.getNightColor(key);
    }
}
