/*
 * Builds one sub-menu row as a FrameLayout holding a left icon and a single-line label beside it,
 * plus a hidden check mark on the right when the constructor asks for it. Starting colours come
 * from the theme through the resources provider kept in a field, and setColors or setSelectorColor
 * replace them later. setSubtext adds a second line the first time it runs, moving the label to
 * the top and making the row at least 56dp tall. setText drops both the icon and the label's left
 * indent.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.telegram.ui.Components.LayoutHelper;

/** A row of a sub-menu: an icon and a text. */
public class ActionBarMenuSubItem extends FrameLayout {

    private final TextView textView;
    private final ImageView imageView;
    /** The second line under the text, made by setSubtext. */
    public TextView subtextView;
    private ImageView checkView;
    private final Theme.ResourcesProvider resourcesProvider;

    /**
     * Passes 0 for needCheck, so this row has no check view and setChecked does nothing on it.
     */
    public ActionBarMenuSubItem(Context context, boolean top, boolean bottom, Theme.ResourcesProvider resourcesProvider) {
        this(context, 0, top, bottom, resourcesProvider);
    }

    /** needCheck other than 0 makes a row that can show a check mark at its end. */
    public ActionBarMenuSubItem(Context context, int needCheck, boolean top, boolean bottom, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        if (needCheck != 0) {
            checkView = new ImageView(context);
            checkView.setScaleType(ImageView.ScaleType.CENTER);
            checkView.setImageResource(org.telegram.messenger.R.drawable.msg_text_check);
            checkView.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider), PorterDuff.Mode.SRC_IN));
            checkView.setVisibility(GONE);
            // The check mark takes a 26dp strip at full height, 10dp in from the right edge, and
            // stays GONE until setChecked(true).
            addView(checkView, LayoutHelper.createFrame(26, LayoutHelper.MATCH_PARENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 10, 0));
        }
        setBackground(Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector, resourcesProvider), Theme.RIPPLE_MASK_RECT));
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_actionBarDefaultSubmenuItemIcon, resourcesProvider), PorterDuff.Mode.SRC_IN));
        // The icon column starts 18dp from the left, and the label's 60dp left margin below keeps
        // text clear of it.
        addView(imageView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 40, Gravity.CENTER_VERTICAL | Gravity.LEFT, 18, 0, 0, 0));
        textView = new TextView(context);
        textView.setSingleLine(true);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setTextColor(Theme.getColor(Theme.key_actionBarDefaultSubmenuItem, resourcesProvider));
        addView(textView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT, 60, 0, 18, 0));
    }

    public void setTextAndIcon(CharSequence text, int icon) {
        textView.setText(text);
        // With icon 0 only the icon view is hidden, and the label keeps its 60dp indent, unlike
        // setText.
        if (icon != 0) {
            imageView.setImageResource(icon);
            imageView.setVisibility(VISIBLE);
        } else {
            imageView.setVisibility(GONE);
        }
    }

    public ImageView getImageView() {
        return imageView;
    }

    /** A row of text alone, with no icon before it. */
    public void setText(CharSequence text) {
        textView.setText(text);
        // Hiding the icon leaves the indent, so the next line zeroes the left margin too; a later
        // setTextAndIcon does not restore the 60dp.
        imageView.setVisibility(GONE);
        ((LayoutParams) textView.getLayoutParams()).leftMargin = 0;
    }

    public void setSubtext(CharSequence text) {
        // Only the first call builds the view and changes the layout, and later calls only replace
        // the text.
        if (subtextView == null) {
            subtextView = new TextView(getContext());
            subtextView.setSingleLine(true);
            subtextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            subtextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider));
            LayoutParams textParams = (LayoutParams) textView.getLayoutParams();
            // The label leaves the vertical centre for the top with a 6dp margin, and the subtext
            // is pinned to the bottom with 6dp, so the two lines stack.
            textParams.gravity = Gravity.TOP | Gravity.LEFT;
            textParams.topMargin = org.telegram.messenger.AndroidUtilities.dp(6);
            // leftMargin is in pixels but createFrame takes dp, so dividing by density lines the
            // subtext up with the label: at density 2, 120px gives 60dp, and after setText it
            // gives 0.
            addView(subtextView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT, textParams.leftMargin / org.telegram.messenger.AndroidUtilities.density, 0, 18, 6));
            setMinimumHeight(org.telegram.messenger.AndroidUtilities.dp(56));
        }
        subtextView.setText(text);
    }

    public void setChecked(boolean checked) {
        // checkView is null for rows built with needCheck 0.
        if (checkView != null) {
            checkView.setVisibility(checked ? VISIBLE : GONE);
        }
    }

    public void setColors(int textColor, int iconColor) {
        textView.setTextColor(textColor);
        // SRC_IN keeps the icon's shape and alpha but paints it iconColor, and the check mark
        // keeps its own colour.
        imageView.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN));
    }

    public void setSelectorColor(int color) {
        // This replaces the ripple built from the theme's list selector colour in the constructor.
        setBackground(Theme.createSelectorDrawable(color, Theme.RIPPLE_MASK_RECT));
    }

    public CharSequence getText() {
        return textView.getText();
    }
}
