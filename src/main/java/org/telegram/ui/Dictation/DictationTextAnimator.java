package org.telegram.ui.Dictation;

import android.text.Editable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

/**
 * Writes recognised text into an editable TextView: the part of a region that changed is
 * replaced, and newly written characters show in the fresh colour until the next words arrive
 * or, with fade, for a short while.
 */
public class DictationTextAnimator {

    private static final long FADE_MS = 600;

    private final TextView view;
    private int freshColor;
    private boolean fade;
    private final Runnable settle = this::settle;

    public DictationTextAnimator(TextView view) {
        this.view = view;
    }

    public void setColors(int freshColor, int textColor, boolean fade) {
        this.freshColor = freshColor;
        view.setTextColor(textColor);
        this.fade = fade;
    }

    /** Makes the text from start to the end equal to text, keeping the unchanged beginning. */
    public void setRegionText(int start, String text) {
        if (!(view.getText() instanceof Editable)) {
            view.setText(view.getText(), TextView.BufferType.EDITABLE);
        }
        Editable editable = (Editable) view.getText();
        start = Math.min(start, editable.length());
        int same = 0;
        int oldLength = editable.length() - start;
        while (same < oldLength && same < text.length() && editable.charAt(start + same) == text.charAt(same)) {
            same++;
        }
        settle();
        editable.replace(start + same, editable.length(), text, same, text.length());
        if (same < text.length()) {
            editable.setSpan(new ForegroundColorSpan(freshColor), start + same, start + text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (fade) {
                view.removeCallbacks(settle);
                view.postDelayed(settle, FADE_MS);
            }
        }
    }

    /** The fresh characters take the text colour. */
    private void settle() {
        if (view.getText() instanceof Editable) {
            Editable editable = (Editable) view.getText();
            for (ForegroundColorSpan span : editable.getSpans(0, editable.length(), ForegroundColorSpan.class)) {
                if (span.getForegroundColor() == freshColor) {
                    editable.removeSpan(span);
                }
            }
        }
    }
}
