package org.telegram.ui.Components;

import android.content.Context;
import android.widget.FrameLayout;

/** The root layout of a screen: a FrameLayout its screen extends to follow its own size. */
public class SizeNotifierFrameLayout extends FrameLayout {

    public SizeNotifierFrameLayout(Context context) {
        super(context);
    }
}
