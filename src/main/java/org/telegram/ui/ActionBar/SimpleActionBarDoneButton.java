/*
 * Shows a done action in a SimpleActionBar as either a text label or a check icon, with an accent
 * pill background or none, as read from SharedSettings at construction. An animator holds a
 * visibility factor from 0 to 1 that follows the active flag; each frame is reported to the parent
 * bar, which reads getVisibleFactor() to lay out and draw the button. Clicks go to the bar's
 * onItemClick with the button's id, but only while it is active.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import me.vkryl.android.animator.FactorAnimator;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.utils.settings.SharedSettings;

/**
 * The done button at the right of a SimpleActionBar. It shows while active and hides while not,
 * animating its visibility; its click reports its id to the bar's item click listener.
 */
public class SimpleActionBarDoneButton extends FrameLayout implements FactorAnimator.Target {

    public enum Style {
        ACCENT,
        GLASS
    }

    public enum Shape {
        ICON,
        TEXT
    }

    private final SimpleActionBar parentBar;
    private final TextView textView;
    /**
     * Read once per button, so a settings change takes effect only for buttons created afterwards.
     */
    private final Style style = SharedSettings.headerDoneButtonStyle.get();
    private final Shape shape = SharedSettings.headerDoneButtonShape.get();
    /**
     * Starts at factor 1, which matches active starting as true.
     */
    private final FactorAnimator visibleAnimator = new FactorAnimator(0, this, CubicBezierInterpolator.EASE_OUT_QUINT, SimpleActionBar.DURATION, 1f);
    private boolean active = true;

    public SimpleActionBarDoneButton(Context context, SimpleActionBar parentBar, int id, CharSequence title) {
        super(context);
        this.parentBar = parentBar;
        textView = new TextView(context);
        textView.setText(title);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        textView.setTypeface(AndroidUtilities.bold());
        textView.setGravity(Gravity.CENTER);
        // With 16 dp side padding and a 46 dp minimum width, a short label or a lone icon still
        // gives a tap target of at least 46 dp.
        textView.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0);
        textView.setMinWidth(AndroidUtilities.dp(46));
        addView(textView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER));
        if (shape == Shape.ICON) {
            // Icon shape drops the label text and shows the check drawable instead; the title is
            // still set as the content description below, so accessibility keeps it.
            textView.setText(null);
            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.msg_text_check, 0, 0, 0);
        }
        setContentDescription(title);
        setOnClickListener(v -> {
            // Hidden or hiding buttons ignore clicks; setActive also disables the view itself.
            if (active) {
                parentBar.onItemClick(id);
            }
        });
        updateColors();
    }

    public boolean drawsGlass() {
        return style == Style.GLASS;
    }

    public int getButtonWidth() {
        // Before the first measure pass the width is still 0, so the 46 dp minimum width is
        // reported instead.
        return getMeasuredWidth() > 0 ? getMeasuredWidth() : AndroidUtilities.dp(46);
    }

    public float getVisibleFactor() {
        return visibleAnimator.getFactor();
    }

    /**
     * The end value of the visibility animation, while getVisibleFactor() gives its current frame.
     */
    public float getTargetVisibleFactor() {
        return active ? 1f : 0f;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active, boolean animated) {
        // A repeated state does nothing, so no new animation starts and no layout is requested.
        if (this.active == active) {
            return;
        }
        this.active = active;
        setEnabled(active);
        // Jumps straight to the end value when the caller asks for no animation or the bar
        // disallows animations.
        if (animated && parentBar.isAnimationsAllowed()) {
            visibleAnimator.animateTo(active ? 1f : 0f);
        } else {
            visibleAnimator.forceFactor(active ? 1f : 0f);
        }
        // The bar lays out again on every state change, since the button's share of space depends
        // on its state.
        parentBar.requestLayout();
    }

    public void updateColors() {
        if (style == Style.ACCENT) {
            GradientDrawable background = new GradientDrawable();
            background.setColor(Theme.getColor(Theme.key_featuredStickers_addButton, parentBar.resourcesProvider));
            // A 23 dp radius rounds the background into a pill at the button's usual height.
            background.setCornerRadius(AndroidUtilities.dp(23));
            setBackground(background);
            textView.setTextColor(Theme.getColor(Theme.key_featuredStickers_buttonText, parentBar.resourcesProvider));
        } else {
            setBackground(null);
            // Glass style has no background of its own and takes the bar's item colour instead.
            textView.setTextColor(parentBar.getItemsColor(false));
        }
        // Tints the check icon to match the text colour just set, so both shapes recolour
        // together.
        textView.setCompoundDrawableTintList(ColorStateList.valueOf(textView.getCurrentTextColor()));
    }

    @Override
    public void onFactorChanged(int id, float factor, float fraction, FactorAnimator callee) {
        // Forwards every animation frame to the bar, which repositions and redraws from the new
        // factor.
        parentBar.onDoneButtonFactorChanged();
    }
}
