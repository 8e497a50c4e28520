package org.telegram.ui.Components;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

import org.telegram.ui.ActionBar.Theme;

/** One line of text drawn straight on a canvas, optionally cut with an ellipsis. */
public class Text {

    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final CharSequence text;
    private CharSequence shown;
    private float width;

    public Text(CharSequence text, float sizeDp) {
        this(text, sizeDp, null);
    }

    public Text(CharSequence text, float sizeDp, Typeface typeface) {
        this.text = text == null ? "" : text;
        paint.setTextSize(dp(sizeDp));
        paint.setTypeface(typeface);
        ellipsize(-1);
    }

    /** Fits the text into maxWidth px with an ellipsis; a negative width shows it whole. */
    public Text ellipsize(float maxWidth) {
        shown = maxWidth < 0 ? text : TextUtils.ellipsize(text, paint, maxWidth, TextUtils.TruncateAt.END);
        width = paint.measureText(shown, 0, shown.length());
        return this;
    }

    public float getWidth() {
        return width;
    }

    /** Draws the text from x with its middle on centerY. */
    public void draw(Canvas canvas, float x, float centerY, int color, float alpha) {
        paint.setColor(Theme.multAlpha(color, alpha));
        Paint.FontMetrics metrics = paint.getFontMetrics();
        canvas.drawText(shown, 0, shown.length(), x, centerY - (metrics.ascent + metrics.descent) / 2f, paint);
    }
}
