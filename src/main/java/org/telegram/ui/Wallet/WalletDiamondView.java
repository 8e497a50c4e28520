/*
 * Draws the mini_gram_72 drawable stretched over a square view of a fixed size. When built as
 * animated, it grows in with an overshoot each time it is attached; setSwipeProgress turns and
 * shrinks it as its page is dragged.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.Components.CubicBezierInterpolator;

/** The gram diamond of the wallet's sheets; it pops in when animated, and leans as its page is swiped. */
public class WalletDiamondView extends View {

    private final Drawable diamond;
    private final int size;
    private final boolean animated;

    public WalletDiamondView(Context context, int sizeDp) {
        this(context, sizeDp, false);
    }

    public WalletDiamondView(Context context, int sizeDp, boolean animated) {
        super(context);
        this.size = AndroidUtilities.dp(sizeDp);
        this.animated = animated;
        // mutate() gives this view its own drawable state, so changes to it do not reach other
        // users of the same resource.
        diamond = context.getResources().getDrawable(R.drawable.mini_gram_72).mutate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (animated) {
            setScaleX(.4f);
            setScaleY(.4f);
            // Starts at 40% size and eases to full over 420 ms with a slight overshoot. It runs on
            // every attach, not only the first.
            animate().scaleX(1f).scaleY(1f).setDuration(420).setInterpolator(CubicBezierInterpolator.EASE_OUT_BACK).start();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's measure specs are ignored: the view is always size by size pixels.
        setMeasuredDimension(size, size);
    }

    /** progress -1..1 as the page leaves to one side; the diamond turns with it. */
    public void setSwipeProgress(float progress, boolean touching) {
        setRotationY(-30 * progress);
        // Example: at progress 1 the diamond turns -30° and shrinks to 0.9 while touching, or to
        // 0.8 once released.
        float scale = 1f - Math.abs(progress) * (touching ? .1f : .2f);
        setScaleX(scale);
        setScaleY(scale);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        diamond.setBounds(0, 0, getWidth(), getHeight());
        diamond.draw(canvas);
    }
}
