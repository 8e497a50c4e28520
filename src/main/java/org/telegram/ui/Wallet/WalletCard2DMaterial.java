package org.telegram.ui.Wallet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import java.util.Random;

/** The flat card's surface: a fine grain laid over its gradient, made once and shared. */
final class WalletCard2DMaterial {

    private static Bitmap grain;

    /** Makes the grain ahead of the first card, off the first frame's time. */
    static void prewarm(Context context) {
        grain();
    }

    static synchronized Bitmap grain() {
        if (grain == null) {
            int size = 64;
            int[] pixels = new int[size * size];
            Random random = new Random(7);
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = (random.nextInt(18) << 24) | 0xFFFFFF;
            }
            grain = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
        }
        return grain;
    }

    static Paint grainPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(grain(), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        return paint;
    }

    static void draw(Canvas canvas, android.graphics.RectF rect, float radius, Paint grainPaint) {
        canvas.drawRoundRect(rect, radius, radius, grainPaint);
    }
}
