/*
 * Wraps a given tabs view with a search button and a hidden rounded search field, layered in one
 * FrameLayout. The search and close buttons drive setOpen, which moves focus and keyboard, calls
 * onOpen, and animates progress from its current value toward 0 or 1. Each animation frame goes
 * through setProgress, which fades the field in and the tabs out and passes the value to
 * onCollapse. Text changes reach onQuery only while open is true. The parent controls how much of
 * the search button shows through setButtonVisibility.
 */
package org.telegram.ui.Wallet;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.LayoutHelper;

/**
 * The history's tabs with a search button beside them; the button opens a search field over the
 * tabs. It reports opening, each query, and how far it has opened (0..1).
 */
public class WalletSearchTabs extends FrameLayout {

    private final View tabs;
    private final ImageView searchButton;
    private final FrameLayout field;
    private final EditText editText;
    private final Utilities.Callback<Boolean> onOpen;
    private final Utilities.Callback<Float> onCollapse;
    /**
     * open is the target state and progress is where the animation has got to; they differ while
     * it runs.
     */
    private boolean open;
    private float progress;
    /**
     * Kept so a new change can cancel the running animation, so that two animators never write
     * progress at once.
     */
    private ValueAnimator animator;

    public WalletSearchTabs(Context context, View tabs, Theme.ResourcesProvider resourcesProvider, Utilities.Callback<Boolean> onOpen, Utilities.Callback<String> onQuery, Utilities.Callback<Float> onCollapse) {
        super(context);
        this.tabs = tabs;
        this.onOpen = onOpen;
        this.onCollapse = onCollapse;

        // A view can have only one parent, so the tabs are detached from any previous one before
        // being added here.
        AndroidUtilities.removeFromParent(tabs);
        // Added first, so the field and the button added later draw above the tabs.
        addView(tabs, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.CENTER_VERTICAL));

        field = new FrameLayout(context);
        field.setBackground(Theme.createRoundRectDrawable(dp(20), Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider)));
        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.msg_search);
        icon.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider), PorterDuff.Mode.SRC_IN));
        field.addView(icon, LayoutHelper.createFrame(24, 24, Gravity.LEFT | Gravity.CENTER_VERTICAL, 10, 0, 0, 0));
        editText = new EditText(context);
        editText.setBackground(null);
        editText.setSingleLine();
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        editText.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        editText.setHintTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider));
        editText.setHint(LocaleController.getString(R.string.WalletCollectibles));
        editText.setPadding(0, 0, 0, 0);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (open) {
                    onQuery.run(s.toString());
                }
            }
        });
        // The 40 dp margins keep the text clear of the 24 dp icon, which sits 10 dp in, and of the
        // 40 dp close button.
        field.addView(editText, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.LEFT, 40, 0, 40, 0));
        ImageView close = new ImageView(context);
        close.setImageResource(R.drawable.ic_ab_close);
        close.setScaleType(ImageView.ScaleType.CENTER);
        close.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider), PorterDuff.Mode.SRC_IN));
        close.setOnClickListener(v -> {
            // The first tap clears the query; a tap on an empty field closes the search.
            if (editText.length() > 0) {
                editText.setText("");
            } else {
                setOpen(false);
            }
        });
        field.addView(close, LayoutHelper.createFrame(40, 40, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        // Hidden until setOpen shows it; setProgress hides it again when progress reaches 0.
        field.setVisibility(GONE);
        addView(field, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        searchButton = new ImageView(context);
        searchButton.setImageResource(R.drawable.msg_search);
        searchButton.setScaleType(ImageView.ScaleType.CENTER);
        searchButton.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider), PorterDuff.Mode.SRC_IN));
        searchButton.setBackground(Theme.createCircleDrawable(dp(40), Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider)));
        searchButton.setOnClickListener(v -> setOpen(true));
        addView(searchButton, LayoutHelper.createFrame(40, 40, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean value) {
        // Repeated calls with the same value return here, so onOpen fires once per real change.
        if (open == value) {
            return;
        }
        open = value;
        if (animator != null) {
            // Cancelling leaves progress where it stopped, so a reversal animates from there, for
            // example from 0.4 down to 0 when closing midway.
            animator.cancel();
        }
        // Shown before animating so the field is visible from the first opening frame; when
        // closing, setProgress hides it at 0.
        field.setVisibility(VISIBLE);
        animator = ValueAnimator.ofFloat(progress, open ? 1f : 0f);
        animator.setDuration(260);
        animator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        animator.addUpdateListener(a -> setProgress((float) a.getAnimatedValue()));
        animator.start();
        if (open) {
            editText.requestFocus();
            AndroidUtilities.showKeyboard(editText);
        } else {
            // Cleared after open was set to false, so the text watcher sends no query for this
            // change.
            editText.setText("");
            dismissKeyboard();
        }
        onOpen.run(open);
    }

    private void setProgress(float value) {
        progress = value;
        field.setAlpha(value);
        field.setScaleX(.9f + .1f * value);
        // Only exactly 0, the closing animator's last value, removes the field from layout and
        // touch.
        field.setVisibility(value > 0 ? VISIBLE : GONE);
        tabs.setAlpha(1f - value);
        // onCollapse receives every frame's value, from 0 (closed) to 1 (open).
        onCollapse.run(value);
    }

    public void dismissKeyboard() {
        editText.clearFocus();
        AndroidUtilities.hideKeyboard(editText);
    }

    /** How much the search button shows, 0..1; at 0 it is gone. */
    public void setButtonVisibility(float visibility) {
        searchButton.setAlpha(visibility);
        // Scale runs from 0.6 at 0 to 1 at 1; for example, 0.5 gives scale 0.8 at alpha 0.5.
        searchButton.setScaleX(.6f + .4f * visibility);
        searchButton.setScaleY(.6f + .4f * visibility);
        searchButton.setVisibility(visibility > 0 ? VISIBLE : GONE);
    }
}
