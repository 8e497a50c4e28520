/*
 * Lays out interest categories as rounded chips that run left to right and wrap onto new lines,
 * and lets a list show them as one row. The factory's of() stores a Data snapshot in a UItem, and
 * bindView hands that snapshot to set(). set() builds one TextView per category, coloured by
 * whether its id is in the selection. A tap only calls toggle with the category id and never
 * changes the cell's own selection, so the chips change only when the cell is bound again with a
 * new selection. onMeasure and onLayout walk the chips with the same wrapping rule, so the placed
 * chips fit the measured height.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.telegram.messenger.Utilities;
import org.telegram.tgnet.tl.TL_feed;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalRecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;

import static org.telegram.messenger.AndroidUtilities.dp;

/** The interest categories as chips that wrap over lines; a tap toggles a category. */
public class FeedCategoriesCell extends ViewGroup {

    private final Theme.ResourcesProvider resourcesProvider;

    public FeedCategoriesCell(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        setPadding(dp(12), dp(10), dp(12), dp(10));
    }

    public void set(ArrayList<TL_feed.InterestCategory> categories, HashSet<Integer> selected, Utilities.Callback<Integer> toggle) {
        // Every call rebuilds all chips from scratch, so binding again with a changed selection
        // recolours them; the old chips and their listeners are dropped.
        removeAllViews();
        for (TL_feed.InterestCategory category : categories) {
            boolean on = selected.contains(category.id);
            TextView chip = new TextView(getContext());
            chip.setTextSize(14);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(dp(12), 0, dp(12), 0);
            // Without an emoji the chip shows just the title; otherwise it shows the emoji, a
            // space, then the title.
            chip.setText(TextUtils.isEmpty(category.emoji) ? category.title : category.emoji + " " + category.title);
            chip.setSelected(on);
            chip.setTextColor(Theme.getColor(on ? Theme.key_featuredStickers_buttonText : Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
            chip.setBackground(Theme.createRoundRectDrawable(dp(16), Theme.getColor(on ? Theme.key_featuredStickers_addButton : Theme.key_windowBackgroundGray, resourcesProvider)));
            // Only the category id is passed on; what toggling means is up to the callback's
            // owner.
            chip.setOnClickListener(v -> toggle.run(category.id));
            addView(chip);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec), right = width - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), gap = dp(8), line = dp(32);
        for (int i = 0; i < getChildCount(); i++) {
            View chip = getChildAt(i);
            // Each chip may be at most the content width and is exactly one 32dp line tall, which
            // the layout pass relies on when it places chips by that line height.
            chip.measure(MeasureSpec.makeMeasureSpec(right - getPaddingLeft(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(line, MeasureSpec.EXACTLY));
            // The x > left-padding test keeps the first chip of a line on that line even when it
            // is wider than the space, so an oversized chip never leaves an empty line. Example in
            // dp with width 300: right is 288 and chips of 100 sit at x 12 and 120; a third would
            // end at 328, so it wraps to y 10 + 32 + 8 = 50.
            if (x > getPaddingLeft() && x + chip.getMeasuredWidth() > right) {
                x = getPaddingLeft();
                y += line + gap;
            }
            x += chip.getMeasuredWidth() + gap;
        }
        // The height is the last line's top plus one line plus the bottom padding, so the example
        // above gives 50 + 32 + 10 = 92dp; with no chips it is just the two paddings, 20dp.
        setMeasuredDimension(width, y + (getChildCount() > 0 ? line : 0) + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int right = r - l - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), gap = dp(8), line = dp(32);
        for (int i = 0; i < getChildCount(); i++) {
            View chip = getChildAt(i);
            // This must repeat onMeasure's wrap test exactly, or chips would land on lines the
            // measured height did not allow for.
            if (x > getPaddingLeft() && x + chip.getMeasuredWidth() > right) {
                x = getPaddingLeft();
                y += line + gap;
            }
            chip.layout(x, y, x + chip.getMeasuredWidth(), y + line);
            x += chip.getMeasuredWidth() + gap;
        }
    }

    /** What a categories row shows: the categories, a copy of the selection, and the toggle. */
    private static class Data {
        final ArrayList<TL_feed.InterestCategory> categories;
        final HashSet<Integer> selected;
        final Utilities.Callback<Integer> toggle;

        Data(ArrayList<TL_feed.InterestCategory> categories, HashSet<Integer> selected, Utilities.Callback<Integer> toggle) {
            // Copies are taken so later edits to the caller's list or set don't reach this stored
            // item, and contentsEquals can tell an old selection from a new one.
            this.categories = new ArrayList<>(categories);
            this.selected = new HashSet<>(selected);
            this.toggle = toggle;
        }
    }

    public static class Factory extends UItem.UItemFactory<FeedCategoriesCell> {
        static { setup(new Factory()); }

        public static UItem of(ArrayList<TL_feed.InterestCategory> categories, HashSet<Integer> selected, Utilities.Callback<Integer> toggle) {
            UItem item = UItem.ofFactory(Factory.class);
            item.object = new Data(categories, selected, toggle);
            return item;
        }

        @Override
        public FeedCategoriesCell createView(Context context, RecyclerListView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider) {
            return new FeedCategoriesCell(context, resourcesProvider);
        }

        @Override
        public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
            Data data = (Data) item.object;
            ((FeedCategoriesCell) view).set(data.categories, data.selected, data.toggle);
        }

        @Override
        public boolean isClickable() {
            return false;
        }

        @Override
        public boolean equals(UItem a, UItem b) {
            // Every pair of rows built by this factory is reported as the same item; whether they
            // show the same thing is left to contentsEquals.
            return true;
        }

        @Override
        public boolean contentsEquals(UItem a, UItem b) {
            Data x = (Data) a.object, y = (Data) b.object;
            // Two rows differ in content exactly when their selected ids or their category lists
            // differ.
            return x.selected.equals(y.selected) && Objects.equals(x.categories, y.categories);
        }
    }
}
