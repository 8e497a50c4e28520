package org.telegram.ui.ActionBar;

import android.content.Context;
import android.widget.LinearLayout;

import org.telegram.messenger.AndroidUtilities;

/** The row of menu items of an ActionBar. */
public class ActionBarMenu extends LinearLayout {

    public ActionBar parentActionBar;

    public ActionBarMenu(Context context, ActionBar actionBar) {
        super(context);
        setOrientation(HORIZONTAL);
        parentActionBar = actionBar;
    }

    /** An icon item; its click reaches the bar's listener with the id unless the item has its own. */
    public ActionBarMenuItem addItem(int id, int icon) {
        ActionBarMenuItem item = new ActionBarMenuItem(getContext(), this, parentActionBar.itemsBackgroundColor, parentActionBar.itemsColor, false, null);
        item.setTag(id);
        item.iconView.setImageResource(icon);
        item.setOnClickListener(v -> parentActionBar.onMenuItemClick(id));
        addView(item, new LayoutParams(AndroidUtilities.dp(48), LayoutParams.MATCH_PARENT));
        return item;
    }
}
