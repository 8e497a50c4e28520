package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import org.telegram.messenger.AndroidUtilities;

/**
 * The seek indicator over a video: arrows and the seconds skipped on the left or right side. A
 * one-shot animation plays after addTime; setShowing keeps it up while a rewind runs.
 */
public class VideoForwardDrawable extends Drawable {

    private static final long ONE_SHOT_DURATION = 800;

    public interface VideoForwardDrawableDelegate {
        void onAnimationEnd();

        void invalidate();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path arrow = new Path();
    private final boolean isRound;
    private VideoForwardDrawableDelegate delegate;
    private float playScaleFactor = 1f;
    private boolean oneShot = true;
    private boolean leftSide;
    private boolean showing;
    private boolean animating;
    private long animationStart;
    private long time;

    public VideoForwardDrawable(boolean isRound) {
        this.isRound = isRound;
        paint.setColor(0xffffffff);
        textPaint.setColor(0xffffffff);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setDelegate(VideoForwardDrawableDelegate delegate) {
        this.delegate = delegate;
    }

    public void setPlayScaleFactor(float factor) {
        playScaleFactor = factor;
    }

    public void setOneShootAnimation(boolean oneShot) {
        this.oneShot = oneShot;
    }

    public void setLeftSide(boolean leftSide) {
        if (this.leftSide != leftSide) {
            time = 0;
        }
        this.leftSide = leftSide;
    }

    public void setShowing(boolean showing) {
        this.showing = showing;
        if (showing) {
            animating = true;
            animationStart = SystemClock.elapsedRealtime();
        }
        invalidateSelf();
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void addTime(long add) {
        time += add;
        animating = true;
        animationStart = SystemClock.elapsedRealtime();
        invalidateSelf();
    }

    public boolean isAnimating() {
        return animating;
    }

    @Override
    public void invalidateSelf() {
        super.invalidateSelf();
        if (delegate != null) {
            delegate.invalidate();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (!animating) {
            return;
        }
        long elapsed = SystemClock.elapsedRealtime() - animationStart;
        if (oneShot && !showing && elapsed >= ONE_SHOT_DURATION) {
            animating = false;
            time = 0;
            if (delegate != null) {
                delegate.onAnimationEnd();
            }
            return;
        }
        Rect bounds = getBounds();
        float progress = oneShot && !showing ? elapsed / (float) ONE_SHOT_DURATION : 0f;
        int alpha = (int) (255 * (progress < 0.8f ? 1f : (1f - progress) / 0.2f));
        float cx = leftSide ? bounds.left + bounds.width() / 4f : bounds.right - bounds.width() / 4f;
        float cy = bounds.centerY();
        float size = AndroidUtilities.dp(isRound ? 10 : 14) * (playScaleFactor * 2f);
        paint.setAlpha(alpha);
        arrow.reset();
        for (int i = 0; i < 2; i++) {
            float x = cx + (leftSide ? -1 : 1) * (i - 1) * size * 0.8f;
            float tip = leftSide ? x - size / 2f : x + size / 2f;
            float back = leftSide ? x + size / 2f : x - size / 2f;
            arrow.moveTo(back, cy - size / 2f);
            arrow.lineTo(tip, cy);
            arrow.lineTo(back, cy + size / 2f);
            arrow.close();
        }
        canvas.drawPath(arrow, paint);
        if (time > 0) {
            textPaint.setAlpha(alpha);
            textPaint.setTextSize(AndroidUtilities.dp(12));
            canvas.drawText((time / 1000) + "s", cx, cy + size + AndroidUtilities.dp(14), textPaint);
        }
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
