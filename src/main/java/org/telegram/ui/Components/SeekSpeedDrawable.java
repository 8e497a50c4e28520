/*
 * Draws a rounded, translucent pill holding the playback speed as a multiplier, centered
 * horizontally in its bounds and placed near either the top or the bottom edge. The caller toggles
 * it with setShown, which stores the flag and the speed and then runs the supplied callback so the
 * host redraws. draw lays out the text and the pill again on every call, so the pill's width
 * follows the length of the speed string.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import org.telegram.messenger.AndroidUtilities;

/**
 * The "×N" pill shown at the top of a video while a long press rewinds it.
 */
public class SeekSpeedDrawable extends Drawable {

    /**
     * Runs on every setShown so the host view schedules a redraw, because the drawable does not
     * invalidate itself.
     */
    private final Runnable invalidate;
    /**
     * When true, draw uses 12dp text and a 22dp pill instead of 15dp and 28dp.
     */
    private final boolean small;
    private final boolean top;
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean shown;
    private float speed = 1f;

    public SeekSpeedDrawable(Runnable invalidate, boolean small, boolean top) {
        this.invalidate = invalidate;
        this.small = small;
        this.top = top;
        backgroundPaint.setColor(0x66000000);
        textPaint.setColor(0xffffffff);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public boolean isShown() {
        return shown;
    }

    /**
     * Invalidates even when the flag and speed are unchanged, and stores the speed even when
     * hiding.
     */
    public void setShown(boolean shown, float speed) {
        this.shown = shown;
        this.speed = speed;
        invalidate.run();
    }

    @Override
    public void draw(Canvas canvas) {
        if (!shown) {
            return;
        }
        textPaint.setTextSize(AndroidUtilities.dp(small ? 12 : 15));
        // Keeps the sign and rounds the magnitude: -2.4 gives "-×2", 0.5 gives "×1" and 0 gives
        // "×0".
        String text = (speed < 0 ? "-" : "") + "×" + Math.round(Math.abs(speed));
        // The pill is the text width plus 8dp of padding on each side.
        float width = textPaint.measureText(text) + AndroidUtilities.dp(16);
        float height = AndroidUtilities.dp(small ? 22 : 28);
        float cx = getBounds().centerX();
        // The pill sits 8dp inside the chosen edge. For the bottom edge its height is also
        // subtracted, so the pill's lower edge lands 8dp above the bottom of the bounds.
        float y = top ? getBounds().top + AndroidUtilities.dp(8) : getBounds().bottom - AndroidUtilities.dp(8) - height;
        rect.set(cx - width / 2f, y, cx + width / 2f, y + height);
        // A corner radius of half the height turns both ends into full semicircles.
        canvas.drawRoundRect(rect, height / 2f, height / 2f, backgroundPaint);
        // Ascent is negative, so subtracting half of (descent + ascent) moves the baseline down
        // far enough to put the glyphs' vertical middle on the pill's center.
        canvas.drawText(text, cx, rect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        // The background color has alpha 0x66, so the drawable is never opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
