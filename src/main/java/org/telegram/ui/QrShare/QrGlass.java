package org.telegram.ui.QrShare;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * The sheen on round glass (the QR share screen's glass buttons): a soft white light on the upper
 * part of the glass, or on the lower part when the glass is lit from below.
 */
public class QrGlass {

    private static final Paint sheenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Draws the sheen into rect. shift moves the light sideways by that share of the width; alpha
     * (0..1) fades it.
     */
    public static void drawSheenRound(Canvas canvas, RectF rect, float shift, boolean fromBelow, float alpha) {
        if (rect.isEmpty() || alpha <= 0f) {
            return;
        }
        final float cx = rect.centerX() + shift * rect.width();
        final float cy = fromBelow ? rect.bottom - rect.height() * 0.2f : rect.top + rect.height() * 0.2f;
        final float radius = Math.max(rect.width(), rect.height()) * 0.6f;
        final int light = ((int) (0x40 * Math.min(1f, alpha)) << 24) | 0xffffff;
        sheenPaint.setShader(new RadialGradient(cx, cy, radius, light, 0x00ffffff, Shader.TileMode.CLAMP));
        canvas.drawOval(rect, sheenPaint);
    }
}
