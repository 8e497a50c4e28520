/*
 * Shows one page at a time out of a list that the adapter supplies. Pages are built lazily, kept
 * in a cache keyed by position and added as children. A single fractional position,
 * positionAnimated, places every cached page by (page − positionAnimated) × width. Horizontal
 * drags set that position directly; a release, a tab tap or scrollToPosition runs a 250 ms
 * animator to a whole page. TabsView reads currentPosition to colour its titles. Call setAdapter
 * before touches arrive, because the touch code reads the adapter without a null check.
 */
package org.telegram.ui.Components;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

/**
 * A horizontal pager of views: the adapter makes one view per page, a horizontal drag or
 * scrollToPosition slides to the neighbouring page.
 */
public class ViewPagerFixed extends FrameLayout {

    /** Makes and binds the pages. */
    public static abstract class Adapter {
        /**
         * Called only from page(), the first time a position is needed; the view is then cached
         * and reused until setAdapter clears the cache or fillTabs drops that position.
         */
        public abstract View createView(int viewType);

        public abstract int getItemCount();

        /**
         * Runs once per cached page, right after the view has been added as a child, so the view
         * already has its parent when it is bound.
         */
        public void bindView(View view, int position, int viewType) {
        }

        public int getItemViewType(int position) {
            return 0;
        }

        /** The page's name on its tab. */
        public CharSequence getItemTitle(int position) {
            return "";
        }
    }

    /**
     * The pager's tabs: one title per page, the current one marked. A tap on a title slides the
     * pager to its page.
     */
    public static class TabsView extends LinearLayout {
        private final ViewPagerFixed pager;
        private final Theme.ResourcesProvider resourcesProvider;
        private int textKey = Theme.key_windowBackgroundWhiteGrayText2, selectedTextKey = Theme.key_windowBackgroundWhiteBlackText;
        private int selectorKey = Theme.key_listSelector;

        TabsView(Context context, ViewPagerFixed pager, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            this.pager = pager;
            this.resourcesProvider = resourcesProvider;
            setOrientation(HORIZONTAL);
        }

        /** The keys of the titles' colour, the current title's, the unselected tabs', the tap ripple and the background. */
        public void setColors(int textKey, int selectedTextKey, int unselectedTextKey, int selectorKey, int backgroundKey) {
            this.textKey = unselectedTextKey;
            this.selectedTextKey = selectedTextKey;
            this.selectorKey = selectorKey;
            // fill() applies selectorKey only to the tabs it creates, so the tabs that already
            // exist are given the new ripple here.
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setBackground(Theme.createSelectorDrawable(Theme.getColor(selectorKey, resourcesProvider), Theme.RIPPLE_MASK_ALL));
            }
            update();
        }

        /**
         * Rebuilds every tab from the adapter's titles; with no adapter it leaves the row empty.
         * Each click lambda captures its own final copy of the loop index.
         */
        void fill() {
            removeAllViews();
            Adapter adapter = pager.adapter;
            int count = adapter == null ? 0 : adapter.getItemCount();
            for (int i = 0; i < count; i++) {
                final int position = i;
                TextView tab = new TextView(getContext());
                tab.setText(adapter.getItemTitle(i));
                tab.setTypeface(AndroidUtilities.bold());
                tab.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 14);
                tab.setGravity(android.view.Gravity.CENTER);
                tab.setPadding(AndroidUtilities.dp(pager.tabMarginDp()), 0, AndroidUtilities.dp(pager.tabMarginDp()), 0);
                tab.setBackground(Theme.createSelectorDrawable(Theme.getColor(selectorKey, resourcesProvider), Theme.RIPPLE_MASK_ALL));
                // Going through scrollToPosition range-checks the position and slides to the page
                // rather than jumping.
                tab.setOnClickListener(v -> pager.scrollToPosition(position));
                addView(tab, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            }
            update();
        }

