/*
 * Builds an action-bar menu button as a FrameLayout that holds either a text label or an icon,
 * depending on the constructor flag. Adding a sub-item creates the popup layout that lists
 * sub-items. A click on a sub-item closes the sub-menu and then goes to the item's delegate if
 * set, else to the parent bar's listener. toggleSubMenu and closeSubMenu first check for an
 * overlay through package-private hooks, which return null or false here, so sub-menus open in an
 * ActionBarPopupWindow. The search methods keep only a flag and a listener; the others do nothing
 * or return null or false.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RLottieImageView;

/**
 * An icon or text button of an action bar menu. Sub-items added to it form its sub-menu, opened in
 * the host's menu overlay where there is one, else in a popup window under the item.
 */
public class ActionBarMenuItem extends FrameLayout {

    /**
     * When set, receives sub-item clicks in place of the parent ActionBar's listener.
     */
    public interface ActionBarMenuItemDelegate {
        void onItemClick(int id);
    }

    /** Hooks of a search item; every step may be observed, and the can* ones may veto it. */
    public static class ActionBarMenuItemSearchListener {
        public void onPreToggleSearch() {
        }

        public boolean canToggleSearch() {
            return true;
        }

        public void onSearchExpand() {
        }

        public boolean canCollapseSearch() {
            return true;
        }

        public void onSearchCollapse() {
        }

        public void onSearchPressed(EditText editText) {
        }

        public void onTextChanged(EditText editText) {
        }

        public boolean canClearCaption() {
            return true;
        }

        public void onCaptionCleared() {
        }

        public boolean showClearForCaption() {
            return true;
        }

        /**
         * The only hook here that defaults to false, so a clear button is forced only when a
         * listener asks for it.
         */
        public boolean forceShowClear() {
            return false;
        }
    }

    public RLottieImageView iconView;
    public TextView textView;
    /**
     * May be null; addSubItem checks it before passing a click to the bar.
     */
    protected final ActionBarMenu parentMenu;
    protected final Theme.ResourcesProvider resourcesProvider;
    private ActionBarMenuItemDelegate delegate;
    private ActionBarPopupWindow.ActionBarPopupWindowLayout popupLayout;
    private ActionBarPopupWindow popupWindow;
    private boolean isSearchField;
    private ActionBarMenuItemSearchListener searchListener;

