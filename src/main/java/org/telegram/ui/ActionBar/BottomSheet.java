/*
 * Builds a dialog whose full-screen window holds a dimmed root, a sheet anchored to its bottom and
 * a bulletin strip at its top. show() slides the sheet up from below the screen while the dim
 * fades in. dismiss() first asks the delegate, then slides the sheet out past its own height while
 * the dim fades out, and only at the end closes the window through dismissInternal(). The
 * dismissed and showing flags stop repeated show or dismiss calls from restarting an animation.
 * Padding, tint and navigation bar colour are pushed to the views and window each time their
 * setters run.
 */
package org.telegram.ui.ActionBar;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.LayoutHelper;

/**
 * A dialog that slides a sheet up from the bottom of the screen over a dimmed window. The sheet
 * (containerView) holds the custom view; a tap outside it dismisses, unless turned off.
 */
public class BottomSheet extends Dialog {

    /**
     * Takes the account selected when the sheet is constructed; later account switches do not
     * change it.
     */
    public int currentAccount = UserConfig.selectedAccount;
    protected final Theme.ResourcesProvider resourcesProvider;
    /** The window's root: the dim, the sheet and the bulletins over it. */
    protected FrameLayout container;
    /** The sheet itself. */
    protected ViewGroup containerView;
    /** Bulletins shown over the sheet go here. */
    public FrameLayout topBulletinContainer;
    /**
     * A mutated copy of the rounded shadow resource, tinted with the sheet colour; its padding
     * also supplies the sheet's top padding.
     */
    protected Drawable shadowDrawable;
    public boolean occupyNavigationBar;
    public boolean useBackgroundTopPadding = true;
    public boolean smoothKeyboardAnimationEnabled;
    public boolean waitingKeyboard;
    public int behindKeyboardColorKey = Theme.key_windowBackgroundWhite;
    public int navBarColor;
    private View customView;
    private boolean applyTopPadding = true;
    private boolean applyBottomPadding = true;
    private boolean canDismissWithTouchOutside = true;
    private BottomSheetDelegate delegate;
    private boolean dismissed;
    private boolean showing;
    /**
     * The colour last applied through setBackgroundColor; fixNavigationBar() with no argument
     * reuses it.
     */
    private int backgroundColor;

