/*
 * Draws the live transcript inside the chat input field while a voice message records. The owner
 * pushes words, trim marks, placeholder, language, detected languages, level and listening or
 * paused state through setters, each of which invalidates; the setters that change the text also
 * drop the cached StaticLayout. onDraw asks the delegate for the field frame, rebuilds the layout
 * when it is missing or the width changed, centers it, and reports the text rectangle and mic line
 * back. The text and label rectangles recorded there are what onTouchEvent hit-tests, so taps act
 * only on areas already drawn.
 */
package org.telegram.ui.VoiceLive;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.MotionEvent;
import android.view.View;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Dictation.DictationOverlay;

import java.util.ArrayList;
import java.util.List;

/**
 * The voice transcript shown inside the input field while a voice message records (field mode):
 * the words, those cut by the trim struck through, a placeholder before any, the language label
 * and the level. Paused, a tap on the text opens the editor and a tap on the label the language
 * menu.
 */
public class VoiceFieldOverlay extends View {

    /**
     * Everything the overlay needs from its host: geometry, theme values and callbacks. Here
     * onDraw uses getFieldFrame, getTextSize, onTextArea, onMicLine and hasLanguagePill, and
     * touches use onLanguageClick and onFieldTap.
     */
    public interface Delegate {
        /** The input field's frame in this view's coordinates; false = unknown. */
        boolean getFieldFrame(RectF out, boolean live);
        BlurredBackgroundDrawable createGlass(View view);
        boolean isCovered();
        float getTextSize();
        /** -1 with no editor open. */
        float getEditContentHeight();
        void onTextArea(float left, float top, float right, float bottom);
        float getScrimDim();
        void onTextDim(float dim);
        void onMicFade(float alpha);
        /** Y = NaN removes the mic line. */
        void onMicLine(float y, float scale);
        void onRevert();
        int getIconColor();
        boolean hasLanguagePill();
        boolean hasEnhance();
        void onLanguageClick();
        void onSpeechSettingsClick();
        boolean isIconPlus();
        void onStylesMenu();
        void onSendText();
        void onSendLongPress();
        Drawable getEffectEmoji();
        void onEnhance();
        void onFieldTap();
        void onHidden();
    }

    private final Theme.ResourcesProvider resourcesProvider;
    private final Delegate delegate;
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint levelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF frame = new RectF();
    /**
     * Where the text was last drawn; it is reported through onTextArea and hit-tested for taps
     * while paused.
     */
    private final RectF textArea = new RectF();
    /**
     * Where the language label was last drawn; it keeps that position until the next draw sets it.
     */
    private final RectF labelRect = new RectF();

    private final ArrayList<String> words = new ArrayList<>();
    /**
     * Parallel to words; it may be null or shorter, and any word without a true mark is drawn
     * plain.
     */
    private boolean[] cut;
    private String language, placeholder;
    private String[] detected;
    private float level;
    private boolean listening, paused, busy, revertShown, rebuildNext, shown;
    /**
     * Cached layout of the text; null means onDraw must rebuild it.
     */
    private StaticLayout layout;
    private int textColor;

