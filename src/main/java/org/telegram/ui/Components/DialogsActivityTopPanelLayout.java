package org.telegram.ui.Components;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.view.View;
import android.widget.LinearLayout;

import org.telegram.messenger.AndroidUtilities;

/**
 * A column of notice rows above a list. Rows are shown and hidden with setViewVisible; the panel's
 * height then moves to its new size, and its content is clipped to that height with rounded
 * corners.
 */
public class DialogsActivityTopPanelLayout extends LinearLayout {

    /** The panel's animated size, for a parent that draws its background. */
    public class Metadata {
        public float getTotalHeight() {
            return animatedHeight;
        }

        /** 1 while any row shows, 0 once the panel has closed. */
        public float getTotalVisibility() {
            // Ramps over the first 8dp of height; e.g. at 4dp it is 0.5, and from 8dp up it is 1.
            return Math.min(1f, animatedHeight / AndroidUtilities.dp(8));
        }
    }

    /**
     * An inner, non-static class, so it reads this panel's live animatedHeight.
     */
    private final Metadata metadata = new Metadata();
    private final Path clipPath = new Path();
    private float animatedHeight;
    /**
     * The last measured natural height. onMeasure only animates or jumps when this changes.
     */
    private int contentHeight;
    /**
     * Set by setViewVisible, then read and cleared by the next onMeasure, so only that one change
     * animates.
     */
    private boolean animateNextChange;
    private ValueAnimator animator;
    private int radius;
    private Runnable onAnimatedHeightChanged;

    public DialogsActivityTopPanelLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setWillNotDraw(false);
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public void setDefaultRadiusDp(int radiusDp) {
        radius = AndroidUtilities.dp(radiusDp);
    }

    public void setOnAnimatedHeightChangedListener(Runnable listener) {
        onAnimatedHeightChanged = listener;
    }

    /** The animated height with the padding added while the panel shows anything. */
    public float getAnimatedHeightWithPadding(int padding) {
        // E.g. a height of 4dp with 12dp padding gives 4dp + 12dp × 0.5 = 10dp. When closed it
        // returns 0, so the padding vanishes with the panel.
        return animatedHeight > 0 ? animatedHeight + padding * metadata.getTotalVisibility() : 0;
    }

    public void setViewVisible(View view, boolean visible, boolean animated) {
        int visibility = visible ? VISIBLE : GONE;
        // If the visibility is already the same, nothing changes and the animate flag is left as
        // it was.
        if (view.getVisibility() == visibility) {
            return;
        }
        animateNextChange = animated;
        view.setVisibility(visibility);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An unspecified height lets the rows take their full natural height whatever the parent
        // offers. The reported height is replaced below.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = getMeasuredHeight();
        if (height != contentHeight) {
            contentHeight = height;
            // When detached, or when this change was not asked to animate, any running animation
            // is cancelled and the height is set at once.
            if (animateNextChange && isAttachedToWindow()) {
                startHeightAnimation(height);
            } else {
                if (animator != null) {
                    animator.cancel();
                }
                setAnimatedHeight(height);
            }
        }
        animateNextChange = false;
        // Reports the animated height rather than the content height, rounded up so the clip at
        // animatedHeight lies inside the view.
        setMeasuredDimension(getMeasuredWidth(), (int) Math.ceil(animatedHeight));
    }

    private void startHeightAnimation(int target) {
        if (animator != null) {
            animator.cancel();
        }
        // Starts from the current animated value, so a change during an animation carries on from
        // where it is instead of jumping.
        animator = ValueAnimator.ofFloat(animatedHeight, target);
        animator.setDuration(320);
        animator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        animator.addUpdateListener(a -> {
            setAnimatedHeight((float) a.getAnimatedValue());
            // Each frame relayouts so the measured size follows the animated value. onMeasure then
            // finds the content height unchanged, so the animation is not restarted.
            requestLayout();
        });
        animator.start();
    }

    private void setAnimatedHeight(float height) {
        // Equal values skip both the invalidate and the listener.
        if (animatedHeight != height) {
            animatedHeight = height;
            invalidate();
            if (onAnimatedHeightChanged != null) {
                onAnimatedHeightChanged.run();
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        clipPath.rewind();
        // Clips to the animated height, not the natural one, with rounded corners on all four
        // sides. radius stays 0 until setDefaultRadiusDp is called, giving square corners.
        AndroidUtilities.rectTmp.set(0, 0, getWidth(), animatedHeight);
        clipPath.addRoundRect(AndroidUtilities.rectTmp, radius, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
