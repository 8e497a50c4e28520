/*
 * Couples an outer vertical RecyclerView with an inner RecyclerView inside a section viewport, so
 * one gesture moves the outer list until the viewport reaches its pinned Y and then moves the
 * inner list. Both recyclers send nested-scroll callbacks to this layout. The layout passes each
 * delta to a NestedScrollCoupling, whose Host reads the section geometry and drives the other
 * recycler through scrollOther. After each callback, after each scroll event that runs outside
 * those callbacks, and before each draw, updateGeometry repositions the pinned header, sets the
 * inner padding and translation, and fires the pin callbacks. Callers set the outer recycler and
 * the section, call prepareInnerRecyclerView when a page becomes current, and call
 * forgetInnerRecyclerView when a page's recycler is discarded.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.NestedScrollingParent3;
import androidx.core.view.NestedScrollingParentHelper;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.IdentityHashMap;

public class NestedRecyclerCoordinatorLayout extends SizeNotifierFrameLayout implements NestedScrollingParent3 {

    /**
     * Supplies the page-specific geometry for the outer and the inner scroll container.
     */
    public interface Section {
        /**
         * The view whose Y, summed through its parents up to this layout, decides how far the
         * section is from its pinned position; if its parent chain does not reach this layout, the
         * section counts as detached.
         */
        @NonNull View getViewportView();

        /**
         * Returns the outer container Y where the section is fully pinned.
         */
        float getPinnedTop(@NonNull NestedRecyclerCoordinatorLayout layout);

        /**
         * Returns the header that stays pinned above the section, or null when there is none.
         */
        @Nullable
        default View getPinnedHeader() {
            return null;
        }

        /**
         * Returns the Y offset inside the viewport at which the pinned header should start.
         */
        default float getPinnedHeaderOffset(@NonNull NestedRecyclerCoordinatorLayout layout) {
            return 0f;
        }

        /**
         * Returns the outer container Y where the pinned header attaches against the top edge
         * of the viewport.
         */
        default float getPinnedHeaderTop(@NonNull NestedRecyclerCoordinatorLayout layout) {
            return getPinnedTop(layout);
        }

        /**
         * Returns the current scrollable inner RecyclerView owned by the active page.
         */
        @NonNull
        RecyclerView getCurrentInnerRecyclerView();

        /**
         * Returns the maximum top inset applied to the inner content. A negative value
         * skips applying the inner content geometry.
         */
        default float getInnerContentMaxTopInset(@NonNull NestedRecyclerCoordinatorLayout layout) {
            View header = getPinnedHeader();
            if (header == null) {
                return -1f;
            }
            // With the defaults (offset 0, header top equal to pinned top), a 48 px header gives
            // an inset of 48. If getPinnedHeaderTop is overridden to lie 100 px below
            // getPinnedTop, the header sits 100 px into the viewport when pinned and the inset
            // becomes 148. The result is the lowest the header bottom can sit inside the viewport.
            return Math.max(getPinnedHeaderOffset(layout), getPinnedHeaderTop(layout) - getPinnedTop(layout)) + header.getMeasuredHeight();
        }

        /**
         * Returns how far the inner RecyclerView is scrolled away from its start.
         */
        default float getInnerScrollOffset(@NonNull RecyclerView recyclerView) {
            // Defaults to getStartOffset, which is infinite when adapter item 0 is not laid out;
            // the coupling treats that infinity as an offset it cannot measure.
            return getStartOffset(recyclerView);
        }

        /**
         * Applies the resolved inner content inset together with a concrete target top position.
         */
        default void applyInnerContentGeometry(@NonNull NestedRecyclerCoordinatorLayout layout, @NonNull RecyclerView recyclerView, int topInset, float contentTop) {
            // The default sets both the padding and a translation that subtracts the page's
            // virtual offset; an override that skips this call leaves both unchanged.
            layout.setInnerContentGeometry(recyclerView, topInset, contentTop);
        }

        /**
         * Notifies changes of the fully pinned state.
         */
        default void onPinnedChanged(boolean pinned) {}

        /**
         * Notifies changes of the header-specific pinned state.
         */
        default void onHeaderPinnedChanged(boolean headerPinned) {}

        /**
         * Reports the distance left until the section is pinned, or infinity when it is not attached.
         */
        default void onPinOffsetChanged(float pinOffset) {}

        /**
         * Reports the distance left until the header is pinned, or infinity when it is not attached.
         */
        default void onHeaderPinOffsetChanged(float headerPinOffset) {}
    }

    /**
     * Page-switching policy for the section, applied in {@link #prepareInnerRecyclerView}
     * while the section is not pinned.
     */
    public enum PageSwitchPolicy {
        /**
         * Reset the prepared inner scroller to its top.
         */
        RESET_INNER_WHEN_UNPINNED,

        /**
         * Keep the inner scroll position and scroll the outer scroller to the pinned position.
         */
        PIN_OUTER_AND_KEEP_INNER,
    }

    /**
     * While this is null, updateGeometry returns at once and isSectionAttached reports false.
     */
    private Section section;
    private RecyclerView outerRecyclerView;
    /**
     * Resolved from the section by resolveInnerRecyclerView, which also moves the scroll listener
     * when the current page changes.
     */
    private RecyclerView innerRecyclerView;
    /**
     * While scrollOther runs, onScrolled adds this recycler's dy values into capturedDy, giving
     * the pixels a scrollBy really moved.
     */
    private RecyclerView captureTarget;
    /**
     * Nesting count of scrollOther calls; while it is non-zero, nested-scroll callbacks are
     * ignored and onScrolled skips geometry updates, so programmatic scrolls do not feed back into
     * the coupling.
     */
    private int programmaticDepth;
    private int capturedDy;
    /**
     * The recycler whose nested-scroll callback is running; scrollOther refuses to scroll it, and
     * onScrolled skips geometry updates until the callback ends.
     */
    private View callbackSource;
    /**
     * Last reported pin states, kept so the section callbacks fire only on transitions.
     */
    private boolean pinned;
    private boolean headerPinned;

    /**
     * State for one inner recycler. virtualOffset counts pixels the content had to move beyond
     * what the inner recycler could scroll. It is subtracted from the recycler's translation, so
     * the content still moves by that amount.
     */
    private static final class PageState {
        int virtualOffset;
    }

    private final NestedScrollingParentHelper nestedHelper = new NestedScrollingParentHelper(this);
    /**
     * Keyed by identity, so each recycler instance has its own entry; entries stay until
     * forgetInnerRecyclerView removes them.
     */
    private final IdentityHashMap<RecyclerView, PageState> pageStates = new IdentityHashMap<>();
    /**
     * Scratch array for the legacy onNestedScroll overload, which has no consumed output; its
     * contents are discarded.
     */
    private final int[] legacyConsumed = new int[2];
    private PageSwitchPolicy pageSwitchPolicy = PageSwitchPolicy.RESET_INNER_WHEN_UNPINNED;
    /**
     * The host reads the section without null checks; the nested callbacks call the coupling only
     * after isSectionAttached has confirmed a section is set.
     */
    private final NestedScrollCoupling coupling = new NestedScrollCoupling(new NestedScrollCoupling.Host() {
        @Override
        public float viewportTop() {
            return getViewportTop();
        }

        @Override
        public float outerStopTop() {
            return section.getPinnedTop(NestedRecyclerCoordinatorLayout.this);
        }

        @Override
        public float sharedStartTop() {
            return getSharedStartTop();
        }

        @Override
        public float innerOffset() {
            return innerRecyclerView == null ? 0f : section.getInnerScrollOffset(innerRecyclerView);
        }

        @Override
        public int virtualOffset() {
            return innerRecyclerView == null ? 0 : state(innerRecyclerView).virtualOffset;
        }

        @Override
        public void virtualOffset(int value) {
            if (innerRecyclerView != null) {
                // Clamped at zero, so draining more than is stored cannot give a negative offset.
                state(innerRecyclerView).virtualOffset = Math.max(0, value);
            }
        }

        @Override
        public int scrollOuter(int dy) {
            // Both directions go through scrollOther, so the returned value is the measured
            // movement, clamped to the requested direction and size.
            return scrollOther(outerRecyclerView, dy);
        }

        @Override
        public int scrollInner(int dy) {
            return scrollOther(innerRecyclerView, dy);
        }
    });

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            // Only the recycler that scrollOther is currently driving adds to the measured delta.
            if (recyclerView == captureTarget) {
                capturedDy += dy;
            }
            // Skip updates while a nested-scroll callback or a programmatic scroll is running.
            if (callbackSource == null && programmaticDepth == 0) {
                updateGeometry();
            }
        }
    };

    /**
     * Runs before every frame, so header and inner geometry follow layout changes and page swaps
     * that produce no scroll events.
     */
    private final ViewTreeObserver.OnPreDrawListener preDrawListener = () -> {
        resolveInnerRecyclerView();
        updateGeometry();
        return true;
    };

    public NestedRecyclerCoordinatorLayout(@NonNull Context context) {
        super(context);
    }

    @NonNull
    public LinearLayoutManager createOuterLayoutManager(@NonNull Context context) {
        // Limits forward scrolling (dy > 0) so the outer list never carries the viewport above its
        // pinned Y. The remainder stays unconsumed and reaches onNestedScroll, where the coupling
        // hands it to the inner list.
        return new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false) {
            @Override
            public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
                if (dy <= 0 || section == null) {
                    return super.scrollVerticallyBy(dy, recycler, state);
                }
                int consumed = 0;
                while (consumed < dy) {
                    // Scroll in steps of at most half the height and never past the pinned position.
                    int step = Math.min(dy - consumed, Math.max(1, getHeight() / 2));
                    if (isSectionAttached()) {
                        // Example: height 1000, dy 800, viewport top 350, pinned top 100. The
                        // first step is min(800, 500) = 500, clipped to 250. The viewport then
                        // sits at 100, so the next step is 0, the loop stops and 250 is returned.
                        // Splitting the scroll into half-height steps lets a viewport that enters
                        // the screen during one step be attached and measured before the next
                        // step.
                        step = Math.min(step, Math.max(0, Math.round(getViewportTop() - section.getPinnedTop(NestedRecyclerCoordinatorLayout.this))));
                    }
                    if (step == 0) {
                        break;
                    }
                    int result = super.scrollVerticallyBy(step, recycler, state);
                    consumed += result;
                    // A short scroll means the list hit its end, so further steps would consume
                    // nothing.
                    if (result < step) {
                        break;
                    }
                }
                return consumed;
            }
        };
    }

    public void setOuterRecyclerView(@Nullable RecyclerView recyclerView) {
        // Stopping flings first keeps the old recycler from scrolling after it stops being
        // coupled.
        stopScrolling();
        if (outerRecyclerView != null) {
            outerRecyclerView.removeOnScrollListener(scrollListener);
        }
        outerRecyclerView = recyclerView;
        if (outerRecyclerView != null && outerRecyclerView != innerRecyclerView) {
            outerRecyclerView.addOnScrollListener(scrollListener);
        }
        resolveInnerRecyclerView();
        updateGeometry();
    }

    public void setSection(@Nullable Section section) {
        stopScrolling();
        this.section = section;
        resolveInnerRecyclerView();
        updateGeometry();
    }

    public void setPageSwitchPolicy(@NonNull PageSwitchPolicy pageSwitchPolicy) {
        this.pageSwitchPolicy = pageSwitchPolicy;
    }

    /**
     * Prepares an inner scroller according to the page switch policy.
     */
    public void prepareInnerRecyclerView(@NonNull RecyclerView recyclerView) {
        PageState state = state(recyclerView);
        // Acts only while a section is set and the viewport is below its pinned position; when
        // pinned, both lists keep their positions.
        if (section != null && !isPinnedPosition()) {
            if (pageSwitchPolicy == PageSwitchPolicy.RESET_INNER_WHEN_UNPINNED) {
                recyclerView.stopScroll();
                // Clearing the virtual offset makes the page's translation restart at the plain
                // content top.
                state.virtualOffset = 0;
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(0, 0);
                } else {
                    recyclerView.scrollToPosition(0);
                }
            } else if (recyclerView.canScrollVertically(-1) && isSectionAttached()) {
                int scrollUp = Math.max(0, Math.round(getViewportTop() - section.getPinnedTop(this)));
                scrollOther(outerRecyclerView, scrollUp);
            }
        }
        updateGeometry();
    }

    /**
     * Stops flings, picks up a new current inner recycler from the section, and recomputes
     * geometry; onSectionTransition does the same.
     */
    public void onSectionChanged() {
        stopScrolling();
        resolveInnerRecyclerView();
        updateGeometry();
    }

    public void onSectionTransition() {
        stopScrolling();
        resolveInnerRecyclerView();
        updateGeometry();
    }

    /**
     * Drops the page's virtual offset; the identity map would otherwise keep a strong reference to
     * the recycler.
     */
    public void forgetInnerRecyclerView(@NonNull RecyclerView recyclerView) {
        pageStates.remove(recyclerView);
    }

    public boolean isPinned() {
        return pinned;
    }


    public boolean isHeaderPinned() {
        return headerPinned;
    }

    /**
     * Zero once pinned; infinity while the viewport is not attached to this layout.
     */
    public float getDistanceToPinFloat() {
        if (isSectionAttached()) {
            return Math.max(0f, getViewportTop() - section.getPinnedTop(this));
        }
        return Float.POSITIVE_INFINITY;
    }

    /**
     * Viewport top at which the pinned header starts to stick: the header reaches its pinned Y
     * when viewportTop plus the header offset equals getPinnedHeaderTop. It is never smaller than
     * the pinned top, and without a header it equals the pinned top. The coupling starts moving
     * the inner list only once the viewport passes this point.
     */
    private float getSharedStartTop() {
        float pinTop = section.getPinnedTop(this);
        if (section.getPinnedHeader() == null) {
            return pinTop;
        }
        return Math.max(pinTop, section.getPinnedHeaderTop(this) - section.getPinnedHeaderOffset(this));
    }

    private float getViewportTop() {
        return getYRelativeTo(section.getViewportView(), this);
    }

    private boolean isPinnedPosition() {
        // A half-pixel tolerance absorbs float rounding of translated positions; updateGeometry
        // uses the same tolerance for both pin flags.
        return isSectionAttached() && getViewportTop() <= section.getPinnedTop(this) + 0.5f;
    }

    private boolean isSectionAttached() {
        // Infinity from getYRelativeTo means the parent chain ended before reaching this layout.
        return section != null && outerRecyclerView != null && section.getViewportView().isAttachedToWindow()
                && !Float.isInfinite(getYRelativeTo(section.getViewportView(), this));
    }

    private PageState state(@NonNull RecyclerView recyclerView) {
        PageState state = pageStates.get(recyclerView);
        if (state == null) {
            pageStates.put(recyclerView, state = new PageState());
        }
        return state;
    }

    private void resolveInnerRecyclerView() {
        RecyclerView resolved = section == null ? null : section.getCurrentInnerRecyclerView();
        // Returning early when nothing changed keeps this cheap enough to run on every pre-draw
        // and nested-scroll callback.
        if (resolved == innerRecyclerView) {
            return;
        }
        if (innerRecyclerView != null) {
            // Stops a fling on the old page so it does not keep scrolling after losing the
            // listener.
            innerRecyclerView.stopScroll();
            if (innerRecyclerView != outerRecyclerView) {
                innerRecyclerView.removeOnScrollListener(scrollListener);
            }
        }
        innerRecyclerView = resolved;
        if (innerRecyclerView != null && innerRecyclerView != outerRecyclerView) {
            // Creates the page state now, so the coupling's virtual-offset reads find an entry.
            state(innerRecyclerView);
            innerRecyclerView.addOnScrollListener(scrollListener);
        }
    }

    /**
     * Pixels the list is scrolled past its start, measured from the laid-out position of adapter
     * item 0. For example, with top padding 100, no margin and item 0 at decorated top 60, the
     * result is 40.
     */
    public static float getStartOffset(@NonNull RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // A list that cannot scroll up is at its start whatever its layout.
        if (layoutManager == null || !recyclerView.canScrollVertically(-1)) {
            return 0f;
        }
        View firstView = layoutManager.findViewByPosition(0);
        if (firstView == null) {
            // Item 0 is not laid out, so the offset cannot be measured here; callers treat
            // infinity as unknown.
            return Float.POSITIVE_INFINITY;
        }
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) firstView.getLayoutParams();
        return Math.max(0f, recyclerView.getPaddingTop() - layoutManager.getDecoratedTop(firstView) + params.topMargin);
    }

    /**
     * Changes only the top padding, then restores the first child's position at the same distance
     * from the padding edge, so the scroll offset counted from the padded start is kept. For
     * example, with old padding 100 and child 3 at decorated top 80 without margin, the offset is
     * -20; with new padding 150, child 3 is laid out again at 130.
     */
    public void setInnerContentTopInset(@NonNull RecyclerView recyclerView, int topInset) {
        // Negative insets are treated as zero.
        topInset = Math.max(0, topInset);
        // Equal padding returns early, so repeated calls from updateGeometry cause no relayout.
        if (recyclerView.getPaddingTop() == topInset) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        View anchor = layoutManager == null || layoutManager.getChildCount() == 0 ? null : layoutManager.getChildAt(0);
        int anchorPosition = anchor == null ? RecyclerView.NO_POSITION : layoutManager.getPosition(anchor);
        int anchorOffset = anchor == null ? 0 : layoutManager.getDecoratedTop(anchor) - recyclerView.getPaddingTop() - ((RecyclerView.LayoutParams) anchor.getLayoutParams()).topMargin;
        recyclerView.setPadding(recyclerView.getPaddingLeft(), topInset, recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
        // Other layout managers get the new padding without the anchor being restored.
        if (layoutManager instanceof LinearLayoutManager && anchorPosition != RecyclerView.NO_POSITION) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(anchorPosition, anchorOffset);
        }
    }

    public void setInnerContentGeometry(@NonNull RecyclerView recyclerView, int topInset, float contentTop) {
        setInnerContentTopInset(recyclerView, topInset);
        // The translation puts the padded start at contentTop and then lifts it by the page's
        // virtual offset; it is written only when it changes.
        float translation = contentTop - state(recyclerView).virtualOffset;
        if (recyclerView.getTranslationY() != translation) {
            recyclerView.setTranslationY(translation);
        }
    }

    private void updateGeometry() {
        if (section == null) {
            return;
        }
        View pinnedHeader = section.getPinnedHeader();
        boolean attached = isSectionAttached();
        // When detached, the header is hidden, both pin flags are cleared and infinite offsets are
        // reported.
        if (!attached) {
            if (pinnedHeader != null) {
                pinnedHeader.setVisibility(View.INVISIBLE);
            }
            setPinned(false);
            setHeaderPinned(false);
            section.onPinOffsetChanged(Float.POSITIVE_INFINITY);
            section.onHeaderPinOffsetChanged(Float.POSITIVE_INFINITY);
            return;
        }
        float viewportTop = getViewportTop();
        float pinnedTop = section.getPinnedTop(this);
        if (pinnedHeader != null) {
            float headerOffset = section.getPinnedHeaderOffset(this);
            float headerTop = section.getPinnedHeaderTop(this);
            // The header follows the viewport at its offset until it reaches its pinned Y, then
            // stays there.
            float pinHeaderTop = Math.max(viewportTop + headerOffset, headerTop);
            pinnedHeader.setTranslationY(pinHeaderTop - pinnedHeader.getTop());
            pinnedHeader.setVisibility(View.VISIBLE);
            float maxTopInset = section.getInnerContentMaxTopInset(this);
            // A negative, NaN or infinite inset from the section skips the inner geometry
            // entirely.
            if (innerRecyclerView != null && maxTopInset >= 0 && !Float.isNaN(maxTopInset) && !Float.isInfinite(maxTopInset)) {
                int resolvedMaxTopInset = Math.max(0, Math.round(maxTopInset));
                float pinnedHeaderBottomInViewport = pinHeaderTop + pinnedHeader.getMeasuredHeight() - viewportTop;
                // Example: viewport top 300, header offset 0, header pinned top 100, pinned top 0,
                // 50 px header. The inset is 150 and the header bottom is 50 into the viewport, so
                // contentTop is -100 and the list, padded by 150, starts just under the header.
                // Once pinned at viewport top 0, the header bottom is at 150 and contentTop is 0.
                float contentTop = pinnedHeaderBottomInViewport - resolvedMaxTopInset;
                section.applyInnerContentGeometry(this, innerRecyclerView, resolvedMaxTopInset, contentTop);
            }
            setHeaderPinned(viewportTop + headerOffset <= headerTop + 0.5f);
            section.onHeaderPinOffsetChanged(Math.max(0, viewportTop + headerOffset - headerTop));
        } else {
            setHeaderPinned(false);
        }
        setPinned(viewportTop <= pinnedTop + 0.5f);
        section.onPinOffsetChanged(Math.max(0, viewportTop - pinnedTop));
    }


    /**
     * The section callback fires only when the flag flips; setHeaderPinned follows the same rule.
     */
    private void setPinned(boolean pinned) {
        if (this.pinned != pinned) {
            this.pinned = pinned;
            if (section != null) {
                section.onPinnedChanged(pinned);
            }
        }
    }

    private void setHeaderPinned(boolean headerPinned) {
        if (this.headerPinned != headerPinned) {
            this.headerPinned = headerPinned;
            if (section != null) {
                section.onHeaderPinnedChanged(headerPinned);
            }
        }
    }


    /**
     * Scrolls another recycler by dy and returns the pixels it really moved, read from onScrolled
     * through captureTarget. The capture state is saved and restored, so nested calls each measure
     * only their own target.
     */
    private int scrollOther(@Nullable RecyclerView recyclerView, int dy) {
        if (recyclerView == null || dy == 0) {
            return 0;
        }
        // Scrolling the view whose nested callback is running would re-enter its own scroll pass,
        // so it is refused.
        if (recyclerView == callbackSource) {
            throw new IllegalStateException("Reentrant scrollBy on nested-scroll source");
        }
        RecyclerView previousTarget = captureTarget;
        int previousDy = capturedDy;
        captureTarget = recyclerView;
        capturedDy = 0;
        programmaticDepth++;
        int scrolled;
        try {
            recyclerView.scrollBy(0, dy);
            scrolled = capturedDy;
        } finally {
            programmaticDepth--;
            captureTarget = previousTarget;
            capturedDy = previousDy;
        }
        // Clamps to the request: dy -30 with 45 px measured upward returns -30, and movement
        // against the requested direction counts as 0.
        return dy > 0 ? Math.max(0, Math.min(dy, scrolled)) : Math.min(0, Math.max(dy, scrolled));
    }

    private boolean knownTarget(View target) {
        // Resolving first means a recycler that became current since the last frame is recognised.
        resolveInnerRecyclerView();
        return target == outerRecyclerView || target == innerRecyclerView;
    }

    @Override
    public boolean onStartNestedScroll(@NonNull View child, @NonNull View target, int axes, int type) {
        // Refused during scrollOther, so a scroll this layout drives cannot start another coupled
        // pass.
        return programmaticDepth == 0 && (axes & View.SCROLL_AXIS_VERTICAL) != 0 && knownTarget(target);
    }

    @Override
    public void onNestedScrollAccepted(@NonNull View child, @NonNull View target, int axes, int type) {
        nestedHelper.onNestedScrollAccepted(child, target, axes, type);
    }

    @Override
    public void onStopNestedScroll(@NonNull View target, int type) {
        nestedHelper.onStopNestedScroll(target, type);
    }

    @Override
    public void onNestedPreScroll(@NonNull View target, int dx, int dy, @NonNull int[] consumed, int type) {
        if (programmaticDepth != 0 || !knownTarget(target) || !isSectionAttached()) {
            return;
        }
        // Marks the dispatching recycler so scrollOther refuses to scroll it. The finally block
        // clears the mark and refreshes geometry even if the coupling throws.
        callbackSource = target;
        try {
            consumed[1] += coupling.preScroll(target == outerRecyclerView, dy);
        } finally {
            callbackSource = null;
            updateGeometry();
        }
    }

    @Override
    public void onNestedScroll(@NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type, @NonNull int[] consumed) {
        if (programmaticDepth != 0 || !knownTarget(target) || !isSectionAttached()) {
            return;
        }
        callbackSource = target;
        try {
            // Whatever the coupling moved on the other recycler is reported back as consumed
            // vertical distance.
            consumed[1] += coupling.postScroll(target == outerRecyclerView, dyConsumed, dyUnconsumed);
        } finally {
            callbackSource = null;
            updateGeometry();
        }
    }

    @Override
    public int getNestedScrollAxes() {
        return nestedHelper.getNestedScrollAxes();
    }

    @Override
    public boolean onStartNestedScroll(@NonNull View child, @NonNull View target, int axes) {
        return onStartNestedScroll(child, target, axes, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void onNestedScrollAccepted(@NonNull View child, @NonNull View target, int axes) {
        onNestedScrollAccepted(child, target, axes, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void onStopNestedScroll(@NonNull View target) {
        onStopNestedScroll(target, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void onNestedPreScroll(@NonNull View target, int dx, int dy, @NonNull int[] consumed) {
        onNestedPreScroll(target, dx, dy, consumed, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void onNestedScroll(@NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        // This overload has no consumed output, so the result goes into the scratch array and is
        // dropped.
        legacyConsumed[0] = legacyConsumed[1] = 0;
        onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, legacyConsumed);
    }

    @Override
    public void onNestedScroll(@NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean onNestedPreFling(@NonNull View target, float velocityX, float velocityY) {
        // Returning false leaves flings to the child recycler.
        return false;
    }

    @Override
    public boolean onNestedFling(@NonNull View target, float velocityX, float velocityY, boolean consumed) {
        return false;
    }

    private void stopScrolling() {
        if (outerRecyclerView != null) {
            outerRecyclerView.stopScroll();
        }
        if (innerRecyclerView != null) {
            innerRecyclerView.stopScroll();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A new touch stops running flings on both lists, so the gesture starts from rest.
            stopScrolling();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopScrolling();
        // The pre-draw listener is tied to attachment, so a detached layout does no geometry work.
        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        super.onDetachedFromWindow();
    }

    /**
     * Adds up getY, which includes translation, for each view up to parent, and subtracts each
     * ancestor's scroll. Infinity means parent was not found in the chain.
     */
    private static float getYRelativeTo(@NonNull View child, @NonNull View parent) {
        float y = 0f;
        View view = child;
        while (view != parent) {
            y += view.getY();
            ViewParent viewParent = view.getParent();
            if (!(viewParent instanceof View)) {
                return Float.POSITIVE_INFINITY;
            }
            view = (View) viewParent;
            y -= view.getScrollY();
        }
        return y;
    }
}
