/*
 * Replaces BottomSheet's container view with a full-screen frame holding a one-item
 * RecyclerListView and an ActionBar on top. The single item is a Wrapper that places the given
 * content below a gap, so the content first sits at the screen's bottom and moves up as the list
 * scrolls. After every scroll and wrapper layout, updateTop works out the y of the content's top
 * edge, stores it in sheetTop, reports it through onSheetTop and redraws, so dispatchDraw paints
 * the background from that edge down. When the edge reaches the action bar's height the bar fades
 * in, and it fades out when the edge moves back down. Subclasses can turn the background off,
 * change its color or follow the edge through the overridable hooks.
 */
package org.telegram.ui.Wallet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;

/**
 * A sheet whose content scrolls up over the whole screen: it starts at the bottom, and once its top
 * reaches the action bar, the bar shows over it. The sheet's background is drawn from its top.
 */
public class NewBottomSheet extends BottomSheet {

    public final ActionBar actionBar;
    public final RecyclerListView recyclerListView;
    private final View content;
    /**
     * The top padding of shadowDrawable is subtracted when drawing, so the drawable's visible edge
     * rather than its shadow lines up with sheetTop.
     */
    private final Rect backgroundPadding = new Rect();
    /**
     * Height of the empty space above the content, recomputed on each measure of the Wrapper;
     * touches above it dismiss.
     */
    private int gap;
    /**
     * The content's top edge in containerView's coordinates, as last computed by updateTop.
     */
    private float sheetTop;
    /**
     * Whether the edge was at or above the action bar at the last check; only a change starts a
     * fade.
     */
    private boolean actionBarCovered;

