/*
 * Draws the text normally, then paints solid rectangles over each spoiler span, one per line,
 * until the text is revealed. Setting new text clears the revealed state, so every new text starts
 * covered. A tap (when allowed) or reveal() sets the flag and redraws.
 */
package org.telegram.ui.Components.spoilers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.widget.TextView;

import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.TextStyleSpan;

/**
 * A text view whose spoiler runs (TextStyleSpan with the spoiler flag) are covered until revealed:
 * by a tap when allowClickSpoilers is on, or by reveal().
 */
public class SpoilersTextView extends TextView {

    public boolean allowClickSpoilers = true;
    private boolean revealed;
    private final Paint coverPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SpoilersTextView(Context context) {
        this(context, true, null);
    }

    public SpoilersTextView(Context context, boolean revealOnClick, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        allowClickSpoilers = revealOnClick;
        // The flag is read at click time, so changing allowClickSpoilers after construction takes
        // effect.
        setOnClickListener(v -> {
            if (allowClickSpoilers) {
                reveal();
            }
        });
    }

    public void reveal() {
        revealed = true;
        invalidate();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Each new text starts covered again.
        revealed = false;
        super.setText(text, type);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence text = getText();
        Layout layout = getLayout();
        // There is no layout before the first measure, and a plain String has no spans to cover.
        if (revealed || layout == null || !(text instanceof Spanned)) {
            return;
        }
        Spanned spanned = (Spanned) text;
        // The covers take the current text colour, so the hidden words show as solid bars.
        coverPaint.setColor(getCurrentTextColor());
        for (TextStyleSpan span : spanned.getSpans(0, spanned.length(), TextStyleSpan.class)) {
            if (!span.isSpoiler()) {
                continue;
            }
            int start = spanned.getSpanStart(span), end = spanned.getSpanEnd(span);
            for (int line = layout.getLineForOffset(start); line <= layout.getLineForOffset(end); line++) {
                float left = layout.getPrimaryHorizontal(Math.max(start, layout.getLineStart(line)));
                float right = line == layout.getLineForOffset(end) ? layout.getPrimaryHorizontal(end) : layout.getLineRight(line);
                // Layout coordinates start at the text area, so the padding is added.
                canvas.drawRect(getPaddingLeft() + left, getPaddingTop() + layout.getLineTop(line), getPaddingLeft() + right, getPaddingTop() + layout.getLineBottom(line), coverPaint);
            }
        }
    }
}
