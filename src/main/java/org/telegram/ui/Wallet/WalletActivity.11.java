package org.telegram.ui.Wallet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.LinearInterpolator;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.NotificationCenter;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.QrShare.QrCodeLayer;

public class WalletActivity extends UniversalFragment implements NotificationCenter.NotificationCenterDelegate {

    private static class AddressRingView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final PathMeasure pathMeasure = new PathMeasure();
        private final RectF oval = new RectF();
        private final float[] position = new float[2];
        private final float[] tangent = new float[2];
        private final String address;

        private String ringText;
        private float[] characterAdvances;
        private float perimeter;
        private float addressWidth;
        private float advanceScale;
        private float textOffset;
        private ValueAnimator scrollAnimator;

        public AddressRingView(Context context, String address) {
            super(context);
            // Underscores and hyphens become spaces, which onDraw skips, so they show as gaps. The
            // trailing separator keeps repeated copies apart.
            this.address = formatAddress(address.toUpperCase().replace('_', ' ').replace('-', ' ')) + "   \u00b7   ";
            paint.setColor(0xFF0072CE);
            paint.setTextSize(AndroidUtilities.dp(12));
            paint.setTypeface(AndroidUtilities.getTypeface("fonts/rmono.ttf"));
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // The ring box is a 212dp-wide strip centred horizontally, spanning 22dp to 266dp
            // vertically, grown by 12dp on every side.
            float left = (w - AndroidUtilities.dp(212)) / 2f - AndroidUtilities.dp(12);
            float top = AndroidUtilities.dp(22) - AndroidUtilities.dp(12);
            float right = (w + AndroidUtilities.dp(212)) / 2f + AndroidUtilities.dp(12);
            float bottom = AndroidUtilities.dp(266) + AndroidUtilities.dp(12);
            oval.set(left, top, right, bottom);
            path.reset();
            path.addRoundRect(oval, AndroidUtilities.dp(32), AndroidUtilities.dp(32), Path.Direction.CW);
            pathMeasure.setPath(path, true);
            perimeter = pathMeasure.getLength();

            // repeat the address so that it fills the whole ring, then stretch the advances to fit exactly
            float addressWidth = paint.measureText(address);
            // The copy count is rounded so the stretched text is as close to its natural width as
            // possible. For example, a 1000px perimeter and a 300px address give 3 copies and a
            // scale of 1000/900 ≈ 1.11. At least one copy is always drawn.
            int repeats = Math.max(1, Math.round(perimeter / addressWidth));
            StringBuilder builder = new StringBuilder(address.length() * repeats);
            for (int a = 0; a < repeats; a++) {
                builder.append(address);
            }
            ringText = builder.toString();
            characterAdvances = new float[ringText.length()];
            float scaledWidth = 0;
            for (int a = 0; a < ringText.length(); a++) {
                characterAdvances[a] = paint.measureText(ringText, a, a + 1);
                scaledWidth += characterAdvances[a];
            }
            advanceScale = perimeter / scaledWidth;
            // This is the scaled width of one copy. Because the ring text repeats with this
            // period, scrolling by exactly this much loops without a visible jump.
            this.addressWidth = perimeter / repeats;
            restartScrollAnimator();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Nothing is drawn until the first size change has measured the ring.
            if (characterAdvances == null || perimeter <= 0 || addressWidth <= 0) {
                return;
            }
            float distance = 0;
            for (int a = 0; a < ringText.length(); a++) {
                float scaledAdvance = characterAdvances[a] * advanceScale;
                float center = distance + scaledAdvance / 2 - textOffset;
                // Java's % keeps the sign of the dividend, so a negative result is shifted back
                // into [0, perimeter).
                center %= perimeter;
                if (center < 0) {
                    center += perimeter;
                }
                if (ringText.charAt(a) != ' ' && pathMeasure.getPosTan(center, position, tangent)) {
                    canvas.save();
                    canvas.translate(position[0], position[1]);
                    float angle = (float) Math.toDegrees(Math.atan2(tangent[1], tangent[0]));
                    canvas.rotate(angle);
                    // The glyph is centred on the path point by half its unscaled advance. Its
                    // baseline sits 3dp along +y in the rotated frame.
                    canvas.drawText(ringText, a, a + 1, -characterAdvances[a] / 2, AndroidUtilities.dp(3), paint);
                    canvas.restore();
                }
                distance += scaledAdvance;
            }
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            restartScrollAnimator();
        }

        @Override
        protected void onDetachedFromWindow() {
            if (scrollAnimator != null) {
                scrollAnimator.cancel();
                scrollAnimator = null;
            }
            super.onDetachedFromWindow();
        }

        private void restartScrollAnimator() {
            // Both attach and size change call this, and the animator starts on whichever of them
            // comes last.
            if (!isAttachedToWindow() || addressWidth <= 0) {
                return;
            }
            if (scrollAnimator != null) {
                scrollAnimator.cancel();
            }
            scrollAnimator = ValueAnimator.ofFloat(0, addressWidth);
            // The scroll speed is 24dp per second. The minimum of 1ms avoids a zero duration.
            scrollAnimator.setDuration(Math.max(1, (long) (addressWidth / AndroidUtilities.dp(24) * 1000)));
            scrollAnimator.setInterpolator(new LinearInterpolator());
            scrollAnimator.setRepeatCount(-1);
            scrollAnimator.addUpdateListener(animator -> {
                textOffset = (float) animator.getAnimatedValue();
                invalidate();
            });
            scrollAnimator.start();
        }
    }

    private static class WalletQrCodeView extends View {
        private static final long INTRO_DELAY_MS = 200L;

        private final QrCodeLayer layer = new QrCodeLayer();
        private QrCodeLayer.Code pendingCode;
        /**
         * Clearing pendingCode makes this run at most once per code.
         */
        private final Runnable startIntro = () -> {
            if (pendingCode == null) {
                return;
            }
            layer.assemble(pendingCode);
            layer.setBuildOverride(0f);
            pendingCode = null;
            invalidate();
        };

        WalletQrCodeView(Context context, QrCodeLayer.Code code) {
            super(context);
            layer.setColor(0xFF000000);
            pendingCode = code;
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // The intro only plays while a code is still pending, so it does not play again on
            // reattach.
            if (pendingCode != null) {
                postDelayed(startIntro, INTRO_DELAY_MS);
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            removeCallbacks(startIntro);
            // If the view is detached before the delay ends, the code is assembled at once.
            startIntro.run();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            layer.draw(canvas, 0, 0, getWidth());
            // The view keeps redrawing each frame while the layer is animating.
            if (layer.isAnimating()) {
                invalidate();
            }
        }
    }

}
