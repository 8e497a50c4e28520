package org.telegram.ui.Components;

import android.content.Context;
import android.widget.ScrollView;

/** A scroll view whose content is split into sections. */
public class SectionsScrollView extends ScrollView {

    public SectionsScrollView(Context context) {
        super(context);
    }
}