    public ActionBarMenuItem(Context context, ActionBarMenu menu, int backgroundColor, int iconColor, boolean text, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.parentMenu = menu;
        this.resourcesProvider = resourcesProvider;
        // A backgroundColor of 0 means no selector is set. Text items get an auto-sized circular
        // ripple, and icon items get a 20dp one.
        if (backgroundColor != 0) {
            setBackground(Theme.createSelectorDrawable(backgroundColor, text ? Theme.RIPPLE_MASK_CIRCLE_AUTO : Theme.RIPPLE_MASK_CIRCLE_20DP));
        }
        // Only one of textView and iconView is created. The other stays null for the item's
        // lifetime.
        if (text) {
            textView = new TextView(context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            textView.setTypeface(AndroidUtilities.bold());
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4), 0);
            textView.setTextColor(iconColor);
            addView(textView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER));
        } else {
            iconView = new RLottieImageView(context);
            iconView.setScaleType(ImageView.ScaleType.CENTER);
            addView(iconView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER));
            // An iconColor of 0 leaves the icon untinted.
            if (iconColor != 0) {
                setIconColor(iconColor);
            }
        }
    }

    public void setDelegate(ActionBarMenuItemDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Tints whichever view the item has, because only one of the two is non-null.
     */
    public void setIconColor(int color) {
        if (iconView != null) {
            iconView.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
        if (textView != null) {
            textView.setTextColor(color);
        }
    }

    /**
     * Returns null for a text item.
     */
    public ImageView getIconView() {
        return iconView;
    }

    public ActionBarMenuSubItem addSubItem(int id, int icon, CharSequence text) {
        // The popup layout is created with the first sub-item, and from then on hasSubMenu returns
        // true.
        if (popupLayout == null) {
            popupLayout = new ActionBarPopupWindow.ActionBarPopupWindowLayout(getContext(), resourcesProvider);
        }
        ActionBarMenuSubItem cell = new ActionBarMenuSubItem(getContext(), false, false, resourcesProvider);
        cell.setTextAndIcon(text, icon);
        // The id is stored as the tag so setSubItemShown can find the cell with findViewWithTag.
        // With duplicate ids, only the first matching cell is affected.
        cell.setTag(id);
        cell.setOnClickListener(v -> {
            // Closes the sub-menu before dispatching, so the handler runs with it already closed.
            closeSubMenu();
            // The delegate takes precedence. The bar's listener is used only when no delegate is
            // set and the item belongs to a menu.
            if (delegate != null) {
                delegate.onItemClick(id);
            } else if (parentMenu != null) {
                parentMenu.parentActionBar.onMenuItemClick(id);
            }
        });
        popupLayout.addView(cell, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));
        return cell;
    }

    public void showSubItem(int id) {
        setSubItemShown(id, true);
    }

    public void hideSubItem(int id) {
        setSubItemShown(id, false);
    }

    private void setSubItemShown(int id, boolean shown) {
        // Does nothing when there is no sub-menu or no cell carries that id.
        View item = popupLayout != null ? popupLayout.findViewWithTag(id) : null;
        if (item != null) {
            item.setVisibility(shown ? VISIBLE : GONE);
        }
    }

    public boolean hasSubMenu() {
        return popupLayout != null;
    }

    /**
     * Returns null here. With no overlay, toggleSubMenu and closeSubMenu fall through to the popup
     * window.
     */
    SimpleActionBarMenuOverlay getSubMenuOverlay() {
        return null;
    }

    MenuOverlayHost getSubMenuOverlayHost() {
        return null;
    }

    boolean canOpenSubMenuOverlay() {
        return false;
    }

    public void toggleSubMenu() {
        // An item with no sub-items has nothing to open.
        if (popupLayout == null) {
            return;
        }
        final SimpleActionBarMenuOverlay overlay = getSubMenuOverlay();
        // The overlay path is taken only when both the overlay and canOpenSubMenuOverlay allow it.
        // It toggles open or closed and never touches the popup window.
        if (overlay != null && canOpenSubMenuOverlay()) {
            if (overlay.isShown(getSubMenuOverlayHost())) {
                overlay.close(true);
            } else {
                overlay.open(getSubMenuOverlayHost(), this, popupLayout);
            }
            return;
        }
        // A second toggle while the popup shows dismisses it, without building a new one.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            return;
        }
        // The layout may still be attached to an earlier popup, and an Android view can have only
        // one parent, so it is detached first.
        AndroidUtilities.removeFromParent(popupLayout);
        // A new window is built each time the sub-menu opens. The same popupLayout with its
        // sub-items is reused.
        popupWindow = new ActionBarPopupWindow(popupLayout, LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // Anchored under this item with no offset, and aligned to its right edge by Gravity.RIGHT.
        popupWindow.showAsDropDown(this, 0, 0, Gravity.RIGHT);
    }

    /**
     * Closes whichever of the overlay or the popup is showing. It does nothing when neither is
     * shown.
     */
    public void closeSubMenu() {
        final SimpleActionBarMenuOverlay overlay = getSubMenuOverlay();
        if (overlay != null && overlay.isShown(getSubMenuOverlayHost())) {
            overlay.close(true);
        }
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    // Search: an item of the classic bar has no search field of its own.

    public ActionBarMenuItem setIsSearchField(boolean value) {
        return setIsSearchField(value, false);
    }

    public ActionBarMenuItem setIsSearchField(boolean value, boolean alwaysShowed) {
        // Only the flag is kept; no search field view is created.
        isSearchField = value;
        return this;
    }

    public boolean isSearchField() {
        return isSearchField;
    }

    public ActionBarMenuItem setActionBarMenuItemSearchListener(ActionBarMenuItemSearchListener listener) {
        searchListener = listener;
        return this;
    }

    public void setSearchFieldHint(CharSequence hint) {
        // The hint is used as the item's content description, since no text field exists to show
        // it.
        setContentDescription(hint);
    }

    public void setSearchFieldText(CharSequence text, boolean animated) {
    }

    public EditTextBoldCursor getSearchField() {
        return null;
    }

    public void openSearch(boolean openKeyboard) {
    }

    public boolean toggleSearch(boolean openKeyboard) {
        return false;
    }

    public boolean isSearchFieldVisible() {
        return false;
    }

    public boolean isSearchFieldVisible2() {
        return false;
    }

    public void setSearchFieldCaption(CharSequence caption) {
    }

    public void clearSearchText() {
    }

    public void onSearchPressed() {
        if (searchListener != null) {
            // getSearchField returns null here, so the listener receives a null EditText.
            searchListener.onSearchPressed(getSearchField());
        }
    }
}
