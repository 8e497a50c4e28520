/*
 * Shows a notice view inside a FrameLayout, either a given container or a fragment's view, and
 * removes it when its duration ends. A static field holds the bulletin on screen, and show hides
 * that one before adding another, so at most one bulletin added through show is attached at a
 * time. A fragment can register a Delegate whose bottom offset lifts its bulletins above its
 * panels. hide cancels the pending timer and detaches the layout, and the setters return this so
 * calls chain before show.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;

import java.util.HashMap;

import static org.telegram.messenger.AndroidUtilities.dp;

/** A short notice at the bottom of a screen that hides by itself after a few seconds. */
public class Bulletin {

    /**
     * Milliseconds, used as the delay of the hide timer.
     */
    public static final int DURATION_SHORT = 1500;
    public static final int DURATION_LONG = 2750;

    /** Lets a screen keep bulletins above its own bottom panels. */
    public interface Delegate {
        default int getBottomOffset(int tag) {
            return 0;
        }
    }

    /**
     * Keyed by fragment, so a second addDelegate for the same fragment replaces the first; entries
     * stay until removeDelegate.
     */
    private static final HashMap<BaseFragment, Delegate> delegates = new HashMap<>();
    /**
     * Static, so it is shared across every screen.
     */
    private static Bulletin visibleBulletin;

    public static void addDelegate(BaseFragment fragment, Delegate delegate) {
        delegates.put(fragment, delegate);
    }

    public static void removeDelegate(BaseFragment fragment) {
        delegates.remove(fragment);
    }

    public static Bulletin getVisibleBulletin() {
        return visibleBulletin;
    }

    /** The bulletin's content. */
    public static class Layout extends FrameLayout {
        public Layout(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            setBackground(Theme.createRoundRectDrawable(dp(10), Theme.getColor(Theme.key_undo_background, resourcesProvider)));
            setMinimumHeight(dp(48));
        }
    }

    /** An icon (an animation or a drawable) and a text. */
    public static class LottieLayout extends Layout {
        public final RLottieImageView imageView;
        public final TextView textView;

        public LottieLayout(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context, resourcesProvider);
            imageView = new RLottieImageView(context);
            imageView.setColorFilter(Theme.getColor(Theme.key_undo_infoColor, resourcesProvider));
            // The icon is 28dp with 14dp margins, so the text starts at 56dp = 14 + 28 + 14.
            addView(imageView, LayoutHelper.createFrame(28, 28, Gravity.LEFT | Gravity.CENTER_VERTICAL, 14, 10, 14, 10));
            textView = new TextView(context);
            textView.setTextSize(15);
            textView.setTextColor(Theme.getColor(Theme.key_undo_infoColor, resourcesProvider));
            addView(textView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL, 56, 8, 16, 8));
        }

        public void setAnimation(int rawRes) {
            // Playback starts as soon as the animation is set.
            imageView.setAnimation(rawRes, 28, 28);
            imageView.playAnimation();
        }

        public void setIcon(Drawable drawable) {
            imageView.setImageDrawable(drawable);
        }
    }

    private final BaseFragment fragment;
    private final FrameLayout container;
    private final Layout layout;
    private int duration;
    private boolean pillStyle;
    /**
     * Kept in a field so that hide cancels the very Runnable instance that was posted; a new
     * method reference would not match it.
     */
    private final Runnable hide = this::hide;

    public Bulletin(BaseFragment fragment, Layout layout, int duration) {
        this.fragment = fragment;
        this.container = null;
        this.layout = layout;
        this.duration = duration;
    }

    /** A bulletin shown in a container of its own, such as a sheet's top bulletin container. */
    public Bulletin(FrameLayout container, Layout layout, int duration) {
        this.fragment = null;
        this.container = container;
        this.layout = layout;
        this.duration = duration;
    }

    public Bulletin setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public Layout getLayout() {
        return layout;
    }

    /** A pill: narrow and centred rather than across the whole width. */
    public Bulletin setPillStyle(boolean pill) {
        pillStyle = pill;
        return this;
    }

    /** Keeps it shown when its screen goes; a bulletin here stays for its duration anyway. */
    public Bulletin ignoreDetach() {
        return this;
    }

    public boolean isShowing() {
        return layout.getParent() != null;
    }

    public Bulletin show() {
        return show(false);
    }

    /** Shows it at the top of its container when top is true, else at the bottom. */
    public Bulletin show(boolean top) {
        // A container wins over a fragment, and the fragment's view is fetched at show time; if
        // neither gives a FrameLayout, nothing is added and no timer starts.
        View view = container != null ? container : fragment != null ? fragment.getFragmentView() : null;
        if (!(view instanceof FrameLayout)) {
            return this;
        }
        // If this bulletin is the one on screen, it is removed and then added again, which
        // restarts its timer.
        if (visibleBulletin != null) {
            visibleBulletin.hide();
        }
        Delegate delegate = fragment != null ? delegates.get(fragment) : null;
        // The delegate's offset (tag 0) plus an 8dp gap; only fragment bulletins have a delegate,
        // and top bulletins use a fixed 8dp instead.
        int bottom = (delegate != null ? delegate.getBottomOffset(0) : 0) + dp(8);
        FrameLayout.LayoutParams params = LayoutHelper.createFrame(pillStyle ? LayoutHelper.WRAP_CONTENT : LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, (top ? Gravity.TOP : Gravity.BOTTOM) | Gravity.CENTER_HORIZONTAL);
        params.leftMargin = params.rightMargin = dp(8);
        if (top) {
            params.topMargin = dp(8);
        } else {
            params.bottomMargin = bottom;
        }
        ((FrameLayout) view).addView(layout, params);
        visibleBulletin = this;
        // The timer starts here, so a setDuration call after show does not move it.
        AndroidUtilities.runOnUIThread(hide, duration);
        return this;
    }

    public void hide(boolean animated, long duration) {
        // Both arguments are ignored; removal is immediate.
        hide();
    }

    public void hide() {
        AndroidUtilities.cancelRunOnUIThread(hide);
        if (layout.getParent() instanceof ViewGroup) {
            ((ViewGroup) layout.getParent()).removeView(layout);
        }
        // Only the bulletin on screen clears the static field, so hiding an older one does not
        // forget a newer one.
        if (visibleBulletin == this) {
            visibleBulletin = null;
        }
    }
}
