package org.telegram.ui.Components.Paint.Views;

import android.content.Context;
import android.view.Gravity;
import android.widget.EditText;

/** The editable text of a story entity, white with a dark outline so it reads over any video. */
public class EditTextOutline extends EditText {

    public EditTextOutline(Context context) {
        super(context);
        setBackground(null);
        setGravity(Gravity.CENTER);
        setTextColor(0xFFFFFFFF);
        setShadowLayer(4, 0, 0, 0xC0000000);
    }
}
