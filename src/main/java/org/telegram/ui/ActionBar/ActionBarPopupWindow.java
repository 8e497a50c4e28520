package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import org.telegram.messenger.AndroidUtilities;

/** The popup window that shows a sub-menu under its item. */
public class ActionBarPopupWindow extends PopupWindow {

    /** The column of sub-items of a menu, on a rounded background. */
    public static class ActionBarPopupWindowLayout extends LinearLayout {

        public ActionBarPopupWindowLayout(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            setOrientation(VERTICAL);
            GradientDrawable background = new GradientDrawable();
            background.setColor(Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider));
            background.setCornerRadius(AndroidUtilities.dp(14));
            setBackground(background);
            setMinimumWidth(AndroidUtilities.dp(196));
            setPadding(0, AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8));
        }
    }

    /** The gap between groups of a menu's items. */
    public static class GapView extends View {
        public GapView(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider));
        }
    }

    public ActionBarPopupWindow(View content, int width, int height) {
        super(content, width, height);
    }
}
