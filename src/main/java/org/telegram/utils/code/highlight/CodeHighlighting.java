package org.telegram.utils.code.highlight;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

/** Syntax colours of code blocks in messages. */
public class CodeHighlighting {

    /** Marks a code block's text. */
    public static class Span extends CharacterStyle {
        @Override
        public void updateDrawState(TextPaint paint) {
        }
    }

    /** One token's colour in a code block. */
    public static class ColorSpan extends CharacterStyle {
        private final int color;

        public ColorSpan(int color) {
            this.color = color;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setColor(color);
        }
    }
}
