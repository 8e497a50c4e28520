/*
 * Draws one line of text that, when changed with animation, fades the old line out upward while
 * the new one fades in from below. setText starts a ValueAnimator that drives a 0..1 progress.
 * onDraw paints both lines with an alpha and a vertical offset taken from that progress, and
 * drawLine ellipsizes, aligns by gravity and draws each line. The nested drawable holds text in
 * the same way for views that draw it themselves, and it switches text at once.
 */
package org.telegram.ui.Components;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

/**
 * A line of text that changes with an animation: the old text fades and moves out while the new
 * one comes in.
 */
public class AnimatedTextView extends View {

    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * oldText is non-null only while a change is animating.
     */
    private CharSequence text = "", oldText;
    private float progress = 1f;
    private int gravity = Gravity.LEFT | Gravity.TOP;
    /**
     * The fraction of the view height that text travels during a change.
     */
    private float moveAmplitude = 0.3f;
    private long animationDelay, animationDuration = 320;
    private TimeInterpolator animationInterpolator = CubicBezierInterpolator.EASE_OUT_QUINT;
    private boolean ellipsizeByGradient;
    private ValueAnimator animator;

    public AnimatedTextView(Context context, boolean animateWrapping, boolean animateSize, boolean preserveOld) {
        super(context);
    }