    public VoiceFieldOverlay(Context context, Theme.ResourcesProvider resourcesProvider, Delegate delegate) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        this.delegate = delegate;
        labelPaint.setTextSize(dp(12));
        updateColors();
    }

    public void updateColors() {
        textColor = Theme.getColor(Theme.key_chat_messagePanelText, resourcesProvider);
        labelPaint.setColor(Theme.multAlpha(textColor, 0.6f));
        levelPaint.setColor(Theme.multAlpha(textColor, 0.2f));
        // The layout has the colors built in, so it is dropped to be rebuilt with the new ones.
        layout = null;
        invalidate();
    }

    /** The shown words; cut (aligned with words, or null) marks those the trim cuts. */
    public void setWords(List<String> words, boolean[] cut, boolean trimming) {
        // The words are copied into the overlay's own list, so later changes to the caller's list
        // do not alter the drawn text.
        this.words.clear();
        this.words.addAll(words);
        this.cut = cut;
        layout = null;
        invalidate();
    }

    public void setLanguage(String language) {
        this.language = language;
        invalidate();
    }

    public void setDetected(String[] detected) {
        this.detected = detected;
        invalidate();
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        layout = null;
        invalidate();
    }

    public void setLevel(float level) {
        this.level = level;
        invalidate();
    }

    public void setListening(boolean listening) {
        this.listening = listening;
        layout = null;
        invalidate();
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        invalidate();
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
        invalidate();
    }

    public void setRevertShown(boolean shown) {
        revertShown = shown;
        invalidate();
    }

    /** The next words replace the text at once rather than being added to it. */
    public void setRebuildNext(boolean rebuild) {
        rebuildNext = rebuild;
        layout = null;
    }

    public void show() {
        shown = true;
        setVisibility(VISIBLE);
        // Cancelling a running hide fade means its end action does not fire after the overlay is
        // shown again.
        animate().cancel();
        animate().alpha(1f).setDuration(200).start();
    }

    public void showNow() {
        shown = true;
        animate().cancel();
        setVisibility(VISIBLE);
        setAlpha(1f);
    }

    public void hide() {
        shown = false;
        animate().cancel();
        // After the 200ms fade, the mic line is removed with NaN and the host is told the overlay
        // is gone.
        animate().alpha(0f).setDuration(200).withEndAction(() -> {
            delegate.onMicLine(Float.NaN, 0f);
            delegate.onHidden();
        }).start();
    }

    public boolean isFieldShown() {
        return shown;
    }

    /** The height the text may take in the field, or -1 while the field is unknown. */
    public float getMaxTextHeight() {
        // Leaves 8dp above and below the text, so a 48dp field gives 32dp.
        return delegate.getFieldFrame(frame, !paused) ? frame.height() - dp(16) : -1f;
    }

    private void buildLayout(int width) {
        // Falls back to 16dp while the delegate gives no positive size.
        textPaint.setTextSize(delegate.getTextSize() > 0 ? delegate.getTextSize() : dp(16));
        textPaint.setColor(textColor);
        SpannableStringBuilder sb = new SpannableStringBuilder();
        for (int i = 0; i < words.size(); i++) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            int start = sb.length();
            sb.append(words.get(i));
            // The length check keeps a cut array that is shorter than words from being read past
            // its end.
            if (cut != null && i < cut.length && cut[i]) {
                sb.setSpan(new StrikethroughSpan(), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(new ForegroundColorSpan(Theme.multAlpha(textColor, 0.4f)), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (sb.length() == 0) {
            // With no words, it shows the placeholder, else the listening hint while listening,
            // else empty text; the hint is drawn at half opacity.
            String hint = placeholder != null ? placeholder : listening ? LocaleController.getString(R.string.SpeechToTextListening) : "";
            sb.append(hint);
            sb.setSpan(new ForegroundColorSpan(Theme.multAlpha(textColor, 0.5f)), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The width is at least 1, so a field narrower than the side margins still builds a
        // layout.
        layout = StaticLayout.Builder.obtain(sb, 0, sb.length(), textPaint, Math.max(1, width)).setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!delegate.getFieldFrame(frame, !paused)) {
            // When the frame is unknown, it uses a 48dp strip along the bottom of the view.
            frame.set(0, getHeight() - dp(48), getWidth(), getHeight());
        }
        // A 12dp inset on the left and 44dp on the right, which leaves room for the level circle;
        // a 300dp frame leaves 244dp for the text.
        float left = frame.left + dp(12), right = frame.right - dp(44);
        if (layout == null || layout.getWidth() != (int) (right - left)) {
            buildLayout((int) (right - left));
        }
        // The text is centered in the frame but never closer than 8dp to its top: in a 48dp frame
        // a 20dp layout starts 14dp down, and a 60dp one starts 8dp down and runs past the bottom.
        float top = frame.top + Math.max(dp(8), (frame.height() - layout.getHeight()) / 2f);
        // The host is told only when the rectangle has moved, not on every frame.
        if (textArea.left != left || textArea.top != top || textArea.right != right || textArea.bottom != top + layout.getHeight()) {
            textArea.set(left, top, right, top + layout.getHeight());
            delegate.onTextArea(textArea.left, textArea.top, textArea.right, textArea.bottom);
        }
        canvas.save();
        canvas.translate(left, top);
        layout.draw(canvas);
        canvas.restore();
        if (listening) {
            // The radius grows with the level: 8dp at 0, 13dp at 0.5 and 18dp at 1. The mic line
            // scales from 1 to 1.3 in the same way.
            canvas.drawCircle(frame.right - dp(22), frame.centerY(), dp(8) + dp(10) * level, levelPaint);
            delegate.onMicLine(frame.centerY(), 1f + level * 0.3f);
        }
        if (language != null && delegate.hasLanguagePill()) {
            float w = labelPaint.measureText(language);
            // The label sits from 22dp to 4dp above the field, right-aligned with the text's right
            // edge, with its baseline 8dp above the field.
            labelRect.set(frame.right - dp(44) - w, frame.top - dp(22), frame.right - dp(44), frame.top - dp(4));
            canvas.drawText(language, labelRect.left, labelRect.bottom - dp(4), labelPaint);
        }
        DictationOverlay.drawDetectedPill(canvas, detected, frame.left + dp(2), frame.top - dp(26), textColor, Theme.isCurrentThemeDark(), 1f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The label wins over the text when both contain the point, and the text can be tapped
        // only while paused.
        boolean onLabel = language != null && labelRect.contains(event.getX(), event.getY());
        boolean onText = paused && textArea.contains(event.getX(), event.getY());
        if (!onLabel && !onText) {
            // Outside both areas the touch is not consumed, so it passes to the views below.
            return false;
        }
        // The action fires when the finger lifts; consuming the down event is what lets the up
        // event arrive here.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (onLabel) {
                delegate.onLanguageClick();
            } else {
                delegate.onFieldTap();
            }
        }
        return true;
    }
}
