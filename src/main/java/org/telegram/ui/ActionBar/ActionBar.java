/*
 * Builds a fixed-height top bar as a FrameLayout, creating its children on first use. The back
 * button, the title and the right-hand menu are each added only once, and later calls just update
 * them. Clicks on the back button and on menu items all go to a single ActionBarMenuOnItemClick
 * listener, with -1 meaning the back button. The colour setters store values that are read when
 * children are created or redrawn. The height is always 56dp plus extraHeight, whatever the parent
 * asks for.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.blur3.BlurredBackgroundDrawableViewFactory;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;

/**
 * The classic top bar of a screen: its item, selector, title and subtitle colours, its height and
 * its glass set-up. Items report clicks through ActionBarMenuOnItemClick, the back button as -1.
 */
public class ActionBar extends FrameLayout {

    /**
     * Every hook has a default: onItemClick does nothing and canOpenMenu allows opening. A
     * listener overrides only the hooks it needs.
     */
    public static class ActionBarMenuOnItemClick {
        public void onItemClick(int id) {
        }

        public boolean canOpenMenu() {
            return true;
        }
    }

    /**
     * ActionBarMenu.addItem reads itemsColor and itemsBackgroundColor only when it creates an
     * item. Items that already exist keep the colours they were made with.
     */
    public int itemsColor;
    public int itemsActionModeColor;
    public int itemsBackgroundColor;
    public int itemsActionModeBackgroundColor;
    public boolean blurredBackground;
    public boolean doNotDrawCenterGlass;

    private ActionBarMenu actionMode;
    private int titleColor;
    private int subtitleColor;
    private boolean addToContainer = true;
    private boolean centerTitleAndGlass;
    /**
     * Added to the 56dp base in onMeasure, so a non-zero value makes the bar taller, for content
     * placed under the title row.
     */
    private int extraHeight;
    private BlurredBackgroundDrawableViewFactory glassFactory;
    private BlurredBackgroundColorProvider glassColorProvider;
    private ActionBarMenuOnItemClick actionBarMenuOnItemClick;
    private ImageView backButtonImageView;
    private TextView titleTextView;
    private ActionBarMenu menu;
    /**
     * Checked by the scroll listener from setAdaptiveBackground, so turning it off also stops the
     * shadow that scrolling would show.
     */
    private boolean castShadows = true;

    public ActionBar(Context context) {
        this(context, null);
    }

