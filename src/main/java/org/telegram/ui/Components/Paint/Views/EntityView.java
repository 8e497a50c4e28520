package org.telegram.ui.Components.Paint.Views;

import android.content.Context;
import android.widget.FrameLayout;

/** An object placed on a story in the editor (text, sticker, captions). */
public class EntityView extends FrameLayout {

    public EntityView(Context context) {
        super(context);
    }
}
