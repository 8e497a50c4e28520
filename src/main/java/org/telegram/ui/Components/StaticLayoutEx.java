package org.telegram.ui.Components;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

/** Text layouts cut to a number of lines. */
public class StaticLayoutEx {

    /** The text laid out in width, at most maxLines lines; the last one ends with ellipsize when more would follow. */
    public static StaticLayout createStaticLayout(CharSequence source, TextPaint paint, int width, Layout.Alignment align, float spacingMult, float spacingAdd, boolean includePad, TextUtils.TruncateAt ellipsize, int ellipsisWidth, int maxLines) {
        return StaticLayout.Builder.obtain(source, 0, source.length(), paint, width)
                .setAlignment(align)
                .setLineSpacing(spacingAdd, spacingMult)
                .setIncludePad(includePad)
                .setEllipsize(ellipsize)
                .setEllipsizedWidth(ellipsisWidth)
                .setMaxLines(maxLines)
                .build();
    }
}
