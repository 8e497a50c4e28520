package org.telegram.ui.Components;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

/** A quote block in a message. */
public class QuoteSpan {

    /** The text style of a quote's lines. */
    public static class QuoteStyleSpan extends CharacterStyle {
        @Override
        public void updateDrawState(TextPaint paint) {
        }
    }
}
