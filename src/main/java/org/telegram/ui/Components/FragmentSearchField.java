package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;

import static org.telegram.messenger.AndroidUtilities.dp;

/** A screen's search field: a rounded box with the text and a close button, over a glass background. */
public class FragmentSearchField extends FrameLayout {

    public final EditText editText;
    private final ImageView closeButton;
    private final Theme.ResourcesProvider resourcesProvider;
    private final View box;
    private BlurredBackgroundDrawable blurredBackground;
    private int closeButtonHideDuration = 150;

    public FragmentSearchField(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        box = new View(context);
        addView(box, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        editText = new EditText(context);
        editText.setBackground(null);
        editText.setSingleLine(true);
        editText.setTextSize(16);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editText.setPadding(dp(14), 0, dp(40), 0);
        addView(editText, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER_VERTICAL));
        closeButton = new ImageView(context);
        closeButton.setScaleType(ImageView.ScaleType.CENTER);
        closeButton.setImageResource(R.drawable.ic_ab_close);
        closeButton.setVisibility(GONE);
        addView(closeButton, LayoutHelper.createFrame(40, LayoutHelper.MATCH_PARENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        updateColors();
    }

    public void updateColors() {
        editText.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        editText.setHintTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
        closeButton.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider), PorterDuff.Mode.SRC_IN));
        box.setBackground(Theme.createRoundRectDrawable(dp(20), Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider)));
        if (blurredBackground != null) {
            blurredBackground.updateColors();
        }
    }

    /** The glass behind the field while it is open. */
    public void setupBlurredBackground(BlurredBackgroundDrawable drawable) {
        blurredBackground = drawable;
        drawable.setRadius(dp(24));
        setBackground(drawable);
    }

    /** 0 shows the plain box, 1 the glass instead. */
    public void setBlurredBackgroundVisibility(float visibility) {
        if (blurredBackground != null) {
            blurredBackground.setAlpha((int) (255 * visibility));
        }
        box.setAlpha(1f - visibility);
    }

    public void setCloseButtonVisible(boolean visible) {
        closeButton.animate().cancel();
        if (visible) {
            closeButton.setVisibility(VISIBLE);
            closeButton.setAlpha(1f);
        } else if (closeButton.getVisibility() == VISIBLE) {
            closeButton.animate().alpha(0f).setDuration(closeButtonHideDuration).withEndAction(() -> closeButton.setVisibility(GONE)).start();
        }
    }

    public void setCloseButtonOnClickListener(Runnable onClick) {
        closeButton.setOnClickListener(v -> onClick.run());
    }

    public void setCloseButtonHideDuration(int duration) {
        closeButtonHideDuration = duration;
    }
}