    public NewBottomSheet(Context context, View content, Theme.ResourcesProvider resourcesProvider) {
        super(context, false, resourcesProvider);
        this.content = content;
        shadowDrawable.getPadding(backgroundPadding);

        // The base sheet's container view is swapped for this frame, added at index 0 so it comes
        // first among container's children.
        container.removeView(containerView);
        containerView = new FrameLayout(context) {
            @Override
            protected void dispatchDraw(@NonNull Canvas canvas) {
                if (shouldDrawBackground()) {
                    // MULTIPLY tinting lets the one drawable take the sheet color, set on each
                    // draw so a changed getSheetBackgroundColor shows on the next frame.
                    shadowDrawable.setColorFilter(new PorterDuffColorFilter(getSheetBackgroundColor(), PorterDuff.Mode.MULTIPLY));
                    // The bounds run 12 dp past the bottom so the drawable's lower edge stays out
                    // of view.
                    shadowDrawable.setBounds(0, (int) sheetTop - backgroundPadding.top, getWidth(), getHeight() + AndroidUtilities.dp(12));
                    shadowDrawable.draw(canvas);
                }
                super.dispatchDraw(canvas);
            }
        };
        container.addView(containerView, 0, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        recyclerListView = new RecyclerListView(context, resourcesProvider);
        recyclerListView.setLayoutManager(new LinearLayoutManager(context));
        recyclerListView.setVerticalScrollBarEnabled(false);
        recyclerListView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Each Wrapper pulls content out of its earlier parent, so the single content view
                // lives in the most recently made holder.
                return new RecyclerView.ViewHolder(new Wrapper(context)) {};
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // One item only: the list exists to scroll the wrapped content with its gap above
                // it.
                return 1;
            }
        });
        recyclerListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Each scroll moves the content's edge, so the background and action bar must
                // follow.
                updateTop();
            }
        });
        containerView.addView(recyclerListView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        actionBar = new ActionBar(context, resourcesProvider);
        actionBar.setBackButtonImage(R.drawable.ic_ab_close);
        actionBar.setBackgroundColor(getThemedColor(Theme.key_windowBackgroundWhite));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // -1 is the id ActionBar reports for its back button, which shows a close icon
                // here.
                if (id == -1) {
                    dismiss();
                }
            }
        });
        // Hidden at first; updateTop fades it in once the content's edge reaches it.
        actionBar.setAlpha(0f);
        actionBar.setVisibility(View.INVISIBLE);
        containerView.addView(actionBar, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    /** The content, under a gap that keeps it at the bottom of the screen until it is scrolled up. */
    private class Wrapper extends FrameLayout {
        Wrapper(Context context) {
            super(context);
            AndroidUtilities.removeFromParent(content);
            addView(content, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The list's measured height is the space the wrapper has to fill.
            int available = recyclerListView.getMeasuredHeight();
            // UNSPECIFIED lets the content report its full natural height, however tall.
            content.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // The gap fills the rest of the list height so the content ends at the bottom, but is
            // never under 80 dp. E.g. list 2000 px, content 1200 px gives gap 800; content 1950 px
            // gives max(dp(80), 50), so the content overflows and must be scrolled.
            gap = Math.max(AndroidUtilities.dp(80), available - content.getMeasuredHeight());
            ((LayoutParams) content.getLayoutParams()).topMargin = gap;
            // An exact height of gap plus content makes the list scroll exactly as far as the
            // content reaches.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(gap + content.getMeasuredHeight(), MeasureSpec.EXACTLY));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // A new layout can move the content without any scroll, so the edge is recomputed here
            // too.
            updateTop();
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // A tap in the gap above the sheet closes it.
            if (event.getY() < gap) {
                // Returning true for every event in the gap, ACTION_DOWN included, keeps the
                // gesture in this view so its ACTION_UP comes back here.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    dismiss();
                }
                return true;
            }
            return super.onTouchEvent(event);
        }
    }

    private void updateTop() {
        View first = recyclerListView.getChildCount() > 0 ? recyclerListView.getChildAt(0) : null;
        // The first child's top plus the gap plus the list's own top gives the edge in
        // containerView; e.g. list top 0, child scrolled to -300, gap 800 gives 500. Without a
        // child the edge sits at the container's bottom.
        float top = first != null ? first.getTop() + gap + recyclerListView.getTop() : containerView.getHeight();
        // Callbacks and redraw happen only when the edge really moved.
        if (top != sheetTop) {
            sheetTop = top;
            onSheetTop(top);
            containerView.invalidate();
        }
        // Before the action bar is laid out its height is 0, and it never counts as covered then.
        boolean covered = actionBar.getHeight() > 0 && top <= actionBar.getHeight();
        if (covered != actionBarCovered) {
            actionBarCovered = covered;
            // Made visible before fading so a fade-out is seen; the end action hides it after
            // fading out, so an invisible bar takes no touches.
            actionBar.setVisibility(View.VISIBLE);
            actionBar.animate().alpha(covered ? 1f : 0f).setDuration(180).withEndAction(() -> actionBar.setVisibility(covered ? View.VISIBLE : View.INVISIBLE)).start();
        }
    }

    protected boolean shouldDrawBackground() {
        return true;
    }

    /** Called as the sheet's top edge moves, with its y in the sheet's container. */
    public void onSheetTop(float top) {
    }

    protected int getSheetBackgroundColor() {
        return getThemedColor(Theme.key_windowBackgroundWhite);
    }

    public void setOnDismissListener(Runnable onDismiss) {
        // Adapts a plain Runnable to the dialog's dismiss listener, ignoring which dialog was
        // dismissed.
        super.setOnDismissListener(dialog -> onDismiss.run());
    }

    /** The sheet's window root, e.g. to open menus over it. */
    public ViewGroup getContainer() {
        return container;
    }

    /** A focusable sheet takes the keyboard for its text fields. */
    public void setFocusable(boolean focusable) {
        // Without a window there are no flags to change, so the call does nothing.
        Window window = getWindow();
        if (window == null) {
            return;
        }
        if (focusable) {
            // Clearing FLAG_ALT_FOCUSABLE_IM lets the window's text fields use the input method,
            // and ADJUST_RESIZE fits the window above the keyboard.
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } else {
            // Setting the flag keeps this window from interacting with the input method; the soft
            // input mode is left as it was.
            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }
}
