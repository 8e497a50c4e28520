/*
 * Lays out action bar menu buttons in a right-aligned horizontal row, and animates buttons
 * sliding, fading and shrinking as they appear or disappear. Each child view gets a Slot when it
 * is added. Every layout pass collects the visible slots and hands them to the ListAnimator, and
 * applySlots translates the animated views so the row packs against the right edge; each animator
 * frame runs applySlots again. A view that is no longer visible is hidden only after it leaves the
 * animator, either right after layout or when the animator destroys its slot. Clicks go to a
 * submenu toggle, to the search field or to the parent bar.
 */
package org.telegram.ui.ActionBar;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;

import me.vkryl.android.animator.ListAnimator;
import me.vkryl.core.lambda.Destroyable;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.RLottieDrawable;

public class SimpleActionBarMenu extends LinearLayout {

  /**
   * One Slot per child view, kept in step with the children by onViewAdded and onViewRemoved.
   */
  private final HashMap<View, Slot> slots = new HashMap<>();
  /**
   * Scratch list that each onLayout rebuilds in child order.
   */
  private final ArrayList<Slot> visibleSlots = new ArrayList<>();
  /**
   * Each animator frame reapplies translations, alpha and scale through onAnimationUpdate.
   */
  private final ListAnimator<Slot> listAnimator =
      new ListAnimator<>(animator -> onAnimationUpdate(), CubicBezierInterpolator.EASE_OUT_QUINT, 380L);
  /**
   * Starts true so the first layout snaps into place. onItemShownChanged sets it when animation is
   * not allowed, and each layout clears it.
   */
  private boolean skipNextAnimation = true;

  final SimpleActionBar parentBar;
  final boolean isActionMode;

  SimpleActionBarMenu(Context context, SimpleActionBar parentBar, boolean isActionMode) {
    super(context);

    this.parentBar = parentBar;
    this.isActionMode = isActionMode;

    setOrientation(HORIZONTAL);
    setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
  }

  public SimpleActionBarMenuItem addItem(int id, int iconResId) {
    return addItemAt(-1, id, iconResId, null, null, dp(48), null);
  }

  /**
   * The resourcesProvider argument is ignored; items take parentBar.resourcesProvider instead.
   */
  public SimpleActionBarMenuItem addItem(int id, int iconResId, Theme.ResourcesProvider resourcesProvider) {
    return addItem(id, iconResId);
  }

  public SimpleActionBarMenuItem addItem(int id, Drawable iconDrawable) {
    return addItemAt(-1, id, 0, null, iconDrawable, dp(48), null);
  }

  public SimpleActionBarMenuItem addItem(int id, CharSequence text) {
    // Width 0 means the text item wraps its content.
    return addItemAt(-1, id, 0, text, null, 0, null);
  }

  public SimpleActionBarMenuItem addItemWithWidth(int id, int iconResId, int width) {
    return addItemAt(-1, id, iconResId, null, null, width, null);
  }

  public SimpleActionBarMenuItem addItemWithWidth(
      int id, int iconResId, int width, CharSequence contentDescription) {
    return addItemAt(-1, id, iconResId, null, null, width, contentDescription);
  }

  public SimpleActionBarMenuItem addItemWithWidth(
      int id, Drawable iconDrawable, int width, CharSequence contentDescription) {
    return addItemAt(-1, id, 0, null, iconDrawable, width, contentDescription);
  }

  /**
   * An index of -1 appends the item. Text items get 6dp margins, while icon items get -5dp margins
   * on each side, so two adjacent icon buttons sit 10dp closer than their widths.
   */
  public SimpleActionBarMenuItem addItemAt(int index, int id, int iconResId, CharSequence text, Drawable iconDrawable, int width, CharSequence contentDescription) {
    final var item = new SimpleActionBarMenuItem(
        getContext(), this,
        parentBar.getItemsBackgroundColor(isActionMode),
        parentBar.getItemsColor(isActionMode),
        text != null, parentBar.resourcesProvider
    );
    // The id is boxed, and getItem finds the item by this tag; with duplicate ids it returns the
    // first match found.
    item.setTag(id);

    final LayoutParams params;
    if (text != null) {
      item.textView.setText(text);
      params = new LayoutParams((width == 0) ? LayoutParams.WRAP_CONTENT : width, LayoutParams.MATCH_PARENT);
      params.leftMargin = params.rightMargin = dp(6);
    } else {
      // The RLottieDrawable check comes first so that drawable is set as an animation; iconResId
      // is used only when no drawable is given.
      if (iconDrawable instanceof RLottieDrawable) {
        item.iconView.setAnimation((RLottieDrawable) iconDrawable);
      } else if (iconDrawable != null) {
        item.iconView.setImageDrawable(iconDrawable);
      } else if (iconResId != 0) {
        item.iconView.setImageResource(iconResId);
      }
      params = new LayoutParams(width, LayoutParams.MATCH_PARENT);
      params.leftMargin = params.rightMargin = -dp(5);
    }

    // addView triggers onViewAdded, which creates the item's Slot.
    addView(item, index, params);

    // A submenu takes precedence over the search field, and the submenu toggles only when the
    // parent bar allows menus to open.
    item.setOnClickListener(v -> {
      if (item.hasSubMenu()) {
        if (parentBar.canOpenMenu()) {
          item.toggleSubMenu();
        }
      } else if (item.isSearchField()) {
        parentBar.openSearchField(true, true);
      } else {
        onItemClick(id);
      }
    });

    if (contentDescription != null) {
      item.setContentDescription(contentDescription);
    }

    return item;
  }

