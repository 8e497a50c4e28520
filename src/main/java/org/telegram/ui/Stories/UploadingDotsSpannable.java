package org.telegram.ui.Stories;

import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.view.View;

/** Three dots after a word that fade in one after another while the view shows them, as in "Sending...". */
public class UploadingDotsSpannable extends CharacterStyle {

    private final View parent;
    private final int index;

    private UploadingDotsSpannable(View parent, int index) {
        this.parent = parent;
        this.index = index;
    }

    /** The text with its "..." (or "…") ending drawn as animated dots; three are added when it has none. */
    public static CharSequence replace(CharSequence text, View parent) {
        String string = text.toString();
        if (string.endsWith("...")) {
            string = string.substring(0, string.length() - 3);
        } else if (string.endsWith("…")) {
            string = string.substring(0, string.length() - 1);
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(string).append("...");
        int start = string.length();
        for (int i = 0; i < 3; i++) {
            builder.setSpan(new UploadingDotsSpannable(parent, i), start + i, start + i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        long step = (SystemClock.elapsedRealtime() / 300) % 4;
        paint.setAlpha(step > index ? paint.getAlpha() : 0);
        if (parent != null) {
            parent.postInvalidateDelayed(300);
        }
    }
}