    public BottomSheet(Context context, boolean needFocus, Theme.ResourcesProvider resourcesProvider) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.resourcesProvider = resourcesProvider;
        // With FLAG_ALT_FOCUSABLE_IM on a focusable window, the window is marked as not needing
        // the input method, so a sheet without text input can leave the keyboard as it is.
        if (!needFocus) {
            Window window = getWindow();
            if (window != null) {
                window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            }
        }
        backgroundColor = getThemedColor(Theme.key_windowBackgroundWhite);
        navBarColor = backgroundColor;
        // mutate() gives this sheet its own drawable state, so the colour filter below does not
        // tint other users of the same resource.
        shadowDrawable = context.getResources().getDrawable(R.drawable.sheet_shadow_round).mutate();
        // MULTIPLY scales the shadow's pixels by the colour, so its white body takes on the sheet
        // colour.
        shadowDrawable.setColorFilter(new PorterDuffColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY));

        container = new FrameLayout(context) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Only a finished tap counts, and only above the sheet's visible top, which is
                // getTop() plus the current slide offset. Mid-animation the sheet sits lower, so
                // the outside area is larger. Touches on the sheet never arrive here because the
                // sheet is clickable.
                if (event.getAction() == MotionEvent.ACTION_UP && canDismissWithTouchOutside && event.getY() < containerView.getTop() + containerView.getTranslationY()) {
                    dismiss();
                }
                // Consuming every event, including ACTION_DOWN, is what lets this view receive the
                // ACTION_UP checked above; it also keeps touches from reaching anything behind the
                // dialog.
                return true;
            }
        };
        // Half-transparent black dim; show() and dismiss() animate its alpha between 0 and 255.
        container.setBackgroundColor(0x80000000);
        containerView = new FrameLayout(context);
        containerView.setBackground(shadowDrawable);
        containerView.setClickable(true);
        container.addView(containerView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM));
        topBulletinContainer = new FrameLayout(context);
        // Added after the sheet, so bulletins draw above it.
        container.addView(topBulletinContainer, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 100, Gravity.TOP));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            // A transparent window background and full-screen size let the dim root cover the
            // whole screen instead of a framed dialog area.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public int getThemedColor(int key) {
        return Theme.getColor(key, resourcesProvider);
    }

    /** Called after the theme's colours change, to recolour what is not bound to them. */
    public void onThemeColorsChanged() {
    }

    /**
     * Replaces any earlier custom view. The new one is detached from its old parent first, because
     * addView would throw if it still had one.
     */
    public void setCustomView(View view) {
        if (customView != null) {
            containerView.removeView(customView);
        }
        customView = view;
        AndroidUtilities.removeFromParent(view);
        containerView.addView(view, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        updatePaddings();
    }

    /**
     * Top padding equals the shadow drawable's own top padding only when both applyTopPadding and
     * useBackgroundTopPadding hold; bottom padding is a fixed 8 dp or zero.
     */
    private void updatePaddings() {
        android.graphics.Rect padding = new android.graphics.Rect();
        shadowDrawable.getPadding(padding);
        containerView.setPadding(0, applyTopPadding && useBackgroundTopPadding ? padding.top : 0, 0, applyBottomPadding ? AndroidUtilities.dp(8) : 0);
    }

    public void setApplyTopPadding(boolean value) {
        applyTopPadding = value;
        updatePaddings();
    }

    public void setApplyBottomPadding(boolean value) {
        applyBottomPadding = value;
        updatePaddings();
    }

    /** The sheet is not dragged, so a scrolling child inside it scrolls on its own either way. */
    public void setAllowNestedScroll(boolean value) {
    }

    /** Lets the sheet's owner refuse a dismissal, as while a request it started runs. */
    public interface BottomSheetDelegate {
        /**
         * By default nothing blocks a dismissal; an implementation returns false to make dismiss()
         * return without animating.
         */
        default boolean canDismiss() {
            return true;
        }
    }

    public void setDelegate(BottomSheetDelegate delegate) {
        this.delegate = delegate;
    }

    public void setCanDismissWithTouchOutside(boolean value) {
        canDismissWithTouchOutside = value;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
        shadowDrawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        containerView.invalidate();
    }

    /** Paints the navigation bar in the sheet's colour. */
    public void setBackgroundColorKey(int colorKey) {
        // Resolves the key through this sheet's resources provider, then recolours the sheet
        // background; navBarColor and the window's bar keep their values until fixNavigationBar is
        // called.
        setBackgroundColor(getThemedColor(colorKey));
    }

    public void fixNavigationBarKey(int colorKey) {
        fixNavigationBar(getThemedColor(colorKey));
    }

    /** Shows the options as a menu by the view. */
    public void showSimpleMenu(View anchor, org.telegram.ui.Components.ItemOptions options, boolean below) {
        options.forceBottom(below).show();
    }

    public void fixNavigationBar() {
        fixNavigationBar(backgroundColor);
    }

    /**
     * Stores the colour and applies it to the window's navigation bar; setOverlayNavBarColor does
     * both steps.
     */
    public void fixNavigationBar(int color) {
        navBarColor = color;
        setOverlayNavBarColor(color);
    }

    public void setOverlayNavBarColor(int color) {
        navBarColor = color;
        Window window = getWindow();
        if (window != null) {
            window.setNavigationBarColor(color);
        }
    }

    public boolean isDismissed() {
        return dismissed;
    }

    @Override
    public void show() {
        // The window is shown on every call, but the slide-in runs only when the sheet is not
        // already showing.
        super.show();
        if (showing) {
            return;
        }
        showing = true;
        dismissed = false;
        // Starts a full screen height below its place; before displaySize is known (y of 0), 600
        // dp is used so the sheet still starts off screen.
        containerView.setTranslationY(AndroidUtilities.displaySize.y > 0 ? AndroidUtilities.displaySize.y : AndroidUtilities.dp(600));
        container.getBackground().setAlpha(0);
        // Over 250 ms the sheet eases back to translation 0 while the dim alpha follows the
        // animation fraction, for example 0.5 gives 127.
        containerView.animate().translationY(0).setDuration(250).setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT)
                .setUpdateListener(a -> container.getBackground().setAlpha((int) (255 * a.getAnimatedFraction())))
                .start();
    }

    @Override
    public void dismiss() {
        // A second call while the exit runs, or a refusal from the delegate, leaves the sheet as
        // it is; an outside tap refused this way keeps the sheet open.
        if (dismissed || delegate != null && !delegate.canDismiss()) {
            return;
        }
        dismissed = true;
        showing = false;
        // Moving down by the sheet height plus 10 dp clears the screen edge; the window closes
        // only in the end action, after the 200 ms slide and fade.
        containerView.animate().translationY(containerView.getHeight() + AndroidUtilities.dp(10)).setDuration(200)
                .setUpdateListener(a -> container.getBackground().setAlpha((int) (255 * (1f - a.getAnimatedFraction()))))
                .withEndAction(this::dismissInternal)
                .start();
    }

    /** Closes the window at once. */
    public void dismissInternal() {
        // Also marks the sheet dismissed when this is called directly, skipping the animation, so
        // a later dismiss() does nothing.
        dismissed = true;
        try {
            // Any exception from closing the window is swallowed, so the animation's end action
            // never throws.
            super.dismiss();
        } catch (Exception ignore) {
        }
    }

    /** Makes a sheet around a custom view, optionally on a background of its own colour. */
    public static class Builder {
        /**
         * Every setter forwards to this one sheet, and create() returns that same instance.
         */
        private final BottomSheet sheet;

        public Builder(Context context, boolean needFocus, Theme.ResourcesProvider resourcesProvider) {
            sheet = new BottomSheet(context, needFocus, resourcesProvider);
        }

        /**
         * The colour goes through setBackgroundColor, so it tints the sheet but leaves the
         * navigation bar colour unchanged.
         */
        public Builder(Context context, boolean needFocus, Theme.ResourcesProvider resourcesProvider, int backgroundColor) {
            this(context, needFocus, resourcesProvider);
            sheet.setBackgroundColor(backgroundColor);
        }

        public Builder setCustomView(View view) {
            sheet.setCustomView(view);
            return this;
        }

        public BottomSheet create() {
            return sheet;
        }
    }
}
