/*
 * Wraps a list in a FrameLayout with a 40dp round indicator at its top centre.
 * onInterceptTouchEvent takes over a gesture once a downward drag passes the touch slop while the
 * list cannot scroll up. onTouchEvent then turns the drag into pull, which updateIndicator maps to
 * the indicator's offset and alpha, and which onDraw maps to the arc's length. Letting go past the
 * threshold calls setRefreshing(true), which spins the arc, and then onRefresh. The touch code and
 * the indicator's onDraw share pull, refreshing and rotation.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.blur3.BlurredBackgroundDrawableViewFactory;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;

import static org.telegram.messenger.AndroidUtilities.dp;

/**
 * Pull to refresh around a feed list: pulling the list down from its top shows a spinning
 * indicator; letting go past the threshold refreshes, and the indicator stays until
 * setRefreshing(false).
 */
public class FeedRefreshLayout extends FrameLayout {

    /**
     * The pull needed to refresh, converted to pixels where used. It is also the pull at which the
     * arc and the alpha reach their full values.
     */
    private static final int THRESHOLD_DP = 72;

    private final UniversalRecyclerView list;
    private final Runnable onRefresh;
    private final Theme.ResourcesProvider resourcesProvider;
    private final View indicator;
    private final int touchSlop;
    /**
     * startY is the anchor of the current drag. pull is half the finger's travel since the gesture
     * was taken over.
     */
    private float startY, pull;
    private boolean pulling, refreshing;
    private int indicatorTop;
    private float rotation;

    public FeedRefreshLayout(Context context, UniversalRecyclerView list, Theme.ResourcesProvider resourcesProvider, Runnable onRefresh) {
        super(context);
        this.list = list;
        this.onRefresh = onRefresh;
        this.resourcesProvider = resourcesProvider;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        addView(list, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        // Reads this layout's pull, refreshing and rotation on every frame.
        indicator = new View(context) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final RectF arc = new RectF();

            @Override
            protected void onDraw(Canvas canvas) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(2.5f));
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText, resourcesProvider));
                arc.set(dp(10), dp(10), getWidth() - dp(10), getHeight() - dp(10));
                // While pulling, the arc grows to 300° at the threshold, so half the threshold
                // gives 150°. While refreshing it stays at 270°.
                float sweep = refreshing ? 270 : 300 * Math.min(1f, pull / dp(THRESHOLD_DP));
                canvas.drawArc(arc, rotation - 90, sweep, false, paint);
                if (refreshing) {
                    // Each frame turns the arc 8° and invalidates again, so the spin lasts as long
                    // as refreshing stays true.
                    rotation = (rotation + 8) % 360;
                    invalidate();
                }
            }
        };
        // Hidden until a pull or a refresh shows it.
        indicator.setVisibility(GONE);
        indicator.setBackground(Theme.createRoundRectDrawable(dp(20), Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider)));
        addView(indicator, LayoutHelper.createFrame(40, 40, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    /** The indicator's background becomes glass of the screen's glass factory. */
    public void setIndicatorGlass(BlurredBackgroundDrawableViewFactory factory, BlurredBackgroundColorProvider colorProvider) {
        indicator.setBackground(factory.create(indicator, colorProvider).setRadius(dp(20)));
    }

    /** Where the indicator rests (the list's content top). */
    public void setIndicatorTop(int top) {
        indicatorTop = top;
        updateIndicator();
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        // Turning refresh off also clears pull, so updateIndicator hides the indicator.
        if (!refreshing) {
            pull = 0;
        }
        updateIndicator();
    }

    private void updateIndicator() {
        boolean shown = refreshing || pull > 0;
        indicator.setVisibility(shown ? VISIBLE : GONE);
        // Offset is half the pull, with the pull capped at 1.5 × threshold first; e.g. a 72dp
        // threshold and 144dp pull give min(144, 108) / 2 = 54dp. While refreshing it rests at
        // 36dp.
        float offset = refreshing ? dp(THRESHOLD_DP) / 2f : Math.min(pull, dp(THRESHOLD_DP) * 1.5f) / 2f;
        // Starts 40dp, its own height, above indicatorTop, and moves down by the offset.
        indicator.setTranslationY(indicatorTop - dp(40) + offset);
        // Fades in with the pull and is opaque from the threshold on.
        indicator.setAlpha(refreshing ? 1f : Math.min(1f, pull / dp(THRESHOLD_DP)));
        indicator.invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A new gesture resets the decision to pull.
            startY = ev.getY();
            pulling = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !pulling && !refreshing) {
            // A pull only starts on a downward move past the touch slop, with the list already at
            // its top (canScrollVertically(-1) false) and no refresh running.
            pulling = ev.getY() - startY > touchSlop && !list.canScrollVertically(-1);
            if (pulling) {
                // Re-anchors at the takeover point so the pull counts from here, without the slop.
                startY = ev.getY();
            }
        }
        // Returning true takes the rest of the gesture away from the list, which receives a
        // cancel.
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!pulling) {
            return super.onTouchEvent(ev);
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Halving the travel makes the pull feel resistant; e.g. a 288px drag gives a 144px
            // pull. Dragging back above the anchor clamps to 0.
            pull = Math.max(0, ev.getY() - startY) * 0.5f;
            updateIndicator();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            pulling = false;
            // Only a lifted finger past the threshold refreshes; a cancel never does.
            boolean refresh = ev.getActionMasked() == MotionEvent.ACTION_UP && pull >= dp(THRESHOLD_DP);
            pull = 0;
            if (refresh) {
                // The refreshing state is set before the callback, so the callback sees
                // isRefreshing as true and may end it at once with setRefreshing(false).
                setRefreshing(true);
                onRefresh.run();
            } else {
                updateIndicator();
            }
        }
        return true;
    }
}
