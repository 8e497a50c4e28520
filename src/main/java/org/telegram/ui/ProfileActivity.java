package org.telegram.ui;

import android.content.Context;
import android.widget.FrameLayout;

/** A user's or chat's profile. */
public class ProfileActivity {

    /** A clickable frame that holds a button and its (glass) background. */
    public static class Button2 extends FrameLayout {
        public Button2(Context context) {
            super(context);
            setClickable(true);
        }
    }
}
