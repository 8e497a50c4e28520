/*
 * Fills itself with rows, each a horizontal LinearLayout. A row has a bold title cell on a
 * half-transparent gray background, taking 35% of the width, and a value cell taking the other
 * 65%. Every public add method builds a value view and passes it to addRowView, which places a 1px
 * divider before each row except the first and can append a rounded button after the value. The
 * chip variant recolors that button afterwards by its position, so each row's child order must
 * stay the same: title first, value cell second, button last.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;

/**
 * A two-column table of details: a title on the left of each row and its value on the right, the
 * value optionally a link and followed by a small button.
 */
public class TableView extends LinearLayout {

    /**
     * Passed to every Theme.getColor call so the rows follow the caller's theme.
     */
    private final Theme.ResourcesProvider resourcesProvider;

    public TableView(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        setOrientation(VERTICAL);
    }

    public void clear() {
        // Also removes the dividers, so the next row sees zero children and gets no leading
        // divider.
        removeAllViews();
    }

    /**
     * Creates the 14dp text view used for plain values, links, monospaced values and buttons;
     * colorKey picks its color.
     */
    private TextView valueText(CharSequence text, int colorKey) {
        TextView textView = new TextView(getContext());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setTextColor(Theme.getColor(colorKey, resourcesProvider));
        textView.setText(text);
        return textView;
    }

    private View addRowView(CharSequence title, View value, CharSequence buttonText, Runnable onButton) {
        // The child count includes earlier dividers as well as rows. The first row therefore gets
        // no divider, and every later row gets one above it.
        if (getChildCount() > 0) {
            View divider = new View(getContext());
            divider.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider));
            addView(divider, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 1));
        }
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setMinimumHeight(AndroidUtilities.dp(44));

        TextView titleView = new TextView(getContext());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        titleView.setTypeface(AndroidUtilities.bold());
        titleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setText(title);
        titleView.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(10), AndroidUtilities.dp(12), AndroidUtilities.dp(10));
        titleView.setBackgroundColor(Theme.multAlpha(Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider), .5f));
        // Zero width with weight 0.35 here and 0.65 below splits each row 35/65 whatever the
        // content. Height MATCH_PARENT lets the gray title background fill the row when the value
        // wraps taller.
        row.addView(titleView, LayoutHelper.createLinear(0, LayoutHelper.MATCH_PARENT, 0.35f));

        LinearLayout valueLayout = new LinearLayout(getContext());
        valueLayout.setOrientation(HORIZONTAL);
        valueLayout.setGravity(Gravity.CENTER_VERTICAL);
        valueLayout.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(10), AndroidUtilities.dp(12), AndroidUtilities.dp(10));
        // The value takes weight 1 inside its cell, which pushes the button to the cell's right
        // edge.
        valueLayout.addView(value, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f));
        // The button is added only when its text is non-empty and its callback is non-null.
        if (!TextUtils.isEmpty(buttonText) && onButton != null) {
            TextView button = valueText(buttonText, Theme.key_windowBackgroundWhiteBlueText);
            button.setTypeface(AndroidUtilities.bold());
            button.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(2), AndroidUtilities.dp(8), AndroidUtilities.dp(2));
            button.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(10), Theme.multAlpha(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText, resourcesProvider), .1f)));
            button.setOnClickListener(v -> onButton.run());
            valueLayout.addView(button, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 8, 0, 0, 0));
        }
        // The value cell must stay the row's second child, because the chip variant reads it with
        // getChildAt(1).
        row.addView(valueLayout, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 0.65f));
        addView(row, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        return row;
    }

    public View addRow(CharSequence title, CharSequence value) {
        return addRow(title, value, null, null);
    }

    public View addRow(CharSequence title, CharSequence value, CharSequence buttonText, Runnable onButton) {
        return addRowView(title, valueText(value, Theme.key_windowBackgroundWhiteBlackText), buttonText, onButton);
    }

    /** A row with a chip after its value (such as a rarity), in chipColor when not null; onChip may be null. */
    public View addRow(CharSequence title, CharSequence value, CharSequence chip, Runnable onChip, Integer chipColor) {
        // A button is only created when its callback is non-null, so a colored chip without onChip
        // gets an empty runnable. For example, chip "Rare" with onChip null and a chipColor
        // becomes a recolored chip that does nothing on tap; with chipColor also null, no chip
        // appears.
        View row = addRow(title, value, chip, onChip != null ? onChip : chipColor != null ? () -> {} : null);
        if (chipColor != null && !TextUtils.isEmpty(chip)) {
            LinearLayout valueLayout = (LinearLayout) ((LinearLayout) row).getChildAt(1);
            // The chip is the last child of the value cell, because it is added after the value.
            TextView chipView = (TextView) valueLayout.getChildAt(valueLayout.getChildCount() - 1);
            chipView.setTextColor(chipColor);
            // The background uses chipColor at 10% alpha, in the same 10dp rounded shape as the
            // default button.
            chipView.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(10), Theme.multAlpha(chipColor, .1f)));
        }
        return row;
    }

    public View addRow(CharSequence title, View value) {
        return addRowView(title, value, null, null);
    }

    public View addRowLink(CharSequence title, CharSequence text, Runnable onClick) {
        return addRowLink(title, text, onClick, null, null);
    }

    public View addRowLink(CharSequence title, CharSequence text, Runnable onClick, CharSequence buttonText, Runnable onButton) {
        TextView link = valueText(text, Theme.key_windowBackgroundWhiteBlueText);
        // With no onClick the text is only colored like a link and cannot be tapped.
        if (onClick != null) {
            link.setOnClickListener(v -> onClick.run());
        }
        return addRowView(title, link, buttonText, onButton);
    }

    /** A row naming a user (positive id) or a chat (negative id) from the account's cache. */
    public View addRowUser(CharSequence title, int currentAccount, long dialogId, Runnable onClick) {
        return addRowUser(title, currentAccount, dialogId, onClick, null, null);
    }

    public View addRowUser(CharSequence title, int currentAccount, long dialogId, Runnable onClick, CharSequence buttonText, Runnable onButton) {
        CharSequence name;
        // Ids of zero or above are looked up as users, and negative ids as chats by their negated
        // id, so -100 looks up chat 100.
        if (dialogId >= 0) {
            TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(dialogId);
            // A user or chat missing from the cache gives an empty name rather than an error.
            name = user != null ? UserObject.getUserName(user) : "";
        } else {
            TLRPC.Chat chat = MessagesController.getInstance(currentAccount).getChat(-dialogId);
            name = chat != null ? chat.title : "";
        }
        return addRowLink(title, name, onClick, buttonText, onButton);
    }

    public View addRowMonospaced(CharSequence title, CharSequence text, int textSizeDp, Runnable onClick, CharSequence buttonText, Runnable onButton) {
        TextView textView = valueText(text, Theme.key_windowBackgroundWhiteBlackText);
        textView.setTypeface(Typeface.MONOSPACE);
        // This overrides the 14dp size that valueText set.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeDp);
        if (onClick != null) {
            textView.setOnClickListener(v -> onClick.run());
        }
        return addRowView(title, textView, buttonText, onButton);
    }
}
