/*
 * Shows a scrollable grid of custom animated emoji grouped into sections, with a horizontal strip
 * of section tabs laid over the top of the grid. reload() rebuilds the section list in a fixed
 * order: presets, then recently used, then installed emoji packs. It gives each section its start
 * position in one flat adapter list and passes the same list to the tabs. Scrolling the grid
 * selects the tab of the section at the top, and tapping a tab scrolls the grid to that section's
 * start; smoothScrolling stops the scroll listener from changing the tab during that programmatic
 * scroll. Picks go to the Delegate, and addRecent stores applied ids in account settings to feed
 * the recent section.
 */
package org.telegram.ui.QrShare;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.function.Consumer;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Emoji;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MediaDataController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.AnimatedEmojiDrawable;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerAnimationScrollHelper;
import org.telegram.ui.Components.RecyclerListView;

/**
 * 二维码风格面板内的自定义表情选择 + 顶栏区段切换芯片。
 * 网格把所有区段的表情按行填入，标题跨整行；顶栏为每个区段一个芯片，选中态用圆形滑块，点击即滚动到对应区段。
 * <p>
 * 分区：预设表情（PRESETS_SET 集合）→ 最近使用 → 已安装的 lottie 表情包。
 * <p>
 * 非会员时，表情包区段标题右侧显示 Unlock 按钮，点击回调 {@link Delegate#onUnlock()}。
 */
public class QrEmojiPanel extends FrameLayout implements NotificationCenter.NotificationCenterDelegate {

    /**
     * Callbacks to the owner: onEmojiPicked comes from the grid click listener, onUnlock from the
     * Unlock button in pack headers.
     */
    public interface Delegate {
        /**
         * Called only for cells whose document is non-null with a non-zero id, so placeholder
         * cells never reach it.
         */
        void onEmojiPicked(long documentId, TLRPC.Document document);

        void onUnlock();
    }

    /**
     * View types shared by the Adapter and the span lookup; a header row takes all spanCount
     * columns, an emoji cell takes one.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_EMOJI = 1;

    private static final int TAB_SIZE_DP = 30;
    private static final int TAB_ICON_DP = 26;
    private static final int TABS_PAD_DP = 3;
    public static final int TABS_HEIGHT_DP = 36;
    private static final int CELL_DP = 46;
    /**
     * Recomputed in onSizeChanged from the width; it also sets the recent cap (spanCount *
     * RECENT_ROWS) and the jump distance in scrollToSection.
     */
    private int spanCount = 7;

    private final int account;
    private final Delegate delegate;
    private final Grid grid;
    private final GridLayoutManager layoutManager;
    private final RecyclerAnimationScrollHelper scrollHelper;
    private final Tabs tabs;
    private final Adapter adapter = new Adapter();
    /**
     * Set by scrollToSection so onScrolled leaves the tapped tab selected; cleared when the grid
     * goes idle or the scroll helper's animation ends.
     */
    private boolean smoothScrolling;
    /**
     * Header rows plus documents over all sections, computed by reload and returned by the
     * adapter.
     */
    private int itemCount;

    /**
     * Rebuilt by reload in display order; each section's start is its first flat position, and
     * starts only increase, which sectionAt depends on.
     */
    private final ArrayList<Section> sections = new ArrayList<>();

    public Grid getGrid() { return grid; }
    public Tabs getTabs() { return tabs; }

    /**
     * One Tab per section; the selected tab is marked by a translucent circle drawn beneath the
     * tab views, easing toward that tab's center over frames.
     */
    public class Tabs extends HorizontalScrollView {

        private final LinearLayout content;
        private final Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Index of the highlighted tab, or -1 after setSections until select is called.
         */
        private int selected = -1;
        /**
         * NaN makes the next drawCircle place the circle directly on its target instead of easing
         * there.
         */
        private float circleX = Float.NaN;
        /**
         * Optional painters the owner can set to draw beneath and above the whole strip, given the
         * visible scrolled bounds.
         */
        public BoundsDraw underDraw;
        public BoundsDraw overDraw;

        Tabs(Context context) {
            super(context);
            setHorizontalScrollBarEnabled(false);
            setOverScrollMode(OVER_SCROLL_NEVER);
            setFillViewport(true);
            setWillNotDraw(false);
            // The circle is drawn before super.dispatchDraw, so it lies underneath the tab icons.
            content = new LinearLayout(context) {
                @Override
                protected void dispatchDraw(Canvas canvas) {
                    drawCircle(canvas);
                    super.dispatchDraw(canvas);
                }
            };
            content.setOrientation(LinearLayout.HORIZONTAL);
            content.setGravity(Gravity.CENTER_VERTICAL);
            content.setPadding(AndroidUtilities.dp(TABS_PAD_DP), 0, AndroidUtilities.dp(TABS_PAD_DP), 0);
            addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            circle.setColor(TAB_ACTIVE_COLOR);
        }

