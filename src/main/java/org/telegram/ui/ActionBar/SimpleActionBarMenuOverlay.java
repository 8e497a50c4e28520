/*
 * Opens a menu item's sub-menu as a full-screen layer over the bar. open() moves the popup layout
 * into this view, registers itself with the host and animates a progress value from 0 to 1. Each
 * frame of progress sets the panel's alpha and scale, the host's frosting, the dim strength and a
 * glass shape morphing from the item's pill to the panel. close() runs progress back to 0; only
 * then does finishClose() detach the layout, clear the host, item and glass, and tell the host and
 * listener that it has closed. All positions are computed from the host's item rect mapped into
 * this view's window coordinates.
 */
package org.telegram.ui.ActionBar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Utilities;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;

/**
 * A full-screen layer that opens a menu item's sub-menu: the item's glass grows into a glass panel
 * holding the sub-items while the screen under it dims; a touch outside the panel closes it. The
 * host is told when the overlay opens and when it has closed, and hides its own copy of the glass
 * meanwhile.
 */
public class SimpleActionBarMenuOverlay extends FrameLayout {

    private static final long DURATION = 320L;

    /**
     * Stays set until finishClose(), including during the closing animation, while opened turns
     * false as soon as close() is called.
     */
    private MenuOverlayHost host;
    private ActionBarMenuItem item;
    private View layout;
    private BlurredBackgroundDrawable glass;
    private boolean opened;
    private float progress;
    /**
     * The animator currently running, if any; its end listener acts only while this field still
     * points to it.
     */
    private ValueAnimator animator;
    private Utilities.Callback<Boolean> onShownChanged;
    private final RectF itemRect = new RectF();
    private final RectF glassRect = new RectF();
    private final int[] location = new int[2];

    public SimpleActionBarMenuOverlay(Context context) {
        super(context);
        setWillNotDraw(false);
        // Hidden until open(), so it takes no touches and draws nothing while idle.
        setVisibility(GONE);
    }

    public void setOnShownChanged(Utilities.Callback<Boolean> onShownChanged) {
        this.onShownChanged = onShownChanged;
    }

    public boolean isOpened() {
        return opened;
    }

    /** Whether this overlay shows (or is still closing) the menu of the given host. */
    public boolean isShown(MenuOverlayHost host) {
        return host != null && this.host == host;
    }

