/*
 * Hosts a UniversalAdapter and adds tap routing and section drawing on top of RecyclerListView.
 * The constructor picks a grid or a linear layout manager and adds a decoration that indents rows
 * inside sections. dispatchTouchEvent records the touch point and catches short taps, so a row is
 * still clicked when a child view consumed the tap. onItemClick and onItemLongClick, called from
 * the adapter's listeners, pass the touch point relative to the row. With sections on,
 * dispatchDraw unions the visible rows of each section into a rounded white rect, and drawChild
 * clips each row to its section's rect.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.Theme;

import java.util.ArrayList;

/**
 * A list whose rows are UItems from a fill callback. Taps on clickable rows go to onClick with the
 * row, its view, its position and the touch point. With sections on, runs of rows share a white
 * rounded background.
 */
public class UniversalRecyclerView extends RecyclerListView {

    public interface OnItemClick {
        void run(UItem item, View view, int position, float x, float y);
    }

    public interface OnItemLongClick {
        boolean run(UItem item, View view, int position, float x, float y);
    }

    public final UniversalAdapter adapter;
    public final LinearLayoutManager layoutManager;
    private final OnItemClick onClick;
    private final OnItemLongClick onLongClick;
    private final EdgeEffectTrackerFactory edgeEffects = new EdgeEffectTrackerFactory();
    private boolean sections;
    private boolean sectionsDrawBackground = true;
    private int selectorType;
    /**
     * The last touch point in list coordinates, updated on every event so click callbacks can
     * convert it to the row's own coordinates.
     */
    private float touchX, touchY;
    /**
     * The row under the finger at ACTION_DOWN; cleared when the touch moves past the touch slop or
     * is cancelled.
     */
    private View tapChild;
    private float tapDownX, tapDownY;
    /**
     * Set by onItemClick. dispatchTouchEvent resets it on a tap's ACTION_UP and checks it
     * afterwards, so the row is not clicked twice.
     */
    private boolean tapClicked;
    private final Paint sectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * One rect per section, indexed like sectionRanges, and null for sections with no visible
     * rows. It is rebuilt in each dispatchDraw and read by drawChild.
     */
    private final ArrayList<RectF> sectionRects = new ArrayList<>();
    /**
     * Section ranges as {start, end exclusive} adapter positions.
     */
    private final ArrayList<int[]> sectionRanges = new ArrayList<>();
    private final Path clipPath = new Path();

    public UniversalRecyclerView(Context context, int currentAccount, int classGuid, Utilities.Callback2<ArrayList<UItem>, UniversalAdapter> fillItems, Utilities.Callback5<UItem, View, Integer, Float, Float> onClick, Utilities.Callback5Return<UItem, View, Integer, Float, Float, Boolean> onLongClick, Theme.ResourcesProvider resourcesProvider) {
        // Adapts the Callback interfaces to OnItemClick and OnItemLongClick through method
        // references, keeping null callbacks null; the result is a linear vertical list.
        this(context, currentAccount, classGuid, false, fillItems, onClick == null ? null : onClick::run, onLongClick == null ? null : onLongClick::run, resourcesProvider, -1, VERTICAL);
    }

