/*
 * Fills the requested area with the single colour held in its paint. GlassEngine sets this colour
 * through addColorSource and again on every theme change.
 */
package org.telegram.utils.glass.source;

import android.graphics.Canvas;
import android.graphics.Paint;

/** A flat colour as glass content. */
public class GlassSourceColor implements GlassSource {

    private final Paint paint = new Paint();

    public void setColor(int color) {
        paint.setColor(color);
    }

    public int getColor() {
        return paint.getColor();
    }

    @Override
    public void draw(Canvas canvas, float left, float top, float right, float bottom) {
        canvas.drawRect(left, top, right, bottom, paint);
    }
}
