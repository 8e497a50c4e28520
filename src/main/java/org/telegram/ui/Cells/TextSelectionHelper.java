package org.telegram.ui.Cells;

import android.text.Layout;

/** Text selection in chat messages. */
public class TextSelectionHelper {

    /** A piece of selectable text of a message: its layout, where it sits in the cell, and its row. */
    public interface TextLayoutBlock {
        Layout getLayout();

        int getX();

        int getY();

        int getRow();
    }
}
