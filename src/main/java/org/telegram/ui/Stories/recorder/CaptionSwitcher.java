/*
 * Draws two tappable pills, one above and one below a caption that the caller positions elsewhere,
 * and animates swapping texts between them. Each pill shows a bold label between two arrows, and a
 * tap reports that pill's delta of -1 or 1. The caller feeds the caption's geometry and paint
 * through setCaption and the pill labels through setTexts. startSwitch snapshots the pills, then
 * runs a timed animation that onDraw drives by invalidating itself. During it, the chosen pill's
 * old label flies into the caption's place while the caption's outgoing text flies into the
 * opposite pill.
 */
package org.telegram.ui.Stories.recorder;

import static org.telegram.messenger.AndroidUtilities.dp;
import static org.telegram.messenger.AndroidUtilities.dpf2;
import static org.telegram.messenger.AndroidUtilities.lerp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AnimatedFloat;
import org.telegram.ui.Components.ButtonBounce;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.Text;

public class CaptionSwitcher extends View {
    /**
     * Each side of a pill holds PAD_DP padding, a ARROW_DP arrow and a GAP_DP gap before the
     * label, as fullWidth and the clip in onDraw both assume.
     */
    private static final float PAD_DP = 10f;
    private static final float GAP_DP = 7f;
    private static final float ARROW_DP = 14f;
    private static final float HEIGHT_DP = 30f;
    // Gap between a pill and the caption or the view's edge
    private static final float DISTANCE_DP = 8f;
    private static final float TEXT_DP = 14f;
    private static final long SWITCH_MS = 320;

    /**
     * pills[0] is the top pill with delta -1 and an up arrow; pills[1] is the bottom pill with
     * delta 1. onDraw, startSwitch and touch handling all rely on this order.
     */
    private final Pill[] pills = { new Pill(-1), new Pill(1) };
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint flyPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private float captionX, captionY, captionTop, captionBottom, captionRotation;
    private float captionScale = 1f;
    private float captionTextX, captionTextY, captionTextWidth;
    private Layout.Alignment captionAlignment = Layout.Alignment.ALIGN_CENTER;
    private int captionColor = 0xFFFFFFFF;
    private float shadowRadius, shadowDx, shadowDy;
    private int shadowColor;

    /**
     * Pill under the current touch gesture, or null when the gesture started outside any pill or
     * was cancelled by moving out.
     */
    private Pill pressed;

    /**
     * Non-null exactly while a switch runs; it is the pill whose previous label flies into the
     * caption.
     */
    private Pill switchFrom;
    /**
     * flyIn is the source pill's label from before the switch; flyOut is the caption text leaving
     * for the other pill, never null once a switch starts.
     */
    private String flyIn, flyOut;
    private float flyOutTextX, flyOutTextY, flyOutTextWidth;
    private long switchStart;

    // Cached layouts of the flying texts, keyed by text, layout width and text size
    private final StaticLayout[] flyLayouts = new StaticLayout[2];
    private final String[] flyLayoutTexts = new String[2];
    /**
     * Two floats per slot: the fitted layout width at layoutIndex * 2 and the paint's text size at
     * layoutIndex * 2 + 1.
     */
    private final float[] flyLayoutSizes = new float[4];

    private Utilities.Callback<Integer> onClick;
    private Utilities.Callback<Float> onSwitchProgress;

    public CaptionSwitcher(Context context) {
        super(context);
    }

    public void setOnClick(Utilities.Callback<Integer> callback) {
        onClick = callback;
    }

    // Receives the eased progress of a running switch, ending with 1
    public void setOnSwitchProgress(Utilities.Callback<Float> callback) {
        onSwitchProgress = callback;
    }