        /**
         * Pack sections are only created by reload with a non-empty list, so documents.get(0)
         * exists and becomes that pack's tab icon.
         */
        void setSections(ArrayList<Section> list) {
            content.removeAllViews();
            for (int i = 0; i < list.size(); i++) {
                final Section section = list.get(i);
                Tab tab = new Tab(getContext(), section.kind, section.kind == KIND_PACK ? section.documents.get(0) : null);
                final int index = i;
                // The index is captured per tab, so each click scrolls to the section that was at
                // that index when the tabs were built.
                tab.setOnClickListener(v -> scrollToSection(index));
                tab.setContentDescription(section.title);
                content.addView(tab, new LinearLayout.LayoutParams(AndroidUtilities.dp(34), AndroidUtilities.dp(TAB_SIZE_DP)));
            }
            // Without this reset, a following select of the same index would return early and the
            // circle would keep coordinates from the removed views.
            selected = -1;
            circleX = Float.NaN;
        }

        /**
         * Ignores repeats and out-of-range indexes; then scrolls the strip so the tab plus 30dp on
         * each side is visible. Example at density 1: tab at 300..334 needs 270..364, so with
         * scrollX 280 the strip scrolls to 270.
         */
        void select(int index, boolean animated) {
            if (index == selected || index < 0 || index >= content.getChildCount()) return;
            selected = index;
            if (!animated) circleX = Float.NaN;
            View view = content.getChildAt(index);
            int left = view.getLeft() - AndroidUtilities.dp(30);
            int right = view.getRight() + AndroidUtilities.dp(30);
            if (left < getScrollX()) {
                if (animated) smoothScrollTo(left, 0);
                else scrollTo(left, 0);
            } else if (right > getScrollX() + getWidth()) {
                if (animated) smoothScrollTo(right - getWidth(), 0);
                else scrollTo(right - getWidth(), 0);
            }
            // The circle lives in content's dispatchDraw, so content must redraw to show the new
            // selection.
            content.invalidate();
        }

        /**
         * Moves circleX 30% of the remaining distance each frame and invalidates until it is
         * within half a pixel, then snaps. Example: from 100 toward 200 it goes 130, 151, 165.7
         * and so on.
         */
        private void drawCircle(Canvas canvas) {
            if (selected < 0 || selected >= content.getChildCount()) return;
            View view = content.getChildAt(selected);
            float targetX = view.getLeft() + view.getWidth() / 2f;
            // A zero width means the tab is not laid out yet; returning early keeps circleX from
            // locking onto a wrong position.
            if (view.getWidth() == 0) return;
            if (Float.isNaN(circleX)) circleX = targetX;
            else if (circleX != targetX) {
                float delta = targetX - circleX;
                if (Math.abs(delta) < 0.5f) circleX = targetX;
                else circleX += delta * 0.3f;
                content.invalidate();
            }
            // Radius is half the strip height less 6dp, so the circle leaves a 3dp gap above and
            // below.
            float r = (getHeight() - AndroidUtilities.dp(6)) / 2f;
            canvas.drawCircle(circleX, content.getHeight() / 2f, r, circle);
        }

        @Override
        public void draw(Canvas canvas) {
            if (underDraw != null) underDraw.draw(canvas, getScrollX(), 0, getScrollX() + getWidth(), getHeight());
            super.draw(canvas);
            if (overDraw != null) overDraw.draw(canvas, getScrollX(), 0, getScrollX() + getWidth(), getHeight());
        }
    }

    /**
     * Adds hooks that draw before and after the children inside the grid's own dispatchDraw.
     */
    public static class Grid extends RecyclerListView {
        public Consumer<Canvas> beforeChildrenDraw;
        public Consumer<Canvas> afterChildrenDraw;

        Grid(Context context) {
            super(context);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // Only when an after hook exists are the children drawn into an offscreen layer; the
            // after hook then draws into that same layer before restoreToCount composites it, and
            // -1 is never restored.
            final int count = afterChildrenDraw != null ? canvas.saveLayer(0, 0, getWidth(), getHeight(), null) : -1;
            if (beforeChildrenDraw != null) beforeChildrenDraw.accept(canvas);
            super.dispatchDraw(canvas);
            if (afterChildrenDraw != null) {
                afterChildrenDraw.accept(canvas);
                canvas.restoreToCount(count);
            }
        }
    }

