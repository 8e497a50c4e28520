/*
 * Turns a list of UItem rows, produced by a fill callback, into RecyclerView rows. update rebuilds
 * everything: it hands a fresh list to the callback, records the white-section ranges the callback
 * marks through whiteSectionStart and whiteSectionEnd while building, swaps the new list in, and
 * then either diffs it against the old one or reloads it all. getItem and getItemCount trigger the
 * first fill lazily. onCreateViewHolder builds a view for each type, and onBindViewHolder puts
 * each item's data, background and click handlers on it. Clicks are routed back to the owning
 * UniversalRecyclerView.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.Theme;

import java.util.ArrayList;

/**
 * The adapter of a UniversalRecyclerView: the screen's fill callback lists the rows as UItems, and
 * each update asks it again. Rows are filled for the first time when the list first lays out, or
 * at the first update, whichever comes first, so a screen may finish its views before that.
 */
public class UniversalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These are the built-in view types. Any type at or above VIEW_TYPE_FACTORY is looked up in
     * UItem.UItemFactory, so built-in values have to stay below it.
     */
    public static final int VIEW_TYPE_CUSTOM = 1;
    public static final int VIEW_TYPE_CUSTOM_SHADOW = 2;
    public static final int VIEW_TYPE_FULLSCREEN_CUSTOM = 3;
    public static final int VIEW_TYPE_FLICKER = 4;
    public static final int VIEW_TYPE_BUTTON = 5;
    public static final int VIEW_TYPE_SHADOW = 6;
    public static final int VIEW_TYPE_GRAY_SECTION = 7;
    public static final int VIEW_TYPE_HEADER = 8;
    public static final int VIEW_TYPE_RADIO = 9;
    public static final int VIEW_TYPE_CHECK = 10;
    public static final int VIEW_TYPE_FACTORY = 1000;

    private final UniversalRecyclerView listView;
    private final Context context;
    private final int currentAccount;
    private final int classGuid;
    private final Utilities.Callback2<ArrayList<UItem>, UniversalAdapter> fillItems;
    private final Theme.ResourcesProvider resourcesProvider;

    /**
     * The list currently shown; each update replaces it as a whole rather than editing it.
     */
    private ArrayList<UItem> items = new ArrayList<>();
    /**
     * Non-null only while fillItems runs inside update. whiteSectionStart and whiteSectionEnd read
     * its size to mark positions, and they do nothing outside that window.
     */
    private ArrayList<UItem> filling;
    /**
     * Set by the first update, so fillIfNeeded fills only once; later refills come only from
     * explicit update calls.
     */
    private boolean filled;
    private boolean applyBackground = true;
    /** Start and end (exclusive) of each white section, in pairs. */
    final ArrayList<int[]> whiteSections = new ArrayList<>();
    /**
     * The section being built, as {start, end}; null when none is open.
     */
    private int[] openSection;

    public UniversalAdapter(UniversalRecyclerView listView, Context context, int currentAccount, int classGuid, Utilities.Callback2<ArrayList<UItem>, UniversalAdapter> fillItems, Theme.ResourcesProvider resourcesProvider) {
        this.listView = listView;
        this.context = context;
        this.currentAccount = currentAccount;
        this.classGuid = classGuid;
        this.fillItems = fillItems;
        this.resourcesProvider = resourcesProvider;
    }

    public void update(boolean animated) {
        // Set before filling, so a getItem or getItemCount call made during the fill does not
        // start another update.
        filled = true;
        filling = new ArrayList<>();
        // Sections are rebuilt from scratch by each fill.
        whiteSections.clear();
        openSection = null;
        if (fillItems != null) {
            fillItems.run(filling, this);
        }
        // Closes any section the callback left open, so its rows still count as a white section.
        whiteSectionEnd();
        // The old list is kept so the diff callback can compare it with the new one.
        ArrayList<UItem> old = items;
        items = filling;
        filling = null;
        // Diffs only when animation is asked for and the list is attached; otherwise it does a
        // full reload, as happens on the lazy first fill.
        if (animated && listView != null && listView.isAttachedToWindow()) {
            DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return old.size();
                }

                @Override
                public int getNewListSize() {
                    return items.size();
                }

                @Override
                public boolean areItemsTheSame(int oldPosition, int newPosition) {
                    // Two rows are the same row when their view types match and, for factory
                    // types, the factory's equals agrees. For built-in types, the id, the custom
                    // view instance and the text must all match.
                    UItem a = old.get(oldPosition), b = items.get(newPosition);
                    if (a.viewType != b.viewType) {
                        return false;
                    }
                    UItem.UItemFactory<?> factory = a.viewType >= VIEW_TYPE_FACTORY ? UItem.UItemFactory.get(a.viewType) : null;
                    return factory != null ? factory.equals(a, b) : a.id == b.id && a.view == b.view && TextUtils.equals(a.text, b.text);
                }

                @Override
                public boolean areContentsTheSame(int oldPosition, int newPosition) {
                    UItem a = old.get(oldPosition), b = items.get(newPosition);
                    UItem.UItemFactory<?> factory = a.viewType >= VIEW_TYPE_FACTORY ? UItem.UItemFactory.get(a.viewType) : null;
                    // This decides whether a matched row is rebound. For built-in types it
                    // compares intValue, hideDivider and checked; the text was already compared in
                    // areItemsTheSame.
                    return factory != null ? factory.contentsEquals(a, b) : a.intValue == b.intValue && a.hideDivider == b.hideDivider && a.checked == b.checked;
                }
            }).dispatchUpdatesTo(this);
        } else {
            notifyDataSetChanged();
        }
        if (listView != null) {
            // Redraws so that section backgrounds, which the list paints itself, follow the new
            // rows.
            listView.invalidate();
        }
    }

    private void fillIfNeeded() {
        if (!filled) {
            update(false);
        }
    }

    /** The rows added from here to whiteSectionEnd share one white rounded background. */
    public void whiteSectionStart() {
        // Closes any open section first, so a start without a matching end still ends the previous
        // section here.
        whiteSectionEnd();
        if (filling != null) {
            // Outside a fill, filling is null and no section is opened.
            openSection = new int[] { filling.size(), filling.size() };
        }
    }

    public void whiteSectionEnd() {
        if (openSection != null && filling != null) {
            // The end is exclusive: a section opened at size 2 and closed at size 5 covers rows 2,
            // 3 and 4. An empty section, where start equals end, is dropped.
            openSection[1] = filling.size();
            if (openSection[1] > openSection[0]) {
                whiteSections.add(openSection);
            }
        }
        openSection = null;
    }

    /** Whether rows other than shadows get the white background themselves. */
    public void setApplyBackground(boolean applyBackground) {
        this.applyBackground = applyBackground;
    }

    public UItem getItem(int position) {
        fillIfNeeded();
        // Out-of-range positions give null instead of throwing; onBindViewHolder relies on this
        // when it looks at the row after the last one.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public int getItemCount() {
        fillIfNeeded();
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Precondition: position is in range, because getItem's null result is not checked here.
        return getItem(position).viewType;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Factory types build their own view; the list, account, class guid and theme are passed
        // on to it.
        if (viewType >= VIEW_TYPE_FACTORY) {
            view = UItem.UItemFactory.get(viewType).createView(context, listView, currentAccount, classGuid, resourcesProvider);
        } else if (viewType == VIEW_TYPE_FLICKER) {
            FlickerLoadingView flicker = new FlickerLoadingView(context, resourcesProvider);
            flicker.setIsSingleCell(true);
            view = flicker;
        } else if (viewType == VIEW_TYPE_CUSTOM || viewType == VIEW_TYPE_CUSTOM_SHADOW || viewType == VIEW_TYPE_FULLSCREEN_CUSTOM) {
            // All three custom types share one holder type; the item's own view is placed into it
            // at bind time.
            view = new CustomHolderLayout(context);
        } else if (viewType == VIEW_TYPE_RADIO || viewType == VIEW_TYPE_CHECK) {
            // A text row with the platform's radio or check mark at its end.
            CheckedTextView checkView = new CheckedTextView(context);
            TypedValue mark = new TypedValue();
            // Resolves the theme's single- or multiple-choice indicator to a drawable resource id.
            // Passing true follows references through to the final resource.
            context.getTheme().resolveAttribute(viewType == VIEW_TYPE_RADIO ? android.R.attr.listChoiceIndicatorSingle : android.R.attr.listChoiceIndicatorMultiple, mark, true);
            checkView.setCheckMarkDrawable(mark.resourceId);
            checkView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            checkView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
            checkView.setGravity(Gravity.CENTER_VERTICAL);
            checkView.setMinHeight(AndroidUtilities.dp(50));
            checkView.setPadding(AndroidUtilities.dp(21), 0, AndroidUtilities.dp(21), 0);
            view = checkView;
        } else {
            TextView textView = new TextView(context);
            switch (viewType) {
                case VIEW_TYPE_BUTTON:
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText, resourcesProvider));
                    textView.setGravity(Gravity.CENTER_VERTICAL);
                    textView.setMinHeight(AndroidUtilities.dp(48));
                    textView.setPadding(AndroidUtilities.dp(21), 0, AndroidUtilities.dp(21), 0);
                    break;
                case VIEW_TYPE_HEADER:
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                    textView.setTypeface(AndroidUtilities.bold());
                    textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueHeader, resourcesProvider));
                    textView.setPadding(AndroidUtilities.dp(21), AndroidUtilities.dp(15), AndroidUtilities.dp(21), AndroidUtilities.dp(8));
                    break;
                case VIEW_TYPE_GRAY_SECTION:
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider));
                    textView.setGravity(Gravity.CENTER);
                    textView.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(12), AndroidUtilities.dp(16), AndroidUtilities.dp(12));
                    break;
                default:
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider));
                    break;
            }
            view = textView;
        }
        // Rows span the list's width and take the height their content needs; fullscreen custom
        // rows replace that height in onMeasure.
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // An anonymous subclass is used because ViewHolder is abstract.
        return new RecyclerView.ViewHolder(view) {};
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        UItem item = getItem(position);
        View view = holder.itemView;
        int viewType = item.viewType;
        if (viewType >= VIEW_TYPE_FACTORY) {
            UItem next = getItem(position + 1);
            // The divider flag is true only when the item allows it and the next row has the same
            // factory type. getItem returns null past the end, so the last row never gets a
            // divider.
            UItem.UItemFactory.get(viewType).bindView(view, item, !item.hideDivider && next != null && next.viewType == viewType, this, listView);
        } else if (viewType == VIEW_TYPE_FLICKER) {
            ((FlickerLoadingView) view).setViewType(item.intValue);
        } else if (view instanceof CustomHolderLayout) {
            ((CustomHolderLayout) view).set(item);
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setText(item.text);
            if (view instanceof CheckedTextView) {
                ((CheckedTextView) view).setChecked(item.checked);
            }
            // Shadow rows with text get more room than empty ones: 10dp above and 17dp below,
            // against 6dp and 6dp.
            if (viewType == VIEW_TYPE_SHADOW) {
                boolean empty = item.text == null || item.text.length() == 0;
                textView.setPadding(AndroidUtilities.dp(21), AndroidUtilities.dp(empty ? 6 : 10), AndroidUtilities.dp(21), AndroidUtilities.dp(empty ? 6 : 17));
            }
        }
        // A row gets its own white background only when backgrounds are on, the row is not a
        // shadow and the list is not in section mode, because sections paint their own white
        // behind the rows.
        boolean white = applyBackground && !item.isShadow() && !listView.hasSections();
        if (white) {
            view.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider));
        } else if (!(view instanceof CustomHolderLayout) && viewType < VIEW_TYPE_FACTORY) {
            view.setBackground(null);
        }
        if (item.isClickable()) {
            // The position is read from the holder at click time, so it stays correct after rows
            // move; it can be NO_POSITION while the data is changing.
            view.setOnClickListener(v -> listView.onItemClick(item, v, holder.getAdapterPosition()));
        } else {
            view.setOnClickListener(null);
            // Setting a null listener does not clear a clickable flag left by an earlier bind, so
            // it is cleared here.
            view.setClickable(false);
        }
        // Setting a long-click listener makes the view long-clickable, so for non-clickable rows
        // that flag is turned off again just below.
        view.setOnLongClickListener(v -> listView.onItemLongClick(item, v, holder.getAdapterPosition()));
        if (!item.isClickable()) {
            view.setLongClickable(false);
        }
    }

    /** Holds a screen's own view; a fullscreen one gets the list's height. */
    private class CustomHolderLayout extends FrameLayout {
        /**
         * The item last bound; onMeasure reads it to size fullscreen rows.
         */
        private UItem item;

        CustomHolderLayout(Context context) {
            super(context);
        }

        void set(UItem item) {
            this.item = item;
            // The item's view is moved here only if it sits elsewhere, detached from its old
            // parent first because a view can have only one parent. Its height is the list's for
            // fullscreen rows, intValue pixels when that is nonzero, and otherwise wrap content.
            if (item.view != null && item.view.getParent() != this) {
                AndroidUtilities.removeFromParent(item.view);
                removeAllViews();
                addView(item.view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, item.viewType == VIEW_TYPE_FULLSCREEN_CUSTOM ? ViewGroup.LayoutParams.MATCH_PARENT : item.intValue != 0 ? item.intValue : ViewGroup.LayoutParams.WRAP_CONTENT));
            } else if (item.view == null) {
                // A row without a view empties the recycled holder.
                removeAllViews();
            }
            requestLayout();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (item != null && item.viewType == VIEW_TYPE_FULLSCREEN_CUSTOM) {
                // Fullscreen height is the list's measured height minus intValue, minus the list's
                // vertical padding when withoutPadding is set; e.g. 1000 minus 200, minus padding
                // of 50 and 30, gives 720. The result is clamped at 0.
                int height = listView.getMeasuredHeight() - item.intValue;
                if (item.withoutPadding) {
                    height -= listView.getPaddingTop() + listView.getPaddingBottom();
                }
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
