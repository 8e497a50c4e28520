package org.telegram.ui.Components;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A horizontal pager of views: the adapter makes one view per page, a horizontal drag or
 * scrollToPosition slides to the neighbouring page.
 */
public class ViewPagerFixed extends FrameLayout {

    /** Makes and binds the pages. */
    public static abstract class Adapter {
        public abstract View createView(int viewType);

        public abstract int getItemCount();

        public void bindView(View view, int position, int viewType) {
        }

        public int getItemViewType(int position) {
            return 0;
        }
    }

    private Adapter adapter;
    private final SparseArray<View> pages = new SparseArray<>();
    private int currentPosition;
    /** The position shown, fractional while sliding. */
    private float positionAnimated;
    private boolean allowDisallowInterceptTouch = true;
    private boolean tracking, manualScrolling;
    private float startX, startY, startPosition;
    private final int touchSlop;
    private VelocityTracker velocityTracker;
    private ValueAnimator animator;

    public ViewPagerFixed(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        removeAllViews();
        pages.clear();
        currentPosition = 0;
        positionAnimated = 0;
        if (adapter.getItemCount() > 0) {
            page(0);
        }
        layoutPages();
    }

    public void setAllowDisallowInterceptTouch(boolean allow) {
        allowDisallowInterceptTouch = allow;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public float getPositionAnimated() {
        return positionAnimated;
    }

    public boolean isManualScrolling() {
        return manualScrolling;
    }

    private View page(int position) {
        View view = pages.get(position);
        if (view == null) {
            int viewType = adapter.getItemViewType(position);
            view = adapter.createView(viewType);
            pages.put(position, view);
            addView(view);
            adapter.bindView(view, position, viewType);
        }
        return view;
    }

    private void layoutPages() {
        int width = getWidth();
        for (int i = 0; i < pages.size(); i++) {
            int position = pages.keyAt(i);
            View view = pages.valueAt(i);
            float offset = position - positionAnimated;
            view.setTranslationX(offset * width);
            view.setVisibility(Math.abs(offset) < 1 ? VISIBLE : GONE);
        }
    }

    private void setPositionAnimated(float value, boolean end) {
        positionAnimated = value;
        int low = (int) Math.floor(value), high = (int) Math.ceil(value);
        if (low >= 0) {
            page(low);
        }
        if (high < adapter.getItemCount()) {
            page(high);
        }
        layoutPages();
        onTabAnimationUpdate(end);
    }

    /** Slides to the page. */
    public void scrollToPosition(int position) {
        if (adapter == null || position < 0 || position >= adapter.getItemCount()) {
            return;
        }
        animateTo(position);
    }

    private void animateTo(int position) {
        if (animator != null) {
            animator.cancel();
        }
        currentPosition = position;
        animator = ValueAnimator.ofFloat(positionAnimated, position);
        animator.setDuration(250);
        animator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        animator.addUpdateListener(a -> setPositionAnimated((float) a.getAnimatedValue(), a.getAnimatedFraction() >= 1f));
        animator.start();
    }

    /** Each frame of a slide between pages; end on its last. */
    public void onTabAnimationUpdate(boolean end) {
    }

    /** A drag between pages began. */
    public void onStartTracking() {
    }

    protected boolean canScrollForward(MotionEvent event) {
        return currentPosition < adapter.getItemCount() - 1;
    }

    protected boolean canScrollBackward(MotionEvent event) {
        return currentPosition > 0;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return adapter != null && (direction > 0 ? currentPosition < adapter.getItemCount() - 1 : currentPosition > 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutPages();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (adapter == null) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startX = ev.getX();
            startY = ev.getY();
            tracking = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !tracking) {
            float dx = ev.getX() - startX, dy = ev.getY() - startY;
            if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) && (dx < 0 ? canScrollForward(ev) : canScrollBackward(ev))) {
                tracking = manualScrolling = true;
                startX = ev.getX();
                startPosition = positionAnimated;
                if (animator != null) {
                    animator.cancel();
                }
                if (allowDisallowInterceptTouch && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                onStartTracking();
            }
        }
        return tracking;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!tracking) {
            return onInterceptTouchEvent(ev) || ev.getActionMasked() == MotionEvent.ACTION_DOWN;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        int count = adapter.getItemCount();
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float position = startPosition - (ev.getX() - startX) / Math.max(1, getWidth());
            setPositionAnimated(Math.max(0, Math.min(count - 1, position)), false);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            velocityTracker.computeCurrentVelocity(1000);
            float velocity = velocityTracker.getXVelocity();
            velocityTracker.recycle();
            velocityTracker = null;
            int target = Math.round(positionAnimated);
            if (Math.abs(velocity) > 1000) {
                target = velocity < 0 ? (int) Math.ceil(positionAnimated) : (int) Math.floor(positionAnimated);
            }
            tracking = manualScrolling = false;
            animateTo(Math.max(0, Math.min(count - 1, target)));
        }
        return true;
    }
}
