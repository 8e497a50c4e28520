/*
 * Implements a panel that slides in from the right and lists one of three things: a forum's
 * topics, a monoforum's direct-message peers, or the Saved Messages dialogs. It has a header, a
 * search field, optional filter tags and an optional New Topic button. A single progress value
 * from 0 to 1 drives the panel's translation, the dim drawn behind it and the view's visibility.
 * Touch handling, settle and animateTo all pass through setProgress, which also reports to the
 * Delegate. Notifications and search input feed update, which rebuilds Adapter items from
 * controller caches plus server search pages and diffs them while the panel is open. TopicRow and
 * TagButton draw themselves on the canvas, and TagButton taps set chosenIcon or chosenClosed,
 * which filter both local items and server searches.
 */
package org.telegram.ui.Components;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.Emoji;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.SavedMessagesController;
import org.telegram.messenger.TopicsController;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.Forum.ForumUtilities;

/**
 * Observers for topics, interface updates, saved dialogs and emoji are registered in
 * onAttachedToWindow and removed in onDetachedFromWindow, so the list refreshes itself only while
 * attached.
 */
public class TopicsSidePanel extends FrameLayout implements NotificationCenter.NotificationCenterDelegate {

    /**
     * Upper bound in dp for the list's content width; updateContentWidth may shrink it, and the
     * right system inset is added on top to get the panel width.
     */
    public static final int PANEL_WIDTH = 288; // dp
    /**
     * Height of the tag strip in dp; the list's top margin grows by this much, scaled by
     * tagsShown.
     */
    private static final int TAGS_HEIGHT = 36; // dp
    /**
     * Shared by the panel outline clip and the header's selector drawable.
     */
    private static final int PANEL_RADIUS = 24; // dp

    /**
     * Host callbacks; onProgressChanged fires on every setProgress call, which includes each
     * animation frame and each drag move.
     */
    public interface Delegate {
        void onProgressChanged(float progress);
        /**
         * Receives Item.getId(): 0 for the all-messages row, the peer dialog id in a monoforum,
         * the saved dialog id in Saved Messages, and the topic id otherwise.
         */
        void onTopicSelected(long topicId);
        void onOpenProfile();
        void onOpenMenu(View anchor);
        void onNewTopic();
        /**
         * Called only for rows that hold a topic; returning true consumes the long press.
         */
        default boolean onTopicLongClick(TLRPC.TL_forumTopic topic, View view) { return false; }
        /**
         * Invoked from dispatchDraw after the dim is painted and before the children, and only
         * while progress is above 0, so anything drawn here lies between the dim and the panel.
         */
        default void drawOverDim(Canvas canvas) {}
        /**
         * Pixels subtracted from the measured width before contentWidth is clamped, so the panel
         * can leave that much room free on its left.
         */
        default int getButtonReserve() { return 0; }
    }

    private final int currentAccount;
    private final long dialogId;
    /**
     * True for a monoforum: rows then show peers, ids come from topic.from_id, and tags and server
     * search are off.
     */
    private final boolean mono;
    /**
     * True when dialogId is the current user's own id: the list shows saved dialogs instead of
     * topics, with no tags, no server search and no New Topic button.
     */
    private final boolean saved;
    private final Theme.ResourcesProvider resourcesProvider;
    private final Delegate delegate;

    private final FrameLayout panel;
    private ImageView menuButton;
    private final EditText searchField;
    private final RecyclerListView listView;
    private final Adapter adapter;
    private final RecyclerListView tagsView;
    private final TagsAdapter tagsAdapter;
    private View topFade;
    private View bottomFade;
    /**
     * Null unless the New Topic button was built in the constructor; its presence changes the
     * bottom padding and the bottom fade's behavior.
     */
    private View newTopicIsland;

    private final Paint dimPaint = new Paint();

    private ValueAnimator animator;
    private VelocityTracker velocityTracker;
    /**
     * Compared against Item.getId() when binding rows, to highlight the current one.
     */
    private long currentTopicId;

    /**
     * 0 means fully closed and 1 fully open; setProgress always clamps it into that range.
     */
    private float progress;
    private int rightInset;
    /**
     * Starts at -1 so the first updateBottomInset call always applies the paddings, even when the
     * navigation bar inset is 0.
     */
    private int bottomInset = -1;
    private int contentWidth = dp(PANEL_WIDTH);
    /**
     * Set from ACTION_DOWN until UP or CANCEL in dispatchTouchEvent; it keeps the view VISIBLE
     * during a gesture even at progress 0.
     */
    private boolean touching;
    /**
     * Set on ACTION_DOWN in onInterceptTouchEvent so that later moves are examined for a
     * horizontal drag.
     */
    private boolean tracking;

