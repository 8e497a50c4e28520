/*
 * Lets a single standalone button act as a MenuOverlayHost, so a SimpleActionBarMenuOverlay can
 * open a glass menu from it. One color provider, built from the resources provider, serves both
 * the menu glass and the button glass. While an overlay is open, the button is made invisible and
 * setButton is ignored. Closing restores the button's earlier visibility. The menu's anchor rect
 * is the button's own bounds.
 */
package org.telegram.ui.ActionBar;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.graphics.RectF;
import android.view.View;

import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;
import org.telegram.ui.Components.blur3.drawable.color.impl.BlurredBackgroundProviderImpl;
import org.telegram.utils.glass.BaseFragmentSimpleGlass;

public class SimpleButtonMenuHost implements MenuOverlayHost {

  private final BlurredBackgroundColorProvider colors;
  private final SimpleActionBarMenuOverlay overlay;
  private final BaseFragmentSimpleGlass glass;
  private final Theme.ResourcesProvider resourcesProvider;
  private View button;
  private int buttonVisibility = View.VISIBLE;
  private boolean shown;

  public SimpleButtonMenuHost(
      SimpleActionBarMenuOverlay overlay,
      BaseFragmentSimpleGlass glass,
      Theme.ResourcesProvider resourcesProvider
  ) {
    this.overlay = overlay;
    this.glass = glass;
    this.resourcesProvider = resourcesProvider;

    colors = BlurredBackgroundProviderImpl.simpleActionBar(resourcesProvider);
  }

  public void setButton(View button) {
    // The button cannot be swapped while the overlay is shown, because closing must restore the
    // same view.
    if (!shown) {
      this.button = button;
    }
  }

  public boolean isShown() {
    return overlay.isShown(this);
  }

  @Override
  public BlurredBackgroundDrawable createMenuGlass(View view) {
    return glass.menuFactory.create(view)
        .setColorProvider(colors)
        .setRadius(dp(21f))
        .setPadding(dp(6f));
  }

  @Override
  public BlurredBackgroundColorProvider getMenuGlassColorProvider() {
    return colors;
  }

  @Override
  public int getButtonsGlassBackgroundColor() {
    return colors.getBackgroundColor();
  }

  @Override
  public BlurredBackgroundColorProvider getButtonsGlassColorProvider() {
    return colors;
  }

  @Override
  public void setMenuGlassFrostedProgress(float progress) {
    // The menu glass source may be absent, and then the progress is dropped.
    if (glass.menuGlassSource != null) glass.menuGlassSource.setProgress(progress);
  }

  @Override
  public boolean getMenuItemGlassRect(ActionBarMenuItem item, RectF rect) {
    // The button must be set before this is called; the rect is in the button's own coordinates.
    rect.set(0f, 0f, button.getWidth(), button.getHeight());
    return true;
  }

  @Override
  public View getMenuView() {
    return button;
  }

  @Override
  public void setMenuOverlay(SimpleActionBarMenuOverlay overlay, ActionBarMenuItem item) {
    boolean shown = overlay != null;
    if (this.shown != shown) {
      this.shown = shown;
      if (shown) {
        // Saves the visibility so it can be put back when the overlay closes.
        buttonVisibility = button.getVisibility();
        button.setVisibility(View.INVISIBLE);
      } else if (button.getVisibility() == View.INVISIBLE) {
        button.setVisibility(buttonVisibility);
      }
    }
  }

  @Override
  public SimpleActionBarMenuOverlay getOpenMenuOverlay() {
    return shown ? overlay : null;
  }

  @Override
  public Theme.ResourcesProvider getMenuResourcesProvider() {
    return resourcesProvider;
  }

  @Override
  public View getMenuHostView() {
    return button;
  }

  @Override
  public boolean hasButtonGlass() {
    return false;
  }

  @Override
  public boolean hasMenuGlassStroke() {
    return true;
  }

}