    // Tracks the caption's place and paint, used to place the pills and the flying texts
    public void setCaption(float x, float y, float top, float bottom, float rotation, float scale, TextPaint textPaint, int color, float textX, float textY, float textWidth, Layout.Alignment alignment) {
        // Computed before the fields are overwritten; rotation, scale, colour or paint changes
        // alone do not invalidate unless a switch is running.
        boolean moved = captionX != x || captionY != y || captionTop != top || captionBottom != bottom;
        captionX = x;
        captionY = y;
        captionTop = top;
        captionBottom = bottom;
        captionRotation = rotation;
        captionScale = scale;
        captionTextX = textX;
        captionTextY = textY;
        captionTextWidth = textWidth;
        // A null alignment keeps the previous one; a change drops both cached layouts because
        // alignment is not part of the cache key in flyLayout.
        if (alignment != null && alignment != captionAlignment) {
            captionAlignment = alignment;
            flyLayouts[0] = flyLayouts[1] = null;
        }
        captionColor = color;
        flyPaint.set(textPaint);
        // Horizontal placement of the flying text comes from the StaticLayout alignment, so the
        // paint itself stays left-aligned.
        flyPaint.setTextAlign(Paint.Align.LEFT);
        // The shadow is kept separately because drawFlying rewrites the shadow on flyPaint with a
        // faded colour every frame.
        shadowRadius = textPaint.getShadowLayerRadius();
        shadowDx = textPaint.getShadowLayerDx();
        shadowDy = textPaint.getShadowLayerDy();
        shadowColor = textPaint.getShadowLayerColor();
        if (moved || isSwitching()) {
            invalidate();
        }
    }

    public void setTexts(CharSequence topText, CharSequence bottomText) {
        // Ignored mid-switch so the labels passed to startSwitch stay in place until the animation
        // ends.
        if (isSwitching()) return;
        pills[0].set(topText == null ? null : topText.toString());
        pills[1].set(bottomText == null ? null : bottomText.toString());
    }

    public boolean isSwitching() {
        return switchFrom != null;
    }

    public void startSwitch(int direction, CharSequence flyOutText, float flyOutX, float flyOutY, float flyOutWidth, CharSequence topText, CharSequence bottomText) {
        // Any running switch is snapped to its end first, so the snapshot below is taken from
        // settled widths and texts.
        finishSwitch();

        flyOutTextX = flyOutX;
        flyOutTextY = flyOutY;
        flyOutTextWidth = flyOutWidth;
        Pill from = pills[direction < 0 ? 0 : 1];
        // Old text and current animated width are saved before the new labels are set; onDraw
        // crossfades and morphs from these values.
        for (Pill pill : pills) {
            pill.oldText = pill.text;
            pill.hadText = pill.text != null;
            pill.oldWidth = pill.width.get();
        }
        flyIn = from.string;
        flyOut = flyOutText == null ? "" : flyOutText.toString();
        pills[0].set(topText == null ? null : topText.toString());
        pills[1].set(bottomText == null ? null : bottomText.toString());

        switchFrom = from;
        switchStart = SystemClock.elapsedRealtime();
        invalidate();
    }

