/*
 * A horizontal row of TabViews, one per added Tab, with a translucent pill drawn behind them. Two
 * ids drive the pill: selectedTabId is where it starts, targetTabId is where it is going, and
 * progress is how far along it is. dispatchDraw interpolates the pill's left and right edges
 * between the two tab views, then lets the children draw their titles over it. A tap goes through
 * onTabClick, which checks with the delegate, animates progress from 0 to 1 over 200ms and reports
 * the new page. selectTabWithId may also be called from outside with partial progress.
 */
package org.telegram.ui.Components;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

import java.util.ArrayList;

import static org.telegram.messenger.AndroidUtilities.dp;

/** A row of tabs with a pill under the selected one that follows a pager's slide. */
public class FilterTabsView extends LinearLayout {

    public interface FilterTabsViewDelegate {
        void onPageSelected(Tab tab, boolean forward);

        void onPageScrolled(float progress);

        void onSamePageSelected();

        int getTabCounter(int tabId);

        boolean didSelectTab(TabView tabView, boolean selected);

        boolean isTabMenuVisible();

        void onDeletePressed(int id);

        void onPageReorder(int fromId, int toId);

        boolean canPerformActions();
    }

    public static class Tab {
        public final int id;
        public final int stableId;
        public final String title;
        /**
         * The layout's shared TextPaint, so every tab measures with the same size and typeface.
         */
        private final TextPaint paint;

        Tab(int id, int stableId, String title, TextPaint paint) {
            this.id = id;
            this.stableId = stableId;
            this.title = title;
            this.paint = paint;
        }

        /** The title's width, in pixels. */
        public int getWidth(boolean store) {
            return (int) Math.ceil(paint.measureText(title));
        }
    }

    public class TabView extends View {
        public final Tab tab;

