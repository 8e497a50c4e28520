package org.telegram.ui.ActionBar;

import android.graphics.RectF;
import android.view.View;

import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;

/**
 * What a SimpleActionBarMenuOverlay asks of the view whose menu it opens: the glass for the menu,
 * where the item's glass sits, and to be told when the overlay opens and closes.
 */
public interface MenuOverlayHost {

    BlurredBackgroundDrawable createMenuGlass(View view);

    int getButtonsGlassBackgroundColor();

    BlurredBackgroundColorProvider getMenuGlassColorProvider();

    BlurredBackgroundColorProvider getButtonsGlassColorProvider();

    boolean hasMenuGlassStroke();

    void setMenuGlassFrostedProgress(float progress);

    /** The item's glass rect in the coordinates of getMenuHostView(); true when it is the whole menu pill. */
    boolean getMenuItemGlassRect(ActionBarMenuItem item, RectF rect);

    View getMenuView();

    /** Called with the overlay when it opens and with nulls when it has closed. */
    void setMenuOverlay(SimpleActionBarMenuOverlay overlay, ActionBarMenuItem item);

    SimpleActionBarMenuOverlay getOpenMenuOverlay();

    Theme.ResourcesProvider getMenuResourcesProvider();

    default View getMenuHostView() {
        return getMenuView();
    }

    default boolean hasButtonGlass() {
        return true;
    }
}