  public SimpleActionBarMenuItem getItem(int id) {
    var item = findViewWithTag(id);
    return (item instanceof SimpleActionBarMenuItem) ? (SimpleActionBarMenuItem) item : null;
  }

  public void clearItems() {
    // Each removal fires onViewRemoved, which drops that view's Slot.
    removeAllViews();
  }

  public void onItemClick(int id) {
    parentBar.onItemClick(id);
  }

  public void hideAllPopupMenus() {
    final int childCount = getChildCount();
    for (int i = 0; i < childCount; i++) {
      final View child = getChildAt(i);
      if (child instanceof ActionBarMenuItem) {
        ((ActionBarMenuItem) child).closeSubMenu();
      }
    }
  }

  public void onMenuButtonPressed() {
    final int childCount = getChildCount();
    for (int i = 0; i < childCount; i++) {
      final View child = getChildAt(i);
      // Only the first visible item with a submenu is toggled.
      if (child instanceof ActionBarMenuItem && child.getVisibility() == VISIBLE) {
        final ActionBarMenuItem item = (ActionBarMenuItem) child;
        if (item.hasSubMenu()) {
          item.toggleSubMenu();
          break;
        }
      }
    }
  }

  public void updateItemsColors() {
    final int iconColor = parentBar.getItemsColor(isActionMode);
    final int selectorColor = parentBar.getItemsBackgroundColor(isActionMode);

    final int childCount = getChildCount();
    for (int i = 0; i < childCount; i++) {
      final View childAt = getChildAt(i);
      if (childAt instanceof ActionBarMenuItem) {
        final ActionBarMenuItem item = (ActionBarMenuItem) childAt;
        item.setIconColor(iconColor);
        if (item.textView != null) {
          item.textView.setTextColor(iconColor);
        }
        // Text items get an auto-sized ripple mask, and icon-only items get a 20dp circle.
        item.setBackground(
            Theme.createSelectorDrawable(
                selectorColor, item.textView != null ? Theme.RIPPLE_MASK_CIRCLE_AUTO : Theme.RIPPLE_MASK_CIRCLE_20DP)
        );
      }
    }
  }

  public float getPillWidth() {
    ListAnimator.Metadata metadata = listAnimator.getMetadata();
    // The 8dp padding is scaled by total visibility, so it fades out with the items and is 0 when
    // everything is hidden.
    return metadata.getTotalWidth() + dp(8) * metadata.getTotalVisibility();
  }

  /**
   * Sums the visible children's widths rather than the animated ones. Two 48dp icon items with
   * -5dp margins give 38 + 38 + 8 = 84dp.
   */
  public float getTargetPillWidth() {
    int measuredSlotWidth = 0;
    int childCount = getChildCount();
    for (int i = 0; i < childCount; i++) {
      View view = getChildAt(i);
      if (isSlotVisible(view)) {
        measuredSlotWidth += getSlotWidth(view);
      }
    }
    return measuredSlotWidth > 0 ? measuredSlotWidth + dp(8) : 0;
  }

  /**
   * An action-mode menu animates only while action mode is shown and its factor is above zero.
   */
  boolean canAnimateItems() {
    return isLaidOut() && parentBar.isAnimationsAllowed() &&
        (!isActionMode || (parentBar.isActionModeShowed() && parentBar.getActionModeFactor() > 0));
  }
  
  /**
   * SimpleActionBarMenuItem finishes its own hiding in onHideFinished; any other view is set to
   * GONE.
   */
  private static void hideSlotView(@NonNull View view) {
    if (view instanceof SimpleActionBarMenuItem) {
      ((SimpleActionBarMenuItem) view).onHideFinished();
    } else {
      view.setVisibility(View.GONE);
    }
  }

  void onItemShownChanged(boolean allowAnimation) {
    // If either the caller or the bar disallows animation, the next layout snaps instead of
    // animating.
    if (!allowAnimation || !parentBar.isAnimationsAllowed()) {
      skipNextAnimation = true;
    }
    requestLayout();
  }

  private static boolean isSlotVisible(View view) {
    // An item can stay non-GONE while isItemShown is false, which is how it stays drawn during its
    // hide animation.
    return view.getVisibility() != View.GONE && (!(view instanceof SimpleActionBarMenuItem) || ((SimpleActionBarMenuItem) view).isItemShown());
  }