        /**
         * Matches child index against currentPosition, which relies on fill() adding the tabs in
         * page order with no other children.
         */
        void update() {
            for (int i = 0; i < getChildCount(); i++) {
                ((TextView) getChildAt(i)).setTextColor(Theme.getColor(i == pager.currentPosition ? selectedTextKey : textKey, resourcesProvider));
            }
        }
    }

    private Adapter adapter;
    /**
     * Every entry here is also a child of this layout, so a page must be removed from both, as
     * fillTabs does.
     */
    private final SparseArray<View> pages = new SparseArray<>();
    /**
     * The target page: animateTo sets it when a slide starts, while positionAnimated only reaches
     * it on the last frame.
     */
    private int currentPosition;
    /** The position shown, fractional while sliding. */
    private float positionAnimated;
    private boolean allowDisallowInterceptTouch = true;
    /**
     * tracking holds from the moment a drag is claimed until up or cancel; manualScrolling mirrors
     * it for callers of isManualScrolling.
     */
    private boolean tracking, manualScrolling;
    private float startX, startY, startPosition;
    private final int touchSlop;
    private VelocityTracker velocityTracker;
    private ValueAnimator animator;
    private TabsView tabsView;
    protected final Theme.ResourcesProvider resourcesProvider;

    public ViewPagerFixed(Context context) {
        this(context, null);
    }

    public ViewPagerFixed(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** The tabs for this pager's pages. */
    public TabsView createTabsView(boolean hasStableIds, int selectorType) {
        tabsView = new TabsView(getContext(), this, resourcesProvider);
        tabsView.fill();
        return tabsView;
    }

    /** Reads the pages again after their count changed: the tabs are rebuilt and pages past the end dropped. */
    public void fillTabs(boolean animated) {
        int count = adapter == null ? 0 : adapter.getItemCount();
        // Walks backwards because removeAt shifts every later index down by one.
        for (int i = pages.size() - 1; i >= 0; i--) {
            if (pages.keyAt(i) >= count) {
                removeView(pages.valueAt(i));
                pages.removeAt(i);
            }
        }
        // For example, a count that drops from 5 to 3 with page 4 showing moves to page 2; a count
        // of 0 leaves currentPosition as it is.
        if (count > 0 && currentPosition >= count) {
            setPosition(count - 1);
        }
        if (tabsView != null) {
            tabsView.fill();
        }
    }

    /** The horizontal margin of each tab's title. */
    protected int tabMarginDp() {
        return 16;
    }

    /** The page became the current one, by a tap on its tab or a slide. */
    protected void onTabPageSelected(int position) {
    }

    /** The current page changed once a slide ended. */
    protected void onItemSelected(View currentView, View oldView, int currentPosition, int oldPosition) {
    }

    /** How far a page moves to leave: the pager's width. */
    protected float getAvailableTranslationX() {
        return getMeasuredWidth();
    }

    /** Places a page at its offset; a subclass may also turn or scale it. */
    protected void setTranslationX(View view, float value) {
        view.setTranslationX(value);
    }

    /** The page shown, then the neighbour sliding in beside it (null while none shows). */
    public View[] getViewPages() {
        // Example: positionAnimated 1.3 with currentPosition 2 gives low 1 and high 2, so shown is
        // 2 and other is page 1. If currentPosition is neither bound, the nearest page is taken.
        int low = (int) Math.floor(positionAnimated), high = (int) Math.ceil(positionAnimated);
        int shown = currentPosition == high ? high : currentPosition == low ? low : Math.round(positionAnimated);
        View current = pages.get(shown);
        View other = null;
        // At rest positionAnimated equals shown, so the second entry stays null.
        if (positionAnimated != shown) {
            other = pages.get(shown == low ? high : low);
        }
        return new View[] { current, other };
    }

    public View getCurrentView() {
        return pages.get(currentPosition);
    }

    /** Shows the page at once, with no slide; before setAdapter it is the page shown first. */
    public void setPosition(int position) {
        // Cancelling stops a running slide, so its later frames cannot move the pager away from
        // the page set here.
        if (animator != null) {
            animator.cancel();
        }
        int old = currentPosition;
        currentPosition = position;
        positionAnimated = position;
        // Before setAdapter, or for an out-of-range position, only the fields are stored;
        // setAdapter later builds currentPosition's page.
        if (adapter != null && position >= 0 && position < adapter.getItemCount()) {
            page(position);
            layoutPages();
        }
        if (tabsView != null) {
            tabsView.update();
        }
        if (old != position) {
            onTabPageSelected(position);
        }
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        // Clears the children and the cache together, so no cached page is left without a parent.
        removeAllViews();
        pages.clear();
        // A position set earlier is kept if the new adapter has it; otherwise the pager falls back
        // to page 0.
        if (currentPosition >= adapter.getItemCount()) {
            currentPosition = 0;
        }
        positionAnimated = currentPosition;
        if (adapter.getItemCount() > 0) {
            page(currentPosition);
        }
        if (tabsView != null) {
            tabsView.fill();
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

    /**
     * Example: width 1080 with positionAnimated 1.25 puts page 1 at −270 and page 2 at 810 and
     * hides page 0 (offset −1.25). A page exactly one width away is hidden as well.
     */
    private void layoutPages() {
        float width = getAvailableTranslationX();
        for (int i = 0; i < pages.size(); i++) {
            int position = pages.keyAt(i);
            View view = pages.valueAt(i);
            float offset = position - positionAnimated;
            // The width is 0 before measuring, which stacks every page at 0; onSizeChanged runs
            // this again once the size is known.
            setTranslationX(view, offset * width);
            view.setVisibility(Math.abs(offset) < 1 ? VISIBLE : GONE);
        }
    }

    private void setPositionAnimated(float value, boolean end) {
        positionAnimated = value;
        // Builds the two pages either side of the value; at a whole number low equals high, so
        // only one page is needed. The bounds checks skip −1 and count.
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

    /**
     * Updates currentPosition, the tab colours and onTabPageSelected at once; the animator only
     * moves positionAnimated.
     */
    private void animateTo(int position) {
        if (animator != null) {
            animator.cancel();
        }
        int old = currentPosition;
        View oldView = pages.get(old);
        currentPosition = position;
        if (tabsView != null) {
            tabsView.update();
        }
        if (old != position) {
            onTabPageSelected(position);
        }
        // Starting from the current positionAnimated lets a released drag, or an interrupted
        // slide, continue from where it is.
        animator = ValueAnimator.ofFloat(positionAnimated, position);
        animator.setDuration(250);
        animator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        animator.addUpdateListener(a -> {
            boolean end = a.getAnimatedFraction() >= 1f;
            setPositionAnimated((float) a.getAnimatedValue(), end);
            // old and oldView are captured when the slide starts. A cancelled slide never reaches
            // fraction 1, so it reports no onItemSelected.
            if (end && old != position) {
                onItemSelected(pages.get(position), oldView, position, old);
            }
        });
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
        // Uses only the adapter's bounds, not the event-based canScrollForward and
        // canScrollBackward hooks.
        return adapter != null && (direction > 0 ? currentPosition < adapter.getItemCount() - 1 : currentPosition > 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Page offsets scale with the width, so the pages are placed again whenever it changes.
        layoutPages();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (adapter == null) {
            return false;
        }
        // Returning false on the down lets the children receive it; a drag is claimed only on a
        // later move.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startX = ev.getX();
            startY = ev.getY();
            tracking = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !tracking) {
            float dx = ev.getX() - startX, dy = ev.getY() - startY;
            // A finger moving left (dx < 0) means forward. Example: with touchSlop 24, dx −30 and
            // dy 10 claims the drag unless the last page is showing.
            if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) && (dx < 0 ? canScrollForward(ev) : canScrollBackward(ev))) {
                tracking = manualScrolling = true;
                // Restarting from here makes the page follow the finger from the claim point, so
                // it does not jump by the slop distance.
                startX = ev.getX();
                startPosition = positionAnimated;
                // Cancelling any slide lets the drag take the page from where it is, with
                // startPosition read after the animator's last frame.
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
            // Reached when no child took the down. It runs the same detection and returns true on
            // the down, so the following moves keep arriving here.
            return onInterceptTouchEvent(ev) || ev.getActionMasked() == MotionEvent.ACTION_DOWN;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        int count = adapter.getItemCount();
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Example: width 1000, startPosition 2 and the finger 250 px to the right give 1.75.
            // Math.max(1, …) avoids dividing by zero before layout, and the result is clamped to
            // [0, count − 1].
            float position = startPosition - (ev.getX() - startX) / Math.max(1, getWidth());
            setPositionAnimated(Math.max(0, Math.min(count - 1, position)), false);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // With 1000 as the unit, the velocity is in pixels per second.
            velocityTracker.computeCurrentVelocity(1000);
            float velocity = velocityTracker.getXVelocity();
            velocityTracker.recycle();
            velocityTracker = null;
            // A slow release rounds to the nearest page. A fling faster than 1000 px/s picks the
            // page in its direction: at 1.3, −1500 gives page 2 and +1500 gives page 1.
            int target = Math.round(positionAnimated);
            if (Math.abs(velocity) > 1000) {
                target = velocity < 0 ? (int) Math.ceil(positionAnimated) : (int) Math.floor(positionAnimated);
            }
            // Cleared before animateTo, so the slide starts with the pager no longer in
            // manual-scrolling state.
            tracking = manualScrolling = false;
            animateTo(Math.max(0, Math.min(count - 1, target)));
        }
        return true;
    }
}