    public UniversalRecyclerView(Context context, int currentAccount, int classGuid, boolean dialog, Utilities.Callback2<ArrayList<UItem>, UniversalAdapter> fillItems, OnItemClick onClick, OnItemLongClick onLongClick, Theme.ResourcesProvider resourcesProvider, int spanCount, int orientation) {
        super(context, resourcesProvider);
        this.onClick = onClick;
        this.onLongClick = onLongClick;
        adapter = new UniversalAdapter(this, context, currentAccount, classGuid, fillItems, resourcesProvider);
        if (spanCount > 0) {
            // Orientation 0 is horizontal; any other value is vertical.
            GridLayoutManager grid = new GridLayoutManager(context, spanCount, orientation == 0 ? HORIZONTAL : VERTICAL, false);
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    UItem item = adapter.getItem(position);
                    // Rows without a span count take the full width. With 3 spans, an item asking
                    // for 5 is capped at 3, and one asking for 0 gets 3.
                    return item == null || item.spanCount <= 0 ? spanCount : Math.min(item.spanCount, spanCount);
                }
            });
            layoutManager = grid;
        } else {
            layoutManager = new LinearLayoutManager(context, orientation == 0 ? HORIZONTAL : VERTICAL, false);
        }
        setLayoutManager(layoutManager);
        setAdapter(adapter);
        // Edge effects go through the tracker so that listeners and getEdgeEffectDistance can read
        // the overscroll.
        setEdgeEffectFactory(edgeEffects);
        addItemDecoration(new ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull State state) {
                // Rows inside a section are inset 12dp on both sides so the rounded background
                // shows around them.
                if (sections && sectionOf(parent.getChildAdapterPosition(view)) >= 0) {
                    outRect.left = outRect.right = AndroidUtilities.dp(12);
                }
            }
        });
    }

    /** Rows are drawn on white rounded sections: the adapter's white sections, or else each run of non-shadow rows. */
    public void setSections() {
        sections = true;
        setWillNotDraw(false);
        // Re-runs getItemOffsets so existing rows pick up the section inset.
        invalidateItemDecorations();
    }

    /** Whether the sections' white backgrounds are drawn under their rows. */
    public void setSectionsDrawBackground(boolean draw) {
        sectionsDrawBackground = draw;
        invalidate();
    }

    public boolean hasSections() {
        return sections;
    }

    /** A child that returns false here may draw outside its section's rounded bounds. */
    protected boolean shouldClipChildToSection(View child) {
        return true;
    }

    public void setSelectorType(int selectorType) {
        this.selectorType = selectorType;
    }

    public int getSelectorType() {
        return selectorType;
    }

    public void addEdgeEffectListener(EdgeEffectTrackerFactory.OnEdgeEffectListener listener) {
        edgeEffects.addListener(listener);
    }

    public void removeEdgeEffectListener(EdgeEffectTrackerFactory.OnEdgeEffectListener listener) {
        edgeEffects.removeListener(listener);
    }

    public float getEdgeEffectDistance(int edge) {
        return edgeEffects.getDistance(edge);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Recorded before dispatch so that click callbacks fired during this event see this point.
        touchX = ev.getX();
        touchY = ev.getY();
        View tapped = null;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            tapChild = findChildViewUnder(ev.getX(), ev.getY());
            tapDownX = ev.getX();
            tapDownY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.hypot(ev.getX() - tapDownX, ev.getY() - tapDownY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            tapChild = null;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && ev.getEventTime() - ev.getDownTime() < ViewConfiguration.getLongPressTimeout()) {
            tapped = tapChild;
            tapClicked = false;
        }
        boolean result = super.dispatchTouchEvent(ev);
        if (tapped != null) {
            // A tap that a view inside the row took for itself (a scrolling strip, say) still
            // clicks the row; the check runs after the row's own click would have.
            final View child = tapped;
            // Posted so it runs after this event's own click handling. The row is clicked only if
            // no click has happened, it is still a child of this list and its item is clickable.
            post(() -> {
                int position = getChildAdapterPosition(child);
                UItem item = position != NO_POSITION ? adapter.getItem(position) : null;
                if (!tapClicked && child.getParent() == this && item != null && item.isClickable()) {
                    onItemClick(item, child, position);
                }
            });
        }
        return result;
    }

    void onItemClick(UItem item, View view, int position) {
        tapClicked = true;
        if (onClick != null && item != null) {
            // The touch point is made relative to the row: a touch at 300,820 on a row at x 0, y
            // 760 gives 300,60.
            onClick.run(item, view, position, touchX - view.getX(), touchY - view.getY());
        }
    }

    boolean onItemLongClick(UItem item, View view, int position) {
        // Returns false when no long-click callback is set, leaving the event unhandled.
        return onLongClick != null && item != null && onLongClick.run(item, view, position, touchX - view.getX(), touchY - view.getY());
    }

    private void updateSectionRanges() {
        sectionRanges.clear();
        // Sections marked by the adapter's fill take priority; sections are inferred only when
        // there are none.
        if (!adapter.whiteSections.isEmpty()) {
            sectionRanges.addAll(adapter.whiteSections);
            return;
        }
        int start = -1;
        int count = adapter.getItemCount();
        // Runs one past the end with a null item so that a run reaching the last row gets closed.
        // For example, rows row, row, shadow, row give ranges {0,2} and {3,4}.
        for (int i = 0; i <= count; i++) {
            UItem item = i < count ? adapter.getItem(i) : null;
            boolean inSection = item != null && !item.isShadow();
            if (inSection && start < 0) {
                start = i;
            } else if (!inSection && start >= 0) {
                sectionRanges.add(new int[] { start, i });
                start = -1;
            }
        }
    }

    private int sectionOf(int position) {
        if (position == NO_POSITION) {
            return -1;
        }
        // Computed here on demand when the list is still empty, e.g. before the first layout has
        // run.
        if (sectionRanges.isEmpty()) {
            updateSectionRanges();
        }
        for (int i = 0; i < sectionRanges.size(); i++) {
            int[] range = sectionRanges.get(i);
            if (position >= range[0] && position < range[1]) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Refreshed before children are laid out so item offsets use the current rows.
        updateSectionRanges();
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        sectionRects.clear();
        if (sections) {
            updateSectionRanges();
            for (int s = 0; s < sectionRanges.size(); s++) {
                // Pre-filled with nulls so a section's rect can be set by index as its visible
                // rows are found.
                sectionRects.add(null);
            }
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int section = sectionOf(getChildAdapterPosition(child));
                if (section < 0) {
                    continue;
                }
                RectF rect = sectionRects.get(section);
                if (rect == null) {
                    // The first visible row of a section seeds its rect, and later rows extend it
                    // by union, so the rect covers only the rows on screen.
                    sectionRects.set(section, rect = new RectF(child.getX(), child.getY(), child.getX() + child.getWidth(), child.getY() + child.getHeight()));
                }
                rect.union(child.getX(), child.getY(), child.getX() + child.getWidth(), child.getY() + child.getHeight());
            }
            sectionPaint.setColor(Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider));
            for (RectF rect : sectionRects) {
                if (rect != null && sectionsDrawBackground) {
                    // Drawn before super.dispatchDraw so the rows paint over the white background.
                    canvas.drawRoundRect(rect, AndroidUtilities.dp(16), AndroidUtilities.dp(16), sectionPaint);
                }
            }
        }
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // The rects come from this frame's dispatchDraw, which builds them before drawing the
        // children.
        int section = sections ? sectionOf(getChildAdapterPosition(child)) : -1;
        RectF rect = section >= 0 && section < sectionRects.size() ? sectionRects.get(section) : null;
        // Rows outside any section, and rows a subclass opts out, are drawn unclipped.
        if (rect == null || !shouldClipChildToSection(child)) {
            return super.drawChild(canvas, child, drawingTime);
        }
        canvas.save();
        clipPath.rewind();
        clipPath.addRoundRect(rect, AndroidUtilities.dp(16), AndroidUtilities.dp(16), Path.Direction.CW);
        // Clipping to the same 16dp rounded rect keeps row content inside the section's rounded
        // corners.
        canvas.clipPath(clipPath);
        boolean result = super.drawChild(canvas, child, drawingTime);
        canvas.restore();
        return result;
    }
}
