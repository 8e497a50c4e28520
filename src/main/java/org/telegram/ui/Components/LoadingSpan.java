/*
 * Draws a loading placeholder in place of text. getSize reserves a fixed width, and draw paints a
 * rounded bar with a moving gradient band over it. After each draw it asks the host view to redraw
 * on the next animation frame, which keeps the band moving. The gradient is built lazily from the
 * colours set, or from the text colour when they are 0.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.text.style.ReplacementSpan;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;

import org.telegram.messenger.AndroidUtilities;

/** A text placeholder: a rounded bar of the given width with a light band sweeping over it while the view shows it. */
public class LoadingSpan extends ReplacementSpan {

    private final View view;
    private final int size;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private final RectF rect = new RectF();
    private int color1, color2;
    private LinearGradient gradient;

    public LoadingSpan(View view, int size) {
        this.view = view;
        this.size = size;
    }

    public void setColors(int color1, int color2) {
        this.color1 = color1;
        this.color2 = color2;
        // Clearing the gradient makes the next draw rebuild it with the new colours.
        gradient = null;
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return size;
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint textPaint) {
        if (gradient == null) {
            int base = color1 != 0 ? color1 : ColorUtils.setAlphaComponent(textPaint.getColor(), 0x20);
            int light = color2 != 0 ? color2 : ColorUtils.setAlphaComponent(textPaint.getColor(), 0x40);
            gradient = new LinearGradient(0, 0, AndroidUtilities.dp(120), 0, new int[] { base, light, base }, null, Shader.TileMode.CLAMP);
        }
        // In each 1000 ms cycle, the gradient's origin travels from 120 dp before the bar to 120
        // dp past its end, so the 120 dp band enters and leaves in full. Example with size 100 px
        // and dp(120) = 120 px: at 500 ms, 0.5 × 340 − 120 = 50.
        float shift = (SystemClock.elapsedRealtime() % 1000) / 1000f * (size + AndroidUtilities.dp(240)) - AndroidUtilities.dp(120);
        matrix.setTranslate(x + shift, 0);
        gradient.setLocalMatrix(matrix);
        paint.setShader(gradient);
        // The bar is at most 14 dp tall and is centred in the line; its radius is half its height,
        // which makes the ends round.
        float height = Math.min(bottom - top, AndroidUtilities.dp(14));
        float centerY = (top + bottom) / 2f;
        rect.set(x, centerY - height / 2, x + size, centerY + height / 2);
        canvas.drawRoundRect(rect, height / 2, height / 2, paint);
        if (view != null) {
            view.postInvalidateOnAnimation();
        }
    }
}
