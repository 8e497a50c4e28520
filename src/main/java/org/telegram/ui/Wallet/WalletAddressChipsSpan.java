/*
 * Draws a shortened wallet address of the form head…tail as three rounded chips: the head, a
 * middle chip and the tail. The middle chip shows two characters from each end of the hidden part
 * of the full address, fading toward the center. of checks that the short form matches the full
 * address and covers the whole string with one replacement span. getSize sizes the line to the
 * chip height and the total chip width, and draw paints the chips at 95% of the host text size in
 * a monospace typeface.
 */
package org.telegram.ui.Wallet;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ReplacementSpan;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.ui.ActionBar.Theme;

public class WalletAddressChipsSpan extends ReplacementSpan {

    private final TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private final Paint chipPaint = new Paint(TextPaint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private final Theme.ResourcesProvider resourcesProvider;
    private final String head, middleLeft, middleRight, tail;

    private final static int MIDDLE_CHARS = 2;

    /**
     * Worked example: address "ABCDEFGHIJKL" with short form "ABC…JKL" gives overflow 3, head
     * "ABC" and tail "JKL". The bounds are middleStart 3 and middleEnd 9, and the length 12 meets
     * the required 3+3+4, so middleLeft is "DE" and middleRight is "HI".
     */
    public static CharSequence of(String address, String shortAddress, Theme.ResourcesProvider resourcesProvider) {
        if (address == null || shortAddress == null) {
            return shortAddress;
        }

        int overflow = shortAddress.indexOf('…');
        // The ellipsis needs at least one character on each side; otherwise, or when either input
        // is null, the short form is returned unchanged.
        if (overflow <= 0 || overflow >= shortAddress.length() - 1) {
            return shortAddress;
        }

        String head = shortAddress.substring(0, overflow);
        String tail = shortAddress.substring(overflow + 1);
        int middleStart = head.length();
        int middleEnd = address.length() - tail.length();
        int visibleMiddle = MIDDLE_CHARS * 2;
        // The span is skipped when the short form doesn't match the address, or when the hidden
        // part is shorter than four characters, because the two middle pairs would then overlap.
        if (
            !address.startsWith(head) ||
            !address.endsWith(tail) ||
            address.length() < head.length() + tail.length() + visibleMiddle
        ) {
            return shortAddress;
        }

        String middleLeft = address.substring(middleStart, middleStart + MIDDLE_CHARS);
        String middleRight = address.substring(middleEnd - MIDDLE_CHARS, middleEnd);

        SpannableString spannable = new SpannableString(shortAddress);
        // The span covers the whole string, so all of its text is measured and drawn by this span
        // instead of the normal text layout.
        spannable.setSpan(new WalletAddressChipsSpan(head, middleLeft, middleRight, tail, resourcesProvider), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    public static boolean isChips(CharSequence text) {
        return text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), WalletAddressChipsSpan.class).length > 0;
    }

    private WalletAddressChipsSpan(String head, String middleLeft, String middleRight, String tail, Theme.ResourcesProvider resourcesProvider) {
        this.head = head;
        this.middleLeft = middleLeft;
        this.middleRight = middleRight;
        this.tail = tail;
        this.resourcesProvider = resourcesProvider;
        // The typeface is built once from the fonts/rmono_var.ttf asset at weight 500 and shared
        // by all instances.
        this.textPaint.setTypeface(getTypeface());
    }

    private static float chipHeight() {
        return AndroidUtilities.dp(21f);
    }

    private static Typeface typeface;
    private static Typeface getTypeface() {
        if (typeface == null) {
            typeface = new Typeface.Builder(ApplicationLoader.applicationContext.getAssets(), "fonts/rmono_var.ttf").setFontVariationSettings("'wght' 500").setWeight(500).build();
        }
        return typeface;
    }
    private static float padding() {
        return AndroidUtilities.dp(5f);
    }
    private static float gap() {
        return AndroidUtilities.dp(3f);
    }
    private float middleGap() {
        // The space between the left and right middle pairs is 30% of the width of a space.
        return textPaint.measureText(" ") * .3f;
    }
    private float middleWidth() {
        return textPaint.measureText(middleLeft) + middleGap() + textPaint.measureText(middleRight);
    }

    /**
     * Called at the start of getSize and draw, so the text size follows the host paint at 95%.
     */
    private void prepare(Paint p) {
        textPaint.setTextSize(p.getTextSize() * .95f);
    }

    /**
     * Cached gradient for the middle text, reused while its start x and its colour stay the same.
     */
    private LinearGradient fade;
    private float fadeX;
    private int fadeColor;

    @Override
    public int getSize(Paint p, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        prepare(p);
        // The line height is set to the chip height, centered on the glyphs' vertical center. For
        // example, with ascent -20, descent 6 and a 42px chip, the center is -7, top is -28 and
        // bottom is 14.
        if (fm != null) {
            Paint.FontMetricsInt textFm = textPaint.getFontMetricsInt();
            final float center = (textFm.ascent + textFm.descent) / 2f;
            final float height = chipHeight();
            fm.bottom = fm.descent = (int) Math.ceil(center + height / 2f);
            fm.top = fm.ascent = (int) Math.floor(center - height / 2f);
            fm.leading = 0;
        }
        // The width covers three chips, each padded on both sides, plus the two gaps between them.
        return (int) Math.ceil(
            padding() * 2 +
            textPaint.measureText(head) +
            padding() * 2 +
            middleWidth() +
            padding() * 2 +
            textPaint.measureText(tail) +
            gap() * 2
        );
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint p) {
        prepare(p);

        int color = p.getColor();
        textPaint.setColor(color);
        chipPaint.setColor(Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider));

        Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
        // The baseline y plus the midpoint of ascent and descent gives the vertical center of the
        // glyphs, where all three chips are centered.
        final float center = y + (fm.ascent + fm.descent) / 2f;
        final float radius = AndroidUtilities.dp(6);
        final float chipHeight = chipHeight();
        final float padding = padding(), gap = gap();

        rect.set(x, center - chipHeight / 2f, x + textPaint.measureText(head) + 2f * padding, center + chipHeight / 2f);
        canvas.drawRoundRect(rect, radius, radius, chipPaint);

        canvas.drawText(head, x + padding, y, textPaint);

        float wx = rect.right + gap;
        float ww = middleWidth();
        rect.set(wx, center - chipHeight / 2f, wx + ww + 2f * padding, center + chipHeight / 2f);
        canvas.drawRoundRect(rect, radius, radius, chipPaint);

        wx += padding;
        // The gradient is rebuilt only when the middle text's start x or the text colour has
        // changed.
        if (fade == null || fadeX != wx || fadeColor != color) {
            // fadeL is one digit's width as a fraction of the middle width, capped at 0.4; fadeR
            // moves 75% of the way from fadeL to 0.5. For example, fadeL 0.2 gives fadeR 0.425, so
            // the text is opaque at the outer edges and fully transparent in the central span.
            final float fadeL = Math.max(0, Math.min(.4f, textPaint.measureText("0") / ww));
            final float fadeR = Math.min(.49f, fadeL + (.5f - fadeL) * .75f);
            final int before = Theme.multAlpha(color, 0f);
            fade = new LinearGradient(
                wx, 0, wx + ww, 0,
                new int[]{ color, color, before, before, color, color },
                new float[]{ 0f, fadeL, fadeR, 1f - fadeR, 1f - fadeL, 1f },
                Shader.TileMode.CLAMP
            );
            fadeX = wx;
            fadeColor = color;
        }
        textPaint.setShader(fade);
        canvas.drawText(middleLeft, wx, y, textPaint);
        // The right pair is aligned to the end of the middle area, so the cut between the pairs
        // lands in the faded center.
        canvas.drawText(middleRight, wx + ww - textPaint.measureText(middleRight), y, textPaint);
        textPaint.setShader(null);

        // The tail chip starts one gap after the right edge of the middle chip.
        float xt = rect.right + gap;
        rect.set(xt, center - chipHeight / 2f, xt + textPaint.measureText(tail) + 2f * padding, center + chipHeight / 2f);
        canvas.drawRoundRect(rect, radius, radius, chipPaint);
        canvas.drawText(tail, xt + padding, y, textPaint);
    }
}
