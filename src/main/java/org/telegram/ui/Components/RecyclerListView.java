/*
 * Extends RecyclerView with item click and long-press listeners, a highlight drawn over the
 * pressed row, a themed edge glow, and ways to draw or visit its item views. dispatchTouchEvent
 * feeds the gesture detector, which passes taps to the listeners. It also drives the highlight:
 * ACTION_DOWN records the pressed row, showSelector fills selectorRect after the tap timeout, and
 * clearSelector or cancelClickRunnables empties it. dispatchDraw paints whatever selectorRect
 * holds. knownItemViews fills up as children attach, which lets forEveryChild reach views the
 * recycler has taken off screen.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EdgeEffect;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;
import androidx.recyclerview.widget.RecyclerView;

import org.telegram.ui.ActionBar.Theme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/** The app's list view: a RecyclerView with a themed selector and overscroll glow colour. */
public class RecyclerListView extends RecyclerView {

    protected final Theme.ResourcesProvider resourcesProvider;
    private int selectorColor;
    private int glowColor;
    private boolean captureSectionsDecoratorAllowed;
    /**
     * The row under the current press; null when no highlight is pending or shown.
     */
    private View pressedChild;
    private final Rect selectorRect = new Rect();
    private final Paint selectorPaint = new Paint();
    /**
     * Between the press and the tap timeout the row may have been detached or recycled, so the
     * highlight is set only while the row is still a child of this list. selectorRect takes the
     * child's bounds in list coordinates.
     */
    private final Runnable showSelector = () -> {
        if (pressedChild != null && pressedChild.getParent() == this) {
            selectorRect.set(pressedChild.getLeft(), pressedChild.getTop(), pressedChild.getRight(), pressedChild.getBottom());
            invalidate();
        }
    };
    /**
     * Runs with uncheck set to false, so it only drops the highlight and leaves the row's own
     * pressed state alone.
     */
    private final Runnable clearSelector = () -> cancelClickRunnables(false);
    private int selectorRadius;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        /**
         * Returning true means the long press was handled, which brings haptic feedback and
         * cancels the pending highlight.
         */
        boolean onItemClick(View view, int position);
    }

    /** An adapter whose rows say whether they can be tapped. */
    public abstract static class SelectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public abstract boolean isEnabled(RecyclerView.ViewHolder holder);
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }

    /** Taps and long presses on the rows an enabled adapter allows go to the item listeners. */
    private final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Rows that are absent, being removed or disabled by the adapter are ignored, and the
            // event is then not consumed.
            View child = enabledChildUnder(e);
            if (child != null && onItemClickListener != null) {
                child.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                onItemClickListener.onItemClick(child, getChildAdapterPosition(child));
                return true;
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            View child = enabledChildUnder(e);
            if (child != null && onItemLongClickListener != null && onItemLongClickListener.onItemClick(child, getChildAdapterPosition(child))) {
                child.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                cancelClickRunnables(true);
            }
        }
    });

    /**
     * With any adapter that is not a SelectionAdapter, every row counts as enabled.
     */
    private View enabledChildUnder(MotionEvent e) {
        View child = findChildViewUnder(e.getX(), e.getY());
        if (child == null || getChildAdapterPosition(child) == NO_POSITION) {
            return null;
        }
        return !(getAdapter() instanceof SelectionAdapter) || ((SelectionAdapter) getAdapter()).isEnabled(getChildViewHolder(child)) ? child : null;
    }

    /** Every item view the list has held, so a theme walk reaches the recycled ones too. */
    private final Map<View, Boolean> knownItemViews = Collections.synchronizedMap(new WeakHashMap<>());

    public RecyclerListView(Context context) {
        this(context, null);
    }

    public RecyclerListView(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        selectorColor = Theme.getColor(Theme.key_listSelector, resourcesProvider);
        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                // Views are added on attach and never removed on detach, so recycled views stay
                // known until they are collected.
                knownItemViews.put(view, true);
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    /** The corner radius of the selector over a pressed row, in pixels. */
    public void setSelectorRadius(int radius) {
        selectorRadius = radius;
        invalidate();
    }

    /** The selector's colour over the row at position; 0 shows none. */
    public Integer getSelectorColor(int position) {
        return null;
    }

    public void setSelectorDrawableColor(int color) {
        selectorColor = color;
        invalidate();
    }

    public int getSelectorDrawableColor() {
        return selectorColor;
    }

    public void setCaptureSectionsDecoratorAllowed(boolean allowed) {
        captureSectionsDecoratorAllowed = allowed;
    }

    public int getGlowColor() {
        return glowColor;
    }

    /** The colour of the overscroll glow at the list's edges. */
    public void setGlowColor(int color) {
        glowColor = color;
        // Each edge effect takes glowColor as this factory creates it.
        setEdgeEffectFactory(new EdgeEffectFactory() {
            @NonNull
            @Override
            protected EdgeEffect createEdgeEffect(@NonNull RecyclerView view, int direction) {
                EdgeEffect edgeEffect = new EdgeEffect(view.getContext());
                edgeEffect.setColor(glowColor);
                return edgeEffect;
            }
        });
    }

    /** Whether a touch at x, y (in the child's coordinates) highlights the child with the selector. */
    protected boolean canHighlightChildAt(View child, float x, float y) {
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees events only while a listener is set, and every event still goes on to
        // RecyclerView at the end.
        if (onItemClickListener != null || onItemLongClickListener != null) {
            gestureDetector.onTouchEvent(ev);
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            cancelClickRunnables(true);
            View child = findChildViewUnder(ev.getX(), ev.getY());
            // A row is highlighted when it is clickable itself or the item listener would take it,
            // and the subclass allows the touch point, given in the row's coordinates.
            if (child != null && (child.isClickable() || onItemClickListener != null && enabledChildUnder(ev) == child) && canHighlightChildAt(child, ev.getX() - child.getX(), ev.getY() - child.getY())) {
                pressedChild = child;
                // Waiting for the tap timeout keeps a touch that turns into a scroll from flashing
                // the highlight.
                postDelayed(showSelector, ViewConfiguration.getTapTimeout());
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (pressedChild != null && action == MotionEvent.ACTION_UP && selectorRect.isEmpty()) {
                // a quick tap still flashes the selector
                showSelector.run();
            }
            removeCallbacks(showSelector);
            // After a lift, the highlight stays for the pressed-state duration; after a cancel, it
            // clears at once.
            postDelayed(clearSelector, action == MotionEvent.ACTION_UP ? ViewConfiguration.getPressedStateDuration() : 0);
        } else if (action == MotionEvent.ACTION_MOVE && getScrollState() == SCROLL_STATE_DRAGGING) {
            // Once the list is being dragged the touch is no longer a tap, so the highlight and
            // the row's pressed state are dropped.
            cancelClickRunnables(true);
        }
        return super.dispatchTouchEvent(ev);
    }

    /** Takes the selector off the pressed row; with uncheck, the row's press and long press are cancelled too. */
    public void cancelClickRunnables(boolean uncheck) {
        removeCallbacks(showSelector);
        removeCallbacks(clearSelector);
        if (uncheck && pressedChild != null) {
            pressedChild.setPressed(false);
            pressedChild.cancelLongPress();
        }
        pressedChild = null;
        // Invalidates only when a highlight was actually drawn.
        if (!selectorRect.isEmpty()) {
            selectorRect.setEmpty();
            invalidate();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The highlight is drawn after the children so it lies over them. A null from
        // getSelectorColor falls back to selectorColor.
        super.dispatchDraw(canvas);
        if (!selectorRect.isEmpty()) {
            Integer color = pressedChild != null ? getSelectorColor(getChildAdapterPosition(pressedChild)) : null;
            selectorPaint.setColor(color != null ? color : selectorColor);
            canvas.drawRoundRect(selectorRect.left, selectorRect.top, selectorRect.right, selectorRect.bottom, selectorRadius, selectorRadius, selectorPaint);
        }
    }

    /** Draws the child for a capture of the list (such as the glass panels' blur source). */
    protected void captureChild(Canvas canvas, View child, long drawingTime) {
        drawChild(canvas, child, drawingTime);
    }

    /** Draws the list's background and its children through captureChild. */
    public void capture(Canvas canvas) {
        if (getBackground() != null) {
            getBackground().draw(canvas);
        }
        // The background is drawn first, then the children in order with one drawing time. They go
        // through captureChild, so subclasses can change how each child is drawn.
        long time = getDrawingTime();
        for (int i = 0; i < getChildCount(); i++) {
            captureChild(canvas, getChildAt(i), time);
        }
    }

    /** Runs the action on every child and, with the pool, on the item views recycled off screen. */
    public void forEveryChild(boolean withPool, Consumer<View> action) {
        // The children are copied first, so the action may add or remove views without disturbing
        // the loop.
        ArrayList<View> children = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            children.add(getChildAt(i));
        }
        if (withPool) {
            // Iterating a synchronized map needs its lock held. Views whose parent is this list
            // are skipped because they were already taken from the child list above.
            synchronized (knownItemViews) {
                for (View view : knownItemViews.keySet()) {
                    if (view.getParent() != this) {
                        children.add(view);
                    }
                }
            }
        }
        for (View child : children) {
            action.accept(child);
        }
    }
}