    /**
     * Section kinds; they also choose the tab icon: presets and recent get static icons, packs
     * their first emoji.
     */
    private static final int KIND_PRESETS = 0;
    private static final int KIND_RECENT = 1;
    private static final int KIND_PACK = 2;
    /**
     * The recent section holds at most spanCount * 3 emoji, e.g. 21 with 7 columns.
     */
    private static final int RECENT_ROWS = 3;

    private static final int TAB_ACTIVE_COLOR = 0x5CFFFFFF;
    private static final int TAB_RECENT_COLOR = 0x99ffffff;

    /**
     * Settings key holding applied ids as a comma-separated list, most recent first.
     */
    private static final String PREF_APPLIED = "qrAppliedEmoji";

    /** 预设表情所在表情集的短名。 */
    private static final String PRESETS_SET = "RestrictedEmoji";
    /**
     * 预设表情 ID，按显示顺序；集合中 ❄ 对应的表情可替换第 PRESET_SNOW_SLOT 位。
     */
    private static final long[] PRESETS = {
            5449505950283078474L, 5420315771991497307L, 5373141891321699086L, 5373026167722876724L, 5435957248314579621L,
            5440354006335495210L, 5436040291507247633L, 5445284980978621387L, 5442983582882601962L, 5409008750893734809L,
            5371017798065592581L, 5472030678633684592L, 5467583879948803288L, 5471952986970267163L, 5415696465945173620L,
            5397915559037785261L, 5283020991981693429L, 5283051451889756068L, 5282816560128336499L, 5465449362807070392L,
            5470012829983580233L,
    };
    /**
     * Index in PRESETS that the set's snowflake emoji replaces when presets() finds it.
     */
    private static final int PRESET_SNOW_SLOT = 4;

    private static final int PLACEHOLDER_COLOR = 0x2BFFFFFF;
    private int headerColor = 0x99ffffff;
    private static final int UNLOCK_COLOR = 0x24ffffff;

    /**
     * Read once in the constructor; when false, pack headers show the Unlock button.
     */
    private boolean premium;
    /**
     * Parsed lazily from settings by applied() and then kept in memory; addRecent edits it in
     * place.
     */
    private ArrayList<Long> applied;
    /**
     * Ids already requested from the document fetcher, so each missing preset is fetched once even
     * though presets() runs on every reload.
     */
    private final HashSet<Long> presetsFetched = new HashSet<>();
    /**
     * Ids of the presets placed by the last presets() call; cleared and refilled each time.
     */
    private final HashSet<Long> presetIds = new HashSet<>();
    /**
     * Set once from the cache or the load callback; never replaced after that.
     */
    private TLRPC.TL_messages_stickerSet presetSet;
    /**
     * Ensures the sticker set is requested once per panel.
     */
    private boolean presetsRequested;
    /**
     * Set when the load callback returns no set, so presets are built from locally known documents
     * instead of placeholders.
     */
    private boolean presetsFailed;
    /**
     * Set by addRecent so refreshRecent rebuilds only after a change.
     */
    private boolean recentDirty;

    /**
     * Reflects the presets shown by the last reload, not the whole PRESETS array.
     */
    public boolean isPreset(long id) {
        return presetIds.contains(id);
    }

    /**
     * Moves the id to the front, removing an earlier copy, trims to PRESETS.length entries and
     * saves. Example: [5, 7, 9] plus 7 saves "7,5,9". The grid is not rebuilt here; refreshRecent
     * does that.
     */
    public void addRecent(long id) {
        ArrayList<Long> list = applied();
        list.remove(id);
        list.add(0, id);
        while (list.size() > PRESETS.length) list.remove(list.size() - 1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(list.get(i));
        }
        MessagesController.getMainSettings(account).edit().putString(PREF_APPLIED, sb.toString()).apply();
        recentDirty = true;
    }

    /**
     * Rebuilds only when addRecent ran since the last refresh.
     */
    public void refreshRecent() {
        if (recentDirty) {
            recentDirty = false;
            reload();
        }
    }