    public ActionBar(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        // The action-mode colours start out equal to the normal colours and only differ after
        // setItemsColor or setItemsBackgroundColor is called with actionMode true.
        itemsColor = itemsActionModeColor = Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        itemsBackgroundColor = itemsActionModeBackgroundColor = Theme.getColor(Theme.key_listSelector, resourcesProvider);
        titleColor = Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        subtitleColor = Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider);
    }

    public void setActionBarMenuOnItemClick(ActionBarMenuOnItemClick listener) {
        actionBarMenuOnItemClick = listener;
    }

    /** Shows the back button with this image; its click reaches the listener as -1. */
    public void setBackButtonImage(int resource) {
        // Created only on the first call. Later calls reuse the view and just swap its image and
        // tint.
        if (backButtonImageView == null) {
            backButtonImageView = new ImageView(getContext());
            backButtonImageView.setScaleType(ImageView.ScaleType.CENTER);
            backButtonImageView.setContentDescription("Back");
            backButtonImageView.setOnClickListener(v -> {
                if (actionBarMenuOnItemClick != null) {
                    actionBarMenuOnItemClick.onItemClick(-1);
                }
            });
            addView(backButtonImageView, new LayoutParams(AndroidUtilities.dp(54), LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.TOP));
        }
        backButtonImageView.setImageResource(resource);
        // Tinted with the current itemsColor. A later setItemsColor(color, false) tints it again.
        backButtonImageView.setColorFilter(itemsColor, PorterDuff.Mode.SRC_IN);
        // When the title already exists, its left margin moves to 72dp so the text clears the 54dp
        // back button. A title made after this call picks the same margin in setTitle.
        if (titleTextView != null) {
            ((LayoutParams) titleTextView.getLayoutParams()).leftMargin = AndroidUtilities.dp(72);
        }
    }

    public void setTitle(CharSequence value) {
        if (titleTextView == null) {
            titleTextView = new TextView(getContext());
            titleTextView.setTextSize(18);
            titleTextView.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            titleTextView.setSingleLine(true);
            titleTextView.setEllipsize(TextUtils.TruncateAt.END);
            titleTextView.setGravity(Gravity.CENTER_VERTICAL);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // Depends on call order: if the title is created before setBackButtonImage, it starts
            // at 18dp and is moved later by setBackButtonImage.
            params.leftMargin = AndroidUtilities.dp(backButtonImageView != null ? 72 : 18);
            params.rightMargin = AndroidUtilities.dp(18);
            addView(titleTextView, params);
        }
        // The colour is set again on every call, so a setTitleColor made before the title existed
        // still takes effect here.
        titleTextView.setTextColor(titleColor);
        titleTextView.setText(value);
    }

    /**
     * Package-private; it is the single path that ActionBarMenu.addItem and ActionBarMenuItem's
     * sub-items use to reach the bar's listener. A null listener drops the click.
     */
    void onMenuItemClick(int id) {
        if (actionBarMenuOnItemClick != null) {
            actionBarMenuOnItemClick.onItemClick(id);
        }
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    /** The second title, shown while titles cross-fade; this bar has one title only. */
    public TextView getTitleTextView2() {
        return null;
    }

    /** The bar's menu at its right end, made on first use. */
    public ActionBarMenu createMenu() {
        // The menu is made once and anchored to the right edge. Repeated calls return the same
        // instance.
        if (menu == null) {
            menu = new ActionBarMenu(getContext(), this);
            addView(menu, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.TOP));
        }
        return menu;
    }

    /** Whether the bar casts a shadow on what is under it. */
    public void setCastShadows(boolean value) {
        castShadows = value;
        // Sets the elevation directly, so it also overrides whatever the scroll listener last
        // applied, until the next scroll event.
        setElevation(value ? AndroidUtilities.dp(2) : 0);
    }

    /** The bar casts its shadow only while the list is scrolled away from its top. */
    public void setAdaptiveBackground(androidx.recyclerview.widget.RecyclerView list) {
        list.addOnScrollListener(new androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(androidx.recyclerview.widget.RecyclerView recyclerView, int dx, int dy) {
                // canScrollVertically(-1) is true while there is content above the visible part.
                // So the shadow appears once the list leaves its top and goes away when it returns
                // there.
                setElevation(castShadows && recyclerView.canScrollVertically(-1) ? AndroidUtilities.dp(2) : 0);
            }
        });
        // The bar starts flat, because no scroll event has happened yet to decide the shadow.
        setElevation(0);
    }

    public static int getCurrentActionBarHeight() {
        // A fixed 56dp, converted to pixels; at density 3 this is 168px.
        return AndroidUtilities.dp(56);
    }

    public void setItemsColor(int color, boolean actionMode) {
        // In action mode the colour is only stored. The back button is retinted only for the
        // normal colour.
        if (actionMode) {
            itemsActionModeColor = color;
        } else {
            itemsColor = color;
            if (backButtonImageView != null) {
                backButtonImageView.setColorFilter(itemsColor, PorterDuff.Mode.SRC_IN);
            }
        }
        invalidate();
    }

    public void setItemsBackgroundColor(int color, boolean actionMode) {
        if (actionMode) {
            itemsActionModeBackgroundColor = color;
        } else {
            itemsBackgroundColor = color;
        }
        // Only stores the colour and redraws. Existing items keep their selector, because addItem
        // reads the colour only when it creates an item.
        invalidate();
    }

    public void setTitleColor(int color) {
        titleColor = color;
        if (titleTextView != null) {
            titleTextView.setTextColor(titleColor);
        }
        invalidate();
    }

    public int getTitleColorToSet() {
        return titleColor;
    }

    public void setSubtitleColor(int color) {
        subtitleColor = color;
        invalidate();
    }

    public int getSubtitleColorInternal() {
        return subtitleColor;
    }

    public int getBackgroundColor() {
        Drawable background = getBackground();
        // Returns 0 when the background is not a plain colour, for example a gradient, or when
        // there is no background.
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
    }

    /** The menu shown in action mode; this bar has none until one is made for it. */
    public boolean isActionModeView(View view) {
        return view != null && view == actionMode;
    }

    /**
     * Reads view.getBackground() without a null check, so view must not be null. A background that
     * is not a plain colour gives 0.
     */
    public int getActionModeColorFor(View view) {
        Drawable background = view.getBackground();
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
    }

    public void setAddToContainer(boolean value) {
        addToContainer = value;
    }

    public boolean shouldAddToContainer() {
        return addToContainer;
    }

    /** The centred title's pill, in the bar's coordinates; false while the bar shows none. */
    public boolean getCenterGlassRect(Rect out) {
        // Returns false until centred mode is on, a title exists and the title has been laid out.
        // Before layout its width is 0.
        if (!centerTitleAndGlass || titleTextView == null || titleTextView.getWidth() == 0) {
            return false;
        }
        // Widens the title's bounds by 12dp on each side and keeps its top and bottom. For
        // example, left 200 and right 500 at density 3 give 164 to 536.
        out.set(titleTextView.getLeft() - AndroidUtilities.dp(12), titleTextView.getTop(), titleTextView.getRight() + AndroidUtilities.dp(12), titleTextView.getBottom());
        return true;
    }

    public void setCenterTitleAndGlass(boolean value) {
        centerTitleAndGlass = value;
        requestLayout();
    }

    public void setExtraHeight(int height) {
        // Calls requestLayout only when the value actually changes, so repeating the same height
        // costs no extra layout pass.
        if (extraHeight != height) {
            extraHeight = height;
            requestLayout();
        }
    }

    public void setupGlass(BlurredBackgroundDrawableViewFactory factory, BlurredBackgroundColorProvider colorProvider) {
        glassFactory = factory;
        glassColorProvider = colorProvider;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height request is replaced with an exact 56dp plus extraHeight. For
        // example, extraHeight 0 at density 2 measures 112px tall; the width spec passes through
        // unchanged.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(getCurrentActionBarHeight() + extraHeight, MeasureSpec.EXACTLY));
    }
}