    // Snaps a running switch to its final state right away
    public void finishSwitch() {
        // Does nothing when no switch is running, so calling it repeatedly is harmless and does
        // not fire the progress callback again.
        if (switchFrom == null) return;
        switchFrom = null;
        for (Pill pill : pills) {
            pill.oldText = null;
            pill.width.set(pill.fullWidth(pill.text), true);
        }
        if (onSwitchProgress != null) {
            // Reports 1 even when snapped early, so a listener always sees the final value.
            onSwitchProgress.run(1f);
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Labels are ellipsized against the view width, so a width change rebuilds them. Clearing
        // string first defeats the equality check in set.
        if (w != oldw) {
            for (Pill pill : pills) {
                String text = pill.string;
                pill.string = null;
                pill.text = null;
                pill.set(text);
            }
        }
    }

    /**
     * Maps progress inside [from, to] to 0..1 and clamps outside it; Utilities.clamp takes the
     * value, then the maximum, then the minimum. For example, range(0.6, 0.5, 1) gives 0.2.
     */
    private static float range(float progress, float from, float to) {
        return Utilities.clamp((progress - from) / (to - from), 1f, 0f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean switching = switchFrom != null;
        // eased switch progress; 1 when no switch is running
        float progress;
        if (switching) {
            // Linear time fraction before easing. For example, 160 ms into a 320 ms switch gives
            // 0.5.
            progress = (SystemClock.elapsedRealtime() - switchStart) / (float) SWITCH_MS;
            if (progress >= 1f) {
                finishSwitch();
                switching = false;
                progress = 1f;
            } else {
                progress = CubicBezierInterpolator.EASE_OUT_QUINT.getInterpolation(progress);
                if (onSwitchProgress != null) {
                    onSwitchProgress.run(progress);
                }
                // Keeps frames coming until elapsed time reaches SWITCH_MS and the branch above
                // finishes the switch.
                invalidate();
            }
        } else {
            progress = 1f;
        }

        for (Pill pill : pills) {
            float shown = pill.shown.set(pill.text != null);
            float width = pill.fullWidth(pill.text);
            float alphaOld = 0f, alphaNew = 1f;
            if (switching) {
                // the pill's width morphs from its old width to the new text's width
                float fromWidth = pill.hadText ? pill.oldWidth : width;
                float toWidth = pill.text != null ? width : pill.oldWidth;
                width = AndroidUtilities.lerp(fromWidth, toWidth, progress);
                pill.width.set(width, true);
                // The source pill fades its old label out over the first quarter and brings the
                // new one in from halfway. The other pill lets the old label linger to 0.4 and
                // shows the new one only after 0.75.
                if (pill == switchFrom) {
                    alphaOld = 1f - range(progress, 0f, 0.25f);
                    alphaNew = range(progress, 0.5f, 1f);
                } else {
                    alphaOld = 1f - range(progress, 0f, 0.4f);
                    alphaNew = range(progress, 0.75f, 1f);
                }
            } else {
                // Outside a switch the width follows the label's full width, passing true while
                // the pill is fully hidden.
                width = pill.width.set(width, shown <= 0f);
            }
            // Empty bounds make touches miss the pill and make drawFlying fall back to captionX.
            if (shown <= 0f || width <= 0f) {
                pill.bounds.setEmpty();
                continue;
            }

            float height = dp(HEIGHT_DP);
            // Centres the pill on the caption but keeps it DISTANCE_DP from both edges. For
            // example, with a 400 px view, a 100 px pill and 8 px distance, cx stays within
            // 58..342, so captionX 20 gives 58.
            float cx = Utilities.clamp(captionX, getWidth() - dp(DISTANCE_DP) - width / 2f, dp(DISTANCE_DP) + width / 2f);
            float cy = pill.centerY();
            pill.bounds.set(cx - width / 2f, cy - height / 2f, cx + width / 2f, cy + height / 2f);

            float bounceScale = pill.bounce.getScale(0.04f);
            // Appearing pills grow from 80% size while fading in, on top of the press bounce.
            float shownScale = lerp(0.8f, 1f, shown);
            canvas.save();
            canvas.scale(shownScale * bounceScale, shownScale * bounceScale, cx, cy);
            backgroundPaint.setColor(Theme.multAlpha(0x8C000000, shown));
            canvas.drawRoundRect(pill.bounds, height / 2f, height / 2f, backgroundPaint);

            int arrowSize = dp(ARROW_DP);
            pill.arrow.setAlpha((int) (0xD9 * shown));
            // The same arrow drawable is drawn twice, once inside each end's padding.
            for (int i = 0; i < 2; ++i) {
                float arrowSide = i == 0 ? pill.bounds.left + dp(PAD_DP) : pill.bounds.right - dp(PAD_DP) - arrowSize;
                pill.arrow.setBounds((int) arrowSide, (int) (cy - arrowSize / 2f), (int) arrowSide + arrowSize, (int) (cy - arrowSize / 2f) + arrowSize);
                pill.arrow.draw(canvas);
            }

            canvas.save();
            // The clip stops a wide label, or two crossfading labels of different widths, from
            // running over the arrows.
            canvas.clipRect(
                pill.bounds.left + dp(PAD_DP + ARROW_DP),
                pill.bounds.top,
                pill.bounds.right - dp(PAD_DP + ARROW_DP),
                pill.bounds.bottom
            );
            if (pill.oldText != null && alphaOld > 0f) {
                pill.oldText.draw(canvas, cx - pill.oldText.getWidth() / 2f, cy, Color.WHITE, shown * 0.85f * alphaOld);
            }
            if (pill.text != null && alphaNew > 0f) {
                pill.text.draw(canvas, cx - pill.text.getWidth() / 2f, cy, Color.WHITE, shown * 0.85f * alphaNew);
            }
            canvas.restore();
            canvas.restore();
        }

        if (switching) {
            Pill fromPill = switchFrom;
            // The opposite pill is the destination of the caption's outgoing text.
            Pill pill = fromPill == pills[0] ? pills[1] : pills[0];
            // flyIn gets 1 - progress, so it starts at the source pill and lands on the caption
            // while fading in over the first quarter. flyOut travels from the caption to the other
            // pill and fades out over the last quarter.
            drawFlying(canvas, 0, flyIn, fromPill, 1f - progress, captionTextX, captionTextY, captionTextWidth, range(progress, 0f, 0.25f));
            drawFlying(canvas, 1, flyOut, pill, progress, flyOutTextX, flyOutTextY, flyOutTextWidth, 1f - range(progress, 0.75f, 1f));
        }
    }

    private void drawFlying(Canvas canvas, int layoutIndex, String text, Pill pill, float progress, float textX, float textY, float textWidth, float alpha) {
        // Skips empty text, fully faded frames and a caption with no width.
        if (TextUtils.isEmpty(text) || alpha <= 0f || textWidth <= 0f) return;

        flyPaint.setColor(Theme.multAlpha(captionColor, alpha));
        if (this.shadowRadius > 0f) {
            // Shadow alpha is squared so it fades faster than the text. For example, alpha 0.5
            // gives the shadow 0.25.
            flyPaint.setShadowLayer(this.shadowRadius, this.shadowDx, this.shadowDy, Theme.multAlpha(this.shadowColor, alpha * alpha));
        } else {
            flyPaint.clearShadowLayer();
        }
        StaticLayout layout = flyLayout(layoutIndex, text, textWidth);

        // Scale that brings the caption's text size down to the pill label's TEXT_DP; the max
        // guards against a zero text size.
        float pillScale = dpf2(TEXT_DP) / Math.max(1, flyPaint.getTextSize());
        // At the pill's end the layout is centred on the pill
        float fromLeft = -layout.getWidth() / 2f;
        float fromTop = -layout.getHeight() / 2f;
        float scale = lerp(captionScale, pillScale, progress);

        canvas.save();
        // Moves the anchor from the caption centre to the pill centre, then rotates and scales
        // around it. The last translate blends the caption's own text offset into a layout centred
        // on the anchor.
        canvas.translate(
            lerp(captionX, pill.bounds.isEmpty() ? captionX : pill.bounds.centerX(), progress),
            lerp(captionY, pill.centerY(), progress)
        );
        canvas.rotate(lerp(captionRotation, 0, progress));
        canvas.scale(scale, scale);
        canvas.translate(
            lerp(textX, fromLeft, progress),
            lerp(textY, fromTop, progress)
        );
        layout.draw(canvas);
        canvas.restore();
    }

    private StaticLayout flyLayout(int layoutIndex, String text, float textWidth) {
        // Rounded up and kept at least 1 so the builder always receives a positive width.
        int fitWidth = Math.max(1, (int) Math.ceil(textWidth));
        if (
            flyLayouts[layoutIndex] == null ||
            !text.equals(flyLayoutTexts[layoutIndex]) ||
            flyLayoutSizes[layoutIndex * 2] != fitWidth ||
            flyLayoutSizes[layoutIndex * 2 + 1] != flyPaint.getTextSize()
        ) {
            flyLayoutTexts[layoutIndex] = text;
            flyLayoutSizes[layoutIndex * 2] = fitWidth;
            flyLayoutSizes[layoutIndex * 2 + 1] = flyPaint.getTextSize();
            flyLayouts[layoutIndex] = StaticLayout.Builder.obtain(text, 0, text.length(), flyPaint, fitWidth)
                .setAlignment(captionAlignment)
                .setBreakStrategy(StaticLayout.BREAK_STRATEGY_SIMPLE)
                .setHyphenationFrequency(StaticLayout.HYPHENATION_FREQUENCY_NONE)
                .setIncludePad(true)
                .setMaxLines(3)
                .build();
        }
        return flyLayouts[layoutIndex];
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A press starts only on a pill that currently has a label. Otherwise the gesture is
        // declined, so later events are not delivered here.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pressed = null;
            for (Pill pill : pills) {
                if (pill.text != null && pill.bounds.contains(event.getX(), event.getY())) {
                    pressed = pill;
                    pill.bounce.setPressed(true);
                    return true;
                }
            }
            return false;
        } else if (pressed == null) {
            return false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Sliding off the pill cancels the press, so the later ACTION_UP reaches the pressed
            // == null branch and fires no click.
            if (!pressed.bounds.contains(event.getX(), event.getY())) {
                pressed.bounce.setPressed(false);
                pressed = null;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            Pill pill = pressed;
            pressed = null;
            pill.bounce.setPressed(false);
            // Only a real ACTION_UP clicks; a cancel just releases the bounce.
            if (event.getAction() == MotionEvent.ACTION_UP && onClick != null) {
                onClick.run(pill.delta);
            }
        }
        return true;
    }

    /**
     * One pill's state: its label and the label it had before a switch, animated visibility and
     * width, and the bounds last drawn, which hit-testing uses.
     */
    private final class Pill {
        final int delta;
        final ButtonBounce bounce = new ButtonBounce(CaptionSwitcher.this);
        final AnimatedFloat shown = new AnimatedFloat(CaptionSwitcher.this, 0, 260, CubicBezierInterpolator.EASE_OUT_QUINT);
        final AnimatedFloat width = new AnimatedFloat(CaptionSwitcher.this, 0, 260, CubicBezierInterpolator.EASE_OUT_QUINT);
        final RectF bounds = new RectF();
        final Drawable arrow;
        String string;
        Text text, oldText;
        /**
         * oldWidth and hadText are snapshots taken by startSwitch for the width morph in onDraw.
         */
        float oldWidth;
        boolean hadText;

        Pill(int delta) {
            this.delta = delta;
            arrow = getContext().getResources().getDrawable(delta < 0 ? R.drawable.caption_arrow_up : R.drawable.caption_arrow_down).mutate();
        }

        float fullWidth(Text text) {
            // For example, at density 1 a 100 px label gives 31 + 100 + 31 = 162 px.
            return text == null ? 0 : dp(PAD_DP + ARROW_DP + GAP_DP) + text.getWidth() + dp(PAD_DP + ARROW_DP + GAP_DP);
        }

        void set(String value) {
            if (TextUtils.equals(value, string)) return;
            string = value;
            // The label is cut to the view width minus 110dp, but never below 40dp. Before layout,
            // when the width is 0, this gives 40dp until onSizeChanged rebuilds it.
            text = value == null ? null : new Text(value, TEXT_DP, AndroidUtilities.bold()).ellipsize(Math.max(dp(40), getWidth() - dp(110)));
            invalidate();
        }

        // The top pill sits above the caption but stays inside the view; the bottom one sits below it
        float centerY() {
            float pillHeight = dp(HEIGHT_DP);
            if (delta < 0) {
                // For example, with captionTop 20 px at density 1, the top pill's centre is max(8
                // + 15, 20 - 8 - 15) = 23 px, so it stays inside the view.
                return Math.max(dp(DISTANCE_DP) + pillHeight / 2f, captionTop - dp(DISTANCE_DP) - pillHeight / 2f);
            }
            return captionBottom + dp(DISTANCE_DP) + pillHeight / 2f;
        }
    }
}