    public void setText(CharSequence value, boolean animated) {
        if (value == null) {
            value = "";
        }
        // Setting the text already shown does nothing, so no animation restarts.
        if (TextUtils.equals(text, value)) {
            return;
        }
        // A running change is cancelled first; the line that was on screen becomes oldText, and
        // any earlier outgoing line is dropped.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (animated) {
            oldText = text;
            text = value;
            progress = 0f;
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setStartDelay(animationDelay);
            animator.setDuration(animationDuration);
            animator.setInterpolator(animationInterpolator);
            animator.addUpdateListener(a -> {
                progress = (float) a.getAnimatedValue();
                // Once the change finishes, the outgoing line is dropped so onDraw stops drawing
                // it.
                if (progress >= 1f) {
                    oldText = null;
                }
                invalidate();
            });
            animator.start();
        } else {
            text = value;
            oldText = null;
            progress = 1f;
        }
        requestLayout();
        invalidate();
    }

    public void setText(CharSequence value) {
        setText(value, true);
    }

    public CharSequence getText() {
        return text;
    }

    /** The size in pixels. */
    public void setTextSize(float size) {
        textPaint.setTextSize(size);
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public int getTextColor() {
        return textPaint.getColor();
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
        invalidate();
    }

    public void setEllipsizeByGradient(boolean value) {
        ellipsizeByGradient = value;
        invalidate();
    }

    /**
     * These values take effect from the next setText; a change already running keeps the animator
     * it was given.
     */
    public void setAnimationProperties(float moveAmplitude, long startDelay, long duration, TimeInterpolator interpolator) {
        this.moveAmplitude = moveAmplitude;
        this.animationDelay = startDelay;
        this.animationDuration = duration;
        this.animationInterpolator = interpolator;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The paint's alpha is saved and restored afterwards, so the per-line fades don't stick to
        // the paint.
        int alpha = textPaint.getAlpha();
        // Example: a height of 40 and an amplitude of 0.3 give a shift of 12. At progress 0.5 the
        // old line is drawn 6px up and the new one 6px down, both at half alpha.
        float shift = getHeight() * moveAmplitude;
        if (oldText != null && progress < 1f) {
            textPaint.setAlpha((int) (alpha * (1f - progress)));
            drawLine(canvas, oldText, -shift * progress);
        }
        textPaint.setAlpha((int) (alpha * progress));
        drawLine(canvas, text, shift * (1f - progress));
        textPaint.setAlpha(alpha);
    }

    private void drawLine(Canvas canvas, CharSequence line, float offsetY) {
        float available = getWidth() - getPaddingLeft() - getPaddingRight();
        // The line is cut with an ellipsis to the space between the paddings; a negative space is
        // treated as 0.
        CharSequence shown = TextUtils.ellipsize(line, textPaint, Math.max(0, available), TextUtils.TruncateAt.END);
        // Spans (icons, smaller fractions) are drawn by a layout; plain text straight.
        boolean spanned = shown instanceof android.text.Spanned;
        // Spanned text is measured through Layout so its spans count toward the width; plain text
        // is measured by the paint alone.
        float width = spanned ? android.text.Layout.getDesiredWidth(shown, textPaint) : textPaint.measureText(shown, 0, shown.length());
        float x = getPaddingLeft();
        int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (horizontal == Gravity.CENTER_HORIZONTAL) {
            x += (available - width) / 2f;
        } else if (horizontal == Gravity.RIGHT) {
            x += available - width;
        }
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float y;
        // Centring places the glyph box at mid-height: with height 40, ascent -30 and descent 8,
        // the baseline is (40 - 38) / 2 + 30 = 31. Otherwise the baseline sits one ascent below
        // the top padding.
        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL) {
            y = (getHeight() - (metrics.descent - metrics.ascent)) / 2f - metrics.ascent;
        } else {
            y = getPaddingTop() - metrics.ascent;
        }
        if (spanned) {
            // The width is rounded up and 1 is added so the single line doesn't wrap. The canvas
            // is then moved so the layout's first baseline lands on y.
            android.text.StaticLayout layout = android.text.StaticLayout.Builder.obtain(shown, 0, shown.length(), textPaint, (int) Math.ceil(width) + 1).build();
            canvas.save();
            canvas.translate(x, y + offsetY - layout.getLineBaseline(0));
            layout.draw(canvas);
            canvas.restore();
            return;
        }
        canvas.drawText(shown, 0, shown.length(), x, y + offsetY, textPaint);
    }

    /** The same text as a drawable, for views that draw it themselves within its bounds; text changes show at once. */
    public static class AnimatedTextDrawable extends android.graphics.drawable.Drawable {

        private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private CharSequence text = "";
        private int gravity = Gravity.LEFT;
        /** Whether old and new parts fade one after the other; text changes show at once here. */
        public boolean sequentialFade;

        public AnimatedTextDrawable(boolean splitByWords, boolean preserveIndex, boolean startFromEnd) {
        }

        public void setAnimationProperties(float moveAmplitude, long startDelay, long duration, TimeInterpolator interpolator) {
        }

        public void cancelAnimation() {
        }

        public void setText(CharSequence value, boolean animated) {
            text = value == null ? "" : value;
            invalidateSelf();
        }

        public CharSequence getText() {
            return text;
        }

        /** The size in pixels. */
        public void setTextSize(float size) {
            paint.setTextSize(size);
            invalidateSelf();
        }

        public void setTextColor(int color) {
            paint.setColor(color);
            invalidateSelf();
        }

        public void setTypeface(Typeface typeface) {
            paint.setTypeface(typeface);
            invalidateSelf();
        }

        public TextPaint getPaint() {
            return paint;
        }

        /** The width of the text being shown. */
        public float getCurrentWidth() {
            return paint.measureText(text, 0, text.length());
        }

        /** The width of the text the drawable moves to. */
        public float getAnimateToWidth() {
            // This equals the current width, since a new text is shown at once.
            return getCurrentWidth();
        }

        public void setGravity(int gravity) {
            this.gravity = gravity;
        }

        @Override
        public void draw(Canvas canvas) {
            android.graphics.Rect bounds = getBounds();
            float width = paint.measureText(text, 0, text.length());
            int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
            // The horizontal gravity picks the left edge, the centre or the right edge of the
            // bounds.
            float x = horizontal == Gravity.RIGHT ? bounds.right - width : horizontal == Gravity.CENTER_HORIZONTAL ? bounds.centerX() - width / 2f : bounds.left;
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // This centres the glyph box vertically on the bounds: with ascent -30 and descent 8,
            // the baseline falls 11 below the centre.
            float y = bounds.centerY() - (metrics.descent + metrics.ascent) / 2f;
            canvas.drawText(text, 0, text.length(), x, y, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(android.graphics.ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }
}
