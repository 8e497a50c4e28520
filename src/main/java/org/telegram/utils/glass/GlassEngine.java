/*
 * Per-frame work runs from one pre-draw listener that is hooked onto the view tree of every
 * attached owner. Each pass removes entries whose drawable was collected, recomputes each owner's
 * visibility and its offset and area relative to the root, adds any scroll change, and reports the
 * combined mask to the listener. Display lists are rebuilt only after onInvalidate returns.
 * Requests made between frames (registration, invalidate, setRoot) wait in pendingMask until the
 * next pass.
 */
package org.telegram.utils.glass;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.RecyclerView;

import org.telegram.messenger.NotificationCenter;
import org.telegram.utils.glass.positions.GlassPositionsArray;
import org.telegram.utils.glass.positions.GlassPositionsMerger;
import org.telegram.utils.glass.source.GlassSourceColor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Keeps a screen's glass drawables in step with the screen. Before each frame it tells every
 * registered drawable where its owner sits in the root, rebuilds the display lists of the ones
 * that changed, and tells the listener what changed: bit 1 the content, 2 the glass positions,
 * 4 the set of visible glass drawables. On a theme change the colour sources take their new colours.
 * Drawables are held weakly: the ones nobody keeps leave the engine.
 */
public class GlassEngine implements NotificationCenter.NotificationCenterDelegate {

    public interface ThemedColorDelegate {
        int getThemedColor();
    }

    public interface GlassInvalidationListener {
        void onInvalidate(int mask);
    }

    public static final int INVALIDATE_CONTENT = 1;
    public static final int INVALIDATE_POSITIONS = 2;
    public static final int INVALIDATE_DRAWABLES = 4;

    /**
     * Static, so every engine shares it: blur is on from API 31 (S), liquid glass from API 33
     * (Tiramisu). It is fixed when the class loads.
     */
    private static final GlassSettings currentSettings = new GlassSettings(
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S,
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
    );

    /**
     * Owner is held strongly and the drawable weakly. position is the last root-space area
     * computed for it, and visible and moved are the results of the last pass.
     */
    private static class Registered {
        final View owner;
        final WeakReference<GlassDrawable> drawable;
        final RectF position = new RectF();
        boolean visible, moved;
        View.OnAttachStateChangeListener attachListener;

        Registered(View owner, GlassDrawable drawable) {
            this.owner = owner;
            this.drawable = new WeakReference<>(drawable);
        }
    }

    /**
     * Entries stay in registration order and leave only in update, once their drawable has been
     * collected.
     */
    private final ArrayList<Registered> drawables = new ArrayList<>();
    /**
     * colorSources and colorDelegates are parallel lists: the delegate at index i colours the
     * source at index i, and addColorSource grows both together.
     */
    private final ArrayList<GlassSourceColor> colorSources = new ArrayList<>();
    private final ArrayList<ThemedColorDelegate> colorDelegates = new ArrayList<>();
    /**
     * Their scroll offsets are summed. A change in the sum between passes reports positions as
     * changed.
     */
    private final ArrayList<View> scrolledViews = new ArrayList<>();
    private GlassInvalidationListener listener;
    private GlassPositionsMerger positionsMerger;
    private View root;
    /**
     * Starts with positions and drawables set, so the first pass reports both even if nothing has
     * moved yet.
     */
    private int pendingMask = INVALIDATE_POSITIONS | INVALIDATE_DRAWABLES;
    /**
     * Both start at 0, so a view that is already scrolled at the first pass reports positions as
     * changed.
     */
    private int lastScrollX, lastScrollY;
    private final int[] location = new int[2];
    private final Rect bounds = new Rect();
    /**
     * A single instance is shared by every observer, which is what lets listenPreDraw remove it
     * before adding it. Returning true lets the frame go on.
     */
    private final ViewTreeObserver.OnPreDrawListener preDrawListener = () -> {
        update();
        return true;
    };

    public GlassEngine() {
        // Theme changes arrive in didReceivedNotification.
        NotificationCenter.getGlobalInstance().addWeakObserver(this, NotificationCenter.didSetNewTheme);
    }

    public static GlassSettings getCurrentGlassSettings() {
        return currentSettings;
    }

    public void setGlassInvalidationListener(GlassInvalidationListener listener) {
        this.listener = listener;
    }

    public void setPositionsMerger(GlassPositionsMerger positionsMerger) {
        this.positionsMerger = positionsMerger;
    }

