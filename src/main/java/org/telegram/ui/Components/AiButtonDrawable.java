/*
 * Draws a white sparkle made of two four-pointed stars in one path, and can make it pulse once
 * over 400 ms. animate() records the start time, and each draw turns the elapsed time into a 0..1
 * progress. The drawable keeps invalidating itself until that progress reaches 1.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/** The AI sparkle: a four-pointed star with a small one beside it; animate() makes it twinkle once. */
public class AiButtonDrawable extends Drawable {

    private static final long TWINKLE = 400;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private long twinkleStart;

    public AiButtonDrawable(Context context) {
        paint.setColor(0xFFFFFFFF);
    }

    public void animate() {
        twinkleStart = SystemClock.elapsedRealtime();
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Before any animate() call the start is 0, so the progress is already clamped to 1 and
        // the sparkle is drawn at rest.
        float t = Math.min(1, (SystemClock.elapsedRealtime() - twinkleStart) / (float) TWINKLE);
        // The large star shrinks to 80% at mid-twinkle and then returns. The small one uses 2 -
        // scale, so at t 0.5 it grows to 120%, giving radii of 0.288 and 0.192 of the size.
        float scale = 1f - 0.2f * (float) Math.sin(Math.PI * t);
        float size = Math.min(b.width(), b.height());
        // The path is cleared every frame so stars from earlier frames don't pile up in it.
        path.rewind();
        star(b.left + size * 0.42f, b.top + size * 0.56f, size * 0.36f * scale);
        star(b.left + size * 0.78f, b.top + size * 0.22f, size * 0.16f * (2 - scale));
        canvas.drawPath(path, paint);
        if (t < 1) {
            invalidateSelf();
        }
    }

    private void star(float cx, float cy, float r) {
        // The control points sit at 22% of the radius toward the centre, pulling each side inward
        // so the four tips stay sharp.
        float k = r * 0.22f;
        path.moveTo(cx, cy - r);
        path.quadTo(cx + k, cy - k, cx + r, cy);
        path.quadTo(cx + k, cy + k, cx, cy + r);
        path.quadTo(cx - k, cy + k, cx - r, cy);
        path.quadTo(cx - k, cy - k, cx, cy - r);
        path.close();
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
        return PixelFormat.TRANSLUCENT;
    }
}
