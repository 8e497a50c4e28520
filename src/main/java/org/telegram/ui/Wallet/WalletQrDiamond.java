/*
 * Draws a drawable centred in the view and gently shrinks and restores it while the view is
 * attached. onAttachedToWindow starts an endless animator that writes scale and invalidates.
 * onDraw reads scale to size the drawable, and onDetachedFromWindow cancels the animator. isStatic
 * is a separate check callers can use to choose a still picture instead.
 */
package org.telegram.ui.Wallet;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.view.View;

import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;

/** The diamond in the middle of the wallet's QR code, breathing slowly. */
public class WalletQrDiamond extends View {

    private final Drawable diamond;
    private ValueAnimator pulse;
    private float scale = 1f;

    /** A still picture serves instead on slow devices and with animations turned off. */
    public static boolean isStatic(Context context) {
        // A duration scale of 0 means system animations are off; 1 is the fallback when the
        // setting is absent.
        float animatorScale = Settings.Global.getFloat(context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
        return animatorScale == 0f || SharedConfig.getDevicePerformanceClass() == SharedConfig.PERFORMANCE_CLASS_LOW;
    }

    public WalletQrDiamond(Context context) {
        super(context);
        // mutate gives this view its own drawable state, apart from other users of the same
        // resource.
        diamond = context.getResources().getDrawable(R.drawable.mini_gram_72).mutate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        pulse = ValueAnimator.ofFloat(0f, 1f);
        pulse.setDuration(2400);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.addUpdateListener(a -> {
            // sin(pi*t) goes from 0 up to 1 and back over each 2400 ms cycle. So scale dips from 1
            // to 0.94 at t = 0.5 and returns to 1, with no jump when the animation repeats.
            scale = 1f - .06f * (float) Math.sin(Math.PI * (float) a.getAnimatedValue());
            invalidate();
        });
        pulse.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (pulse != null) {
            // Stops the frame updates and invalidate calls once the view leaves the window; the
            // next attach builds a fresh animator.
            pulse.cancel();
            pulse = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // The view is 1.35 times the logo's hole: the diamond itself fills the hole.
        float side = Math.min(w, h) / 1.35f * scale;
        // For example, a 135 by 135 view at scale 1 gives side 100, and bounds 17 to 117 after
        // 17.5 and 117.5 are truncated to int.
        diamond.setBounds((int) ((w - side) / 2), (int) ((h - side) / 2), (int) ((w + side) / 2), (int) ((h + side) / 2));
        diamond.draw(canvas);
    }
}
