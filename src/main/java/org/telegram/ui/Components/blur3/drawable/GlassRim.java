package org.telegram.ui.Components.blur3.drawable;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import org.telegram.messenger.AndroidUtilities;

/**
 * The light edge of a glass shape: a thin stroke, brighter at the top than at the bottom, as light
 * catches the rim of glass.
 */
public class GlassRim {

    private final float widthDp;
    private final int topColor;
    private final int bottomColor;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public GlassRim(float widthDp, int topColor, int bottomColor) {
        this.widthDp = widthDp;
        this.topColor = topColor;
        this.bottomColor = bottomColor;
        paint.setStyle(Paint.Style.STROKE);
    }

    /** The rim of the big round glass buttons (as on the QR share screen). */
    public static GlassRim qrBig() {
        return new GlassRim(1.33f, 0x66ffffff, 0x1affffff);
    }

    /** Strokes the inside edge of the round rectangle shape with the given alpha. */
    public void draw(Canvas canvas, RectF shape, float radius, int alpha) {
        final float width = AndroidUtilities.dpf2(widthDp);
        rect.set(shape);
        rect.inset(width / 2f, width / 2f);
        paint.setStrokeWidth(width);
        paint.setShader(new LinearGradient(0, shape.top, 0, shape.bottom, topColor, bottomColor, Shader.TileMode.CLAMP));
        paint.setAlpha(alpha);
        canvas.drawRoundRect(rect, Math.max(0, radius - width / 2f), Math.max(0, radius - width / 2f), paint);
    }
}
