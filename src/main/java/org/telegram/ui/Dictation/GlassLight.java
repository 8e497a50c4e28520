package org.telegram.ui.Dictation;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import org.telegram.messenger.AndroidUtilities;

/** The light a glass shape catches: a thin rim, bright at the top and fading towards the bottom. */
public final class GlassLight {

    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final RectF rect = new RectF();

    private GlassLight() {
    }

    /** alpha 0..1 scales the light; boost (0 = none) brightens it, e.g. while pressed. */
    public static void drawReflection(Canvas canvas, float left, float top, float right, float bottom, float radius, boolean dark, float alpha, float boost) {
        if (alpha <= 0 || right <= left || bottom <= top) {
            return;
        }
        int a = (int) (255 * Math.min(1f, alpha * (dark ? 0.28f : 0.55f) * (1f + boost)));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(AndroidUtilities.dp(1));
        paint.setShader(new LinearGradient(0, top, 0, bottom, (a << 24) | 0xFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
        rect.set(left, top, right, bottom);
        rect.inset(AndroidUtilities.dp(0.5f), AndroidUtilities.dp(0.5f));
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setShader(null);
    }
}