    public void open(MenuOverlayHost host, ActionBarMenuItem item, ActionBarPopupWindow.ActionBarPopupWindowLayout layout) {
        // Ignored while already open or without a host, so a second open() cannot replace the
        // current panel.
        if (opened || host == null) {
            return;
        }
        if (this.host != null) {
            // A previous host is still set only if its close animation has not yet finished; it is
            // ended at once so that host is told it has closed before the new one is told of the
            // opening.
            finishClose();
        }
        this.host = host;
        this.item = item;
        this.layout = layout;
        opened = true;
        glass = host.createMenuGlass(this);
        if (glass != null) {
            // With a glass to draw, the popup's own background is dropped, so the glass drawn
            // behind it shows through instead.
            layout.setBackground(null);
        }
        // The layout may still be attached elsewhere; detaching it first keeps addView from
        // throwing.
        AndroidUtilities.removeFromParent(layout);
        addView(layout, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 0));
        setVisibility(VISIBLE);
        host.setMenuOverlay(this, item);
        if (onShownChanged != null) {
            onShownChanged.run(true);
        }
        // Opening always animates; progress rises from its current value, which after
        // finishClose() has reset nothing may not be 0.
        animateTo(1f, true);
    }

    public void close(boolean animated) {
        if (!opened) {
            return;
        }
        opened = false;
        // opened turns false at once, so touches pass through while the panel shrinks;
        // finishClose() runs when progress reaches 0.
        animateTo(0f, animated);
    }

    private void animateTo(float target, boolean animated) {
        if (animator != null) {
            final ValueAnimator cancelled = animator;
            // The field is cleared before cancel(), because cancel() calls onAnimationEnd; the
            // listener then sees the field no longer matches and skips finishClose().
            animator = null;
            cancelled.cancel();
        }
        if (!animated) {
            setProgress(target);
            if (target == 0f) {
                // Without animation, closing completes right away.
                finishClose();
            }
            return;
        }
        // Runs from the current progress rather than from 0 or 1, so reversing mid-way continues
        // from where the panel is.
        final ValueAnimator animator = ValueAnimator.ofFloat(progress, target);
        this.animator = animator;
        animator.setDuration(DURATION);
        animator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        animator.addUpdateListener(a -> setProgress((float) a.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                // Only the latest animator may finish a close; one replaced by animateTo or open
                // has already been detached from the field.
                if (SimpleActionBarMenuOverlay.this.animator == a) {
                    SimpleActionBarMenuOverlay.this.animator = null;
                    if (target == 0f) {
                        finishClose();
                    }
                }
            }
        });
        animator.start();
    }

    private void setProgress(float progress) {
        this.progress = progress;
        if (host != null) {
            host.setMenuGlassFrostedProgress(progress);
        }
        if (layout != null) {
            layout.setAlpha(progress);
            // The panel grows from 60 % to full size: at progress 0.5 the scale is 0.8, alongside
            // 50 % alpha.
            layout.setScaleX(AndroidUtilities.lerp(0.6f, 1f, progress));
            layout.setScaleY(AndroidUtilities.lerp(0.6f, 1f, progress));
        }
        invalidate();
    }

    private void finishClose() {
        // Kept in a local because the field is cleared below, before the host is told the overlay
        // has closed.
        final MenuOverlayHost host = this.host;
        if (layout != null) {
            removeView(layout);
            // Restores the transforms, so the layout looks normal if it is shown again elsewhere.
            layout.setAlpha(1f);
            layout.setScaleX(1f);
            layout.setScaleY(1f);
        }
        this.host = null;
        item = null;
        layout = null;
        glass = null;
        setVisibility(GONE);
        if (host != null) {
            host.setMenuOverlay(null, null);
        }
        if (onShownChanged != null) {
            onShownChanged.run(false);
        }
    }

    /** The item's glass rect mapped into this overlay's coordinates. */
    private boolean getItemRect(RectF rect) {
        if (host == null || item == null) {
            return false;
        }
        host.getMenuItemGlassRect(item, rect);
        // Takes the host itself when it is a view, otherwise the view named by getMenuHostView().
        final View from = host instanceof View ? (View) host : host.getMenuHostView();
        if (from == null) {
            return false;
        }
        from.getLocationInWindow(location);
        final int fromX = location[0], fromY = location[1];
        getLocationInWindow(location);
        // Shifts the rect from the host's coordinates into this overlay's: with the host at window
        // y 100 and this overlay at y 0, a rect at top 10 moves to top 110.
        rect.offset(fromX - location[0], fromY - location[1]);
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (layout != null && getItemRect(itemRect)) {
            // The panel hangs from the item's glass, right edges aligned, kept inside the overlay.
            final int width = layout.getMeasuredWidth(), height = layout.getMeasuredHeight();
            // Right-aligns the panel with the item's glass but keeps 6 dp from both overlay edges.
            // Example with dp(6) = 18: overlay width 1080, item right 1050 and panel width 600
            // give min(1050, 1062) - 600 = 450; a panel wider than the space is pinned at 18.
            final int x = (int) Math.max(AndroidUtilities.dp(6), Math.min(itemRect.right, right - left - AndroidUtilities.dp(6)) - width);
            // The panel's top lines up with the item's glass top, so it grows downward from the
            // item.
            final int y = (int) itemRect.top;
            layout.layout(x, y, x + width, y + height);
            // Pivots on the item's centre, capped at the panel's right edge, so the scale
            // animation appears to grow out of the item.
            layout.setPivotX(Math.min(width, itemRect.centerX() - x));
            layout.setPivotY(itemRect.height() / 2f);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The dim scales with progress, reaching 0x33 alpha black at full open.
        canvas.drawColor(Theme.multAlpha(0x33000000, progress));
        if (glass != null && layout != null && getItemRect(itemRect)) {
            glassRect.set(layout.getLeft(), layout.getTop(), layout.getRight(), layout.getBottom());
            final int inset = AndroidUtilities.dp(6);
            // The radius morphs from half the item's height, a pill, to 14 dp at full open.
            glass.setRadius(AndroidUtilities.lerp(itemRect.height() / 2f, AndroidUtilities.dp(14), progress));
            // Bounds move linearly from the item rect to the panel rect, each side pushed 6 dp
            // outward so the glass extends past the panel's content.
            glass.setBounds(
                (int) AndroidUtilities.lerp(itemRect.left, glassRect.left, progress) - inset,
                (int) AndroidUtilities.lerp(itemRect.top, glassRect.top, progress) - inset,
                (int) AndroidUtilities.lerp(itemRect.right, glassRect.right, progress) + inset,
                (int) AndroidUtilities.lerp(itemRect.bottom, glassRect.bottom, progress) + inset
            );
            glass.setAlpha(255);
            glass.draw(canvas);
        }
        // Children draw after the dim and glass, so the panel sits on top of its glass.
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While closing, touches are not consumed, so they reach what lies under the overlay.
        if (!opened) {
            return false;
        }
        // Touches not taken by the panel's items end here; a finished tap closes the menu with
        // animation.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            close(true);
        }
        // Consuming the whole gesture, including ACTION_DOWN, is what delivers the ACTION_UP above
        // and keeps the touch from reaching views underneath.
        return true;
    }
}
