/*
 * Action bar menu item that belongs to a SimpleActionBarMenu and passes clicks, show and hide
 * changes, sub-menu overlays and all search-field work to that menu and its parentBar.
 * setVisibility calls become setShown calls. setShown records the logical shown state, disables
 * hidden items while saving their earlier enabled state, and notifies the menu so it can relayout
 * or animate. During an animated hide the view stays visible until the menu calls onHideFinished.
 * The item itself keeps only the search flag and the search listener.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.view.View;

import org.telegram.ui.Components.EditTextBoldCursor;

public class SimpleActionBarMenuItem extends ActionBarMenuItem {

    private boolean isSearchField;
    /**
     * shown is the logical state and can differ from the view visibility during an animated hide;
     * enabledBeforeHide is saved on hide and restored on show.
     */
    private boolean shown = true, enabledBeforeHide = true;
    private final SimpleActionBarMenu parentMenu;
    private ActionBarMenuItemSearchListener searchListener;

    SimpleActionBarMenuItem(Context context, SimpleActionBarMenu menu, int backgroundColor, int iconColor, boolean text, Theme.ResourcesProvider resourcesProvider) {
        super(context, null, backgroundColor, iconColor, text, resourcesProvider);
        parentMenu = menu;
        // Every click on the item goes to the parent menu's onItemClick.
        setDelegate(parentMenu::onItemClick);
    }

    public SimpleActionBarMenu getParentMenu() {
        return parentMenu;
    }

    /**
     * Sets whether the item should be shown in the action bar or not.
     *
     * @param shown    Whether the item should be shown in the action bar or not.
     * @param animated Whether the change may be animated.
     */
    public void setShown(boolean shown, boolean animated) {
        // A repeat call with the same state only repairs visibility: a non-animated hide forces
        // GONE if the view is still showing, and a show forces VISIBLE; the menu is notified only
        // in the hide case.
        if (this.shown == shown) {
            if (!shown && !animated && getVisibility() != View.GONE) {
                super.setVisibility(View.GONE);
                parentMenu.onItemShownChanged(false);
            } else if (shown && getVisibility() != View.VISIBLE) {
                super.setVisibility(View.VISIBLE);
            }
            return;
        }

        this.shown = shown;
        if (shown) {
            setEnabled(enabledBeforeHide);
            super.setVisibility(View.VISIBLE);
        } else {
            enabledBeforeHide = isEnabled();
            setEnabled(false);
            // An animated hide leaves the view visible for onHideFinished, but only when both item
            // and menu are laid out; otherwise it goes GONE at once.
            if (!animated || !isLaidOut() || !parentMenu.isLaidOut()) {
                super.setVisibility(View.GONE);
            }
        }

        // Reached only when the shown state actually changed.
        parentMenu.onItemShownChanged(animated);
    }

    public boolean isItemShown() {
        return shown;
    }

    @Override
    public void setVisibility(int visibility) {
        // A call made before the constructor assigns parentMenu, such as one from the super
        // constructor, goes straight to the view; INVISIBLE always passes through, while VISIBLE
        // and GONE become a show or a hide, animated when the menu allows it.
        if (parentMenu == null || visibility == INVISIBLE) {
            super.setVisibility(visibility);
        } else {
            setShown(visibility == VISIBLE, parentMenu.canAnimateItems());
        }
    }

    void onHideFinished() {
        // Does nothing if the item was shown again before the hide finished.
        if (!shown) {
            super.setVisibility(View.GONE);
        }
    }

    @Override
    SimpleActionBarMenuOverlay getSubMenuOverlay() {
        return parentMenu.parentBar.getMenuOverlay();
    }

    @Override
    MenuOverlayHost getSubMenuOverlayHost() {
        return parentMenu.parentBar;
    }

    @Override
    boolean canOpenSubMenuOverlay() {
        // An item in an action-mode menu may open its sub-menu overlay only while the bar shows
        // action mode; other items always may.
        return !parentMenu.isActionMode || parentMenu.parentBar.isActionModeShowed();
    }

    @Override
    public ActionBarMenuItem setIsSearchField(boolean value) {
        return setIsSearchField(value, false);
    }

    @Override
    public ActionBarMenuItem setIsSearchField(boolean value, boolean alwaysShowed) {
        // alwaysShowed is not used, and passing false clears the bar's search item whichever item
        // had registered it.
        isSearchField = value;
        parentMenu.parentBar.setSearchItem(value ? this : null);
        return this;
    }

    @Override
    public boolean isSearchField() {
        return isSearchField;
    }

    @Override
    public ActionBarMenuItem setActionBarMenuItemSearchListener(ActionBarMenuItemSearchListener listener) {
        searchListener = listener;
        return this;
    }

    ActionBarMenuItemSearchListener getSearchListener() {
        return searchListener;
    }

    @Override
    public void setSearchFieldHint(CharSequence hint) {
        parentMenu.parentBar.setSearchFieldHint(hint);
        // The hint also becomes this item's content description.
        setContentDescription(hint);
    }

    @Override
    public void setSearchFieldText(CharSequence text, boolean animated) {
        // animated is not used; the text goes straight to the bar.
        parentMenu.parentBar.setSearchFieldText(text);
    }

    @Override
    public EditTextBoldCursor getSearchField() {
        return parentMenu.parentBar.getSearchField();
    }

    @Override
    public void openSearch(boolean animated) {
        parentMenu.parentBar.openSearchField(true, animated);
    }

    @Override
    public boolean toggleSearch(boolean openKeyboard) {
        SimpleActionBar actionBar = parentMenu.parentBar;
        // Closes the field and returns false when it is visible; otherwise returns whatever
        // openSearchField returns.
        if (actionBar.isSearchFieldVisible()) {
            actionBar.closeSearchField(openKeyboard);
            return false;
        }

        return actionBar.openSearchField(openKeyboard, true);
    }

    @Override
    public boolean isSearchFieldVisible() {
        return parentMenu.parentBar.isSearchFieldVisible();
    }

    @Override
    public boolean isSearchFieldVisible2() {
        return parentMenu.parentBar.isSearchFieldVisible();
    }

    @Override
    public void setSearchFieldCaption(CharSequence caption) {
        parentMenu.parentBar.setSearchFieldCaption(caption);
    }

    @Override
    public void clearSearchText() {
        parentMenu.parentBar.setSearchFieldText("");
    }

    @Override
    public void onSearchPressed() {
        // Does nothing without a listener; the listener receives the bar's search field, not a
        // field owned by this item.
        if (searchListener != null) {
            searchListener.onSearchPressed(getSearchField());
        }
    }
}
