/*
 * A metric-affecting span that sets the typeface, strikethrough and underline on a paint from the
 * flag bits of a TextStyleRun. It applies the same changes when text is measured and when it is
 * drawn, so the measured widths match the drawn glyphs. The spoiler bit is only reported by
 * isSpoiler; apply does not read it.
 */
package org.telegram.ui.Components;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/** Bold, italic, monospace, strikethrough and underline runs of a message's text. */
public class TextStyleSpan extends MetricAffectingSpan {

    /**
     * Each flag is its own bit and flags are combined with OR: 1 | 2 = 3 means bold and italic.
     */
    public static final int FLAG_STYLE_BOLD = 1;
    public static final int FLAG_STYLE_ITALIC = 2;
    public static final int FLAG_STYLE_MONO = 4;
    public static final int FLAG_STYLE_STRIKE = 8;
    public static final int FLAG_STYLE_UNDERLINE = 16;
    public static final int FLAG_STYLE_SPOILER = 256;

    public static class TextStyleRun {
        public int flags;

        public TextStyleRun() {
        }

        public TextStyleRun(TextStyleRun run) {
            flags = run.flags;
        }
    }

    /**
     * The span holds the run by reference, so later changes to its flags alter how this span
     * styles text the next time it is measured or drawn.
     */
    private final TextStyleRun style;

    public TextStyleSpan(TextStyleRun run) {
        style = run;
    }

    public TextStyleRun getTextStyleRun() {
        return style;
    }

    public boolean isSpoiler() {
        return (style.flags & FLAG_STYLE_SPOILER) != 0;
    }

    public boolean isBold() {
        return (style.flags & FLAG_STYLE_BOLD) != 0;
    }

    private void apply(TextPaint paint) {
        // Flags 3 give BOLD | ITALIC, that is bold italic; flags 4 alone give style 0 on the
        // monospace family.
        int typefaceStyle = (isBold() ? Typeface.BOLD : 0) | ((style.flags & FLAG_STYLE_ITALIC) != 0 ? Typeface.ITALIC : 0);
        // Replaces whatever typeface the paint had, using monospace when that bit is set and the
        // default family otherwise.
        paint.setTypeface(Typeface.create((style.flags & FLAG_STYLE_MONO) != 0 ? Typeface.MONOSPACE : Typeface.DEFAULT, typefaceStyle));
        // Both lines set the value explicitly, so a cleared bit also clears strikethrough or
        // underline already on the paint.
        paint.setStrikeThruText((style.flags & FLAG_STYLE_STRIKE) != 0);
        paint.setUnderlineText((style.flags & FLAG_STYLE_UNDERLINE) != 0);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        // Measuring and drawing go through the same apply, so line breaks fit the text that is
        // drawn.
        apply(paint);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }
}
