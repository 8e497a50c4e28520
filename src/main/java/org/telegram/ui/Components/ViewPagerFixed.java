package org.telegram.ui.Components;

import android.content.Context;
import android.widget.FrameLayout;

/** A horizontal pager of views. */
public class ViewPagerFixed extends FrameLayout {

    public ViewPagerFixed(Context context) {
        super(context);
    }
}
