/*
 * Builds a one-character spannable whose character is drawn as a rounded, tinted chip showing the
 * given text, with an optional ClickableSpan over the same character. make creates the spans.
 * getSize reserves the chip's width in the line. draw then paints the pill and the label with the
 * line's own paint, restoring that paint's size and colour afterwards.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ReplacementSpan;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

/** A small rounded chip in a text, such as a percentage after an amount; it runs onClick when tapped in a links text view. */
public class ButtonSpan extends ReplacementSpan {

    /**
     * The chip's label. The spanned "x" itself is never drawn; only this text is.
     */
    private final CharSequence text;
    private final Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int textColor;

    private ButtonSpan(CharSequence text, Theme.ResourcesProvider resourcesProvider) {
        this.text = text;
        // The label colour comes from the theme. The pill is the same colour at a tenth of its
        // alpha, so it is a faint wash behind the label.
        textColor = Theme.getColor(Theme.key_windowBackgroundWhiteBlueText, resourcesProvider);
        background.setColor(Theme.multAlpha(textColor, .1f));
    }

    public static CharSequence make(CharSequence text, Runnable onClick, Theme.ResourcesProvider resourcesProvider) {
        // The placeholder character only gives the spans a range of length one to cover, since its
        // own glyph is replaced.
        SpannableString string = new SpannableString("x");
        string.setSpan(new ButtonSpan(text, resourcesProvider), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (onClick != null) {
            // Shares the chip's range so that a tap on the chip runs onClick. With a null onClick
            // the chip is drawn but cannot be clicked.
            string.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    onClick.run();
                }
            }, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return string;
    }

    @Override
    public int getSize(Paint paint, CharSequence t, int start, int end, Paint.FontMetricsInt fm) {
        // Width is the label measured at full text size, scaled by 0.85, rounded up, plus 6dp of
        // padding on each side; e.g. a 40px label gives ceil(34) + dp(12). This approximates the
        // width draw computes after shrinking the text size itself.
        return (int) Math.ceil(paint.measureText(text, 0, text.length()) * .85f) + AndroidUtilities.dp(12);
    }

    @Override
    public void draw(Canvas canvas, CharSequence t, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        float size = paint.getTextSize();
        // The paint is shared with the rest of the line, so it is shrunk for the label and set
        // back at the end.
        paint.setTextSize(size * .85f);
        float width = paint.measureText(text, 0, text.length()) + AndroidUtilities.dp(12);
        // The pill spans the line's full height minus 1dp at top and bottom. A corner radius of
        // half its height makes both ends fully round.
        RectF rect = new RectF(x, top + AndroidUtilities.dp(1), x + width, bottom - AndroidUtilities.dp(1));
        canvas.drawRoundRect(rect, rect.height() / 2f, rect.height() / 2f, background);
        int color = paint.getColor();
        paint.setColor(textColor);
        // The label starts 6dp in, which is half of the 12dp padding, and sits on the line's
        // baseline y.
        canvas.drawText(text, 0, text.length(), x + AndroidUtilities.dp(6), y, paint);
        paint.setColor(color);
        paint.setTextSize(size);
    }
}