    /**
     * Recolors headers currently in the grid; headers bound later read headerColor in Header.set.
     */
    public void setHeaderColor(int color) {
        if (headerColor == color) return;
        headerColor = color;
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (child instanceof Header)
                ((Header) child).title.setTextColor(color);
        }
    }

    /**
     * Parses once; empty parts and non-numeric parts are skipped, so a missing key gives an empty
     * list.
     */
    private ArrayList<Long> applied() {
        if (applied == null) {
            applied = new ArrayList<>();
            for (String part : MessagesController.getMainSettings(account).getString(PREF_APPLIED, "").split(",")) {
                try {
                    if (!part.isEmpty()) applied.add(Long.parseLong(part));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return applied;
    }

    /**
     * Builds the grid, then adds the tabs after it so they sit over the grid's top; reload runs
     * last because it needs both grid and tabs.
     */
    public QrEmojiPanel(Context context, int account, Delegate delegate) {
        super(context);
        this.account = account;
        this.delegate = delegate;
        premium = UserConfig.getInstance(account).isPremium();

        grid = new Grid(context);
        layoutManager = new GridLayoutManager(context, spanCount);
        // Reads spanCount at call time, so headers keep the full row after onSizeChanged changes
        // the column count.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.getItemViewType(position) == TYPE_HEADER ? spanCount : 1;
            }
        });
        grid.setLayoutManager(layoutManager);
        scrollHelper = new RecyclerAnimationScrollHelper(grid, layoutManager);
        scrollHelper.setAnimationCallback(new RecyclerAnimationScrollHelper.AnimationCallback() {
            @Override
            public void onEndAnimation() {
                smoothScrolling = false;
            }
        });
        grid.setAdapter(adapter);
        grid.setSelectorDrawableColor(0);
        grid.setOnItemClickListener((view, position) -> {
            if (!(view instanceof Cell)) return;
            Cell cell = (Cell) view;
            if (cell.document == null || cell.document.id == 0) return;
            delegate.onEmojiPicked(cell.document.id, cell.document);
        });
        // Without an item animator, notifyDataSetChanged in reload swaps rows without animation.
        grid.setItemAnimator(null);
        grid.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        grid.setVerticalScrollBarEnabled(false);
        // Children may draw into the padding; firstShownPosition treats the top padding as the
        // visible top.
        grid.setClipToPadding(false);
        grid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Selects the section of the topmost row at or below the top padding.
                if (smoothScrolling) return;
                tabs.select(sectionAt(firstShownPosition()), true);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The LinearSmoothScroller path has no end callback, so reaching idle is what
                // clears the flag there.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) smoothScrolling = false;
            }
        });
        addView(grid, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        tabs = new Tabs(context);
        addView(tabs, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, TABS_HEIGHT_DP, Gravity.TOP));

        reload();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Weak observers registered for the attached period; reload then catches changes made
        // while detached.
        NotificationCenter.getInstance(account).addWeakObserver(this, NotificationCenter.stickersDidLoad);
        NotificationCenter.getInstance(account).addWeakObserver(this, NotificationCenter.groupStickersDidLoad);
        reload();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.stickersDidLoad);
        NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.groupStickersDidLoad);
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // stickersDidLoad for any type other than emoji packs is ignored; groupStickersDidLoad and
        // other stickersDidLoad calls reload.
        if (id == NotificationCenter.stickersDidLoad && args.length > 0 && args[0] instanceof Integer && (Integer) args[0] != MediaDataController.TYPE_EMOJIPACKS)
            return;
        reload();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int availableWidth = w - grid.getPaddingLeft() - grid.getPaddingRight();
        int count = Math.max(5, availableWidth / AndroidUtilities.dp(CELL_DP));
        if (count != spanCount) {
            spanCount = count;
            layoutManager.setSpanCount(spanCount);
            post(this::reload);
        }
    }

    /**
     * Maps flat positions to sections with sectionAt; a section with a title has a header at its
     * start, one with a null title has none.
     */
    private final class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            return itemCount;
        }

        @Override
        public int getItemViewType(int position) {
            // Example: starts 0, 22 and 28 with titles; position 22 is the recent header, 23 is an
            // emoji.
            Section section = sections.get(sectionAt(position));
            return section.title != null && position == section.start ? TYPE_HEADER : TYPE_EMOJI;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            if (viewType == TYPE_HEADER) {
                Header header = new Header(parent.getContext());
                header.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(44)));
                view = header;
            } else {
                Cell cell = new Cell(parent.getContext(), account);
                cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                view = cell;
            }
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Section section = sections.get(sectionAt(position));
            if (holder.getItemViewType() == TYPE_HEADER) {
                ((Header) holder.itemView).set(section.title, !premium && section.kind == KIND_PACK);
            } else {
                // Skips the header row when present. Example: start 22 with a header, position 25
                // gives document index 2.
                TLRPC.Document document = section.documents.get(position - section.start - (section.title == null ? 0 : 1));
                ((Cell) holder.itemView).set(document);
            }
        }
    }

    /**
     * Header row: a bold single-line title with an Unlock pill aligned to the right.
     */
    private final class Header extends FrameLayout {
        final TextView title;
        final TextView unlock;

        Header(Context context) {
            super(context);
            title = new TextView(context);
            title.setTextColor(headerColor);
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            title.setTypeface(AndroidUtilities.bold());
            title.setSingleLine();
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setGravity(Gravity.CENTER_VERTICAL);
            addView(title, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT, 15, 8, 15, 0));

            unlock = new TextView(context);
            unlock.setTextColor(0xffffffff);
            unlock.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            unlock.setTypeface(AndroidUtilities.bold());
            unlock.setGravity(Gravity.CENTER);
            unlock.setPadding(AndroidUtilities.dp(10), 0, AndroidUtilities.dp(10), 0);
            unlock.setText(LocaleController.getString(R.string.Unlock));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(UNLOCK_COLOR);
            bg.setCornerRadius(AndroidUtilities.dp(13));
            unlock.setBackground(bg);
            unlock.setOnClickListener(v -> delegate.onUnlock());
            addView(unlock, LayoutHelper.createFrame(ViewGroup.LayoutParams.WRAP_CONTENT, 26, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 4, 12, 0));
        }

        void set(String text, boolean showUnlock) {
            // Newlines are replaced by spaces so the single-line title doesn't cut text at a line
            // break.
            title.setText(text == null ? null : text.replace('\n', ' '));
            title.setTextColor(headerColor);
            unlock.setVisibility(showUnlock ? VISIBLE : GONE);
            LayoutParams params = (LayoutParams) title.getLayoutParams();
            // Reserves room for the pill: 15dp base, plus 12dp pill margin, text width, 20dp of
            // pill padding and a 6dp gap; without Unlock it stays 15dp.
            int right = AndroidUtilities.dp(15) + (showUnlock ? (AndroidUtilities.dp(12) + (int) Math.ceil(unlock.getPaint().measureText(unlock.getText().toString())) + AndroidUtilities.dp(20) + AndroidUtilities.dp(6)) : 0);
            // Layout is requested only when the margin actually changes, so rebinding stays cheap.
            if (params.rightMargin != right) {
                params.rightMargin = right;
                title.setLayoutParams(params);
            }
        }
    }

    /**
     * True only for animated emoji whose document is flagged as text-colored.
     */
    static boolean isTextColor(Drawable drawable) {
        return drawable instanceof AnimatedEmojiDrawable && MessageObject.isTextColorEmoji(((AnimatedEmojiDrawable) drawable).getDocument());
    }

    private static final PorterDuffColorFilter TEXT_COLOR = new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN);

    /**
     * Text-colored emoji are tinted white with SRC_IN for this draw only; clearing the filter
     * afterwards keeps the tint from staying on the drawable.
     */
    static void drawEmoji(Canvas canvas, Drawable drawable) {
        boolean text = isTextColor(drawable);
        if (text) drawable.setColorFilter(TEXT_COLOR);
        drawable.draw(canvas);
        if (text) drawable.setColorFilter(null);
    }

    /**
     * Square emoji cell. It holds the drawable registered with the view only while attached; an
     * empty document with id 0 shows only the placeholder circle.
     */
    public static class Cell extends View {
        private final int account;
        private AnimatedEmojiDrawable drawable;
        private TLRPC.Document document;
        private long documentId;
        /**
         * "c:" plus the document id, or null for placeholders.
         */
        private String key;
        private final Paint placeholder = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Public multipliers set by outside code; onDraw multiplies both with the press scale.
         */
        public float selectScale = 1f;
        public float cascadeScale = 1f;

        public String getKey() {
            return key;
        }
        private float pressK;

        Cell(Context context, int account) {
            super(context);
            this.account = account;
            placeholder.setColor(PLACEHOLDER_COLOR);
        }

        /**
         * An id of 0 drops the drawable; the same id with a live drawable returns early, so
         * rebinding doesn't recreate the drawable.
         */
        void set(TLRPC.Document document) {
            if (document.id == 0) {
                if (drawable != null && isAttachedToWindow()) drawable.removeView(this);
                drawable = null;
                documentId = 0;
                this.document = document;
                key = null;
                invalidate();
                return;
            }
            if (document.id == documentId && drawable != null) return;
            // The old drawable is unregistered before replacement so it doesn't keep invalidating
            // this view.
            if (drawable != null && isAttachedToWindow()) drawable.removeView(this);
            documentId = document.id;
            this.document = document;
            key = "c:" + document.id;
            drawable = AnimatedEmojiDrawable.make(account, AnimatedEmojiDrawable.CACHE_TYPE_KEYBOARD, document);
            if (isAttachedToWindow()) drawable.addView(this);
            setContentDescription(document.id + "");
            invalidate();
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (drawable != null) drawable.addView(this);
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if (drawable != null) drawable.removeView(this);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Height equals width, and the width comes from the grid column, so cells are square.
            setMeasuredDimension(width, width);
        }

        @Override
        public void setPressed(boolean pressed) {
            if (pressed != isPressed()) {
                super.setPressed(pressed);
                invalidate();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // pressK moves 35% toward 1 when pressed or 0 when released each frame, e.g. 0, 0.35,
            // 0.58, until within 0.02, and the emoji shrinks by up to 20%.
            float target = isPressed() ? 1f : 0f;
            if (pressK != target) {
                if (Math.abs(pressK - target) < 0.02f) pressK = target;
                else pressK += (target - pressK) * 0.35f;
                invalidate();
            }
            float scale = (1f - pressK * 0.2f) * selectScale * cascadeScale;
            // Nothing is drawn when an outside scale has shrunk the cell to almost zero.
            if (scale <= 0.01f) return;
            // The emoji fills 78% of the width before scaling; the placeholder circle radius is
            // 42% of that size.
            float size = getWidth() * 0.78f * scale;
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            // The placeholder shows until the image receiver has a bitmap, then the emoji alone is
            // drawn.
            if (drawable == null || drawable.getImageReceiver() == null || !drawable.getImageReceiver().hasBitmapImage())
                canvas.drawCircle(cx, cy, size * 0.42f, placeholder);
            if (drawable != null) {
                drawable.setBounds((int) (cx - size / 2), (int) (cy - size / 2), (int) (cx + size / 2), (int) (cy + size / 2));
                drawEmoji(canvas, drawable);
            }
        }
    }

    /**
     * Section tab: a pack tab shows its first document animated; preset and recent tabs show a
     * tinted static icon.
     */
    private final class Tab extends View {
        private final AnimatedEmojiDrawable emoji;
        private final Drawable icon;
        private boolean pressed;
        private float pressK;

        Tab(Context context, int kind, TLRPC.Document document) {
            super(context);
            if (document != null) {
                emoji = AnimatedEmojiDrawable.make(account, 5, document);
                icon = null;
            } else {
                emoji = null;
                icon = ContextCompat.getDrawable(context, kind == KIND_PRESETS ? R.drawable.emoji_tabs_faves : R.drawable.msg_emoji_recent).mutate();
                icon.setColorFilter(new PorterDuffColorFilter(TAB_RECENT_COLOR, PorterDuff.Mode.SRC_IN));
            }
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (emoji != null) emoji.addView(this);
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if (emoji != null) emoji.removeView(this);
        }

        /**
         * Tracks pressed state for its own shrink animation; super still handles the click.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    pressed = true;
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    pressed = false;
                    invalidate();
                    break;
            }
            return super.onTouchEvent(event);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float target = pressed ? 1f : 0f;
            if (pressK != target) {
                if (Math.abs(pressK - target) < 0.02f) pressK = target;
                else pressK += (target - pressK) * 0.35f;
                invalidate();
            }
            // Shrinks the icon by up to 15% with ease-out on pressK.
            float scale = 1f - CubicBezierInterpolator.EASE_OUT.getInterpolation(pressK) * 0.15f;
            float size = AndroidUtilities.dp(TAB_ICON_DP) * scale;
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            int left = (int) (cx - size / 2);
            int top = (int) (cy - size / 2);
            Drawable drawable = emoji != null ? emoji : icon;
            if (drawable != null) {
                drawable.setBounds(left, top, (int) (left + size), (int) (top + size));
                drawEmoji(canvas, drawable);
            }
        }
    }

    /**
     * Draw hook receiving the visible bounds of the strip it decorates.
     */
    public interface BoundsDraw {
        void draw(Canvas canvas, float left, float top, float right, float bottom);
    }

    /**
     * Only documents with the animated-sticker mime type count; null gives false.
     */
    private static boolean isLottie(TLRPC.Document document) {
        return document != null && "application/x-tgsticker".equals(document.mime_type);
    }

    /**
     * 按 PRESETS 顺序取预设表情；集合尚未加载且未失败时用空文档占位。
     * 本地找不到的表情会异步拉取，拉到后重新加载。
     */
    private ArrayList<TLRPC.Document> presets() {
        // The request is made once; getStickerSet may return a cached set at once, and the
        // callback is ignored if a set is already present. A null result marks failure; both
        // results trigger a reload.
        if (presetSet == null && !presetsRequested) {
            presetsRequested = true;
            TLRPC.TL_inputStickerSetShortName input = new TLRPC.TL_inputStickerSetShortName();
            input.short_name = PRESETS_SET;
            TLRPC.TL_messages_stickerSet cached = MediaDataController.getInstance(account).getStickerSet(input, null, false, true, set -> {
                if (presetSet != null) return;
                if (set == null || set.documents == null) presetsFailed = true;
                else presetSet = set;
                reload();
            });
            // A cached set is used only if it has documents; otherwise presets wait for the
            // callback.
            if (cached != null && cached.documents != null && !cached.documents.isEmpty()) presetSet = cached;
        }
        ArrayList<TLRPC.Document> list = new ArrayList<>(PRESETS.length);
        presetIds.clear();
        // While the set is loading, PRESETS.length empty documents are shown as unclickable
        // placeholders.
        if (presetSet == null && !presetsFailed) {
            for (int i = 0; i < PRESETS.length; i++)
                list.add(new TLRPC.TL_documentEmpty());
            return list;
        }
        HashMap<Long, TLRPC.Document> byId = new HashMap<>();
        if (presetSet != null && presetSet.documents != null) {
            for (TLRPC.Document document : presetSet.documents)
                if (document != null) byId.put(document.id, document);
        }
        // Finds the first pack whose emoticon, with the U+FE0F selector removed, is the snowflake,
        // and takes its first document id.
        long snow = 0;
        if (presetSet != null && presetSet.packs != null) {
            for (TLRPC.TL_stickerPack pack : presetSet.packs)
                if (pack != null && pack.emoticon != null && pack.emoticon.replace("\ufe0f", "").equals("\u2744") && pack.documents != null && !pack.documents.isEmpty()) {
                    snow = pack.documents.get(0);
                    break;
                }
        }
        for (int i = 0; i < PRESETS.length; i++) {
            // The snowflake replaces the slot only if the set also contains its document.
            long wanted = i == PRESET_SNOW_SLOT && snow != 0 && byId.containsKey(snow) ? snow : PRESETS[i];
            TLRPC.Document document = byId.get(wanted);
            // Falls back to documents known locally; a missing one is fetched once and reloads on
            // the UI thread, and is left out until then, so the list can be shorter than PRESETS.
            if (document == null) document = AnimatedEmojiDrawable.findDocument(account, wanted);
            if (document != null) {
                list.add(document);
                presetIds.add(document.id);
            } else if (presetsFetched.add(wanted)) {
                AnimatedEmojiDrawable.getDocumentFetcher(account).fetchDocument(wanted, loaded -> AndroidUtilities.runOnUIThread(() -> {
                    if (loaded != null) reload();
                }));
            }
        }
        return list;
    }

    /**
     * Rebuilds every section, recomputes start offsets and item count, then refreshes the adapter
     * and the tabs.
     */
    private void reload() {
        MediaDataController dataController = MediaDataController.getInstance(account);
        sections.clear();

        ArrayList<Section> packs = new ArrayList<>();
        for (TLRPC.TL_messages_stickerSet set : dataController.getStickerSets(MediaDataController.TYPE_EMOJIPACKS)) {
            if (set == null || set.set == null || set.documents == null) continue;
            ArrayList<TLRPC.Document> list = new ArrayList<>();
            for (TLRPC.Document document : set.documents)
                if (isLottie(document)) list.add(document);
            // Packs with no animated documents get no section and no tab.
            if (!list.isEmpty())
                packs.add(new Section(KIND_PACK, set.set.title, set.set.id, list));
        }

        ArrayList<TLRPC.Document> presets = presets();
        if (!presets.isEmpty())
            sections.add(new Section(KIND_PRESETS, LocaleController.getString(R.string.QrEmojiPresets), 0, presets));

        ArrayList<TLRPC.Document> recent = new ArrayList<>();
        HashSet<Long> seen = new HashSet<>();
        // Applied ids come first, matched to loaded presets or else local documents, then
        // animated_ entries from the global recent list; seen removes duplicates and the loop
        // stops at the cap.
        int recentCap = spanCount * RECENT_ROWS;
        ArrayList<Long> localApplied = applied();
        for (int i = 0; i < localApplied.size() && recent.size() < recentCap; i++) {
            long id = localApplied.get(i);
            TLRPC.Document document = null;
            for (TLRPC.Document candidate : presets)
                if (candidate.id == id) { document = candidate; break; }
            if (document == null) document = AnimatedEmojiDrawable.findDocument(account, id);
            // isLottie is false for null, so seen.add only receives real documents.
            if (isLottie(document) && seen.add(document.id)) recent.add(document);
        }
        for (int i = 0; i < Emoji.recentEmoji.size() && recent.size() < recentCap; i++) {
            String name = Emoji.recentEmoji.get(i);
            if (name == null || !name.startsWith("animated_")) continue;
            try {
                TLRPC.Document document = AnimatedEmojiDrawable.findDocument(account, Long.parseLong(name.substring("animated_".length())));
                if (isLottie(document) && seen.add(document.id)) recent.add(document);
            } catch (NumberFormatException ignored) {
            }
        }
        if (!recent.isEmpty())
            sections.add(new Section(KIND_RECENT, LocaleController.getString(R.string.RecentlyUsed), 0, recent));

        sections.addAll(packs);

        // Example: 21 presets start at 0, recent with 5 starts at 22, the next pack at 28.
        int offset = 0;
        for (Section section : sections) {
            section.start = offset;
            offset += (section.title == null ? 0 : 1) + section.documents.size();
        }
        itemCount = offset;
        // Taken before notifyDataSetChanged so the tab stays on the section that was on top before
        // the rebuild.
        int first = firstShownPosition();
        adapter.notifyDataSetChanged();
        tabs.setSections(sections);
        tabs.select(sectionAt(first), false);
    }

    /**
     * Returns the last section whose start is at or before the position, e.g. starts 0, 22, 28 and
     * position 25 give 1; 0 if none match.
     */
    private int sectionAt(int position) {
        for (int i = sections.size() - 1; i >= 0; i--) {
            if (sections.get(i).start <= position) return i;
        }
        return 0;
    }

    /**
     * Among laid-out children, returns the one with the smallest decorated top that is not above
     * the top padding, so rows hidden under the padding don't count; 0 when none qualify.
     */
    private int firstShownPosition() {
        int top = grid.getPaddingTop();
        int best = RecyclerView.NO_POSITION;
        int bestTop = Integer.MAX_VALUE;
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            int childTop = layoutManager.getDecoratedTop(child);
            if (childTop >= top && childTop < bestTop) {
                int position = grid.getChildAdapterPosition(child);
                if (position != RecyclerView.NO_POSITION) {
                    bestTop = childTop;
                    best = position;
                }
            }
        }
        return best != RecyclerView.NO_POSITION ? best : 0;
    }

    private void scrollToSection(int index) {
        if (index < 0 || index >= sections.size()) return;
        smoothScrolling = true;
        tabs.select(index, true);
        int position = sections.get(index).start;
        int first = layoutManager.findFirstVisibleItemPosition();
        // Jumps when the target is not laid out and more than nine rows of items away (63 at 7
        // columns), or when animations are off; otherwise smooth-scrolls.
        if (layoutManager.findViewByPosition(position) == null && Math.abs(position - first) > spanCount * 9 || !SharedConfig.animationsEnabled()) {
            grid.stopScroll();
            // The direction tells the scroll helper which way to animate the jump.
            scrollHelper.setScrollDirection(first < position ? RecyclerAnimationScrollHelper.SCROLL_DIRECTION_DOWN : RecyclerAnimationScrollHelper.SCROLL_DIRECTION_UP);
            scrollHelper.scrollToPosition(position, 0, false, true);
        } else {
            // Snapping to start brings the section's header to the top of the grid.
            LinearSmoothScroller scroller = new LinearSmoothScroller(getContext()) {
                @Override
                protected int getVerticalSnapPreference() {
                    return SNAP_TO_START;
                }
            };
            scroller.setTargetPosition(sections.get(index).start);
            layoutManager.startSmoothScroll(scroller);
        }
    }

    /**
     * One grid section; start is filled in by reload, and setId is the pack id or 0 for presets
     * and recent.
     */
    private static final class Section {
        final int kind;
        final String title;
        final long setId;
        final ArrayList<TLRPC.Document> documents;
        int start;

        Section(int kind, String title, long setId, ArrayList<TLRPC.Document> documents) {
            this.kind = kind;
            this.title = title;
            this.setId = setId;
            this.documents = documents;
        }
    }
}
