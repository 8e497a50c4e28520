/*
 * Draws a 270° arc that turns at a fixed speed, with its angle taken from the time since
 * construction. It invalidates itself after each draw while visible, so it keeps spinning.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;

/** A spinning arc that shows that something loads. */
public class RadialProgressView extends View {

    /**
     * 0.36 degrees per millisecond makes one full turn every 1000 ms.
     */
    private static final float DEGREES_PER_MS = 0.36f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int size = AndroidUtilities.dp(40);
    private long startTime = SystemClock.uptimeMillis();

    public RadialProgressView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(AndroidUtilities.dp(3));
        paint.setColor(0xff527da3);
    }

    /** The spinner's diameter in pixels. */
    public void setSize(int size) {
        this.size = size;
        invalidate();
    }

    public void setProgressColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: 2500 ms after start, 900° modulo 360 gives 180°.
        final float angle = ((SystemClock.uptimeMillis() - startTime) * DEGREES_PER_MS) % 360f;
        // The arc's square is centred in the view, whatever the view's own size.
        final float x = (getWidth() - size) / 2f, y = (getHeight() - size) / 2f;
        rect.set(x, y, x + size, y + size);
        canvas.drawArc(rect, angle, 270f, false, paint);
        if (getVisibility() == VISIBLE) {
            invalidate();
        }
    }
}
