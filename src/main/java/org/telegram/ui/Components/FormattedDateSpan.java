package org.telegram.ui.Components;

import android.text.style.ClickableSpan;
import android.view.View;

/** A date in a message, shown in the reader's format; tapping it does nothing here. */
public class FormattedDateSpan extends ClickableSpan {

    public final int date;

    public FormattedDateSpan(int date) {
        this.date = date;
    }

    @Override
    public void onClick(View widget) {
    }
}