    /**
     * Reads the root window's right system inset. When it changes, the panel is widened by that
     * amount and padded on the right, so its content stays clear of the inset. The translation is
     * recomputed because the closed position equals the full panel width: with a 288dp content
     * width and a 48px inset, progress 0 puts the panel 288dp + 48px to the right.
     */
    private void updateRightInset() {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(this);
        int right = insets != null ? AndroidUtilities.getDefaultWindowInsets(insets, false).right : 0;
        if (right == rightInset) return;
        rightInset = right;
        panel.getLayoutParams().width = getPanelWidth();
        panel.setPadding(0, 0, right, 0);
        panel.setTranslationX(getPanelWidth() * (1f - progress));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Insets and width are resolved before super.onMeasure so the panel's new layout width
        // applies in this same pass.
        updateRightInset();
        updateContentWidth(MeasureSpec.getSize(widthMeasureSpec));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Clamps the width minus the right inset minus the delegate's reserve into the range 200dp to
     * 288dp. A 400dp view with no inset or reserve gives 288dp; a 220dp view gives 220dp; a 150dp
     * view still gets 200dp. Rows bake contentWidth into their StaticLayouts, so every row is
     * rebound when it changes.
     */
    private void updateContentWidth(int width) {
        int reserve = delegate != null ? delegate.getButtonReserve() : 0;
        int contentWidth = Math.max(dp(200), Math.min(dp(PANEL_WIDTH), width - rightInset - reserve));
        if (contentWidth == this.contentWidth) return;
        this.contentWidth = contentWidth;
        panel.getLayoutParams().width = getPanelWidth();
        panel.setTranslationX(getPanelWidth() * (1f - progress));
        adapter.notifyDataSetChanged();
    }

    public int getContentWidth() {
        return contentWidth;
    }

    /**
     * Full width of the panel view: the content width plus the right inset that the panel's
     * padding covers.
     */
    private int getPanelWidth() {
        return contentWidth + rightInset;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The bottom inset is checked on every layout; a change makes updateBottomInset request
        // another layout of the panel.
        updateBottomInset();
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Keeps the list and the fade clear of the navigation bar. With the New Topic island, the list
     * needs 66dp of bottom clearance and the fade is 64dp tall so it backs the button, which
     * floats 8dp above the bar. Without the island, 8dp of padding and a 24dp fade are enough.
     */
    private void updateBottomInset() {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(this);
        int bottom = insets != null ? insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom : 0;
        if (bottom == bottomInset) return;
        bottomInset = bottom;
        if (newTopicIsland != null) {
            ((LayoutParams) newTopicIsland.getLayoutParams()).bottomMargin = dp(8) + bottom;
            bottomFade.getLayoutParams().height = dp(64) + bottom;
            listView.setPadding(0, dp(4), 0, dp(66) + bottom);
        } else {
            bottomFade.getLayoutParams().height = dp(24) + bottom;
            listView.setPadding(0, dp(4), 0, dp(8) + bottom);
        }
        panel.requestLayout();
    }

    /**
     * The top fade fades in over the first 16dp of scroll, so an 8dp offset gives alpha 0.5.
     * Without the island, the bottom fade follows the remaining scroll distance the same way. With
     * the island it stays fully opaque because it sits behind the button.
     */
    private void updateFades() {
        if (topFade == null || bottomFade == null) return;
        topFade.setAlpha(Utilities.clamp((float) listView.computeVerticalScrollOffset() / dp(16), 1f, 0f));
        if (newTopicIsland != null) {
            bottomFade.setAlpha(1f);
        } else {
            int remaining = listView.computeVerticalScrollRange() - listView.computeVerticalScrollOffset() - listView.computeVerticalScrollExtent();
            bottomFade.setAlpha(Utilities.clamp((float) remaining / dp(16), 1f, 0f));
        }
    }
    /**
     * Emoji id of the selected icon tag; 0 means no icon filter.
     */
    private long chosenIcon;
    /**
     * Selected open or closed tag, where null means no status filter, so this holds three states.
     */
    private Boolean chosenClosed;
    /**
     * Drag state shared by onInterceptTouchEvent and onTouchEvent. downX is reset when a drag
     * begins, so progress is measured from that point rather than from the first touch.
     */
    private boolean dragging;
    private float downX, downY;
    private float dragStartProgress;

    /**
     * Preview text cache keyed in getPreview from dialog id, message id and whether a sender name
     * was added; this class only adds entries and never removes them.
     */
    private final HashMap<Long, CharSequence> previews = new HashMap<>();
    /**
     * These paints are shared by every TopicRow; TopicRow.set assigns their colors on each bind
     * before building layouts.
     */
    private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint timePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint previewPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint counterPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Search text after trimming, lowercasing and removing one leading @; an empty string means no
     * text search.
     */
    private String query = "";
    /**
     * Pending scheduled search runnable; while it is non-null, loadServerSearch returns early so
     * it cannot start a second request.
     */
    private Runnable serverSearch;
    /**
     * Id of the in-flight searchTopics request, or 0 when idle; a non-zero value blocks duplicate
     * page loads from scrolling.
     */
    private int serverSearchReqId;
    /**
     * Server pages collected for the current query and filters; scheduleServerSearch clears them
     * whenever either changes.
     */
    private final ArrayList<TLRPC.TL_forumTopic> serverResults = new ArrayList<>();
    private TopicsController.TopicsSearchOffset serverOffset;
    private boolean serverEnd;

    private final TextPaint tagTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    {
        tagTextPaint.setTextSize(dp(13));
        tagTextPaint.setTypeface(AndroidUtilities.bold());
    }

    /**
     * Tags exist only for ordinary forums: never for Saved Messages or monoforums, and only for
     * chat dialogs with negative ids.
     */
    private boolean hasTags() {
        return !saved && !mono && dialogId < 0;
    }

    private boolean isFiltered() {
        return chosenIcon != 0 || chosenClosed != null;
    }

    /**
     * When a filter is active, rows without a topic are excluded, which drops the all-messages row
     * and saved dialogs. Each active filter must then match: the icon filter by emoji id and the
     * status filter by the topic's closed flag.
     */
    private boolean matchesFilter(Item item) {
        if (!isFiltered()) return true;
        if (item.topic == null) return false;
        if (chosenIcon != 0 && item.topic.icon_emoji_id != chosenIcon) return false;
        if (chosenClosed != null && item.topic.closed != chosenClosed) return false;
        return true;
    }

    private final ArrayList<Tag> tags = new ArrayList<>();
    private float tagsShown;
    private boolean tagsVisible;
    private ValueAnimator tagsAnimator;
    private ValueAnimator tagsPopAnimator;

    /**
     * One chip in the tag strip: an emoji icon when emojiId is non-zero, otherwise an open or
     * closed status toggle with a non-null closed value.
     */
    private static class Tag {
        long emojiId;
        Boolean closed;

        /**
         * Identity used for diffing: icon tags compare by emoji id and status tags by their closed
         * value.
         */
        boolean same(Tag o) {
            return emojiId == o.emojiId && Objects.equals(closed, o.closed);
        }
    }

    /**
     * Builds icon tags from the controller's top icons for this forum, skipping id 0, then adds
     * the Open and Closed tags. If no tags result while a filter is active, the filter is cleared
     * and the server search reset, so the list is never held by a filter the user cannot see. The
     * change is diffed only when the old and new lists are both non-empty and the strip is at
     * least partly shown; otherwise a plain refresh is used.
     */
    private void updateTags() {
        ArrayList<Long> ids = hasTags() ? MessagesController.getInstance(currentAccount).getTopicsController().getTopIcons(-dialogId) : null;
        ArrayList<Tag> result = new ArrayList<>();
        if (ids != null) {
            for (long id : ids) {
                if (id == 0) continue;
                Tag tag = new Tag();
                tag.emojiId = id;
                result.add(tag);
            }
        }
        if (hasTags()) {
            // Open comes before Closed because of this loop order, so the two always keep the same
            // relative positions.
            for (boolean closed : new boolean[] { false, true }) {
                Tag tag = new Tag();
                tag.closed = closed;
                result.add(tag);
            }
        }
        if (result.isEmpty() && isFiltered()) {
            chosenIcon = 0;
            chosenClosed = null;
            scheduleServerSearch(false);
        }
        // The copy is taken before clearing because the diff callback compares old positions
        // against new ones.
        final ArrayList<Tag> before = new ArrayList<>(tags);
        tags.clear();
        tags.addAll(result);
        if (before.isEmpty() || result.isEmpty() || tagsShown <= 0) {
            tagsAdapter.notifyDataSetChanged();
        } else {
            DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getOldListSize() { return before.size(); }
                @Override
                public int getNewListSize() { return result.size(); }
                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                    return before.get(oldItemPosition).same(result.get(newItemPosition));
                }
                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    // Contents always count as equal, so only inserts, removals and moves animate
                    // and matching chips are simply rebound.
                    return true;
                }
            }).dispatchUpdatesTo(tagsAdapter);
        }
        setTagsShown(!tags.isEmpty());
    }

    /**
     * Animates tagsShown from its current value, so reversing in mid-animation continues smoothly
     * instead of jumping. The end listener clears the field only when it still holds this
     * animator, because cancelling an older animator also fires onAnimationEnd.
     */
    private void setTagsShown(boolean shown) {
        if (tagsVisible == shown) return;
        tagsVisible = shown;
        if (tagsAnimator != null) {
            tagsAnimator.cancel();
            tagsAnimator = null;
        }
        tagsAnimator = ValueAnimator.ofFloat(tagsShown, shown ? 1f : 0f);
        tagsAnimator.addUpdateListener(anim -> applyTagsShown((float) anim.getAnimatedValue()));
        tagsAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                if (tagsAnimator == animator) {
                    tagsAnimator = null;
                }
            }
        });
        tagsAnimator.setDuration(320);
        tagsAnimator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        tagsAnimator.start();
    }

    /**
     * Slides the strip up to 8dp while fading it and pushes the list and the top fade down by the
     * strip's height. At shown 0.5 the list's top margin is status bar + 100dp + 18dp. The strip
     * becomes GONE exactly at 0, so when hidden it takes no touches.
     */
    private void applyTagsShown(float shown) {
        tagsShown = shown;
        tagsView.setVisibility(shown > 0 ? VISIBLE : GONE);
        tagsView.setAlpha(shown);
        tagsView.setTranslationY(-dp(8) * (1f - shown));
        // Chips scale and fade together with the strip, so during the show animation they grow
        // from 60% size.
        applyTagsPop(shown);
        final int top = AndroidUtilities.statusBarHeight + dp(48 + 52) + (int) (dp(TAGS_HEIGHT) * shown);
        ((LayoutParams) listView.getLayoutParams()).topMargin = top;
        if (topFade != null) {
            ((LayoutParams) topFade.getLayoutParams()).topMargin = top;
        }
        panel.requestLayout();
    }

    /**
     * Affects only the chips currently laid out. At t 0 each chip is at 60% scale and invisible;
     * at t 0.5 it is at 80% scale and half transparent.
     */
    private void applyTagsPop(float t) {
        for (int i = 0, n = tagsView.getChildCount(); i < n; i++) {
            View child = tagsView.getChildAt(i);

            float scale = AndroidUtilities.lerp(.6f, 1f, t);
            child.setScaleX(scale);
            child.setScaleY(scale);

            child.setAlpha(t);
        }
    }

    /**
     * Replays the chip pop each time the panel opens. Any running pop is cancelled first.
     */
    private void animateTagsPop() {
        if (tagsPopAnimator != null) {
            tagsPopAnimator.cancel();
        }
        // Skipped when the strip is hidden, or while tagsAnimator still runs, because
        // applyTagsShown already drives the chips in that case.
        if (!tagsVisible || tagsAnimator != null) return;
        applyTagsPop(0f);
        tagsPopAnimator = ValueAnimator.ofFloat(0f, 1f);
        tagsPopAnimator.addUpdateListener(anim -> applyTagsPop((float) anim.getAnimatedValue()));
        tagsPopAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                if (tagsPopAnimator == animator) {
                    tagsPopAnimator = null;
                }
                // Forcing full scale at the end makes sure chips bound during the pop are not left
                // small or faded.
                applyTagsPop(1f);
            }
        });
        tagsPopAnimator.setDuration(320);
        tagsPopAnimator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        tagsPopAnimator.start();
    }

    /**
     * A list entry holding a topic, a saved dialog, or neither; neither means the leading
     * all-messages row.
     */
    private class Item {
        TLRPC.TL_forumTopic topic;
        SavedMessagesController.SavedDialog savedDialog;

        /**
         * The all-messages row returns 0, which is what it uses for diff identity and for the
         * match against currentTopicId.
         */
        long getId() {
            if (savedDialog != null) return savedDialog.dialogId;
            return topic == null ? 0 : getTopicId(topic);
        }
    }

    private class Adapter extends RecyclerListView.SelectionAdapter {
        final ArrayList<Item> items = new ArrayList<>();
        /**
         * Query used by the previous rebuild; a different query forces a full refresh instead of
         * an animated diff.
         */
        private String lastQuery;

        /**
         * Rebuilds items from the controller caches on every call. The diff is animated only when
         * the query is unchanged, the panel is at least partly open and a previous list exists.
         * Typing, a closed panel and the first fill all use notifyDataSetChanged.
         */
        void update() {
            boolean animated = TextUtils.equals(lastQuery, query) && progress > 0 && !items.isEmpty();
            lastQuery = query;
            final ArrayList<Item> before = new ArrayList<>(items);
            items.clear();
            ArrayList<TLRPC.TL_forumTopic> topics = saved ? null : MessagesController.getInstance(currentAccount).getTopicsController().getTopics(-dialogId);
            // Tags are refreshed before matching because updateTags may clear a filter that no
            // longer has a chip, and matchesFilter must see that result.
            if (!saved) {
                updateTags();
            }
            // The all-messages row appears only with no search text and no filter, and always at
            // position 0.
            if (TextUtils.isEmpty(query) && !isFiltered()) {
                items.add(new Item());
            }
            if (saved) {
                for (SavedMessagesController.SavedDialog d : MessagesController.getInstance(currentAccount).getSavedMessagesController().allDialogs) {
                    Item item = new Item();
                    item.savedDialog = d;
                    if (matchesQuery(item)) {
                        items.add(item);
                    }
                }
            } else {
                // Ids of topics already added from the cache, so server results that repeat a
                // cached topic are skipped.
                HashSet<Long> ids = new HashSet<>();
                if (topics != null) {
                    for (TLRPC.TL_forumTopic topic : topics) {
                        Item item = new Item();
                        item.topic = topic;
                        if (matchesQuery(item) && matchesFilter(item)) {
                            items.add(item);
                            ids.add(item.getId());
                        }
                    }
                }
                // Server results follow the local matches and pass matchesFilter again; ids.add
                // returns false for a topic that is already listed, which keeps each id unique.
                if (isServerSearching()) {
                    for (TLRPC.TL_forumTopic topic : serverResults) {
                        Item item = new Item();
                        item.topic = topic;
                        if (matchesFilter(item) && ids.add(item.getId())) {
                            items.add(item);
                        }
                    }
                }
            }
            if (!animated) {
                notifyDataSetChanged();
            } else {
                // Captured before dispatching because inserts above the first row would otherwise
                // leave a list that was at the top scrolled below its new first items.
                final boolean wasAtTop = !listView.canScrollVertically(-1);
                DiffUtil.calculateDiff(new DiffUtil.Callback() {
                    @Override
                    public int getOldListSize() {
                        return before.size();
                    }
                    @Override
                    public int getNewListSize() {
                        return items.size();
                    }
                    @Override
                    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                        return before.get(oldItemPosition).getId() == items.get(newItemPosition).getId();
                    }
                    @Override
                    public boolean areContentsTheSame(int a, int b) {
                        // Every kept row reports changed contents so it is rebound with fresh
                        // text; change animations are off, so this causes no crossfade.
                        return false;
                    }
                }).dispatchUpdatesTo(this);
                if (wasAtTop) {
                    listView.scrollToPosition(0);
                }
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TopicRow row = new TopicRow(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerListView.Holder(row);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Item item = items.get(position);
            TopicRow row = (TopicRow) holder.itemView;
            // A divider is drawn under every row except the last.
            row.set(item, position < items.size() - 1);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public boolean isEnabled(@NonNull RecyclerView.ViewHolder holder) {
            return true;
        }
    }

    /**
     * Binds the shared tags list; each chip fills the strip's height and measures its own width.
     */
    private class TagsAdapter extends RecyclerListView.SelectionAdapter {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TagButton button = new TagButton(parent.getContext());
            button.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return new RecyclerListView.Holder(button);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((TagButton) holder.itemView).set(tags.get(position));
        }

        @Override
        public int getItemCount() {
            return tags.size();
        }

        @Override
        public boolean isEnabled(@NonNull RecyclerView.ViewHolder holder) {
            return true;
        }
    }

    /**
     * Chip drawn on its own canvas: a rounded pill whose color blends from the search background
     * to the reaction-button colors as chosenProgress goes from 0 to 1, holding either an emoji
     * icon or the Open or Closed label.
     */
    private class TagButton extends FrameLayout {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();

        private final BackupImageView iconView;
        private Tag tag;
        private String text;
        private boolean chosen;
        /**
         * Animates between 0 and 1 over 260ms, driven by the set call in onDraw.
         */
        private final AnimatedFloat chosenProgress = new AnimatedFloat(this, 0, 260, CubicBezierInterpolator.EASE_OUT_QUINT);
        private AnimatedEmojiDrawable emojiDrawable;
        /**
         * Last tint applied to the emoji drawable, so a new color filter is created only when the
         * blended color changes.
         */
        private int emojiColor;

        TagButton(Context context) {
            super(context);
            setWillNotDraw(false);
            ScaleStateListAnimator.apply(this);

            iconView = new BackupImageView(context);
            addView(iconView, LayoutHelper.createFrame(20, 20, Gravity.LEFT | Gravity.CENTER_VERTICAL, 12, 0, 0, 0));
        }

        /**
         * Rebinding the same tag keeps the current icon drawable, so diff rebinds do not restart
         * or flicker the emoji. When the strip is fully shown and no pop is running, scale and
         * alpha are reset because a recycled view may still carry values from a pop.
         */
        void set(Tag tag) {
            final boolean same = this.tag != null && this.tag.same(tag);
            if (tagsShown >= 1 && tagsPopAnimator == null) {
                setScaleX(1f);
                setScaleY(1f);
                setAlpha(1f);
            }
            this.tag = tag;
            if (!same) {
                iconView.setAnimatedEmojiDrawable(null);
                emojiDrawable = null;
                emojiColor = 0;
                if (tag.emojiId != 0) {
                    text = null;
                    iconView.setVisibility(VISIBLE);
                    emojiDrawable = new AnimatedEmojiDrawable(3, currentAccount, tag.emojiId);
                    iconView.setAnimatedEmojiDrawable(emojiDrawable);
                } else {
                    // Status tags get a text label; the label is also the content description,
                    // which is null for icon tags.
                    text = LocaleController.getString(tag.closed ? R.string.TopicsFilterClosed : R.string.TopicsFilterOpen);
                    iconView.setVisibility(GONE);
                }
                setContentDescription(text);
            }
            updateChosen(same);
            requestLayout();
            invalidate();
        }

        /**
         * Recomputes whether this chip's tag matches the current filter. Icon tags compare emoji
         * ids; status tags compare their closed value, which is never null for them. With
         * skipAnimation false, chosenProgress gets the target with the true flag; with it true,
         * only onDraw's set call moves chosenProgress toward the new state.
         */
        void updateChosen(boolean skipAnimation) {
            boolean isChosen = tag != null && (tag.emojiId != 0 ? tag.emojiId == chosenIcon : tag.closed.equals(chosenClosed));
            chosen = isChosen;
            if (!skipAnimation) {
                chosenProgress.set(isChosen ? 1f : 0f, true);
            }
            invalidate();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Icon chips are a fixed 44dp wide. Text chips are the label width rounded up plus
            // 15dp on each side, so a label measuring 40.2px gets 41px + 30dp.
            final int width = text == null ? dp(44) : dp(15) + (int) Math.ceil(tagTextPaint.measureText(text)) + dp(15);
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            final float v = chosenProgress.set(chosen ? 1f : 0f);
            int backgroundColor = getThemedColor(Theme.key_dialogSearchBackground);
            int chosenBackgroundColor = getThemedColor(Theme.key_chat_inReactionButtonBackground);
            // The pill is 28dp tall, centered vertically and inset 3dp from each side, which
            // leaves a 6dp gap between neighboring chips.
            rect.set(dp(3), (getHeight() - dp(28)) / 2f, getWidth() - dp(3), (getHeight() + dp(28)) / 2f);
            paint.setColor(ColorUtils.blendARGB(backgroundColor, chosenBackgroundColor, v));
            canvas.drawRoundRect(rect, dp(10), dp(10), paint);

            int textColor = getThemedColor(Theme.key_windowBackgroundWhiteBlackText);
            int chosenTextColor = getThemedColor(Theme.key_chat_inReactionButtonTextSelected);
            final int fgColor = ColorUtils.blendARGB(textColor, chosenTextColor, v);
            if (emojiDrawable != null && emojiColor != fgColor) {
                emojiColor = fgColor;
                emojiDrawable.setColorFilter(new PorterDuffColorFilter(fgColor, PorterDuff.Mode.SRC_IN));
                iconView.invalidate();
            }

            if (text != null) {
                tagTextPaint.setColor(fgColor);
                // The baseline sits at the pill's center minus half of descent plus ascent; ascent
                // is negative, so this centers the glyphs vertically.
                canvas.drawText(text, dp(15), rect.centerY() - (tagTextPaint.descent() + tagTextPaint.ascent()) / 2f, tagTextPaint);
            }
        }
    }

    /**
     * Reads the chat to decide mono and saved. It then builds the header, search field, list, tag
     * strip, fades and, when topics can be created, the New Topic island, all inside panel. It
     * ends with setProgress(0), so the panel starts off-screen and the view GONE.
     */
    public TopicsSidePanel(Context context, int currentAccount, long dialogId, Theme.ResourcesProvider resourcesProvider, Delegate delegate) {
        super(context);

        titlePaint.setTextSize(dp(16));
        titlePaint.setTypeface(AndroidUtilities.bold());
        timePaint.setTextSize(dp(13));
        previewPaint.setTextSize(dp(15));
        counterPaint.setTextSize(dp(12));
        counterPaint.setTypeface(AndroidUtilities.bold());

        this.currentAccount = currentAccount;
        this.dialogId = dialogId;
        this.resourcesProvider = resourcesProvider;
        this.delegate = delegate;

        TLRPC.Chat chat = MessagesController.getInstance(currentAccount).getChat(-dialogId);
        mono = ChatObject.isMonoForum(chat);
        saved = dialogId == UserConfig.getInstance(currentAccount).getClientUserId();

        setWillNotDraw(false);

        panel = new FrameLayout(context) {
            @Override
            protected void dispatchDraw(Canvas canvas) {
                super.dispatchDraw(canvas);
            }
        };
        // Elevation gives the panel a shadow over the dimmed content beside it.
        panel.setElevation(dp(9));
        // The outline reaches PANEL_RADIUS past the right edge, so after clipping only the left
        // corners look rounded and the right side is cut straight by the view bounds.
        panel.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth() + dp(PANEL_RADIUS), view.getHeight(), dp(PANEL_RADIUS));
            }
        });
        panel.setClipToOutline(true);
        // Touches on empty parts of the panel are consumed here, so they never fall through to
        // this view's onTouchEvent unless a drag was intercepted.
        panel.setOnTouchListener((v, event) -> true);
        addView(panel, LayoutHelper.createFrame(PANEL_WIDTH, LayoutHelper.MATCH_PARENT, Gravity.RIGHT | Gravity.TOP));

        int headerTop = AndroidUtilities.statusBarHeight;
        MessagesController messagesController = MessagesController.getInstance(currentAccount);
        BackupImageView avatarView = new BackupImageView(context);
        avatarView.setRoundRadius(dp(20));
        AvatarDrawable avatarDrawable = new AvatarDrawable();
        String headerTitle = "";
        String headerSubtitle;
        if (saved) {
            avatarDrawable.setAvatarType(AvatarDrawable.AVATAR_TYPE_SAVED);
            avatarDrawable.setScaleSize(.75f);
            avatarView.setImageDrawable(avatarDrawable);
            headerTitle = LocaleController.getString(R.string.SavedMessages);
            headerSubtitle = LocaleController.formatPluralString("Chats", messagesController.getSavedMessagesController().allDialogs.size());
        } else if (mono) {
            // A monoforum takes its avatar and title from the linked main chat, and falls back to
            // the monoforum chat itself when that one is not cached.
            final TLRPC.Chat mainChat = chat != null ? messagesController.getChat(chat.linked_monoforum_id) : null;
            final TLRPC.Chat dmChat = mainChat != null ? mainChat : chat;
            if (dmChat != null) {
                avatarDrawable.setInfo(currentAccount, dmChat);
                avatarView.setForUserOrChat(dmChat, avatarDrawable);
                headerTitle = dmChat.title;
            }
            headerSubtitle = LocaleController.getString(R.string.TopicsPanelDirectMessages);
        } else {
            if (chat != null) {
                avatarDrawable.setInfo(currentAccount, chat);
                avatarView.setForUserOrChat(chat, avatarDrawable);
                headerTitle = chat.title;
                TLRPC.ChatFull chatFull = messagesController.getChatFull(chat.id);
                // Prefers the full-info participant count when it is positive, otherwise the basic
                // chat count; a count of 0 shows the generic Topics subtitle.
                int persons = chatFull != null && chatFull.participants_count > 0 ? chatFull.participants_count : chat.participants_count;
                headerSubtitle = persons > 0 ? LocaleController.formatPluralStringComma("Members", persons) : LocaleController.getString(R.string.Topics);
            } else {
                // With no cached chat, dialogId is looked up as a user id.
                TLRPC.User user = messagesController.getUser(dialogId);
                if (user != null) {
                    avatarDrawable.setInfo(currentAccount, user);
                    avatarView.setForUserOrChat(user, avatarDrawable);
                    headerTitle = UserObject.getUserName(user);
                }
                headerSubtitle = LocaleController.getString(R.string.Topics);
            }
        }

        // While pressed, the header draws itself scaled around its center by the bounce factor.
        FrameLayout header = new FrameLayout(context) {
            private final ButtonBounce bounce = new ButtonBounce(this);
            @Override
            public void setPressed(boolean pressed) {
                super.setPressed(pressed);
                bounce.setPressed(pressed);
            }
            @Override
            public void draw(Canvas canvas) {
                float scale = bounce.getScale(0.03f);
                canvas.save();
                canvas.scale(scale, scale, getWidth() / 2f, getHeight() / 2f);
                super.draw(canvas);
                canvas.restore();
            }
        };
        header.setBackground(Theme.createRadSelectorDrawable(Theme.multAlpha(getThemedColor(Theme.key_windowBackgroundWhiteBlackText), .06f), PANEL_RADIUS, PANEL_RADIUS));
        header.setOnClickListener(v -> {
            if (delegate != null) {
                delegate.onOpenProfile();
            }
        });
        // The 52dp right margin leaves room for the 40dp menu button and its 8dp margin.
        panel.addView(header, LayoutHelper.createFrameMarginPx(LayoutHelper.MATCH_PARENT, 48, Gravity.LEFT | Gravity.TOP, dp(6), headerTop - dp(1), dp(52), 0));

        header.addView(avatarView, LayoutHelper.createFrameMarginPx(40, 40, Gravity.LEFT | Gravity.TOP, dp(6), dp(4), 0, 0));

        ImageView menuButton = new ImageView(context);
        menuButton.setScaleType(ImageView.ScaleType.CENTER);
        menuButton.setImageResource(R.drawable.ic_ab_other);
        menuButton.setColorFilter(new PorterDuffColorFilter(getThemedColor(Theme.key_windowBackgroundWhiteBlackText), PorterDuff.Mode.SRC_IN));
        menuButton.setBackground(Theme.createSelectorDrawable(Theme.multAlpha(getThemedColor(Theme.key_windowBackgroundWhiteBlackText), .06f), Theme.RIPPLE_MASK_CIRCLE_20DP));
        menuButton.setContentDescription(LocaleController.getString(R.string.AccDescrMoreOptions));
        menuButton.setOnClickListener(v -> {
            if (delegate != null) {
                delegate.onOpenMenu(v);
            }
        });
        panel.addView(menuButton, LayoutHelper.createFrameMarginPx(40, 40, Gravity.RIGHT | Gravity.TOP, 0, headerTop + dp(3), dp(8), 0));
        this.menuButton = menuButton;

        TextView titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        titleView.setTypeface(AndroidUtilities.bold());
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        titleView.setText(headerTitle);
        titleView.setIncludeFontPadding(false);
        header.addView(titleView, LayoutHelper.createFrameMarginPx(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP, dp(58), dp(7), dp(6), 0));

        TextView subtitleView = new TextView(context);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        subtitleView.setSingleLine();
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        subtitleView.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteGrayText));
        subtitleView.setText(headerSubtitle);
        subtitleView.setIncludeFontPadding(false);
        header.addView(subtitleView, LayoutHelper.createFrameMarginPx(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP, dp(58), dp(26), dp(6), 0));

        FrameLayout searchContainer = new FrameLayout(context);
        final int pad = dp(4);
        searchContainer.setPadding(pad, pad, pad, pad);
        searchContainer.setBackground(new Drawable() {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final RectF rect = new RectF();
            @Override
            public void draw(@NonNull Canvas canvas) {
                rect.set(getBounds());
                rect.inset(pad, pad);
                float r = rect.height() / 2f;
                paint.setColor(getThemedColor(Theme.key_dialogSearchBackground));
                canvas.drawRoundRect(rect, r, r, paint);
            }

            @Override
            public void setAlpha(int alpha) {}
            @Override
            public void setColorFilter(@Nullable ColorFilter colorFilter) {}
            @Override
            public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        });

        ImageView searchIcon = new ImageView(context);
        searchIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        searchIcon.setImageResource(R.drawable.outline_header_search);
        searchIcon.setColorFilter(new PorterDuffColorFilter(getThemedColor(Theme.key_windowBackgroundWhiteGrayText), PorterDuff.Mode.SRC_IN));
        searchContainer.addView(searchIcon, LayoutHelper.createFrame(20, 20, Gravity.LEFT | Gravity.CENTER_VERTICAL, 14, 0, 0, 0));

        searchField = new EditText(context);
        searchField.setBackground(null);
        searchField.setPadding(0, 0, 0, 0);
        searchField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        searchField.setSingleLine();
        searchField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
        searchField.setHint(LocaleController.getString(R.string.Search));
        searchField.setHintTextColor(getThemedColor(Theme.key_windowBackgroundWhiteGrayText));
        searchField.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Normalizing once here lets title and username matching be a plain contains on
                // lowercase strings; dropping a leading @ lets a query like @name match usernames.
                query = editable.toString().trim().toLowerCase();
                if (query.startsWith("@")) {
                    query = query.substring(1);
                }
                // The server search is reset and debounced by 350ms, while update rebuilds the
                // local matches at once.
                scheduleServerSearch(true);
                update();
            }
        });
        searchContainer.addView(searchField, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.FILL, 48, 0, 12, 0));

        // Margins subtract pad because the container's background draws its pill inset by pad
        // inside its bounds.
        panel.addView(searchContainer, LayoutHelper.createFrameMarginPx(LayoutHelper.MATCH_PARENT, 48, Gravity.LEFT | Gravity.TOP, dp(12) - pad, headerTop + dp(56) - pad, dp(8) - pad, 0));

        listView = new RecyclerListView(context, resourcesProvider);
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.setPadding(0, dp(4), 0, dp(8));
        listView.setClipToPadding(false);
        listView.setVerticalScrollBarEnabled(false);
        // Change animations are off because the diff reports every kept row as changed; only
        // moves, adds and removes animate.
        DefaultItemAnimator animator = new DefaultItemAnimator();
        animator.setSupportsChangeAnimations(false);
        animator.setDelayAnimations(false);
        animator.setMoveInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        animator.setDurations(350);
        animator.setRemoveDuration(160);
        listView.setItemAnimator(animator);
        listView.setSelectorRadius(dp(16));
        listView.setSelectorDrawableColor(Theme.multAlpha(getThemedColor(Theme.key_windowBackgroundWhiteBlackText), .06f));
        adapter = new Adapter();
        listView.setAdapter(adapter);
        // Reports the tapped id, then clears the filters and the search so the next opening starts
        // unfiltered. Clearing the text fires afterTextChanged, which reschedules the search and
        // updates. Only when the text was already empty is the filter reset done directly here.
        listView.setOnItemClickListener((view, position) -> {
            Item item = adapter.items.get(position);
            if (delegate != null) {
                delegate.onTopicSelected(item.getId());
            }
            boolean hadFilter = isFiltered();
            chosenIcon = 0;
            chosenClosed = null;
            if (searchField.length() > 0) {
                searchField.setText("");
            } else if (hadFilter) {
                scheduleServerSearch(false);
                update();
            }
            searchField.clearFocus();
            close();
        });
        listView.setOnItemLongClickListener((view, position) -> {
            Item item = adapter.items.get(position);
            return item.topic != null && delegate != null && delegate.onTopicLongClick(item.topic, view);
        });
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Starting a drag hides the keyboard and removes focus from the search field.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING && searchField.hasFocus()) {
                    AndroidUtilities.hideKeyboard(searchField);
                    searchField.clearFocus();
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                updateFades();
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager == null) return;
                // Within 3 rows of the end, the next page is requested from whichever source feeds
                // the list: server search, saved dialogs or the forum topics.
                if (layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 3) {
                    if (isServerSearching()) {
                        loadServerSearch();
                    } else if (saved) {
                        MessagesController.getInstance(currentAccount).getSavedMessagesController().loadDialogs(false);
                    } else {
                        TopicsController controller = MessagesController.getInstance(currentAccount).getTopicsController();
                        if (!controller.endIsReached(-dialogId)) {
                            controller.loadTopics(-dialogId);
                        }
                    }
                }
            }
        });
        panel.addView(listView, LayoutHelper.createFrameMarginPx(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.FILL, dp(8), headerTop + dp(100), dp(8), 0));

        // The selector color is 0, so tapping shows no selector highlight; chips draw their own
        // chosen state.
        tagsView = new RecyclerListView(context, resourcesProvider) {
            @Override
            public Integer getSelectorColor(int position) {
                return 0;
            }
        };
        tagsView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        tagsView.setPadding(dp(9), 0, dp(9), 0);
        tagsView.setClipToPadding(false);
        tagsView.setHorizontalScrollBarEnabled(false);
        tagsView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        final DefaultItemAnimator tagsAnimator = new DefaultItemAnimator();
        tagsAnimator.setSupportsChangeAnimations(false);
        tagsAnimator.setDelayAnimations(false);
        tagsAnimator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        tagsAnimator.setDurations(320);
        tagsView.setItemAnimator(tagsAnimator);
        tagsAdapter = new TagsAdapter();
        tagsView.setAdapter(tagsAdapter);
        // A tap toggles that chip's filter: tapping the chosen icon again clears it, and status
        // tags switch between the tapped value and null. An icon filter and a status filter can be
        // active together.
        tagsView.setOnItemClickListener((view, position) -> {
            if (position < 0 || position >= tags.size()) return;
            Tag tag = tags.get(position);
            if (tag.emojiId != 0) {
                chosenIcon = chosenIcon == tag.emojiId ? 0 : tag.emojiId;
            } else {
                chosenClosed = tag.closed.equals(chosenClosed) ? null : tag.closed;
            }
            // Chips on screen update in place with skipAnimation true instead of being rebound.
            AndroidUtilities.forEachViews(tagsView, child -> {
                if (child instanceof TagButton) {
                    ((TagButton) child).updateChosen(true);
                }
            });
            scheduleServerSearch(false);
            update();
        });
        // The strip starts hidden; applyTagsShown makes it visible once there are tags.
        tagsView.setVisibility(GONE);
        panel.addView(tagsView, LayoutHelper.createFrameMarginPx(LayoutHelper.MATCH_PARENT, TAGS_HEIGHT, Gravity.LEFT | Gravity.TOP, 0, headerTop + dp(100), 0, 0));

        final int backgroundColor = getThemedColor(Theme.key_windowBackgroundWhite);
        View topFade = new View(context);
        topFade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { backgroundColor, ColorUtils.setAlphaComponent(backgroundColor, 0) }));
        panel.addView(topFade, LayoutHelper.createFrameMarginPx(LayoutHelper.MATCH_PARENT, 16, Gravity.LEFT | Gravity.TOP, 0, headerTop + dp(100), 0, 0));

        bottomFade = new View(context);
        bottomFade.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { backgroundColor, ColorUtils.setAlphaComponent(backgroundColor, 0) }));
        panel.addView(bottomFade, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 24, Gravity.FILL_HORIZONTAL | Gravity.BOTTOM));
        this.topFade = topFade;
        updateFades();

        TLRPC.User bot = dialogId > 0 ? MessagesController.getInstance(currentAccount).getUser(dialogId) : null;
        // The island is built only outside monoforums and Saved Messages, when the user can create
        // topics in the chat or the dialog is a bot with editable topics. It then lasts for the
        // panel's lifetime.
        if (!mono && !saved && (chat != null && ChatObject.canCreateTopic(chat) || UserObject.isBotForumWithEditableTopics(bot))) {
            FrameLayout newTopicContainer = new FrameLayout(context);
            GradientDrawable newTopicBackground = new GradientDrawable();
            newTopicBackground.setCornerRadius(dp(25));
            newTopicBackground.setColor(ColorUtils.setAlphaComponent(backgroundColor, 224));
            newTopicContainer.setBackground(newTopicBackground);
            newTopicContainer.setElevation(dp(2));
            newTopicContainer.setPadding(dp(3), dp(3), dp(3), dp(3));

            TextView newTopicButton = new TextView(context);
            newTopicButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            newTopicButton.setTypeface(AndroidUtilities.bold());
            newTopicButton.setTextColor(getThemedColor(Theme.key_featuredStickers_buttonText));
            newTopicButton.setText(LocaleController.getString(R.string.NewTopic));
            newTopicButton.setGravity(Gravity.CENTER);
            newTopicButton.setPadding(dp(20), 0, dp(22), 0);
            newTopicButton.setCompoundDrawablePadding(dp(8));
            Drawable plus = ContextCompat.getDrawable(context, R.drawable.filled_topic_new_24).mutate();
            plus.setColorFilter(new PorterDuffColorFilter(getThemedColor(Theme.key_featuredStickers_buttonText), PorterDuff.Mode.SRC_IN));
            newTopicButton.setCompoundDrawablesWithIntrinsicBounds(plus, null, null, null);
            newTopicButton.setBackground(Theme.createRoundRectDrawable(dp(22), getThemedColor(Theme.key_featuredStickers_addButton)));
            ScaleStateListAnimator.apply(newTopicButton);
            // Closes first, then notifies the host to start a new topic.
            newTopicButton.setOnClickListener(v -> {
                close();
                if (delegate != null) {
                    delegate.onNewTopic();
                }
            });
            newTopicContainer.addView(newTopicButton, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 44));

            panel.addView(newTopicContainer, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 50, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0, 0, 8));
            newTopicIsland = newTopicContainer;
        }

        panel.setBackgroundColor(getThemedColor(Theme.key_windowBackgroundWhite));

        setProgress(0f);
    }

    /**
     * In a monoforum each topic stands for a peer, so its id is that peer's dialog id taken from
     * from_id; otherwise it is the topic id.
     */
    private long getTopicId(TLRPC.TL_forumTopic topic) {
        return mono ? DialogObject.getPeerDialogId(topic.from_id) : topic.id;
    }

    /**
     * The user's own id maps to My Notes. Other positive ids are users and negative ids are chats;
     * an uncached chat yields an empty title.
     */
    private CharSequence getSavedDialogTitle(long dialogId) {
        MessagesController messagesController = MessagesController.getInstance(currentAccount);
        if (dialogId == UserConfig.getInstance(currentAccount).getClientUserId()) {
            return LocaleController.getString(R.string.MyNotes);
        } else if (dialogId == 2666000L) { // anonymous forwards dialog
            return LocaleController.getString(R.string.AnonymousForward);
        } else if (dialogId >= 0) {
            return UserObject.getUserName(messagesController.getUser(dialogId));
        } else {
            TLRPC.Chat chat = messagesController.getChat(-dialogId);
            return chat != null ? chat.title : "";
        }
    }

    private int getThemedColor(int key) {
        return Theme.getColor(key, resourcesProvider);
    }

    public void setMenuAvailable(boolean available) {
        if (menuButton != null) {
            menuButton.setVisibility(available ? VISIBLE : GONE);
        }
    }

    /**
     * Rebinds all rows so the highlight moves; the id follows the same scheme as Item.getId.
     */
    public void setCurrentTopic(long topicId) {
        currentTopicId = topicId;
        adapter.notifyDataSetChanged();
    }

    public float getProgress() {
        return progress;
    }

    public boolean isOpen() {
        return progress > 0;
    }

    /**
     * True while open or while a finger is down, so the host can tell when this view owns the
     * gesture.
     */
    public boolean holdsGesture() {
        return isOpen() || touching;
    }

    /**
     * Records whether a finger is down around normal dispatch. When the gesture ends, visibility
     * is settled, so a drag that finished at progress 0 leaves the view GONE.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
        }
        boolean result = super.dispatchTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
            setVisibility(isOpen() ? VISIBLE : GONE);
        }
        return result;
    }

    /**
     * The one place where progress takes effect. It clamps to the range 0 to 1, translates the
     * panel, toggles visibility and redraws the dim. At progress 0.25 with a 288dp panel, the
     * panel sits 216dp to the right. The chips pop only on the change from closed to open.
     */
    public void setProgress(float progress) {
        final boolean justOpened = this.progress <= 0 && progress > 0;
        this.progress = Utilities.clamp01(progress);
        if (justOpened && tagsView != null) {
            animateTagsPop();
        }
        panel.setTranslationX(getPanelWidth() * (1f - this.progress));
        setVisibility(isOpen() || touching ? VISIBLE : GONE);
        invalidate();
        if (delegate != null) {
            delegate.onProgressChanged(this.progress);
        }
    }

    /**
     * Rebuilds the list, which update skips while the view is hidden, then animates to fully open
     * at the default speed.
     */
    public void open() {
        adapter.update();
        animateTo(1f, 0f);
    }

    public void close() {
        animateTo(0f, 0f);
        AndroidUtilities.hideKeyboard(searchField);
    }

    /**
     * Chooses the end state after a drag. A fling faster than 300dp per second decides it:
     * leftward, negative velocity opens and rightward closes. Slower releases open past the
     * halfway point, so progress 0.6 released at 100px/s opens. The list is rebuilt only when
     * opening, and the keyboard is hidden only when closing.
     */
    public void settle(float velocity) {
        final boolean open = Math.abs(velocity) > dp(300) ? velocity < 0 : progress > .5f;
        if (open) {
            update();
        }
        animateTo(open ? 1f : 0f, velocity);
        if (!open) {
            AndroidUtilities.hideKeyboard(searchField);
        }
    }

    public void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    /**
     * When progress is already at the target, setProgress is still called so visibility and the
     * delegate are refreshed. For fast flings, duration is twice the time needed to cover the
     * remaining distance at that speed, clamped to 150–320ms: 400px at 4000px/s gives 200ms. Slow
     * or zero velocity uses 320ms.
     */
    private void animateTo(float progress, float velocity) {
        cancelAnimation();
        if (this.progress == progress) {
            setProgress(progress);
            return;
        }
        animator = ValueAnimator.ofFloat(this.progress, progress);
        animator.addUpdateListener(anim -> setProgress((float) anim.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // Clears the field only when it still holds this animator, because a cancelled
                // older animator also reports its end.
                if (TopicsSidePanel.this.animator == animator) {
                    TopicsSidePanel.this.animator = null;
                }
            }
        });
        float distance = Math.abs(progress - this.progress) * getPanelWidth();
        long duration = Math.abs(velocity) > dp(300) ? (long) Math.max(150, Math.min(320, distance / Math.abs(velocity) * 1000f * 2f)) : 320;
        animator.setDuration(duration);
        animator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        animator.start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Dim alpha scales with progress, so it is invisible when closed and at full strength when
        // open; it covers the whole view under the panel.
        dimPaint.setColor(Theme.multAlpha(0x29000000, progress));
        canvas.drawRect(0, 0, getWidth(), getHeight(), dimPaint);
        if (delegate != null && progress > 0) {
            delegate.drawOverDim(canvas);
        }
        super.dispatchDraw(canvas);
    }

    /**
     * Intercepts only a rightward drag past the touch slop that is at least 1.5 times more
     * horizontal than vertical, leaving taps and vertical list scrolling to the children. With a
     * 24px slop, dx 30 and dy 15 intercept, while dx 30 and dy 25 do not. A down event restarts
     * velocity tracking.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            dragging = false;
            tracking = true;
            dragStartProgress = progress;
            if (velocityTracker != null) {
                velocityTracker.recycle();
            }
            velocityTracker = VelocityTracker.obtain();
            velocityTracker.addMovement(event);
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && tracking) {
            if (velocityTracker != null) {
                velocityTracker.addMovement(event);
            }
            float dx = event.getX() - downX;
            float dy = event.getY() - downY;
            if (dx > ViewConfiguration.get(getContext()).getScaledTouchSlop() && Math.abs(dx) > Math.abs(dy) * 1.5f) {
                dragging = true;
                // Resetting downX makes progress start changing from the intercept point, without
                // a jump by the slop distance.
                downX = event.getX();
                return true;
            }
        }
        return false;
    }

    /**
     * When closed it returns false, so touches pass through to the views behind. A drag changes
     * progress by the horizontal distance divided by contentWidth: from progress 1, moving right
     * by half of contentWidth gives 0.5. Releasing a drag settles by x velocity, and a tap left of
     * the panel's visible edge closes it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (progress <= 0 && !dragging) return false;
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            dragging = false;
            dragStartProgress = progress;
        } else if (action == MotionEvent.ACTION_MOVE) {
            float dx = event.getX() - downX;
            if (!dragging && Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                dragging = true;
                downX = event.getX();
                dragStartProgress = progress;
            }
            if (dragging) {
                cancelAnimation();
                setProgress(dragStartProgress - (event.getX() - downX) / (float) contentWidth);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (dragging) {
                velocityTracker.computeCurrentVelocity(1000);
                settle(velocityTracker.getXVelocity());
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP && event.getX() < getWidth() - getPanelWidth() * progress) {
                close();
            }
            dragging = false;
            tracking = false;
            velocityTracker.recycle();
            // The tracker is recycled and cleared after every gesture; the next down event obtains
            // a new one.
            velocityTracker = null;
        }
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.topicsDidLoaded);
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.updateInterfaces);
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.savedMessagesDialogsUpdate);
        NotificationCenter.getGlobalInstance().addObserver(this, NotificationCenter.emojiLoaded);
        // Top icons are requested only for forums, so the tag strip can fill once they arrive.
        if (hasTags()) {
            MessagesController.getInstance(currentAccount).getTopicsController().loadTopIcons(-dialogId);
        }
        update();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.topicsDidLoaded);
        NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.updateInterfaces);
        NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.savedMessagesDialogsUpdate);
        NotificationCenter.getGlobalInstance().removeObserver(this, NotificationCenter.emojiLoaded);
        // Removes any pending scheduled search and cancels an in-flight request, so neither
        // outlives the detach.
        cancelServerSearch();
        // end() rather than cancel(), so a running slide jumps to its final progress and
        // visibility.
        if (animator != null) {
            animator.end();
        }
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.topicsDidLoaded) {
            long did = (long) args[0];
            // topicsDidLoaded carries the positive chat id, hence the comparison with -dialogId.
            if (did == -dialogId) {
                update();
            }
        } else if (id == NotificationCenter.updateInterfaces) {
            update();
        } else if (id == NotificationCenter.savedMessagesDialogsUpdate) {
            if (saved) {
                update();
            }
        } else if (id == NotificationCenter.emojiLoaded) {
            // Rows are invalidated so emoji replaced in cached text draw once their images arrive.
            AndroidUtilities.forEachViews(listView, View::invalidate);
        }
    }

    /**
     * Skips the rebuild while hidden and closed if the list already has rows; an empty list is
     * always filled. After a rebuild, a load-more check is posted to run after the list lays out.
     */
    private void update() {
        if (getVisibility() != VISIBLE && progress <= 0 && adapter.getItemCount() > 0) return;
        adapter.update();
        listView.post(this::checkLoadMore);
    }

    /**
     * Applies the same near-the-end paging rule as the scroll listener, covering lists too short
     * to scroll. It does nothing for Saved Messages or while closed.
     */
    private void checkLoadMore() {
        if (saved || progress <= 0) return;
        LinearLayoutManager layoutManager = (LinearLayoutManager) listView.getLayoutManager();
        if (layoutManager == null) return;
        if (layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 3) {
            if (isServerSearching()) {
                loadServerSearch();
            } else {
                TopicsController controller = MessagesController.getInstance(currentAccount).getTopicsController();
                if (!controller.endIsReached(-dialogId)) {
                    controller.loadTopics(-dialogId);
                }
            }
        }
    }

    /**
     * Only saved dialogs and monoforum topics have a peer; ordinary topics return null, so their
     * own title is used for display and matching.
     */
    private TLObject getItemPeer(Item item) {
        MessagesController messagesController = MessagesController.getInstance(currentAccount);
        long peerId;
        if (item.savedDialog != null) {
            peerId = item.savedDialog.dialogId;
        } else if (item.topic != null && mono) {
            peerId = DialogObject.getPeerDialogId(item.topic.from_id);
        } else {
            return null;
        }
        // Non-negative ids are looked up as users and negative ids as chats.
        return peerId >= 0 ? messagesController.getUser(peerId) : messagesController.getChat(-peerId);
    }

    private String getItemTitle(Item item) {
        if (item.savedDialog != null) {
            CharSequence title = getSavedDialogTitle(item.savedDialog.dialogId);
            return title == null ? "" : title.toString();
        }
        TLObject peer = getItemPeer(item);
        if (peer instanceof TLRPC.User) {
            return UserObject.getUserName((TLRPC.User) peer);
        } else if (peer instanceof TLRPC.Chat) {
            return ((TLRPC.Chat) peer).title;
        }
        // With no peer and no topic title, the result is an empty string, so matching never sees
        // null.
        return item.topic != null && item.topic.title != null ? item.topic.title : "";
    }

    private String getItemUsername(Item item) {
        TLObject peer = getItemPeer(item);
        if (peer instanceof TLRPC.User) {
            return UserObject.getPublicUsername((TLRPC.User) peer);
        } else if (peer instanceof TLRPC.Chat) {
            return ChatObject.getPublicUsername((TLRPC.Chat) peer);
        }
        return null;
    }

    private boolean titleMatches(Item item) {
        return getItemTitle(item).toLowerCase().contains(query);
    }

    private boolean usernameMatches(Item item) {
        String username = getItemUsername(item);
        return username != null && username.toLowerCase().contains(query);
    }

    /**
     * An empty query matches everything; otherwise either the display title or the public username
     * must contain it.
     */
    private boolean matchesQuery(Item item) {
        return TextUtils.isEmpty(query) || titleMatches(item) || usernameMatches(item);
    }

    /**
     * Server search runs only for ordinary forums, and only with search text or an active filter.
     */
    private boolean isServerSearching() {
        return !saved && !mono && (!TextUtils.isEmpty(query) || isFiltered());
    }

    private void cancelServerSearch() {
        if (serverSearch != null) {
            AndroidUtilities.cancelRunOnUIThread(serverSearch);
            serverSearch = null;
        }
        if (serverSearchReqId != 0) {
            ConnectionsManager.getInstance(currentAccount).cancelRequest(serverSearchReqId, true);
            serverSearchReqId = 0;
        }
    }

    /**
     * Drops earlier results and paging state first, so stale results disappear even when search
     * turns inactive. Typing uses a 350ms debounce; filter changes post with no delay.
     */
    private void scheduleServerSearch(boolean delay) {
        cancelServerSearch();
        serverResults.clear();
        serverOffset = null;
        serverEnd = false;
        if (!isServerSearching()) return;
        AndroidUtilities.runOnUIThread(serverSearch = () -> {
            serverSearch = null;
            loadServerSearch();
        }, delay ? 350 : 0);
    }

    /**
     * Loads one page of 50 results. It returns early while a scheduled run is pending, while a
     * request is in flight, once paging has ended, or when search is inactive.
     */
    private void loadServerSearch() {
        if (serverSearch != null || serverSearchReqId != 0 || serverEnd || !isServerSearching()) return;
        // Query and filters are captured so a response that arrives after they changed can be
        // recognized and dropped.
        final String query = this.query;
        final long icon = chosenIcon;
        final Boolean closed = chosenClosed;
        serverSearchReqId = MessagesController.getInstance(currentAccount).getTopicsController().searchTopics(-dialogId, query, icon, closed, serverOffset, 50, (results, offset, count) -> {
            serverSearchReqId = 0;
            if (!query.equals(this.query) || icon != chosenIcon || !Objects.equals(closed, chosenClosed)) return;
            serverResults.addAll(results);
            serverOffset = offset;
            // Paging ends when the server returns no next offset, or when the collected results
            // reach the reported total, such as 100 results out of 100.
            serverEnd = offset == null || serverResults.size() >= count;
            update();
        });
    }

    /**
     * Builds single-line preview text from the caption when present, else from the message text,
     * with newlines turned into spaces. When requested, incoming messages get the sender's first
     * name or chat title in front. Emoji are replaced using the preview paint's metrics before the
     * result is cached.
     */
    private CharSequence getPreview(TLRPC.Message message, boolean showFromName) {
        if (message == null) return "";

        // Multiplication and shift bind tighter than XOR, so the key is (dialog_id * 31) XOR (id
        // << 1) XOR (edit_date << 32) XOR the flag bit.
        final long key = message.dialog_id * 31 ^ (long) message.id << 1 ^ (long) message.edit_date << 32 ^ (showFromName ? 1 : 0);
        boolean cache = true;
        CharSequence p = previews.get(key);
        if (p != null) return p;

        MessageObject object = new MessageObject(currentAccount, message, false, false);
        CharSequence text = object.caption != null ? object.caption : object.messageText;
        p = text == null ? "" : text.toString().replace('\n', ' ');

        if (showFromName && !object.isOut()) {
            long fromId = MessageObject.getFromChatId(message);
            String name = null;
            if (fromId > 0) {
                TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(fromId);
                if (user != null) {
                    name = UserObject.getFirstName(user);
                } else {
                    cache = false;
                }
            } else if (fromId < 0 && fromId != dialogId) {
                TLRPC.Chat chat = MessagesController.getInstance(currentAccount).getChat(-fromId);
                if (chat != null) {
                    name = chat.title;
                } else {
                    cache = false;
                }
            }
            if (!TextUtils.isEmpty(name)) {
                p = TextUtils.concat(name, ": ", p);
            }
        }

        p = Emoji.replaceEmoji(p, previewPaint.getFontMetricsInt(), false);
        if (cache) {
            previews.put(key, p);
        }
        return p;
    }

    /**
     * A row laid out and drawn by hand. The icon view sits at the top left, the title and time
     * share a 20dp line starting 10dp down, and the preview and counter start at 34dp. As an
     * ItemOptions.ScrimView it can draw itself over a scrim with its own background.
     */
    private class TopicRow extends FrameLayout implements ItemOptions.ScrimView {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        private final BackupImageView iconView;

        private TLRPC.TL_forumTopic topic;
        private boolean divider;
        private boolean selected;
        private boolean muted;
        private boolean pinned;
        private Drawable muteDrawable;
        private Drawable pinDrawable;
        private StaticLayout titleLayout;
        private StaticLayout timeLayout;
        private StaticLayout previewLayout;
        private String counter;

        TopicRow(Context context) {
            super(context);
            setWillNotDraw(false);

            iconView = new BackupImageView(context);
            addView(iconView, LayoutHelper.createFrame(20, 20, Gravity.LEFT | Gravity.TOP, 12, 10, 0, 0));
        }

        /**
         * Resets the recycled icon view, then takes the name, top message, unread count, muted and
         * pinned flags from one of three sources: a saved dialog, the all-messages row, or a
         * topic. Text layouts are built here rather than in onDraw, using contentWidth and the
         * current query.
         */
        void set(Item item, boolean divider) {
            topic = item.topic;
            this.divider = divider;

            MessagesController messagesController = MessagesController.getInstance(currentAccount);

            // The image, animated emoji, scale, corner radius and tint are all cleared first,
            // because a recycled row may have shown a different kind of icon.
            iconView.setAnimatedEmojiDrawable(null);
            iconView.clearImage();
            iconView.setScaleX(1f);
            iconView.setScaleY(1f);
            iconView.setRoundRadius(0);

            int secondaryColor = getThemedColor(Theme.key_windowBackgroundWhiteGrayText);
            iconView.setColorFilter(null);

            CharSequence name;
            TLRPC.Message top = null;
            int unread = 0;
            if (item.savedDialog != null) {
                SavedMessagesController.SavedDialog savedDialog = item.savedDialog;
                name = getSavedDialogTitle(savedDialog.dialogId);
                top = savedDialog.message != null ? savedDialog.message.messageOwner : null;
                unread = (int) savedDialog.unreadCount;
                muted = false;
                pinned = savedDialog.pinned;
                AvatarDrawable avatarDrawable = new AvatarDrawable();
                iconView.setRoundRadius(dp(10));
                if (savedDialog.dialogId == UserConfig.getInstance(currentAccount).getClientUserId()) {
                    avatarDrawable.setAvatarType(22);
                    avatarDrawable.setScaleSize(.38f);
                    iconView.setImageDrawable(avatarDrawable);
                } else if (savedDialog.dialogId == 2666000L) { // anonymous forwards dialog
                    avatarDrawable.setAvatarType(21);
                    avatarDrawable.setScaleSize(.38f);
                    iconView.setImageDrawable(avatarDrawable);
                } else {
                    TLObject peer = savedDialog.dialogId > 0 ? messagesController.getUser(savedDialog.dialogId) : messagesController.getChat(-savedDialog.dialogId);
                    avatarDrawable.setInfo(currentAccount, peer);
                    iconView.setForUserOrChat(peer, avatarDrawable);
                }
            } else if (topic == null) {
                name = LocaleController.getString(R.string.TopicsPanelAllMessages);
                if (saved) {
                    AvatarDrawable avatarDrawable = new AvatarDrawable();
                    avatarDrawable.setAvatarType(AvatarDrawable.AVATAR_TYPE_SAVED);
                    avatarDrawable.setScaleSize(.38f);
                    iconView.setRoundRadius(dp(10));
                    iconView.setImageDrawable(avatarDrawable);
                } else {
                    iconView.setImageResource(R.drawable.other_chats);
                    iconView.setColorFilter(new PorterDuffColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN));
                }
                // The all-messages row takes its last message, unread count and mute state from
                // the dialog-wide caches.
                ArrayList<MessageObject> last = messagesController.dialogMessage.get(dialogId);
                top = last == null || last.isEmpty() ? null : last.get(0).messageOwner;
                TLRPC.Dialog d = messagesController.dialogs_dict.get(dialogId);
                unread = d == null ? 0 : d.unread_count;
                muted = messagesController.isDialogMuted(dialogId, 0);
                pinned = false;
            } else {
                name = topic.title;
                top = topic.topMessage;
                unread = topic.unread_count;
                muted = messagesController.isDialogMuted(dialogId, topic.id);
                pinned = topic.pinned;
                // Monoforum rows show the peer's avatar and name in place of the topic title.
                if (mono) {
                    long peerId = DialogObject.getPeerDialogId(topic.from_id);
                    TLObject peer = peerId > 0 ? messagesController.getUser(peerId) : messagesController.getChat(-peerId);
                    AvatarDrawable avatarDrawable = new AvatarDrawable();
                    avatarDrawable.setInfo(currentAccount, peer);
                    iconView.setRoundRadius(dp(10));
                    iconView.setForUserOrChat(peer, avatarDrawable);
                    if (peer instanceof TLRPC.User) {
                        name = UserObject.getUserName((TLRPC.User) peer);
                    } else if (peer instanceof TLRPC.Chat) {
                        name = ((TLRPC.Chat) peer).title;
                    }
                } else if (topic.id == 1) {
                    iconView.setImageResource(R.drawable.msg_filled_general);
                    iconView.setColorFilter(new PorterDuffColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN));
                } else if (topic.icon_emoji_id != 0) {
                    iconView.setAnimatedEmojiDrawable(AnimatedEmojiDrawable.make(currentAccount, 3, topic.icon_emoji_id));
                } else {
                    iconView.setImageDrawable(ForumUtilities.createTopicDrawable(topic, false));
                }
            }

            selected = item.getId() == currentTopicId;
            // Counts above 999 are shown as 999+, and zero shows no counter.
            counter = unread > 0 ? (unread > 999 ? "999+" : String.valueOf(unread)) : null;

            titlePaint.setColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
            timePaint.setColor(secondaryColor);
            previewPaint.setColor(Theme.multAlpha(getThemedColor(Theme.key_windowBackgroundWhiteBlackText), .6f));

            // Row width is contentWidth minus the list's 8dp side margins, less the 12dp side
            // paddings used in onDraw: 16dp plus 24dp.
            int availableWidth = contentWidth - dp(12 + 28);
            String timeText = top != null ? LocaleController.stringForMessageListDate(top.date) : "";
            timeLayout = new StaticLayout(timeText, timePaint, (int) Math.ceil(timePaint.measureText(timeText)), Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
            // The title leaves 26dp for the icon column, the time width plus 6dp, and room for the
            // mute (18dp) and pin (19dp) icons. With contentWidth 288dp, a 40dp time and only
            // muted set: 248 - 26 - 40 - 6 - 18 = 158dp.
            int titleRightReserve = dp(26) + timeLayout.getWidth() + dp(6) + (muted ? dp(18) : 0) + (pinned ? dp(19) : 0);
            int titleWidth = availableWidth - titleRightReserve;
            CharSequence title = name == null ? "" : name.toString().replace('\n', ' ');
            // A sender name is added to the preview only in ordinary forums.
            CharSequence preview = getPreview(top, !mono && !saved);
            // A title match highlights the title; a match only in the username replaces the
            // preview with the highlighted @username.
            if (!TextUtils.isEmpty(query)) {
                if (titleMatches(item)) {
                    CharSequence highlight = AndroidUtilities.highlightText(title, query, resourcesProvider);
                    if (highlight != null) {
                        title = highlight;
                    }
                } else if (usernameMatches(item)) {
                    CharSequence highlight = AndroidUtilities.highlightText("@" + getItemUsername(item), query, resourcesProvider);
                    if (highlight != null) {
                        preview = highlight;
                    }
                }
            }
            title = TextUtils.ellipsize(Emoji.replaceEmoji(title, titlePaint.getFontMetricsInt(), false), titlePaint, Math.max(0, titleWidth), TextUtils.TruncateAt.END);
            // Width is kept at least 1px; ellipsize gets 0 when the reserved space exceeds what is
            // available.
            titleLayout = new StaticLayout(title, titlePaint, Math.max(1, titleWidth), Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
            // The preview narrows by the counter's text width plus 22dp, so text never runs under
            // the pill.
            int previewWidth = availableWidth - (counter != null ? (int) counterPaint.measureText(counter) + dp(22) : 0);
            // The preview wraps to at most 2 lines and ends with an ellipsis.
            previewLayout = StaticLayoutEx.createStaticLayout(preview, previewPaint, Math.max(1, previewWidth), Layout.Alignment.ALIGN_NORMAL, 1f, dp(1), false, TextUtils.TruncateAt.END, Math.max(1, previewWidth), 2);

            // The icons are loaded only the first time a bound item needs them and are then kept
            // on the row.
            if (muted && muteDrawable == null) {
                muteDrawable = ContextCompat.getDrawable(getContext(), R.drawable.list_mute).mutate();
            }
            if (pinned && pinDrawable == null) {
                pinDrawable = ContextCompat.getDrawable(getContext(), R.drawable.list_pin).mutate();
            }

            requestLayout();
            invalidate();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Height is 34dp for the title line, plus the preview height, plus bottom padding: 6dp
            // when the preview is taller than 24dp, else 10dp, and never below 48dp. A row with an
            // empty preview still gets the 48dp minimum.
            final int h = previewLayout != null && previewLayout.getText().length() > 0 ? previewLayout.getHeight() : 0;
            final int height = dp(34) + h + dp(h > dp(24) ? 6 : 10);
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Math.max(dp(48), height), MeasureSpec.EXACTLY));
        }

        /**
         * Paints a rounded opaque background first so the row reads clearly when drawn above a
         * scrim.
         */
        @Override
        public void drawScrim(Canvas canvas, float alpha) {
            paint.setColor(getThemedColor(Theme.key_windowBackgroundWhite));
            AndroidUtilities.rectTmp.set(0, 0, getWidth(), getHeight());
            canvas.drawRoundRect(AndroidUtilities.rectTmp, dp(16), dp(16), paint);
            draw(canvas);
        }

        /**
         * Invalidates only when translation switches between zero and non-zero, because onDraw
         * paints an opaque background exactly while the row is translated, hiding rows behind it
         * during item moves.
         */
        @Override
        public void setTranslationY(float translationY) {
            if ((getTranslationY() != 0) != (translationY != 0)) {
                invalidate();
            }
            super.setTranslationY(translationY);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (getTranslationY() != 0) {
                paint.setColor(getThemedColor(Theme.key_windowBackgroundWhite));
                canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            }
            if (selected) {
                paint.setColor(Theme.multAlpha(getThemedColor(Theme.key_windowBackgroundWhiteBlackText), .06f));
                AndroidUtilities.rectTmp.set(0, 0, getWidth(), getHeight());
                canvas.drawRoundRect(AndroidUtilities.rectTmp, dp(16), dp(16), paint);
            }

            int left = dp(12);
            int right = getWidth() - dp(12);

            if (titleLayout != null) {
                canvas.save();
                // Centers the title in a 20dp line starting 10dp down, offset 26dp to clear the
                // icon.
                canvas.translate(left + dp(26), dp(10) + (dp(20) - titleLayout.getHeight()) / 2f);
                titleLayout.draw(canvas);
                canvas.restore();
            }

            int iconRight = right;
            if (timeLayout != null) {
                float x = right - timeLayout.getWidth();
                canvas.save();
                canvas.translate(x, dp(10) + (dp(20) - timeLayout.getHeight()) / 2f);
                timeLayout.draw(canvas);
                canvas.restore();
                // Status icons are placed right to left: time first, then the pin, then the mute
                // icon, each 6dp apart.
                iconRight = (int) (x - dp(6));
            }

            int iconColor = getThemedColor(Theme.key_windowBackgroundWhiteGrayText);
            if (pinned && pinDrawable != null) {
                pinDrawable.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN));
                int size = dp(13);
                pinDrawable.setBounds(iconRight - size, dp(14), iconRight, dp(14) + size);
                pinDrawable.draw(canvas);
                iconRight = (int) (iconRight - size - dp(6));
            }
            if (muted && muteDrawable != null) {
                muteDrawable.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN));
                int size = dp(12);
                muteDrawable.setBounds(iconRight - size, dp(14), iconRight, dp(14) + size);
                muteDrawable.draw(canvas);
            }

            if (previewLayout != null) {
                canvas.save();
                canvas.translate(left, dp(34));
                previewLayout.draw(canvas);
                canvas.restore();
            }

            if (counter != null) {
                float cw = Math.max(dp(23), counterPaint.measureText(counter) + dp(14));
                paint.setColor(getThemedColor(muted ? Theme.key_chats_unreadCounterMuted : Theme.key_chats_unreadCounter));
                // The counter pill sits at the right end of the preview line; it is 23dp tall and
                // at least 23dp wide, so one digit gets a circle.
                AndroidUtilities.rectTmp.set(right - cw, dp(34), right, dp(57));
                canvas.drawRoundRect(AndroidUtilities.rectTmp, dp(11.5f), dp(11.5f), paint);
                counterPaint.setColor(getThemedColor(Theme.key_chats_unreadCounterText));
                canvas.drawText(counter, AndroidUtilities.rectTmp.centerX() - counterPaint.measureText(counter) / 2f, AndroidUtilities.rectTmp.centerY() - (counterPaint.descent() + counterPaint.ascent()) / 2f, counterPaint);
            }

            // Selected rows draw a rounded highlight, so their divider is skipped.
            if (divider && !selected) {
                paint.setColor(Theme.getColor(Theme.key_divider, resourcesProvider));
                canvas.drawRect(left, getHeight() - 1, right, getHeight(), paint);
            }
        }
    }
}