    /** The view whose coordinates glass positions are given in; the owners' root view by default. */
    public void setRoot(View root) {
        this.root = root;
        invalidate();
    }

    /** The source takes the delegate's colour now and on every theme change. */
    public void addColorSource(GlassSourceColor source, ThemedColorDelegate delegate) {
        colorSources.add(source);
        colorDelegates.add(delegate);
        source.setColor(delegate.getThemedColor());
    }

    /**
     * The drawable's source offset stays at 0 until the first pass that finds it visible.
     */
    public void registerDrawable(View owner, GlassDrawable drawable) {
        final Registered registered = new Registered(owner, drawable);
        drawables.add(registered);
        registered.attachListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                listenPreDraw(v.getViewTreeObserver());
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // The owners may share this observer, so after removing the listener it is hooked
                // again for every other owner still attached. For example, with two owners in one
                // window, one detaching leaves the other still getting passes.
                v.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                for (Registered other : drawables) {
                    if (other.owner != v && other.owner.isAttachedToWindow()) {
                        listenPreDraw(other.owner.getViewTreeObserver());
                    }
                }
            }
        };
        owner.addOnAttachStateChangeListener(registered.attachListener);
        if (owner.isAttachedToWindow()) {
            listenPreDraw(owner.getViewTreeObserver());
        }
        // Only the mask changes here, and the owner is not invalidated, so the new entry is picked
        // up on whatever frame comes next.
        pendingMask |= INVALIDATE_DRAWABLES;
    }

    /** One listener a window, however many owners it holds. */
    private void listenPreDraw(ViewTreeObserver observer) {
        // Removing first keeps at most one copy per observer, so update runs once per frame even
        // when several owners share a window.
        observer.removeOnPreDrawListener(preDrawListener);
        observer.addOnPreDrawListener(preDrawListener);
    }

    public void addScrolledView(View view) {
        // The check keeps a view from being counted twice in the summed offset.
        if (!scrolledViews.contains(view)) {
            scrolledViews.add(view);
        }
    }

    /** Asks for a full pass (content, positions and drawables) before the next frame. */
    public void invalidate() {
        pendingMask |= INVALIDATE_CONTENT | INVALIDATE_POSITIONS | INVALIDATE_DRAWABLES;
        for (Registered registered : drawables) {
            // Invalidating each owner makes a frame happen, so the pre-draw pass that consumes the
            // mask actually runs.
            registered.owner.invalidate();
        }
    }

    public int getScrollOffsetX() {
        int offset = 0;
        for (View view : scrolledViews) {
            // RecyclerView reports its list position through computeHorizontalScrollOffset rather
            // than getScrollX. For example, views scrolled by 120 and 30 give 150.
            offset += view instanceof RecyclerView ? ((RecyclerView) view).computeHorizontalScrollOffset() : view.getScrollX();
        }
        return offset;
    }

    public int getScrollOffsetY() {
        int offset = 0;
        for (View view : scrolledViews) {
            offset += view instanceof RecyclerView ? ((RecyclerView) view).computeVerticalScrollOffset() : view.getScrollY();
        }
        return offset;
    }

    /** Whether a list is being dragged past one of its ends, where its content stretches. */
    public boolean hasScrollEdges() {
        for (View view : scrolledViews) {
            // This is true only for a RecyclerView in the dragging state that cannot scroll
            // further up, or further down, or both. Other views never count.
            if (view instanceof RecyclerView && ((RecyclerView) view).getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING
                    && (!view.canScrollVertically(-1) || !view.canScrollVertically(1))) {
                return true;
            }
        }
        return false;
    }

    /** The root areas of the visible drawables that show captured content, merged by the merger. */
    public GlassPositionsArray getAllVisibleDrawablesWithDisplayListPositionsMerged() {
        // add copies each rect, so neither the merger nor the caller can change a registered
        // position. The areas are those of the last pass.
        final GlassPositionsArray positions = new GlassPositionsArray();
        for (Registered registered : drawables) {
            final GlassDrawable drawable = registered.drawable.get();
            if (registered.visible && drawable != null && drawable.shouldHaveDisplayList()) {
                positions.add(registered.position);
            }
        }
        return positionsMerger != null ? positionsMerger.merge(positions) : positions;
    }

    private void update() {
        // The content bit is always set, so every pass reports at least a content change.
        int mask = pendingMask | INVALIDATE_CONTENT;
        // The mask is cleared before the work, so an invalidate called from the listener waits for
        // the next pass.
        pendingMask = 0;
        final View root = this.root;
        int rootX = 0, rootY = 0;
        // With no root, the offsets stay 0 and positions are in window coordinates.
        if (root != null) {
            root.getLocationInWindow(location);
            rootX = location[0];
            rootY = location[1];
        }
        // Drawables nobody holds any more (a closed menu's glass) leave the engine.
        for (int i = drawables.size() - 1; i >= 0; i--) {
            // Walking backwards keeps the indexes still to visit valid while entries are removed.
            if (drawables.get(i).drawable.get() == null) {
                final Registered removed = drawables.remove(i);
                // Removing the attach listener stops that owner from hooking the pre-draw listener
                // again.
                removed.owner.removeOnAttachStateChangeListener(removed.attachListener);
                mask |= INVALIDATE_DRAWABLES;
            }
        }
        for (Registered registered : drawables) {
            final View owner = registered.owner;
            final GlassDrawable drawable = registered.drawable.get();
            if (drawable == null) {
                continue;
            }
            // Visible means the owner is shown, in the same hierarchy as the root, has non-empty
            // bounds and has an alpha above 0. Only a change in this result sets the drawables
            // bit.
            final boolean visible = owner.isShown() && (root == null || owner.getRootView() == root.getRootView())
                    && !drawable.getBounds().isEmpty() && drawable.getAlpha() > 0;
            // moved is reset on every pass, so it only reflects this frame.
            registered.moved = false;
            if (visible != registered.visible) {
                registered.visible = visible;
                mask |= INVALIDATE_DRAWABLES;
            }
            if (!visible) {
                // Hidden drawables keep their stale offset and position, so when they show again
                // the comparisons below mark them moved.
                continue;
            }
            owner.getLocationInWindow(location);
            // For example, a root at (0, 100) in the window and an owner at (20, 340) give an
            // offset of (20, 240).
            final float x = location[0] - rootX, y = location[1] - rootY;
            bounds.set(drawable.getBounds());
            if (drawable.getSourceOffsetX() != x || drawable.getSourceOffsetY() != y) {
                drawable.setSourceOffset(x, y);
                registered.moved = true;
            }
            // With bounds (0, 0, 200, 50) and offset (20, 240), the position becomes (20, 240,
            // 220, 290). Comparing width and height catches resizes that keep the same corner.
            if (registered.position.left != bounds.left + x || registered.position.top != bounds.top + y
                    || registered.position.width() != bounds.width() || registered.position.height() != bounds.height()) {
                registered.position.set(bounds.left + x, bounds.top + y, bounds.right + x, bounds.bottom + y);
                mask |= INVALIDATE_POSITIONS;
                registered.moved = true;
            }
        }
        // Scrolling only sets the positions bit. It does not mark any drawable moved.
        final int scrollX = getScrollOffsetX(), scrollY = getScrollOffsetY();
        if (scrollX != lastScrollX || scrollY != lastScrollY) {
            lastScrollX = scrollX;
            lastScrollY = scrollY;
            mask |= INVALIDATE_POSITIONS;
        }
        if (listener != null) {
            listener.onInvalidate(mask);
        }
        // The display lists are built after the listener has captured the content, and all of them
        // again when the captured areas changed, since they record the captures they show.
        final boolean capturesChanged = (mask & (INVALIDATE_POSITIONS | INVALIDATE_DRAWABLES)) != 0;
        for (Registered registered : drawables) {
            final GlassDrawable drawable = registered.drawable.get();
            // Hidden drawables are never rebuilt. Visible ones are rebuilt when the captured areas
            // changed, when they moved, or when they report themselves invalidated.
            if (drawable != null && registered.visible && (capturesChanged || registered.moved || drawable.isInvalidated())) {
                drawable.buildDisplayList();
                if (registered.moved) {
                    // Only moved owners are redrawn, since their offset or area changed.
                    registered.owner.invalidate();
                }
            }
        }
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.didSetNewTheme) {
            for (int i = 0; i < colorSources.size(); i++) {
                // The delegate at the same index supplies each source's colour.
                colorSources.get(i).setColor(colorDelegates.get(i).getThemedColor());
            }
            for (Registered registered : drawables) {
                final GlassDrawable drawable = registered.drawable.get();
                if (drawable != null) {
                    drawable.updateColors();
                }
            }
            // A full pass follows so the new colours reach the captures and the display lists.
            invalidate();
        }
    }
}
