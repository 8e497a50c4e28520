/*
 * Draws the menu icon as three horizontal lines of round-capped 2 dp strokes, centred in the
 * bounds and spaced 6 dp apart; its intrinsic size is 24 by 24 dp, and colour, alpha and filter
 * all act on a single paint.
 */
package org.telegram.ui.ActionBar;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import org.telegram.messenger.AndroidUtilities;

/** The three-line menu icon. */
public class MenuDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MenuDrawable() {
        paint.setColor(0xffffffff);
        paint.setStrokeWidth(AndroidUtilities.dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setIconColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        final float cx = getBounds().centerX(), cy = getBounds().centerY();
        // Each line spans 9 dp either side of the centre (18 dp in all); gap places the three
        // lines at centre y minus 6 dp, at centre y and at centre y plus 6 dp.
        final float half = AndroidUtilities.dp(9), gap = AndroidUtilities.dp(6);
        for (int i = -1; i <= 1; i++) {
            // i runs through -1, 0 and 1, giving the upper, middle and lower line.
            canvas.drawLine(cx - half, cy + gap * i, cx + half, cy + gap * i, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return AndroidUtilities.dp(24);
    }

    @Override
    public int getIntrinsicHeight() {
        return AndroidUtilities.dp(24);
    }
}
