package org.telegram.messenger;

import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.CharacterStyle;

/** Emoji in texts. The system font draws them here, so texts keep their emoji characters as they are. */
public class Emoji {

    public static CharSequence replaceEmoji(CharSequence text, Paint.FontMetricsInt fontMetrics, boolean createNew) {
        return text;
    }

    /** Marks an emoji drawn as an image, sized to the text's font. */
    public static class EmojiSpan extends CharacterStyle {
        @Override
        public void updateDrawState(TextPaint paint) {
        }
    }
}
