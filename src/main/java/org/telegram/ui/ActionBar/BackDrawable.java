/*
 * Draws a back arrow as three stroked lines about the centre of the bounds and morphs it into a
 * cross as rotation goes from 0 to 1. The whole figure turns by 135 degrees, the stroke colour
 * blends from color to rotatedColor, and the two heads lengthen and swing wider. setRotation
 * either sets the value at once or animates it over 300ms, and each update invalidates so that
 * draw reads the field.
 */
package org.telegram.ui.ActionBar;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.ColorUtils;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.CubicBezierInterpolator;

/** A back arrow that turns into a close cross as its rotation goes from 0 to 1. */
public class BackDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = 0xffffffff;
    private int rotatedColor = 0xff757575;
    private float rotation;
    private ValueAnimator animator;

    public BackDrawable() {
        paint.setStrokeWidth(AndroidUtilities.dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setColor(int color) {
        this.color = color;
        invalidateSelf();
    }

    public void setRotatedColor(int color) {
        rotatedColor = color;
        invalidateSelf();
    }

    public void setRotation(float rotation, boolean animated) {
        // A running animator is cancelled so that two animators never write rotation in turn.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (!animated) {
            this.rotation = rotation;
            invalidateSelf();
            return;
        }
        // Starting from the current value lets a reversal mid-animation continue from where the
        // arrow is.
        animator = ValueAnimator.ofFloat(this.rotation, rotation);
        animator.setDuration(300);
        animator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        animator.addUpdateListener(a -> {
            this.rotation = (float) a.getAnimatedValue();
            invalidateSelf();
        });
        animator.start();
    }

    @Override
    public void draw(Canvas canvas) {
        // At rotation 0 the stroke is color, at 1 it is rotatedColor, and at 0.5 it is halfway
        // between.
        paint.setColor(ColorUtils.blendARGB(color, rotatedColor, rotation));
        final float cx = getBounds().centerX(), cy = getBounds().centerY();
        // The shaft runs from cx - half to cx + half, so 16dp inside the 24dp intrinsic box.
        final float half = AndroidUtilities.dp(8);
        canvas.save();
        canvas.rotate(135f * rotation, cx, cy);
        // The shaft shortens to a cross arm, and the two arrow heads open to the other arm.
        canvas.drawLine(cx - half, cy, cx + half, cy, paint);
        // At rotation 0 the heads are 6dp long at 45 degrees, pivoted at the shaft's left end. At
        // rotation 1 they are 8dp at 90 degrees, pivoted at the centre, so together they form the
        // vertical arm of a plus, which the 135 degree turn makes an X.
        final float head = AndroidUtilities.lerp(half * 0.75f, half, rotation);
        final float angle = AndroidUtilities.lerp(45f, 90f, rotation);
        // The inner save and restore undo the first head's +angle before the second head turns by
        // -angle, and both stay inside the outer 135 degree turn.
        canvas.save();
        canvas.rotate(angle, cx - half * (1f - rotation), cy);
        canvas.drawLine(cx - half * (1f - rotation), cy, cx - half * (1f - rotation) + head, cy, paint);
        canvas.restore();
        canvas.rotate(-angle, cx - half * (1f - rotation), cy);
        canvas.drawLine(cx - half * (1f - rotation), cy, cx - half * (1f - rotation) + head, cy, paint);
        canvas.restore();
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
        // The drawing is centred on whatever bounds are set, so this 24dp square only sets the
        // default size.
        return AndroidUtilities.dp(24);
    }

    @Override
    public int getIntrinsicHeight() {
        return AndroidUtilities.dp(24);
    }
}
