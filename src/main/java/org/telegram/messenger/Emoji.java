package org.telegram.messenger;

import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.CharacterStyle;

import java.util.ArrayList;

/** Emoji in texts. The system font draws them here, so texts keep their emoji characters as they are. */
public class Emoji {

    /**
     * The emoji keyboard's recently used emoji, newest first: emoji characters, and custom emoji as
     * "animated_" and the document id. The keyboard isn't in this build, so nothing adds to it yet.
     */
    public static ArrayList<String> recentEmoji = new ArrayList<>();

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
