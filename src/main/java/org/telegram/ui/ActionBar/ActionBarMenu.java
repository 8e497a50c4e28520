package org.telegram.ui.ActionBar;

import android.content.Context;
import android.widget.LinearLayout;

/** The row of menu items of an ActionBar. */
public class ActionBarMenu extends LinearLayout {

    public ActionBar parentActionBar;

    public ActionBarMenu(Context context, ActionBar actionBar) {
        super(context);
        setOrientation(HORIZONTAL);
        parentActionBar = actionBar;
    }
}