  private static int getSlotWidth(View view) {
    LayoutParams params = (LayoutParams) view.getLayoutParams();
    // Uses the measured width when it is positive, otherwise a fixed positive layout width. An
    // unmeasured 48dp icon with -5dp margins counts as 38dp.
    return (view.getMeasuredWidth() > 0 || params.width <= 0 ? view.getMeasuredWidth() : params.width) +
        params.leftMargin +
        params.rightMargin;
  }

  @Override
  public void onViewAdded(View child) {
    super.onViewAdded(child);
    slots.put(child, new Slot(child));
  }

  @Override
  public void onViewRemoved(View child) {
    super.onViewRemoved(child);
    slots.remove(child);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);

    visibleSlots.clear();
    final int childCount = getChildCount();
    for (int i = 0; i < childCount; i++) {
      View view = getChildAt(i);
      Slot slot = slots.get(view);
      if (slot != null && isSlotVisible(view)) {
        visibleSlots.add(slot);
      }
    }

    // Animates only when no skip is pending and the view has already been laid out once.
    listAnimator.reset(visibleSlots, !skipNextAnimation && isLaidOut());
    skipNextAnimation = false;

    applySlots();

    // SimpleActionBarMenuItem may override setVisibility to delay
    // ... view.setVisibility(View.GONE) until hide-animation is completed
    for (int i = 0, count = getChildCount(); i < count; i++) {
      View view = getChildAt(i);
      Slot slot = slots.get(view);
      // Only views absent from the animator are hidden here; views still animating out are hidden
      // later in performDestroy.
      if (slot != null && !slot.inAnimator && view.getVisibility() != View.GONE && !isSlotVisible(view)) {
        hideSlotView(view);
      }
    }

    parentBar.invalidate();
  }

  private void onAnimationUpdate() {
    applySlots();
    parentBar.invalidate();
  }

  /**
   * Clears every inAnimator flag first, so slots the animator no longer holds are marked as out.
   */
  private void applySlots() {
    for (Slot slot : slots.values()) {
      slot.inAnimator = false;
    }

    float parentX = getWidth() - getPaddingRight();

    final float totalWidth = listAnimator.getMetadata().getTotalWidth();
    // Shrinks items while the pill is narrower than 46dp; a 23dp pill gives a scale of 0.5.
    final float pillScale = Math.min(1f, getPillWidth() / dp(46f));

    for (ListAnimator.Entry<Slot> entry : listAnimator) {
      Slot item = entry.item;
      View view = item.view;

      LayoutParams params = (LayoutParams) view.getLayoutParams();
      RectF rect = entry.getRectF();
      item.inAnimator = true;

      // The view's left edge lands at parentX - max(totalWidth, rect.right) + rect.left +
      // leftMargin. With totalWidth 100, rect.left 40 and leftMargin 6, it lands at parentX - 54,
      // and the translation is that position minus the layout position.
      float left = Math.max(totalWidth, rect.right) - rect.left - params.leftMargin;
      view.setTranslationX(parentX - left - view.getLeft());
      item.setVisibilityFactor(entry.getVisibility(), pillScale);
    }
  }

  /**
   * equals and hashCode compare view identity, so the animator matches entries by view across
   * resets.
   */
  private static class Slot implements ListAnimator.Measurable, Destroyable {

    final View view;
    private float visibilityFactor = 1f;
    private float pillScale = 1f;
    private float baseAlpha = 1f;
    boolean inAnimator;

    Slot(View view) {
      this.view = view;
    }

    void setVisibilityFactor(float visibility, float pillScale) {
      if (this.visibilityFactor == visibility && this.pillScale == pillScale) return;
      // The view's own alpha is captured only when fully visible, so fading multiplies that alpha
      // instead of overwriting it.
      if (this.visibilityFactor == 1f) baseAlpha = view.getAlpha();
      this.visibilityFactor = visibility;
      this.pillScale = pillScale;
      view.setAlpha(baseAlpha * visibility);
      // Scale goes from 0.6 when hidden to 1 when visible, capped by pillScale; visibility 0.5
      // gives 0.8.
      float scale = Math.min(AndroidUtilities.lerp(.6f, 1f, visibility), pillScale);
      view.setScaleX(scale);
      view.setScaleY(scale);
    }

    @Override
    public void performDestroy() {
      // Runs when the animator discards the slot: a view that should be hidden is hidden, and its
      // alpha and scale are restored to full.
      if (!isSlotVisible(view)) {
        hideSlotView(view);
        setVisibilityFactor(1f, 1f);
      }
    }

    @Override
    public int getWidth() {
      return getSlotWidth(view);
    }

    @Override
    public int getHeight() {
      return view.getMeasuredHeight();
    }

    @Override
    public int hashCode() {
      return view.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof Slot && ((Slot) obj).view == view;
    }

  }


}
