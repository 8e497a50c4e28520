/*
 * Builds two welcome-screen views. One is a large bold centred heading whose text is painted with
 * a gradient that slides sideways while the view is attached. The other draws a bundled bitmap
 * scaled to fit and centred. The gradient is rebuilt on every size change, and the animator only
 * moves its local matrix.
 */
package org.telegram.messenger.mostgram;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import org.telegram.messenger.R;

final class WelcomeViews {
    private WelcomeViews() {
    }

    static final class RgbTextView extends TextView {
        private final Matrix matrix = new Matrix();
        private LinearGradient gradient;
        private ValueAnimator animator;

        RgbTextView(Context context) {
            super(context);
            setText("Добро пожаловать");
            setTextSize(32);
            setTypeface(Typeface.DEFAULT_BOLD);
            setGravity(Gravity.CENTER);
            setTextColor(0xFFFFFFFF);
        }

        /**
         * The shader is twice the content width, so shifting it left by up to one view width still
         * covers the text. The width is at least 1 so the gradient never has zero length.
         */
        private void gradient() {
            int width = Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight());
            int[] colors = new int[]{0xFFC5AAFF, 0xFF9D7BFF, 0xFF7CE8F6, 0xFF9D7BFF, 0xFFC5AAFF};
            gradient = new LinearGradient(0, 0, width * 2f, 0, colors, null, Shader.TileMode.CLAMP);
            getPaint().setShader(gradient);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // A new shader starts with no local matrix, so the offset comes back on the next
            // animation frame.
            gradient();
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // When system animations are off, no animator is created and the gradient stays still.
            if (!ValueAnimator.areAnimatorsEnabled()) return;
            // Cancels any animator left from an earlier attach so that two never drive the same
            // shader.
            if (animator != null) animator.cancel();
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(4200);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(animation -> {
                if (gradient == null) return;
                // The offset is the fraction times the width, so over each 4200 ms pass the
                // gradient moves one full width to the left and then jumps back.
                matrix.setTranslate(-(float) animation.getAnimatedValue() * Math.max(1, getWidth()), 0);
                gradient.setLocalMatrix(matrix);
                invalidate();
            });
            animator.start();
        }

        @Override
        protected void onDetachedFromWindow() {
            // Cancelling here stops the update listener from invalidating a detached view, and the
            // next attach creates a fresh animator.
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
            super.onDetachedFromWindow();
        }
    }

    static final class OrigamiLogoView extends View {
        private final Bitmap logo;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF destination = new RectF();

        OrigamiLogoView(Context context) {
            super(context);
            setContentDescription("MostGram");
            // Decoded once when the view is built. If decoding fails, logo is null and onDraw
            // draws nothing.
            logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.mostgram_welcome);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (logo == null || getWidth() <= 0 || getHeight() <= 0) return;
            // The smaller ratio keeps the whole image visible. A 300×200 view with a 600×300
            // bitmap gives ratios 0.5 and 0.667, so 0.5 is used, producing 300×150 placed at y 25
            // to 175.
            float scale = Math.min(getWidth() / (float) logo.getWidth(), getHeight() / (float) logo.getHeight());
            float width = logo.getWidth() * scale, height = logo.getHeight() * scale;
            destination.set((getWidth() - width) / 2f, (getHeight() - height) / 2f,
                    (getWidth() + width) / 2f, (getHeight() + height) / 2f);
            // A null source rectangle draws the whole bitmap into the destination.
            canvas.drawBitmap(logo, null, destination, paint);
        }
    }

}
