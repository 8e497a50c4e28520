package org.telegram.ui.Components;

import android.content.Context;
import android.widget.ImageView;

/** The composer's send/mic icon; the dictation controls find it inside their right anchor to take its place. */
public class ChatActivityEnterViewAnimatedIconView extends ImageView {

    public ChatActivityEnterViewAnimatedIconView(Context context) {
        super(context);
    }
}
