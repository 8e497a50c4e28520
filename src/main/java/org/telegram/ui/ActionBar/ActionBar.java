package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.blur3.BlurredBackgroundDrawableViewFactory;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;

/**
 * The classic top bar of a screen: its item, selector, title and subtitle colours, its height and
 * its glass set-up. Items report clicks through ActionBarMenuOnItemClick, the back button as -1.
 */
public class ActionBar extends FrameLayout {

    public static class ActionBarMenuOnItemClick {
        public void onItemClick(int id) {
        }

        public boolean canOpenMenu() {
            return true;
        }
    }

    public int itemsColor;
    public int itemsActionModeColor;
    public int itemsBackgroundColor;
    public int itemsActionModeBackgroundColor;
    public boolean blurredBackground;
    public boolean doNotDrawCenterGlass;

    private ActionBarMenu actionMode;
    private int titleColor;
    private int subtitleColor;
    private boolean addToContainer = true;
    private boolean centerTitleAndGlass;
    private int extraHeight;
    private BlurredBackgroundDrawableViewFactory glassFactory;
    private BlurredBackgroundColorProvider glassColorProvider;

    public ActionBar(Context context) {
        this(context, null);
    }

    public ActionBar(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        itemsColor = itemsActionModeColor = Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        itemsBackgroundColor = itemsActionModeBackgroundColor = Theme.getColor(Theme.key_listSelector, resourcesProvider);
        titleColor = Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        subtitleColor = Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider);
    }

    public static int getCurrentActionBarHeight() {
        return AndroidUtilities.dp(56);
    }

    public void setItemsColor(int color, boolean actionMode) {
        if (actionMode) {
            itemsActionModeColor = color;
        } else {
            itemsColor = color;
        }
        invalidate();
    }

    public void setItemsBackgroundColor(int color, boolean actionMode) {
        if (actionMode) {
            itemsActionModeBackgroundColor = color;
        } else {
            itemsBackgroundColor = color;
        }
        invalidate();
    }

    public void setTitleColor(int color) {
        titleColor = color;
        invalidate();
    }

    public int getTitleColorToSet() {
        return titleColor;
    }

    public void setSubtitleColor(int color) {
        subtitleColor = color;
        invalidate();
    }

    public int getSubtitleColorInternal() {
        return subtitleColor;
    }

    public int getBackgroundColor() {
        Drawable background = getBackground();
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
    }

    /** The menu shown in action mode; this bar has none until one is made for it. */
    public boolean isActionModeView(View view) {
        return view != null && view == actionMode;
    }

    public int getActionModeColorFor(View view) {
        Drawable background = view.getBackground();
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
    }

    public void setAddToContainer(boolean value) {
        addToContainer = value;
    }

    public void setCenterTitleAndGlass(boolean value) {
        centerTitleAndGlass = value;
        requestLayout();
    }

    public void setExtraHeight(int height) {
        if (extraHeight != height) {
            extraHeight = height;
            requestLayout();
        }
    }

    public void setupGlass(BlurredBackgroundDrawableViewFactory factory, BlurredBackgroundColorProvider colorProvider) {
        glassFactory = factory;
        glassColorProvider = colorProvider;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(getCurrentActionBarHeight() + extraHeight, MeasureSpec.EXACTLY));
    }
}