        TabView(Context context, Tab tab) {
            super(context);
            this.tab = tab;
            setContentDescription(tab.title);
            setOnClickListener(v -> onTabClick(this));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Width is the title plus 12dp on each side plus extraTabWidth. Height is fixed at
            // 36dp, which is also the pill's height, since the pill copies the view's top and
            // bottom.
            setMeasuredDimension(tab.getWidth(false) + dp(24) + extraTabWidth, dp(36));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The title colour only switches when selectedTabId changes, which happens at progress
            // 1, not while the pill moves.
            boolean selected = tab.id == selectedTabId;
            textPaint.setColor(Theme.getColor(selected ? Theme.key_windowBackgroundWhiteBlueText : Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
            // x leaves equal space on both sides of the title. Subtracting the mean of descent and
            // ascent (ascent is negative) centres the glyphs vertically.
            canvas.drawText(tab.title, (getWidth() - tab.getWidth(false)) / 2f, getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
        }
    }

    private final Theme.ResourcesProvider resourcesProvider;
    /**
     * Shared by all tabs; each TabView sets its colour just before drawing.
     */
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArrayList<Tab> tabs = new ArrayList<>();
    private final ArrayList<TabView> tabViews = new ArrayList<>();
    private final RectF indicatorRect = new RectF();
    private FilterTabsViewDelegate delegate;
    private int extraTabWidth;
    /**
     * Negative means no tab is selected; the first added tab becomes selected.
     */
    private int selectedTabId = -1;
    /** The tab the pill slides to, and how far it got (1 = there). */
    private int targetTabId = -1;
    private float progress = 1f;
    private ValueAnimator indicatorAnimator;

    public FilterTabsView(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setWillNotDraw(false);
        textPaint.setTextSize(dp(15));
        textPaint.setTypeface(AndroidUtilities.bold());
    }

    public void setDelegate(FilterTabsViewDelegate delegate) {
        this.delegate = delegate;
    }

    public void setBlurredBackground(Drawable drawable) {
        setBackground(drawable);
    }

    /** Added to every tab's width. */
    public void setExtraTabWidth(int width) {
        if (extraTabWidth != width) {
            // Each view relayouts because its onMeasure reads extraTabWidth.
            extraTabWidth = width;
            for (TabView view : tabViews) {
                view.requestLayout();
            }
        }
    }

    public int getTabsCount() {
        return tabs.size();
    }

    public Tab getTab(int index) {
        return tabs.get(index);
    }

    public void addTab(int id, int stableId, String title, boolean noCounter, boolean isDefault, boolean isLocked) {
        Tab tab = new Tab(id, stableId, title, textPaint);
        tabs.add(tab);
        TabView view = new TabView(getContext(), tab);
        tabViews.add(view);
        addView(view);
        if (selectedTabId < 0) {
            // The first tab becomes both start and target, so with the initial progress of 1 the
            // pill rests on it.
            selectedTabId = targetTabId = id;
        }
    }

    public void finishAddingTabs(boolean animated) {
        requestLayout();
        invalidate();
    }

    public boolean isAnimatingIndicator() {
        return indicatorAnimator != null && indicatorAnimator.isRunning();
    }

    /** Moves the pill toward the tab by progress (1 = on it, which selects it). */
    public void selectTabWithId(int id, float progress) {
        targetTabId = id;
        this.progress = progress;
        if (progress >= 1f) {
            // At progress 1 the target becomes the start, so later draws use the same tab for both
            // edges.
            selectedTabId = id;
        }
        // Tab views redraw because their text colour depends on selectedTabId.
        for (TabView view : tabViews) {
            view.invalidate();
        }
        invalidate();
    }

    private void onTabClick(TabView view) {
        // A delegate that refuses actions blocks the tap. With no delegate, taps always go
        // through.
        if (delegate != null && !delegate.canPerformActions()) {
            return;
        }
        // A tap on the selected tab only reports onSamePageSelected and moves nothing.
        if (view.tab.id == selectedTabId) {
            if (delegate != null) {
                delegate.onSamePageSelected();
            }
            return;
        }
        int from = selectedTabId;
        // Compares list positions; e.g. going from index 1 to index 3 is forward.
        boolean forward = tabs.indexOf(view.tab) > indexOf(from);
        if (indicatorAnimator != null) {
            // from was read before this cancel. An interrupted slide therefore restarts from the
            // tab it began at, unless it had already reached its target.
            indicatorAnimator.cancel();
        }
        indicatorAnimator = ValueAnimator.ofFloat(0f, 1f);
        indicatorAnimator.setDuration(200);
        indicatorAnimator.addUpdateListener(a -> {
            // Restoring from on every frame pins the pill's start. The final frame, at 1, then
            // makes the tapped tab the selected one.
            selectedTabId = from;
            selectTabWithId(view.tab.id, (float) a.getAnimatedValue());
        });
        indicatorAnimator.start();
        if (delegate != null) {
            // The delegate learns of the new page when the slide starts, not when it ends.
            delegate.onPageSelected(view.tab, forward);
        }
    }

    private int indexOf(int id) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).id == id) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // List positions, or -1 when an id has no tab.
        int from = indexOf(selectedTabId), to = indexOf(targetTabId);
        // With no selected tab, for example before any addTab, no pill is drawn.
        if (from >= 0) {
            View a = tabViews.get(from), b = to >= 0 ? tabViews.get(to) : a;
            // An unknown target leaves the pill on the selected tab.
            float t = to >= 0 ? progress : 0f;
            // E.g. tab a at 0..100, tab b at 100..180 and progress 0.5 give a pill from 50 to 140.
            indicatorRect.set(AndroidUtilities.lerp(a.getLeft(), b.getLeft(), t), a.getTop(), AndroidUtilities.lerp(a.getRight(), b.getRight(), t), a.getBottom());
            // The accent colour at 12% of its alpha.
            indicatorPaint.setColor(Theme.multAlpha(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText, resourcesProvider), 0.12f));
            canvas.drawRoundRect(indicatorRect, indicatorRect.height() / 2, indicatorRect.height() / 2, indicatorPaint);
        }
        // The pill is drawn first and the children after it, so the titles sit on top.
        super.dispatchDraw(canvas);
    }
}
