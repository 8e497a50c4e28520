/*
 * Runs a news screen with two paged feeds and one search list, each kept in its own FeedState:
 * index 0 (For You), ADDED and SEARCH. loadFeed sends one request per page and merges each
 * response through addMessage and addToAlbum. It then rebuilds the list, and the fill callback in
 * createFeedList turns state.items into post cells, loading placeholders, retry rows and empty
 * views. Compact and expanded layouts are driven by spring-backed MorphValues, one global and
 * optional ones per row; on every spring frame onMorphFrame syncs the visible cells and
 * applyAnchor holds a chosen row in place. A self-rescheduling telemetryTick feeds read trackers
 * and timed sessions, while user actions send FeedTelemetry events. Every asynchronous callback
 * checks destroyed, so nothing runs against views after onFragmentDestroy.
 */
package org.telegram.ui;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.dynamicanimation.animation.FloatValueHolder;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.FeedReports;
import org.telegram.messenger.FeedTelemetry;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MediaDataController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.browser.Browser;
import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_feed;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.ActionBarMenuSubItem;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.INavigationLayout;
import org.telegram.ui.ActionBar.SimpleActionBarMenu;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Cells.FeedCategoriesCell;
import org.telegram.ui.Cells.FeedItemCell;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.Bulletin;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.FeedRefreshLayout;
import org.telegram.ui.Components.FilterTabsView;
import org.telegram.ui.Components.FormattedDateSpan;
import org.telegram.ui.Components.FragmentSearchField;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RLottieDrawable;
import org.telegram.ui.Components.RLottieImageView;
import org.telegram.ui.Components.RecyclerAnimationScrollHelper;
import org.telegram.ui.Components.ScaleStateListAnimator;
import org.telegram.ui.Components.ShareAlert;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.URLSpanUserMention;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.ui.Components.ViewPagerFixed;
import org.telegram.ui.Components.blur3.BlurredBackgroundDrawableViewFactory;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProviderThemed;
import org.telegram.ui.Components.blur3.drawable.color.impl.BlurredBackgroundProviderImpl;
import org.telegram.ui.Components.blur3.utils.Blur3Utils;
import org.telegram.ui.Components.inset.WindowAnimatedInsetsProvider;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;
import org.telegram.utils.glass.source.GlassSourceColor;
import org.telegram.utils.glass.source.GlassSourceRenderNode;

/**
 * Works as one main tab, listens for feed and message notifications, and receives animated
 * window-inset callbacks so keyboard height can follow the keyboard animation frame by frame.
 */
public class NewsActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate, WindowAnimatedInsetsProvider.Listener {

    /**
     * Limit sent with every feed request; for the Added feed a reply shorter than this also marks
     * the end of the feed.
     */
    private static final int PAGE_SIZE = 30;

    /**
     * Attribution with no recommendation id, used for read entries of posts that have no entry in
     * recs, so every visible post still produces an entry.
     */
    private static final FeedTelemetry.Attribution NO_SLATE = new FeedTelemetry.Attribution(null, 0, null);

    /**
     * Menu item id of the compact/expanded switch, matched in the action bar click handler.
     */
    private static final int MODE_TOGGLE = 1;

    /**
     * Adds no behaviour of its own; the type only carries ItemOptions.ScrimOverlay for the
     * gradient view drawn under the action bar.
     */
    private static class HeaderFade extends View implements ItemOptions.ScrimOverlay {

        HeaderFade(Context context) {
            super(context);
        }

    }

    /**
     * Per-list state, indexed 0 for For You, ADDED and SEARCH; the view fields are filled in
     * createView and set to null again in onFragmentDestroy.
     */
    private static class FeedState {

        /**
         * Display order of the list: MessageObject posts plus at most one interest-categories
         * item; album members other than the preview row are not stored here.
         */
        final ArrayList<Object> items = new ArrayList<>();

        /**
         * Keys of the form dialogId:messageId; addMessage rejects any message whose key is already
         * present, album members included, until a refresh or a new query clears the set.
         */
        final HashSet<String> messageKeys = new HashSet<>();

        /**
         * Maps the preview MessageObject shown in items to all messages of its album, sorted by
         * id; identity keys are used because the exact preview instance is what sits in items.
         */
        final IdentityHashMap<MessageObject, ArrayList<MessageObject>> albums = new IdentityHashMap<>();

        /**
         * readKey to recommendation attribution, filled by attribute from For You replies; the
         * first attribution stored for a key is kept.
         */
        final HashMap<String, FeedTelemetry.Attribution> recs = new HashMap<>();

        /**
         * readKey to the post id reported in telemetry, filled through FeedTelemetry.keepLowest
         * and read back by postId.
         */
        final HashMap<String, Integer> postIds = new HashMap<>();

        /**
         * Chooses one of three caught-up title and subtitle pairs (0, 1 or 2) in
         * createEmptyFeedView; chosen again on every successful refresh.
         */
        int caughtUpMessage = Utilities.random.nextInt(3);

        /**
         * A request is in flight; loadFeed returns early while it is set and only records whether
         * a refresh was asked for.
         */
        boolean loading;

        /**
         * At least one reply has been handled; until then the fill callback shows flicker
         * placeholders instead of an empty view.
         */
        boolean loaded;

        /**
         * Last reply was not a known list type; a Retry row is appended and scroll-triggered
         * paging stops until a retry.
         */
        boolean error;

        /**
         * The running request replaces the contents, so on pager lists the existing rows stay
         * visible with status rows instead of placeholders.
         */
        boolean refreshing;

        /**
         * Kind of the last request, so the Retry row repeats a refresh or a page load as before.
         */
        boolean retryRefresh;

        /**
         * A refresh asked for while loading; the callback then drops its reply and starts that
         * refresh.
         */
        boolean refreshPending;

        /**
         * No further pages; page loads are ignored and the caught-up view is shown under the last
         * post of pager lists.
         */
        boolean endReached;

        /**
         * Paging cursor for the Added feed, taken from min_position or built from the last message
         * of a reply; set to null on refresh.
         */
        TL_feed.FeedPosition offset;

        /**
         * Newest position known to be read, advanced only through isNewer from the server's
         * read_max_position or from markVisibleRead.
         */
        TL_feed.FeedPosition readPosition;

        /**
         * Pending debounced readFeed request; replaced on each newer position and run at once in
         * onFragmentDestroy.
         */
        Runnable readRunnable;

        /**
         * Cached empty or caught-up view, set to null whenever the contents reset, so a rebuilt
         * view picks up the new caughtUpMessage.
         */
        View emptyView;

        /**
         * Created in createView (pager pages through the adapter, search directly); null before
         * that and after destroy, so every user checks it.
         */
        UniversalRecyclerView list;

        /**
         * Only pager pages have one; the search list is added without a refresh wrapper.
         */
        FeedRefreshLayout refreshLayout;

        /**
         * Built lazily by onParentScrollToTop for the long animated jump to the top.
         */
        RecyclerAnimationScrollHelper scrollHelper;

    }

    /**
     * Three states, but the pager shows only the first two; SEARCH is overlaid on top of the
     * pager.
     */
    private final FeedState[] feeds = new FeedState[]{new FeedState(), new FeedState(), new FeedState()};

    private ViewPagerFixed pager;

    private SimpleActionBarMenu headerMenu;

    private ActionBarMenuItem modeToggle;

    /**
     * Built lazily in updateModeToggle together with toggleEnlarge; the drawable for the current
     * mode replaces the menu item's static icon.
     */
    private RLottieDrawable toggleShrink;

    private RLottieDrawable toggleEnlarge;

    /**
     * Gradient view under the action bar; its height is kept at header height plus 8dp by
     * updateListPaddings.
     */
    private View headerFade;

    private FragmentSearchField searchField;

    /**
     * Only one animator runs: a new one cancels the previous one before starting.
     */
    private ValueAnimator searchFieldAnimator;

    /**
     * 0 when the search field is closed, 1 when open; updateSearchField interpolates the field
     * position, the pager offset and the header alpha with it.
     */
    private float searchFieldOpen;

    private FilterTabsView tabs;

    /**
     * 500 ms debounce of the next search request; while non-null, search paging is blocked and
     * stale replies wait for it.
     */
    private Runnable searchRunnable;

    /**
     * True only while searching with a non-empty query; decides whether the search list or the
     * current pager page is the active list.
     */
    private boolean searchResultsVisible;

    /**
     * The search field is open; text changes reach search only while this is set.
     */
    private boolean searching;

    /**
     * Trimmed current query; compared in search to skip repeats and captured per request so stale
     * replies can be spotted.
     */
    private String searchQuery = "";

    /**
     * Bottom system inset, used in list bottom padding, the pill's bottom margin and the bulletin
     * offset.
     */
    private int navigationBarHeight;

    /**
     * Keyboard height currently applied, which follows the inset animation while one runs.
     */
    private int imeHeight;

    /**
     * Keyboard height from the last inset dispatch, applied when no inset animation is active or
     * when one finishes.
     */
    private int targetImeHeight;

    private final ArrayList<TL_feed.InterestCategory> categories = new ArrayList<>();

    /**
     * Selection edited locally through toggleCategory; compared with savedCategories to decide
     * whether the save pill shows.
     */
    private final HashSet<Integer> selectedCategories = new HashSet<>();

    /**
     * Last selection confirmed by the server, or loaded from it.
     */
    private final HashSet<Integer> savedCategories = new HashSet<>();

    /**
     * Set after a successful save; For You replies then no longer add the interest-categories
     * item.
     */
    private boolean categoriesSaved;

    /**
     * Guards against parallel category requests.
     */
    private boolean categoriesLoading;

    /**
     * When set, the categories row becomes a Retry button row.
     */
    private boolean categoriesError;

    /**
     * A save request is in flight; the pill stays visible, disabled and in its loading state.
     */
    private boolean savingCategories;

    /**
     * Plain colour source behind the pill's blurred background, updated on theme changes.
     */
    private GlassSourceColor saveInterestsBlurSource;

    private ProfileActivity.Button2 saveInterestsPill;

    private ButtonWithCounterView saveInterestsButton;

    /**
     * Boxed so that null forces the first updateInterestsButton call to apply the visibility
     * state.
     */
    private Boolean saveInterestsPillVisible;

    private static final String EXPANDED_KEY = "news_expanded";

    /**
     * Read from global settings at construction; setExpandedMode writes it back.
     */
    private boolean expandedMode = MessagesController.getGlobalMainSettings().getBoolean(EXPANDED_KEY, false);

    /**
     * Global morph progress, 0 for compact and 1 for expanded, starting settled at the stored
     * mode.
     */
    private final MorphValue mode = new MorphValue(expandedMode ? 1f : 0f, expandedMode ? 1f : 0f);

    /**
     * Per-row overrides keyed by postKey; onMorphEnd removes those that have settled on the global
     * target.
     */
    private final HashMap<String, MorphValue> rowModes = new HashMap<>();

    /**
     * Per-row progress of revealing a cut post's full text; revealMore only ever animates it to 1.
     */
    private final HashMap<String, MorphValue> showMore = new HashMap<>();

    /**
     * Stiffness of every MorphValue spring; each spring uses a damping ratio of 1, so it settles
     * without overshoot.
     */
    private static final float MORPH_STIFFNESS = 460f;

    /**
     * Item ids of the retry rows, matched in the click handler; flicker rows use -10 and below, so
     * these ids stay distinct.
     */
    private static final int RETRY = -1;

    private static final int RETRY_CATEGORIES = -2;

    /**
     * Page indexes into feeds, anchors and reads; 0 is For You.
     */
    private static final int ADDED = 1;

    private static final int SEARCH = 2;

    /**
     * Per-page row to hold in place while a morph runs; null when there is none.
     */
    private final Anchor[] anchors = new Anchor[3];

    /**
     * One read tracker per page, created in onFragmentCreate and labelled with surface(i).
     */
    private final FeedReports.Reads[] reads = new FeedReports.Reads[3];

    /**
     * Kept as one instance so it can be cancelled and rescheduled by identity.
     */
    private final Runnable telemetryTick = this::telemetryTick;

    /**
     * Timed session for opened links and media: beginTimed starts it, and report, openMessage or
     * leaving the tab ends it.
     */
    private final FeedTelemetry.Timed timed;

    /**
     * Tab selection seen at the previous tick, so a switch away from this tab can end the timed
     * session.
     */
    private boolean wasSelected;

    /**
     * Set first in onFragmentDestroy; every delayed or network callback returns early once it is
     * true.
     */
    private boolean destroyed;

    /**
     * URL whose timed session is running, used to recognise a repeated tap on the same link.
     */
    private String timedLink;

    @Override
    public void onThemeColorsChanged() {
        super.onThemeColorsChanged();
        // Any exception while recolouring is logged instead of thrown.
        try {
            if (saveInterestsBlurSource != null) {
                saveInterestsBlurSource.setColor(getThemedColor(Theme.key_windowBackgroundWhite));
            }
            if (searchField != null) {
                searchField.updateColors();
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    public NewsActivity() {
        super();
        // The timed session is created in the constructor, so it exists before onFragmentCreate
        // and createView.
        timed = FeedReports.timed(currentAccount);
    }

    @Override
    public boolean onFragmentCreate() {
        if (!super.onFragmentCreate()) {
            return false;
        }
        // Added-feed updates trigger a refresh of that page; new messages are merged live into it.
        getNotificationCenter().addWeakObserver(this, NotificationCenter.channelNewsUpdated);
        getNotificationCenter().addWeakObserver(this, NotificationCenter.didReceiveNewMessages);
        // Read trackers must exist before the first telemetryTick and before any touch reaches the
        // root layout.
        for (int i = 0; i < reads.length; i++) {
            reads[i] = new FeedReports.Reads(currentAccount, surface(i));
        }
        // First tick after 100 ms; telemetryTick reschedules itself from then on.
        AndroidUtilities.runOnUIThread(telemetryTick, 100);
        FeedReports.resume(currentAccount);
        return true;
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.channelNewsUpdated) {
            // Index 1 is the Added page.
            loadFeed(1, true);
        } else if (id == NotificationCenter.didReceiveNewMessages) {
            // A negative dialog id denotes a chat, which is looked up with -did.
            long did = (long) args[0];
            // Proceeds only when args[2] is false, args[3] is 0 and the dialog is a chat.
            if (!(boolean) args[2] && (int) args[3] == 0 && did < 0) {
                var chat = getMessagesController().getChat(-did);
                // Only messages from broadcast channels the user is a member of are merged.
                if (ChatObject.isChannelAndNotMegaGroup(chat) && !ChatObject.isNotInChat(chat)) {
                    var state = feeds[1];
                    // Requires a loaded Added feed and is skipped only while a refresh is running
                    // (loading and refreshing both set).
                    if (state.loaded && (!state.loading || !state.refreshing)) {
                        var arr = (ArrayList<MessageObject>) args[1];
                        // keep the list pinned to the top only if it is already there
                        var scrollToTop = state.list != null && !state.list.canScrollVertically(-1);
                        int added = 0;
                        for (var message : arr) {
                            // Service messages and non-positive ids are skipped; position 0 puts
                            // new posts at the top, and duplicates are rejected by key.
                            if (message.messageOwner != null && message.messageOwner.id > 0 && !(message.messageOwner instanceof TLRPC.TL_messageService) && addMessage(state, message.messageOwner, 0)) {
                                added++;
                            }
                        }
                        if (added > 0) {
                            update(state);
                            // scrollToTop can only be true when the list exists.
                            if (scrollToTop) state.list.scrollToPosition(0);
                        }
                    }
                }
            }
        }
    }

    @Override
    public View createView(Context ctx) {
        // Search state is reset because the view may be created again for the same fragment.
        searchResultsVisible = false;
        searching = false;
        searchQuery = "";
        simpleActionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == MODE_TOGGLE) {
                    setExpandedMode(!expandedMode);
                }
            }
        });
        headerMenu = simpleActionBar.createMenu();
        // The starting icon is the static resource for the current mode; updateModeToggle then
        // swaps in the matching animation.
        modeToggle = headerMenu.addItem(MODE_TOGGLE, expandedMode ? R.drawable.news_compact : R.drawable.news_expanded);
        updateModeToggle(false);

        FrameLayout frameLayout = new FrameLayout(ctx) {

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Paddings depend on the header height, so they are refreshed before each measure
                // pass.
                updateListPaddings();
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                // Any touch counts as activity for all read trackers, and its down time goes to
                // the timed session.
                for (var r : reads) r.tracker.userActivity();
                timed.touch(event.getDownTime());
                return super.dispatchTouchEvent(event);
            }

            @Override
            public boolean dispatchGenericMotionEvent(MotionEvent event) {
                // Only wheel scroll events count as activity among generic motion events.
                if (event.getActionMasked() == MotionEvent.ACTION_SCROLL) {
                    for (var r : reads) r.tracker.userActivity();
                }
                return super.dispatchGenericMotionEvent(event);
            }

            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                for (var r : reads) r.tracker.userActivity();
                return super.dispatchKeyEvent(event);
            }

        };
        // Stores the navigation bar and target keyboard heights, applies side insets as padding
        // and leaves the bottom at 0, because lists pad themselves for it.
        ViewCompat.setOnApplyWindowInsetsListener(frameLayout, (v, windowInsets) -> {
            Insets inset = AndroidUtilities.getDefaultWindowInsets(windowInsets, false);
            navigationBarHeight = inset.bottom;
            targetImeHeight = windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            v.setPadding(inset.left, v.getPaddingTop(), inset.right, 0);
            updateInterestsButton(false);
            // The keyboard height is applied after this pass unless the root inset animation is
            // active; in that case onAnimatedInsetsChanged and onAnimatedInsetsFinished deliver
            // it.
            v.post(() -> {
                var a = LaunchActivity.instance != null ? LaunchActivity.instance.getRootAnimatedInsetsListener() : null;
                if (a != null && a.hasActiveAnimations()) return;
                setImeHeight(targetImeHeight);
            });
            // Consuming the insets keeps children from applying them a second time.
            return WindowInsetsCompat.CONSUMED;
        });
        ThemeBind.backgroundColor(frameLayout, Theme.key_windowBackgroundWhite, getResourceProvider());
        fragmentView = frameLayout;
        if (LaunchActivity.instance != null) {
            // Matched by the unsubscribe in onFragmentDestroy.
            LaunchActivity.instance.getRootAnimatedInsetsListener().subscribeToWindowInsetsAnimation(this);
        }

        pager = new ViewPagerFixed(ctx) {
            @Override
            public void onTabAnimationUpdate(boolean end) {
                super.onTabAnimationUpdate(end);
                // Each frame of a page transition updates the tab indicator and the search field's
                // collapse.
                syncTabs();
                updateSearchField();
            }

            @Override
            public void onStartTracking() {
                super.onStartTracking();
                // Starting a page drag closes the search field if nothing has been typed.
                closeEmptySearch();
            }

            @Override
            protected boolean canScrollForward(MotionEvent event) {
                // Paging is refused while a row swipe in the same direction may start on the
                // current list.
                return !isRowSwipeCandidate(true) && super.canScrollForward(event);
            }

            @Override
            protected boolean canScrollBackward(MotionEvent event) {
                return !isRowSwipeCandidate(false) && super.canScrollBackward(event);
            }
        };
        pager.setAllowDisallowInterceptTouch(false);
        // View type equals position, so each page builds its own list bound to feeds[position].
        pager.setAdapter(new ViewPagerFixed.Adapter() {
            @Override
            public View createView(int viewType) {
                var v = viewType;
                final FeedState state = feeds[v];
                state.list = createFeedList(ctx, v);
                state.scrollHelper = null;
                // Pull-to-refresh reloads that page; on For You it also reloads interest
                // categories.
                state.refreshLayout = new FeedRefreshLayout(ctx, state.list, resourceProvider, () -> {
                    loadFeed(v, true);
                    if (v == 0) loadCategories();
                });
                state.refreshLayout.setIndicatorGlass(getBaseSimpleGlass().factory, BlurredBackgroundProviderImpl.topPanelTabs(resourceProvider));
                return state.refreshLayout;
            }

            @Override
            public int getItemCount() {
                // Only two pages; the search list is a separate overlay.
                return 2;
            }

            @Override
            public void bindView(View view, int position, int viewType) {
                // Rebinding rebuilds the rows without animation and loads the first page if it was
                // never loaded.
                feeds[position].list.adapter.update(false);
                if (!feeds[position].loaded) loadFeed(position, false);
            }

            @Override
            public int getItemViewType(int position) {
                return position;
            }
        });
        frameLayout.addView(pager, LayoutHelper.createFrame(-1, -1, Gravity.FILL));

        // The search list starts hidden and fully transparent; updateSearchResultsVisible fades it
        // in.
        feeds[SEARCH].list = createFeedList(ctx, SEARCH);
        feeds[SEARCH].list.setAlpha(0f);
        feeds[SEARCH].list.setVisibility(View.GONE);
        frameLayout.addView(feeds[SEARCH].list, LayoutHelper.createFrame(-1, -1f));

        final FrameLayout layout = frameLayout;
        getBaseSimpleGlass().setViews(frameLayout, pager, simpleActionBar, resourceProvider);
        simpleActionBar.setButtonsGlassColorProvider(BlurredBackgroundProviderImpl.topPanel(resourceProvider));
        // The blur capture draws every visible list, so glass panels blur whatever content is
        // showing, the search overlay included.
        getBaseSimpleGlass().setCapture((canvas, scale) -> {
            for (FeedState state : feeds) {
                final UniversalRecyclerView list = state.list;
                // Lists that are detached, hidden or fully transparent are left out of the
                // capture.
                if (list == null || !list.isAttachedToWindow() || list.getVisibility() != View.VISIBLE || list.getAlpha() <= 0.0f)
                    continue;
                Blur3Utils.captureRelativeParent(list, canvas, scale, list, layout);
            }
        });
        getBaseSimpleGlass().setClipView(null);

        headerFade = new HeaderFade(ctx) {
            private int fadeColor, fadeHeight;
            private final Paint fadePaint = new Paint();
            @Override
            protected void onDraw(Canvas canvas) {
                final int color = getThemedColor(Theme.key_windowBackgroundWhite);
                // The shader is rebuilt only when the theme colour or the view height changed.
                if (fadePaint.getShader() == null || fadeColor != color || fadeHeight != getHeight()) {
                    fadeColor = color;
                    fadeHeight = getHeight();
                    final int alpha = Color.alpha(color);
                    final int fade = 60;
                    // The gradient spans the bottom 60dp, or the whole view if it is shorter;
                    // CLAMP fills everything above with the first, most opaque stop, and the last
                    // stop is fully transparent.
                    fadePaint.setShader(new LinearGradient(
                        0, Math.max(0, getHeight() - dp(fade)), 0, getHeight(),
                        new int[] {
                            ColorUtils.setAlphaComponent(color, alpha * 232 / 285),
                            ColorUtils.setAlphaComponent(color, alpha * 176 / 285),
                            ColorUtils.setAlphaComponent(color, alpha * 96 / 285),
                            ColorUtils.setAlphaComponent(color, 0)
                        }, null, Shader.TileMode.CLAMP
                    ));
                }
                canvas.drawRect(0, 0, getWidth(), getHeight(), fadePaint);
            }
        };
        headerFade.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Inserted at the action bar's index, so it draws beneath the action bar.
        frameLayout.addView(headerFade, frameLayout.indexOfChild(simpleActionBar), LayoutHelper.createFrame(-1, 0, Gravity.TOP));

        searchField = createSearchField(ctx);
        // Inserted at the fade view's index, so the field draws under both the fade and the action
        // bar.
        frameLayout.addView(searchField, frameLayout.indexOfChild(headerFade), LayoutHelper.createFrame(-1, 48, Gravity.TOP, 7.0f, 0.0f, 7.0f, 0.0f));
        simpleActionBar.setBackground(null);

        tabs = createTabs(ctx);
        simpleActionBar.addView(tabs, LayoutHelper.createFrame(-2, -2, Gravity.CENTER_HORIZONTAL));

        saveInterestsBlurSource = new GlassSourceColor();
        saveInterestsBlurSource.setColor(getThemedColor(Theme.key_windowBackgroundWhite));
        saveInterestsPill = new ProfileActivity.Button2(ctx);
        final BlurredBackgroundDrawable pillBackground = new BlurredBackgroundDrawableViewFactory(saveInterestsBlurSource).create(saveInterestsPill, new BlurredBackgroundColorProviderThemed(resourceProvider, Theme.key_windowBackgroundWhite));
        pillBackground.setPadding(dp(8));
        pillBackground.setRadius(dp(22));
        saveInterestsPill.setBackground(pillBackground);
        // Gives the pill a slight press scale animation.
        ScaleStateListAnimator.apply(saveInterestsPill, .02f, 1.2f);
        saveInterestsButton = new ButtonWithCounterView(ctx, resourceProvider);
        saveInterestsButton.setUseWrapContent(true);
        saveInterestsButton.setPadding(dp(16), 0, dp(16), 0);
        saveInterestsButton.setRoundRadius(19);
        saveInterestsButton.setText(LocaleController.getString(R.string.NewsSaveInterests), false);
        saveInterestsButton.setShowZero(true);
        saveInterestsButton.setStateListAnimator(null);
        saveInterestsPill.addView(saveInterestsButton, LayoutHelper.createFrame(-2, -1, Gravity.CENTER));
        saveInterestsPill.setOnClickListener(v -> saveCategories());
        // The bottom margin is set later by updateInterestsButton from the navigation bar height.
        frameLayout.addView(saveInterestsPill, LayoutHelper.createFrame(-2, 60, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        // Applies the starting state without animation, so the pill is hidden until the selection
        // differs from the saved one.
        updateInterestsButton(false);

        // Categories are requested once the view is built, separately from the feeds.
        loadCategories();

        Bulletin.addDelegate(this, new Bulletin.Delegate() {
            @Override
            public int getBottomOffset(int tag) {
                // Same formula as the list bottom padding, so bulletins sit above the pill while
                // it is shown.
                return navigationBarHeight + dp(72 + (isInterestsButtonVisible() ? 60 : 0));
            }
        });

        return layout;
    }

    private UniversalRecyclerView createFeedList(Context ctx, int position) {
        final int p = position;
        final FeedState state = feeds[p];
        // Fill callback: for the search list it adds nothing while the query is empty.
        final FeedList list = new FeedList(ctx, p, (items, adapter) -> {
            if (p != SEARCH || !TextUtils.isEmpty(searchQuery)) {
                // Each post becomes a FeedItemCell with its album; the categories placeholder
                // becomes the categories cell once categories exist, a Retry row after a failure,
                // and nothing while they are loading.
                for (Object item : state.items) {
                    if (item instanceof MessageObject) {
                        final MessageObject message = (MessageObject) item;
                        items.add(FeedItemCell.Factory.of(message, state.albums.get(message)));
                    } else if (!categories.isEmpty()) {
                        items.add(FeedCategoriesCell.Factory.of(categories, selectedCategories, this::toggleCategory));
                    } else if (categoriesError) {
                        items.add(UItem.asButton(RETRY_CATEGORIES, LocaleController.getString(R.string.Retry)));
                    }
                }
                // Status rows are chosen once loaded and idle, or during a refresh of a pager page
                // whose old rows are still shown.
                if ((p != SEARCH && state.refreshing) || (!state.loading && state.loaded)) {
                    if (state.error) {
                        items.add(UItem.asButton(RETRY, LocaleController.getString(R.string.Retry)));
                    } else if (!state.loading && state.loaded && (items.isEmpty() || (state.endReached && p != SEARCH))) {
                        if (state.emptyView == null) {
                            // The empty view is cached in the state, so rebuilds reuse one
                            // instance until the contents reset.
                            state.emptyView = p == SEARCH ? createEmptySearchView(ctx) : createEmptyFeedView(ctx, state.caughtUpMessage);
                        }
                        if (items.isEmpty()) {
                            items.add(UItem.asFullscreenCustom(state.emptyView, 0, true));
                        } else {
                            // The post above the caught-up view drops its divider.
                            items.get(items.size() - 1).hideDivider = true;
                            items.add(UItem.asCustom(state.emptyView, -2));
                        }
                    }
                } else {
                    // While loading, three flicker rows stand in for an empty list and one row
                    // sits below existing posts during paging, with ids -10, -11 and -12.
                    for (int i = 0, n = state.items.isEmpty() ? 3 : 1; i < n; ++i) {
                        items.add(UItem.asFlicker(-10 - i, 39));
                    }
                }
                // The last row never draws a divider.
                if (!items.isEmpty()) items.get(items.size() - 1).hideDivider = true;
            }
        }, (item, view, position1, x, y) -> {
            // Tap handling: a tap inside the gallery opens the viewer at that item, a tap on a cut
            // cell reveals more, and any other tap opens the post in its chat.
            if (item.object instanceof MessageObject) {
                MessageObject message = (MessageObject) item.object;
                FeedItemCell cell = view instanceof FeedItemCell ? (FeedItemCell) view : null;
                int index = cell != null ? cell.getGalleryIndexAt(x, y) : -1;
                if (index >= 0) {
                    openGallery(p, cell, index);
                } else if (cell != null && cell.isCut()) {
                    revealMore(p, message);
                } else {
                    openMessage(p, message);
                }
            } else if (item.id == RETRY) {
                // Retry repeats the last kind of request, refresh or page load.
                loadFeed(p, state.retryRefresh);
            } else if (item.id == RETRY_CATEGORIES) {
                loadCategories();
            }
        }, (item, view, position1, x, y) -> {
            // Long press opens the post menu only on post cells, with the album stored in
            // item.object2.
            if (!(item.object instanceof MessageObject) || !(view instanceof FeedItemCell)) return false;
            showPostMenu(p, (FeedItemCell) view, (MessageObject) item.object, (ArrayList<MessageObject>) item.object2);
            return true;
        });
        list.setClipToPadding(false);
        // Starting padding only; updateListPaddings and updateInterestsButton later replace the
        // top and bottom values.
        list.setPadding(0, getHeaderHeight(), 0, getListBottomPadding(position));
        final boolean searchList = position == SEARCH;
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // A drag clears the page's anchor so a morph no longer pulls the list; pager lists
                // close an empty search, and the search list hides the keyboard.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    anchors[p] = null;
                    if (!searchList) {
                        closeEmptySearch();
                    } else if (getParentActivity() != null) {
                        AndroidUtilities.hideKeyboard(getParentActivity().getCurrentFocus());
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The search field collapses with the pager lists' scroll, not with the search
                // list's.
                if (!searchList) updateSearchField();
                // Infinite scroll: scrolling down with the last visible row within 5 of the end
                // asks for the next page, unless the last reply failed; loadFeed itself ignores
                // the call while loading or after the end.
                if (dy >= 0 && list.layoutManager.findLastVisibleItemPosition() >= list.adapter.getItemCount() - 5 && !state.error) {
                    loadFeed(p, false);
                }
                // The Added feed reports its read position as it scrolls.
                if (position == ADDED) markVisibleRead(state);
                updateReads(p);
            }
        });
        return list;
    }

    private void updateListPaddings() {
        int headerHeight = getHeaderHeight();
        for (int i = 0; i < feeds.length; i++) {
            final FeedState state = feeds[i];
            // Top padding is the search field's top plus its 48dp height, so for pager lists it is
            // header height minus 9dp plus 48dp, i.e. header plus 39dp; the search list uses the
            // field's open position.
            final int top = (i == SEARCH ? getSearchFieldOpenTop() : getSearchFieldTop()) + dp(48);
            if (state.list != null && state.list.getPaddingTop() != top) {
                state.list.setPadding(0, top, 0, state.list.getPaddingBottom());
            }
            // The refresh indicator is aligned to the same top.
            if (state.refreshLayout != null) state.refreshLayout.setIndicatorTop(top);
        }
        updateSearchField();
        // The fade extends 8dp below the header.
        if (headerFade != null && headerFade.getLayoutParams().height != dp(8) + headerHeight) {
            headerFade.getLayoutParams().height = headerHeight + dp(8);
            headerFade.requestLayout();
        }
    }

    private View createEmptySearchView(Context ctx) {
        RLottieImageView imageView = new RLottieImageView(ctx);
        imageView.setAnimation(R.raw.utyan_empty, 130, 130);
        imageView.playAnimation();

        TextView titleView = new TextView(ctx);
        titleView.setText(LocaleController.getString(R.string.SearchEmptyViewTitle2));
        titleView.setTextSize(20);
        titleView.setTypeface(AndroidUtilities.bold());
        ThemeBind.textColor(titleView, Theme.key_windowBackgroundWhiteBlackText, getResourceProvider());
        titleView.setGravity(Gravity.CENTER);

        TextView subtitleView = new TextView(ctx);
        subtitleView.setText(LocaleController.getString(R.string.SearchEmptyViewFilteredSubtitle2));
        subtitleView.setTextSize(14);
        ThemeBind.textColor(subtitleView, Theme.key_windowBackgroundWhiteGrayText, getResourceProvider());
        subtitleView.setGravity(Gravity.CENTER);

        LinearLayout linearLayout = new LinearLayout(ctx) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Shrinks the sticker to what remains once the text is placed: min(130dp, height
                // minus paddings minus both texts minus 24dp), where the 24dp is the sticker's
                // 16dp bottom margin plus the subtitle's 8dp top margin. For example, 150dp of
                // height with 24dp of padding, a 28dp title and a 20dp subtitle leaves 54dp, below
                // 56dp, so the sticker is hidden.
                int height = MeasureSpec.getSize(heightMeasureSpec);
                // The sticker is resized only when the height is bounded.
                if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                    int width = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight());
                    titleView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), 0);
                    subtitleView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), 0);
                    final int stickerSize = Math.min(
                        dp(130),
                        height - getPaddingTop() - getPaddingBottom() - titleView.getMeasuredHeight() - subtitleView.getMeasuredHeight() - dp(24)
                    );
                    LayoutParams lp = (LayoutParams) imageView.getLayoutParams();
                    int visibility = stickerSize < dp(56) ? GONE : VISIBLE;
                    if (imageView.getVisibility() != visibility) imageView.setVisibility(visibility);
                    lp.height = lp.width = Math.max(0, stickerSize);
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setPadding(dp(24), dp(12), dp(24), dp(12));
        linearLayout.addView(imageView, LayoutHelper.createLinear(130, 130, Gravity.CENTER_HORIZONTAL, 0, 0, 0, 16));
        linearLayout.addView(titleView, LayoutHelper.createLinear(-1, -2));
        linearLayout.addView(subtitleView, LayoutHelper.createLinear(-1, -2, 0, 8, 0, 0));

        return linearLayout;
    }

    private void setSearching(boolean searching) {
        // A repeat call does nothing; closing clears the query, which resets the search list.
        if (this.searching == searching) return;
        this.searching = searching;
        if (!searching) search("");
        animateSearchField(searching);
    }

    private void openSearch() {
        if (searchField == null) return;
        setSearching(true);
        searchField.setCloseButtonVisible(true);
        // Requesting focus also reaches openSearch through the focus listener, where setSearching
        // returns at once.
        if (!searchField.editText.isFocused()) {
            searchField.editText.requestFocus();
        }
        AndroidUtilities.showKeyboard(searchField.editText);
    }

    private void closeSearch() {
        if (searchField != null && searching) {
            searchField.post(searchField::jumpDrawablesToCurrentState);
            // Clearing the text runs the watcher while searching is still true, so search("")
            // resets the results before setSearching(false), whose own search("") then returns at
            // once.
            searchField.editText.getText().clear();
            AndroidUtilities.hideKeyboard(searchField.editText);
            searchField.editText.clearFocus();
            searchField.setCloseButtonVisible(false);
            setSearching(false);
        }
    }

    private void updateModeToggle(boolean animated) {
        if (modeToggle == null) return;
        // The description names the mode a tap switches to.
        modeToggle.setContentDescription(LocaleController.getString(expandedMode ? R.string.NewsCompact : R.string.NewsExpanded));
        final ImageView toggleIconView = modeToggle.getIconView();
        if (toggleIconView == null) return;
        // The animations are built on first use, once the menu item's icon view exists.
        if (toggleShrink == null) {
            toggleShrink = toggleLottie(R.raw.media_shrink, toggleIconView);
            toggleEnlarge = toggleLottie(R.raw.media_enlarge, toggleIconView);
        }
        final RLottieDrawable toggleAnimation = expandedMode ? toggleEnlarge : toggleShrink;
        // When system animations are off, or no animation is asked for, the drawable shows its
        // last frame for the current mode.
        if (animated && ValueAnimator.areAnimatorsEnabled()) {
            // Both drawables are reset to frame 0 so the chosen one plays from the start.
            toggleShrink.setCurrentFrame(0);
            toggleEnlarge.setCurrentFrame(0);
            toggleIconView.setImageDrawable(toggleAnimation);
            toggleAnimation.start();
        } else {
            toggleAnimation.stop();
            toggleAnimation.setCurrentFrame(toggleAnimation.getFramesCount() - 1, false);
            toggleIconView.setImageDrawable(toggleAnimation);
        }
    }

    private static RLottieDrawable toggleLottie(int resId, View parent) {
        // 24dp icon that plays once, decoding through the icon view as master parent.
        RLottieDrawable drawable = new RLottieDrawable(resId, dp(24), dp(24));
        drawable.setMasterParent(parent);
        drawable.setAllowDecodeSingleFrame(true);
        drawable.setPlayInDirectionOfCustomEndFrame(true);
        drawable.setAutoRepeat(0);
        return drawable;
    }

    private int getHeaderHeight() {
        if (simpleActionBar == null) return ActionBar.getCurrentActionBarHeight();
        // Status bar height (when the action bar covers it) plus action bar height plus any extra
        // height.
        return (simpleActionBar.getOccupyStatusBar() ? AndroidUtilities.statusBarHeight : 0) + ActionBar.getCurrentActionBarHeight() + simpleActionBar.getExtraHeight();
    }

    private void closeEmptySearch() {
        // Closes the search only while nothing has been typed, so started searches survive page
        // and list drags.
        if (searching && TextUtils.isEmpty(searchQuery)) {
            closeSearch();
        }
    }

    private void setImeHeight(int height) {
        // A changed height goes through updateInterestsButton, which recomputes every list's
        // bottom padding.
        if (imeHeight == height) return;
        imeHeight = height;
        updateInterestsButton(false);
    }

    @Override
    public View getAnimatedInsetsTargetView() {
        return fragmentView;
    }

    @Override
    public void onAnimatedInsetsChanged(View view, WindowInsetsCompat insets) {
        // During a keyboard animation the intermediate height is applied, so the search list's
        // bottom padding follows the keyboard.
        setImeHeight(insets.getInsets(WindowInsetsCompat.Type.ime()).bottom);
    }

    @Override
    public void onAnimatedInsetsFinished() {
        // The final height is applied when the animation ends.
        setImeHeight(targetImeHeight);
    }

    private void updateSearchResultsVisible() {
        boolean visible = searching && !TextUtils.isEmpty(searchQuery);
        // Cross-fades pager and search list only when visibility actually changes; newly shown
        // results start at the top.
        if (this.searchResultsVisible == visible) return;
        this.searchResultsVisible = visible;
        final UniversalRecyclerView listView = feeds[SEARCH].list;
        animateVisible(pager, !visible, 1.0f);
        animateVisible(listView, visible, 1.0f);
        if (visible) listView.scrollToPosition(0);
    }

    private static void animateVisible(View view, boolean visible, float scale) {
        // A running animation is cancelled first, so a quick reverse starts from the current
        // alpha.
        view.animate().cancel();
        // A view is made visible before fading in and set to GONE only at the end of a fade-out;
        // both callers pass a scale of 1, so only alpha changes.
        if (visible) view.setVisibility(View.VISIBLE);
        view.animate()
            .alpha(visible ? 1.0f : 0.0f)
            .scaleX(visible ? 1.0f : scale)
            .scaleY(visible ? 1.0f : scale)
            .setDuration(220)
            .setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT)
            .withEndAction(visible ? null : () -> view.setVisibility(View.GONE))
            .start();
    }

    private void search(String query) {
        // Identical queries are ignored, so reopening or retyping the same text sends nothing.
        if (query.equals(searchQuery)) return;

        searchQuery = query;
        final FeedState state = feeds[SEARCH];
        if (searchRunnable != null) AndroidUtilities.cancelRunOnUIThread(searchRunnable);
        searchRunnable = null;
        // The search state resets at once, so stale rows disappear immediately and loaded=false
        // shows three flicker rows during the wait.
        state.items.clear();
        state.messageKeys.clear();
        state.albums.clear();
        state.recs.clear();
        state.postIds.clear();
        state.emptyView = null;
        state.loaded = false;
        state.error = false;
        state.endReached = false;
        state.refreshPending = false;
        update(state);
        updateSearchResultsVisible();

        if (!TextUtils.isEmpty(searchQuery)) {
            // Debounced by 500 ms: typing a then ab quickly cancels the first runnable, and only
            // ab is requested, 500 ms after the last keystroke.
            AndroidUtilities.runOnUIThread(searchRunnable = () -> {
                searchRunnable = null;
                loadFeed(SEARCH, true);
            }, 500);
        }
    }

    @Override
    public boolean onBackPressed(boolean invoked) {
        // While searching, back closes the search (only when invoked) and returns false instead of
        // delegating to the base fragment.
        if (searching) {
            if (invoked) {
                closeSearch();
            }
            return false;
        }
        return super.onBackPressed(invoked);
    }

    private View createEmptyFeedView(Context ctx, int caughtUpMessage) {
        FrameLayout wrapper = new FrameLayout(ctx);
        LinearLayout linearLayout = new LinearLayout(ctx);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayout.setPadding(dp(24), dp(24), dp(24), dp(24));
        wrapper.addView(linearLayout, LayoutHelper.createFrame(-1, -2, Gravity.CENTER));

        BackupImageView imageView = new BackupImageView(ctx);
        linearLayout.addView(imageView, LayoutHelper.createLinear(130, 130, Gravity.CENTER_HORIZONTAL));
        MediaDataController.getInstance(currentAccount).setPlaceholderImage(imageView, "UtyaDuck", "\uD83D\uDE0E", "130_130");

        TextView titleView = new TextView(ctx);
        // caughtUpMessage 1 picks the Scroll texts, 2 the Headlines texts, and any other value the
        // default pair.
        titleView.setText(LocaleController.getString(caughtUpMessage == 1 ? R.string.NewsCaughtUpTitleScroll : caughtUpMessage == 2 ? R.string.NewsCaughtUpTitleHeadlines : R.string.NewsCaughtUpTitle));
        titleView.setTextSize(20);
        titleView.setTypeface(AndroidUtilities.bold());
        ThemeBind.textColor(titleView, Theme.key_windowBackgroundWhiteBlackText, getResourceProvider());
        titleView.setGravity(Gravity.CENTER);
        linearLayout.addView(titleView, LayoutHelper.createLinear(-1, -2, 0, 16, 0, 0));

        TextView subtitleView = new TextView(ctx);
        subtitleView.setText(LocaleController.getString(caughtUpMessage == 1 ? R.string.NewsCaughtUpSubtitleScroll : caughtUpMessage == 2 ? R.string.NewsCaughtUpSubtitleHeadlines : R.string.NewsCaughtUpSubtitle));
        subtitleView.setTextSize(14);
        ThemeBind.textColor(subtitleView, Theme.key_windowBackgroundWhiteGrayText, getResourceProvider());
        subtitleView.setGravity(Gravity.CENTER);
        linearLayout.addView(subtitleView, LayoutHelper.createLinear(-1, -2, 0, 8, 0, 0));

        return wrapper;
    }

    @Override
    public GlassSourceRenderNode getGlassSource() {
        return getBaseSimpleGlass().getGlassSource();
    }

    @Override
    public GlassSourceRenderNode getFrostedGlassSource() {
        return getBaseSimpleGlass().getFrostedGlassSource();
    }

    private void update(FeedState state) {
        // Animated rebuild; does nothing before the list exists or after destroy.
        if (state.list != null) state.list.adapter.update(true);
    }

    private void loadFeed(int pos, boolean refresh) {
        final FeedState state = feeds[pos];
        if (destroyed) return;
        if (state.loading) {
            // A refresh asked for during a load is remembered for the callback; a page load asked
            // for during a load is dropped.
            state.refreshPending |= refresh;
            return;
        }
        // Page loads stop at the end of the feed; refreshes always go through.
        if (!refresh && state.endReached) return;
        if (pos == SEARCH && TextUtils.isEmpty(searchQuery)) return;
        // Search pages past the first only after the pending query has loaded
        if (pos == SEARCH && !refresh && (searchRunnable != null || !state.loaded)) return;

        // The query is captured so the reply can be checked against the query current at that
        // time.
        final String query = searchQuery;
        state.refreshing = refresh;
        state.retryRefresh = refresh;
        // The pull indicator is shown for refreshes started from code too.
        if (refresh && state.refreshLayout != null) state.refreshLayout.setRefreshing(true);
        state.loading = true;
        state.error = false;
        // Redrawn at once so placeholders or refresh status appear before the reply.
        update(state);

        TLMethod request;
        // For You and search use getForYou with a limit only, and search adds the query; Added
        // uses getFeed with the stored offset, or none on refresh.
        if (pos == SEARCH || pos == 0) {
            final TL_feed.TL_feed_getForYou getForYou = new TL_feed.TL_feed_getForYou();
            getForYou.limit = PAGE_SIZE;
            if (pos == SEARCH) {
                getForYou.query = query;
            }
            request = getForYou;
        } else {
            final TL_feed.TL_feed_getFeed getFeed = new TL_feed.TL_feed_getFeed();
            getFeed.limit = PAGE_SIZE;
            getFeed.offset_position = refresh ? null : state.offset;
            request = getFeed;
        }
        // The reply is handled on the UI thread, and the request is bound to classGuid so it is
        // cancelled with the fragment.
        final int reqId = getConnectionsManager().sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (destroyed) return;
            state.loading = false;
            // A refresh requested meanwhile replaces this reply entirely.
            if (state.refreshPending) {
                state.refreshPending = false;
                loadFeed(pos, true);
                return;
            }
            // Stale search reply: if the current query is non-empty and no longer waiting on its
            // debounce, a refresh for it starts now; otherwise the list is only redrawn and the
            // debounce loads later.
            if (pos == SEARCH && !query.equals(searchQuery)) {
                if (!TextUtils.isEmpty(searchQuery) && searchRunnable == null) {
                    loadFeed(pos, true);
                } else {
                    update(state);
                }
                return;
            }
            // The first page (or a refresh) gets the cascade animation instead of a diff update.
            final boolean firstPage = refresh || !state.loaded;
            state.loaded = true;
            state.refreshing = false;
            int loaded = 0;
            int added = 0;
            Long slate = null;
            // Contents reset only when the reply is a usable list, so an error or a not-modified
            // reply keeps the existing rows.
            if (refresh && (response instanceof TL_feed.ForYouFeed || response instanceof TL_feed.TL_feedMessages)) {
                state.items.clear();
                state.messageKeys.clear();
                state.albums.clear();
                state.recs.clear();
                state.postIds.clear();
                state.emptyView = null;
                state.caughtUpMessage = Utilities.random.nextInt(3);
                state.offset = null;
                state.endReached = false;
            }
            if (response instanceof TL_feed.ForYouFeed) {
                final TL_feed.ForYouFeed forYouFeed = (TL_feed.ForYouFeed) response;
                // Bit 0 of flags marks recommendation_id as present; otherwise slate stays null
                // and attribute stores nothing.
                if ((forYouFeed.flags & 1) != 0) {
                    slate = forYouFeed.recommendation_id;
                }
                // Users and chats are stored before any MessageObject is built from the reply.
                cachePeers(forYouFeed.users, forYouFeed.chats);
                loaded = forYouFeed.items.size();
                int n = 0;
                // n is the 1-based rank among message items and groups; category items take no
                // rank.
                for (TL_feed.FeedItem item : forYouFeed.items) {
                    if (item instanceof TL_feed.TL_feedItemMessage) {
                        final TL_feed.TL_feedItemMessage message = (TL_feed.TL_feedItemMessage) item;
                        // The first added attribution for a readKey is kept, so repeats in later
                        // pages keep their earliest rank.
                        attribute(state, Collections.singletonList(message.message), new FeedTelemetry.Attribution(slate, ++n, "preview"));
                        added += addMessage(state, message.message) ? 1 : 0;
                    } else if (item instanceof TL_feed.TL_feedItemMessageGroup) {
                        final TL_feed.TL_feedItemMessageGroup group = (TL_feed.TL_feedItemMessageGroup) item;
                        final ArrayList<TLRPC.Message> messages = group.messages;
                        if (messages != null) {
                            attribute(state, messages, new FeedTelemetry.Attribution(slate, ++n, "preview"));
                        }
                        // The preview is the first group message with text, or the first one; only
                        // it counts toward added, and the others join its album via addToAlbum
                        // when they share its grouped_id and dialog.
                        final TLRPC.Message preview = pickGroupMessage(messages);
                        added += addMessage(state, preview) ? 1 : 0;
                        if (messages != null) {
                            for (TLRPC.Message message : messages) {
                                if (message != preview) addMessage(state, message);
                            }
                        }
                    } else if (item instanceof TL_feed.TL_feedItemInterestCategories) {
                        // The categories item is kept only on For You, only until a save succeeds,
                        // and only once per list.
                        if (pos == 0 && !categoriesSaved && !hasCategories(state)) {
                            state.items.add(item);
                        }
                    }
                }
            } else if (response instanceof TL_feed.TL_feedMessages) {
                final TL_feed.TL_feedMessages feedMessages = (TL_feed.TL_feedMessages) response;
                cachePeers(feedMessages.users, feedMessages.chats);
                // The server's read position only ever moves readPosition forward.
                if (feedMessages.read_max_position != null && isNewer(feedMessages.read_max_position, state.readPosition)) {
                    state.readPosition = feedMessages.read_max_position;
                }
                loaded = feedMessages.messages.size();
                for (TLRPC.Message message : feedMessages.messages) {
                    added += addMessage(state, message) ? 1 : 0;
                }
                // The next page starts at min_position, or at the last message's date, peer and id
                // when the server gives none.
                if (feedMessages.min_position != null) {
                    state.offset = feedMessages.min_position;
                } else if (!feedMessages.messages.isEmpty()) {
                    final TLRPC.Message last = feedMessages.messages.get(feedMessages.messages.size() - 1);
                    state.offset = new TL_feed.FeedPosition();
                    state.offset.date = last.date;
                    state.offset.peer = last.peer_id;
                    state.offset.id = last.id;
                }
            } else if (!(response instanceof TL_feed.TL_feedMessagesNotModified)) {
                state.error = true;
            }
            if (!state.error && !(response instanceof TL_feed.TL_feedMessagesNotModified)) {
                // For You and search end on an empty reply; Added ends on a short page or a page
                // with nothing new. For example, 30 messages that are all duplicates give added 0,
                // which ends the feed, and so does a page of 25. A not-modified reply keeps the end
                // as it was.
                state.endReached = pos == 0 || pos == SEARCH ? loaded == 0 : loaded < PAGE_SIZE || added == 0;
            }
            // First pages rebuild without animation and then cascade in; later pages use an
            // animated diff.
            final boolean showAnimation = firstPage && !state.error && state.list != null;
            if (showAnimation) {
                state.list.adapter.update(false);
            } else {
                update(state);
            }
            if (refresh && !state.error && state.list != null) {
                // After a refresh the list returns to the top.
                state.list.scrollToPosition(0);
            }
            if (showAnimation) {
                cascade(state.list);
            }
            if (refresh && state.refreshLayout != null) {
                state.refreshLayout.setRefreshing(false);
            }
            if (pos == ADDED && state.list != null) {
                // Posted so the new rows are laid out before reading positions.
                state.list.post(() -> markVisibleRead(state));
            }
        }));
        getConnectionsManager().bindRequestToGuid(reqId, classGuid);
    }

    private void cascade(UniversalRecyclerView listView) {
        if (listView == null) return;
        // A one-shot pre-draw listener animates the rows laid out after the rebuild: sorted by
        // top, each fades in and rises 24dp over 360 ms, 40 ms after the one above, so with five
        // rows the last starts at 160 ms.
        listView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                listView.getViewTreeObserver().removeOnPreDrawListener(this);
                final ArrayList<View> views = new ArrayList<>();
                for (int i = 0; i < listView.getChildCount(); ++i) {
                    views.add(listView.getChildAt(i));
                }
                Collections.sort(views, (a, b) -> Integer.compare(a.getTop(), b.getTop()));
                for (int i = 0; i < views.size(); i++) {
                    final View view = views.get(i);
                    view.animate().cancel();
                    view.setAlpha(0);
                    view.setTranslationY(dp(24));
                    view.animate().alpha(1).translationY(0).setStartDelay(i * 40L).setDuration(360)
                        .setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT).start();
                }
                // Returning true lets this frame draw, with every row already at alpha 0.
                return true;
            }
        });
        // Forces a draw pass so the listener fires even if nothing else changes.
        listView.invalidate();
    }

    @Override
    public void onParentTabAppear() {
        // The cascade replays on whichever list is active when the tab appears.
        if (searchResultsVisible) {
            cascade(feeds[SEARCH].list);
        } else if (pager != null) {
            cascade(feeds[pager.getCurrentPosition()].list);
        }
    }

    private void markVisibleRead(FeedState state) {
        if (destroyed || state.list == null) return;
        // Finds the newest visible post by date, then by id, and reports it only if it is newer
        // than readPosition.
        final int first = state.list.layoutManager.findFirstVisibleItemPosition();
        final int last = state.list.layoutManager.findLastVisibleItemPosition();
        if (first < 0) return;

        TLRPC.Message latest = null;
        for (int i = first; i <= last; ++i) {
            final UItem item = state.list.adapter.getItem(i);
            if (item == null || !(item.object instanceof MessageObject)) continue;
            final TLRPC.Message message = ((MessageObject) item.object).messageOwner;
            if (latest == null || message.date > latest.date || (message.date == latest.date && message.id > latest.id)) {
                latest = message;
            }
        }
        if (latest == null) return;

        final TL_feed.FeedPosition position = new TL_feed.FeedPosition();
        position.date = latest.date;
        position.peer = latest.peer_id;
        position.id = latest.id;
        if (!isNewer(position, state.readPosition)) return;
        state.readPosition = position;

        // Debounced: each newer position resets a 500 ms timer, so a fast scroll sends one
        // readFeed with the last position reached.
        if (state.readRunnable != null) AndroidUtilities.cancelRunOnUIThread(state.readRunnable);
        AndroidUtilities.runOnUIThread(state.readRunnable = () -> {
            state.readRunnable = null;
            final TL_feed.TL_feed_readFeed readFeed = new TL_feed.TL_feed_readFeed();
            readFeed.max_position = state.readPosition;
            getConnectionsManager().sendRequest(readFeed, (response, error) -> {
                // An Updates reply is passed on to the messages controller.
                if (response instanceof TLRPC.Updates) {
                    getMessagesController().processUpdates((TLRPC.Updates) response, false);
                }
            });
        }, 500);
    }

    private static boolean isNewer(TL_feed.FeedPosition position, TL_feed.FeedPosition than) {
        // A null position counts as older than any other; positions compare by date, then id, with
        // the peer ignored. For example, date 100 with id 5 is newer than date 100 with id 3.
        return than == null || position.date > than.date || position.date == than.date && position.id > than.id;
    }

    private boolean addMessage(FeedState state, TLRPC.Message message) {
        // Appends at the end of items.
        return addMessage(state, message, -1);
    }

    private boolean addMessage(FeedState state, TLRPC.Message message, int pos) {
        // Returns false for null, empty, peerless or duplicate messages; returns true when the
        // message became a row or joined an album. A negative pos appends, any other value inserts
        // at that index.
        if (message == null || message instanceof TLRPC.TL_messageEmpty || message.peer_id == null) return false;
        final String key = MessageObject.getDialogId(message) + ":" + message.id;
        if (!state.messageKeys.add(key)) return false;

        MessageObject messageObject = new MessageObject(currentAccount, message, false, false);
        // Search results carry the query on each message.
        if (state == feeds[SEARCH]) messageObject.setQuery(searchQuery);
        FeedTelemetry.keepLowest(state.postIds, readKey(message), message.id);
        // A message of an album already in items joins that album instead of adding a row.
        if (message.grouped_id != 0 && addToAlbum(state, messageObject)) return true;
        if (pos < 0) state.items.add(messageObject);
        else state.items.add(pos, messageObject);
        return true;
    }

    private boolean addToAlbum(FeedState state, MessageObject messageObject) {
        final long did = messageObject.getDialogId();
        final long gid = messageObject.messageOwner.grouped_id;
        // Scans items for the row with the same grouped_id and dialog, which is the album's
        // preview since members never enter items.
        for (int i = 0; i < state.items.size(); ++i) {
            if (!(state.items.get(i) instanceof MessageObject)) continue;
            final MessageObject existing = (MessageObject) state.items.get(i);
            if (existing.messageOwner.grouped_id != gid || existing.getDialogId() != did) continue;
            ArrayList<MessageObject> album = state.albums.get(existing);
            // On the first join the album list starts with the existing preview.
            if (album == null) {
                album = new ArrayList<>();
                album.add(existing);
            }
            album.add(messageObject);
            Collections.sort(album, (a, b) -> Integer.compare(a.getId(), b.getId()));
            MessageObject preview = existing;
            // A captioned member replaces a preview without text, both in items and as the map
            // key; with a textless preview of id 10 and a captioned id 11, id 11 becomes the row
            // and the album [10, 11] moves to it.
            if (TextUtils.isEmpty(preview.messageOwner.message) && !TextUtils.isEmpty(messageObject.messageOwner.message)) {
                state.albums.remove(existing);
                state.items.set(i, messageObject);
                preview = messageObject;
            }
            state.albums.put(preview, album);
            return true;
        }
        return false;
    }

    private static TLRPC.Message pickGroupMessage(ArrayList<TLRPC.Message> messages) {
        // Returns null for a missing or empty group, which addMessage then rejects.
        if (messages == null || messages.isEmpty()) return null;
        for (TLRPC.Message message : messages) {
            if (message != null && !TextUtils.isEmpty(message.message)) {
                return message;
            }
        }
        return messages.get(0);
    }

    private boolean hasCategories(FeedState state) {
        for (Object item : state.items) {
            if (item instanceof TL_feed.TL_feedItemInterestCategories) {
                return true;
            }
        }
        return false;
    }

    private void cachePeers(ArrayList<TLRPC.User> users, ArrayList<TLRPC.Chat> chats) {
        // Users and chats go into memory and into storage.
        getMessagesController().putUsers(users, false);
        getMessagesController().putChats(chats, false);
        getMessagesStorage().putUsersAndChats(users, chats, true, true);
    }

    private void loadCategories() {
        // At most one category request runs at a time, and none after destroy.
        if (categoriesLoading || destroyed) return;
        categoriesLoading = true;
        categoriesError = false;
        final int reqId = getConnectionsManager().sendRequest(new TL_feed.TL_feed_getInterestCategories(), (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (destroyed) return;
            categoriesLoading = false;
            // Any reply other than a category list shows the Retry row.
            if (!(response instanceof TL_feed.TL_interestCategories)) {
                categoriesError = true;
                update(feeds[0]);
                return;
            }
            final TL_feed.TL_interestCategories interestCategories = (TL_feed.TL_interestCategories) response;
            categories.clear();
            categories.addAll(interestCategories.categories);
            // The server selection replaces the local one only while there are no unsaved changes
            // and no save in flight.
            if (!savingCategories && selectedCategories.equals(savedCategories)) {
                selectedCategories.clear();
                selectedCategories.addAll(interestCategories.selected);
                savedCategories.clear();
                savedCategories.addAll(interestCategories.selected);
            }
            updateInterestsButton(false);
            update(feeds[0]);
        }));
        getConnectionsManager().bindRequestToGuid(reqId, classGuid);
    }

    private void toggleCategory(int id) {
        // Set.remove returns false when the id is absent, so a single call toggles it.
        if (!selectedCategories.remove(id)) {
            selectedCategories.add(id);
        }
        update(feeds[0]);
        updateInterestsButton(true);
    }

    private int getListBottomPadding(int position) {
        // Navigation bar plus 72dp, plus 60dp while the save pill shows; the search list also
        // clears the keyboard. For example, with a 900px keyboard taller than the padding, the
        // search list's bottom padding is 900px.
        final int padding = navigationBarHeight + dp(72 + (isInterestsButtonVisible() ? 60 : 0));
        return position == SEARCH ? Math.max(padding, imeHeight) : padding;
    }

    private boolean isInterestsButtonVisible() {
        // && binds tighter than ||: visible while saving, or while the selection is non-empty and
        // differs from the saved one.
        return savingCategories || !selectedCategories.isEmpty() && !selectedCategories.equals(savedCategories);
    }

    private void updateInterestsButton(boolean animated) {
        final boolean visible = isInterestsButtonVisible();

        if (saveInterestsPill != null) {
            // Visibility changes, animated or not, happen only on a real change; the later setters
            // run every call.
            if (saveInterestsPillVisible == null || saveInterestsPillVisible != visible) {
                saveInterestsPillVisible = visible;
                saveInterestsPill.animate().cancel();
                if (animated) {
                    if (visible) {
                        // A hidden pill starts small, low and transparent; a pill still fading out
                        // grows back from where it is.
                        if (saveInterestsPill.getVisibility() != View.VISIBLE) {
                            saveInterestsPill.setAlpha(0);
                            saveInterestsPill.setScaleX(0.7f);
                            saveInterestsPill.setScaleY(0.7f);
                            saveInterestsPill.setTranslationY(dp(10));
                        }
                        saveInterestsPill.setVisibility(View.VISIBLE);
                        saveInterestsPill.animate()
                            .alpha(1.0f).scaleX(1.0f).scaleY(1.0f).translationY(0)
                            .setDuration(320).setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT).withEndAction(null).start();
                    } else {
                        saveInterestsPill.animate()
                            .alpha(0.0f).scaleX(0.7f).scaleY(0.7f).translationY(dp(10))
                            .setDuration(320).setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT)
                            .withEndAction(() -> saveInterestsPill.setVisibility(View.GONE)).start();
                    }
                } else {
                    saveInterestsPill.setAlpha(visible ? 1.0f : 0.0f);
                    saveInterestsPill.setScaleX(visible ? 1.0f : 0.7f);
                    saveInterestsPill.setScaleY(visible ? 1.0f : 0.7f);
                    saveInterestsPill.setTranslationY(visible ? 0 : dp(10));
                    saveInterestsPill.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            }
            saveInterestsPill.setEnabled(!savingCategories);
            saveInterestsButton.setLoading(savingCategories);
            saveInterestsButton.setCount(selectedCategories.size(), animated);
            saveInterestsPill.setContentDescription(LocaleController.getString(R.string.NewsSaveInterests) + ", " + selectedCategories.size());
            final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) saveInterestsPill.getLayoutParams();
            // The pill sits 72dp above the navigation bar, where the lists' bottom padding leaves
            // room for it.
            lp.bottomMargin = navigationBarHeight + dp(72);
            saveInterestsPill.setLayoutParams(lp);
        }

        for (int i = 0; i < feeds.length; i++) {
            final FeedState state = feeds[i];
            if (state.list == null) continue;
            final int padding = getListBottomPadding(i);
            // Padding changes also relayout the empty view, whose size follows the list's padding.
            if (state.list.getPaddingBottom() != padding) {
                state.list.setPadding(0, state.list.getPaddingTop(), 0, padding);
                if (state.emptyView != null) {
                    state.emptyView.requestLayout();
                }
            }
        }
    }

    private void saveCategories() {
        // Ignored while saving, with nothing selected, or when nothing changed.
        if (savingCategories || selectedCategories.isEmpty() || selectedCategories.equals(savedCategories)) return;
        savingCategories = true;
        updateInterestsButton(true);
        final TL_feed.TL_feed_setInterestCategories setInterestCategories = new TL_feed.TL_feed_setInterestCategories();
        // The request's id list is what becomes savedCategories on success, so ids toggled during
        // the request show as unsaved afterwards.
        setInterestCategories.category_ids.addAll(selectedCategories);
        final int reqId = getConnectionsManager().sendRequest(setInterestCategories, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (destroyed) return;
            savingCategories = false;
            if (response instanceof TLRPC.TL_boolTrue) {
                savedCategories.clear();
                savedCategories.addAll(setInterestCategories.category_ids);
                categoriesSaved = true;
                // On success the categories item leaves For You, iterating backwards so removals
                // keep indexes valid.
                for (int i = feeds[0].items.size() - 1; i >= 0; --i) {
                    if (feeds[0].items.get(i) instanceof TL_feed.TL_feedItemInterestCategories) {
                        feeds[0].items.remove(i);
                    }
                }
                update(feeds[0]);
                final Bulletin bulletin = BulletinFactory.of(this)
                    .createSimpleBulletin(R.raw.contact_check, LocaleController.getString(R.string.NewsInterestsSaved))
                    .setPillStyle(true);
                if (bulletin.getLayout() instanceof Bulletin.LottieLayout) {
                    // The matrix tints the icon with undo_infoColor and uses the average of the
                    // source's red, green and blue as alpha, so dark areas of the icon become
                    // transparent.
                    final int color = getThemedColor(Theme.key_undo_infoColor);
                    ((Bulletin.LottieLayout) bulletin.getLayout()).imageView.setColorFilter(new ColorMatrixColorFilter(new float[] {
                        0, 0, 0, 0, Color.red(color),
                        0, 0, 0, 0, Color.green(color),
                        0, 0, 0, 0, Color.blue(color),
                        1f / 3f, 1f / 3f, 1f / 3f, 0, 0
                    }));
                }
                bulletin.show();
            } else {
                // On failure the selection is kept, so the pill stays and the user can try again.
                BulletinFactory.of(this).createErrorBulletin(LocaleController.getString(R.string.NewsInterestsError)).show();
            }
            updateInterestsButton(true);
        }));
        getConnectionsManager().bindRequestToGuid(reqId, classGuid);
    }

    private void openMessage(int position, MessageObject message) {
        final Bundle args = new Bundle();
        final long did = message.getDialogId();
        // Negative dialog ids open as chats, positive ones as users.
        if (did < 0) {
            args.putLong("chat_id", -did);
        } else {
            args.putLong("user_id", did);
        }
        args.putInt("message_id", message.getId());
        args.putBoolean("from_news", true);
        args.putBoolean("for_news", true);
        // Opens only when the controller allows the chat; the timed session ends before the new
        // screen opens.
        if (getMessagesController().checkCanOpenChat(args, this)) {
            final ChatActivity chatActivity = new ChatActivity(args);
            chatActivity.setNewsPreviewMessage(message);
            timed.end();
            prepareChat(position, message, chatActivity);
            presentFragment(chatActivity);
        }
    }

    private void prepareChat(int position, MessageObject message, ChatActivity chatActivity) {
        // The open_post event always goes to the chat; a feed visit is attached only when the post
        // has recommendation attribution.
        final FeedTelemetry.Event event = feedEvent(position, message, "open_post", null);
        if (event.attr != null) {
            chatActivity.feedVisit = FeedReports.newVisit(event.attr, new int[] {event.msgId}, message.messageOwner.grouped_id);
        }
        chatActivity.feedOpenPost = event;
    }

    @Override
    public boolean canParentTabsSlide(MotionEvent ev, boolean forward) {
        // A possible row swipe blocks the parent tabs; visible search results always allow them; a
        // manual page scroll never does.
        if (isRowSwipeCandidate(forward)) return false;
        if (searchResultsVisible) return true;
        if (pager == null || pager.isManualScrolling()) {
            return false;
        }
        int[] loc = new int[2];
        simpleActionBar.getLocationOnScreen(loc);
        // Otherwise the parent may slide when the touch is over the action bar or the pager cannot
        // page further that way.
        return ev.getRawY() < loc[1] + simpleActionBar.getHeight() || !pager.canScrollHorizontally(forward ? 1 : -1);
    }

    @Override
    public void onParentScrollToTop() {
        final int active = searchResultsVisible ? SEARCH : pager != null ? pager.getCurrentPosition() : -1;
        if (active < 0 || feeds[active].list == null) return;
        final FeedState state = feeds[active];
        // Near the top (first visible position below 2) a smooth scroll suffices; farther down the
        // helper jumps there with an animation.
        if (state.list.layoutManager.findFirstVisibleItemPosition() < 2) {
            state.list.smoothScrollToPosition(0);
            return;
        }
        // The anchor is dropped so a running morph does not fight the scroll.
        anchors[active] = null;
        if (state.scrollHelper == null) {
            state.scrollHelper = new RecyclerAnimationScrollHelper(state.list, state.list.layoutManager);
        }
        state.scrollHelper.setScrollDirection(1);
        state.scrollHelper.scrollToPosition(0, 0, false, true);
    }

    @Override
    protected boolean useSimpleActionBar() {
        return true;
    }

    @Override
    public boolean isSupportEdgeToEdge() {
        return true;
    }

    @Override
    public void onFragmentDestroy() {
        // Set first, so the delayed callbacks below and any late network replies see it.
        destroyed = true;
        AndroidUtilities.cancelRunOnUIThread(telemetryTick);
        timed.close();
        for (FeedReports.Reads r : reads) r.finish();
        mode.cancel();
        for (MorphValue row : rowModes.values()) row.cancel();
        for (MorphValue more : showMore.values()) more.cancel();
        if (LaunchActivity.instance != null) {
            LaunchActivity.instance.getRootAnimatedInsetsListener().unsubscribeFromWindowInsetsAnimation(this);
        }
        if (searchRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(searchRunnable);
        }
        getNotificationCenter().removeObserver(this, NotificationCenter.channelNewsUpdated);
        getNotificationCenter().removeObserver(this, NotificationCenter.didReceiveNewMessages);
        Bulletin.removeDelegate(this);
        super.onFragmentDestroy();
        // Pending read positions are flushed: the debounce is cancelled and the runnable runs at
        // once, sending readFeed before the views are released.
        for (FeedState state : feeds) {
            if (state.readRunnable != null) {
                AndroidUtilities.cancelRunOnUIThread(state.readRunnable);
                state.readRunnable.run();
            }
            state.list = null;
            state.scrollHelper = null;
            state.refreshLayout = null;
            state.emptyView = null;
        }
    }

    @Override
    public boolean clipsScrimUnderOccluders() {
        return true;
    }

    private static void enlargeIcon(ItemOptions options) {
        // Scales the icon of the last added option by 1.25.
        final ActionBarMenuSubItem last = options.getLast();
        if (last != null && last.getImageView() != null) {
            last.getImageView().setScaleX(1.25f);
            last.getImageView().setScaleY(1.25f);
        }
    }

    private void showPostMenu(int p, FeedItemCell cell, MessageObject message, ArrayList<MessageObject> album) {
        // The menu is refused while the row is morphing.
        if (isRowMorphing(p, message)) return;
        if (fragmentView == null) return;
        final boolean rate = p != ADDED;
        // A single post is shared as a one-element album.
        if (album == null || album.isEmpty()) album = new ArrayList<>(Collections.singletonList(message));
        final ArrayList<MessageObject> shared = album;
        final ItemOptions options = ItemOptions.makeOptions(this, cell);
        if (rate) {
            options.add(R.drawable.msg_rate_up, LocaleController.getString(R.string.NewsInteresting), () -> sendFeedback(p, message, true));
            enlargeIcon(options);
            options.add(R.drawable.msg_rate_down, LocaleController.getString(R.string.NewsNotInterested), () -> sendFeedback(p, message, false));
            enlargeIcon(options);
            options.addGap();
        }
        options.add(R.drawable.msg_link2, LocaleController.getString(R.string.CopyLink), () -> {
            copyLink(message);
            report(feedEvent(p, message, "forward", "copy_link"));
        }).add(R.drawable.msg_forward, LocaleController.getString(R.string.Forward), () -> forward(p, message, shared));
        final int count = 2 + (rate ? 2 : 0);
        // Estimated menu height: 16dp plus an 8dp gap when rating items exist plus 48dp per item;
        // with rating that is 16 + 8 + 4 × 48 = 216dp.
        final int menuHeight = dp(16) + dp(8) * (rate ? 1 : 0) + dp(48) * count;
        final int[] location = new int[2];
        fragmentView.getLocationInWindow(location);
        // The safe area lies below the header and above the navigation bar plus 72dp.
        final int safeTop = location[1] + getHeaderHeight();
        final int safeBottom = fragmentView.getRootView().getHeight() - location[1] - fragmentView.getHeight() + navigationBarHeight + dp(72);
        final int safeHeight = fragmentView.getRootView().getHeight() - safeTop - safeBottom;
        final int width = cell.getWidth();
        final int height = cell.getHeight();
        // Scales the card so it fits beside the menu, never below 0.3. For a 400dp by 500dp card
        // with 700dp of safe height and a 216dp menu, min(368/400, 452/500) gives 0.904.
        final float scale = Math.max(0.3f, Math.min((float) (width - dp(32)) / width, (float) (safeHeight - menuHeight - dp(32)) / height));
        // The radius is divided by the scale, so the scaled card shows 20dp corners.
        final float r = dp(20) / scale;
        options.setScrimViewBackground(new CardBackground(getThemedColor(Theme.key_windowBackgroundWhite), r))
            .setRoundRadius((int) r)
            .setBlur(true)
            .allowMoveScrim()
            .setMoveScrimScale(scale)
            .setMoveScrimOpaque()
            .setMoveScrimInsets(safeTop, safeBottom)
            .forceBottom(true)
            .hideScrimUnder()
            .show();
    }

    private String postLink(MessageObject message) {
        final TLRPC.Chat chat = getMessagesController().getChat(-message.getDialogId());
        final String username = ChatObject.getPublicUsername(chat);
        final String base = "https://" + getMessagesController().linkPrefix + "/";
        // Public chats link by username and message id; other chats use the c/ path with the
        // channel id.
        return !TextUtils.isEmpty(username) ? base + username + "/" + message.getId() : base + "c/" + (-message.getDialogId()) + "/" + message.getId();
    }

    private void copyLink(MessageObject message) {
        AndroidUtilities.addToClipboard(postLink(message));
        BulletinFactory.of(this).createCopyLinkBulletin().show();
    }

    private void sendFeedback(int p, MessageObject message, boolean liked) {
        // Likes and dislikes are reported with the post's attribution.
        report(feedEvent(p, message, liked ? "feed.likePost" : "feed.dislikePost", null));
        if (liked) {
            BulletinFactory.of(this)
                .createSimpleBulletin(getContext().getResources().getDrawable(R.drawable.msg_rate_up).mutate(), LocaleController.getString(R.string.NewsInterestingDone))
                .show();
            return;
        }
        final FeedState state = feeds[p];
        // After 420 ms a disliked post's row and album entry go; its key stays in messageKeys, so
        // later pages do not add it back until a refresh.
        AndroidUtilities.runOnUIThread(() -> {
            if (destroyed) return;
            if (state.items.remove(message)) {
                state.albums.remove(message);
                update(state);
            }
        }, 420);
        BulletinFactory.of(this)
            .createSimpleBulletin(getContext().getResources().getDrawable(R.drawable.msg_rate_down).mutate(), LocaleController.getString(R.string.NewsNotInterestedDone))
            .show();
    }

    private void forward(int p, MessageObject message, ArrayList<MessageObject> group) {
        final TLRPC.Chat chat = getMessagesController().getChat(-message.getDialogId());
        // A link is offered only for chats with a public username.
        final String link = TextUtils.isEmpty(ChatObject.getPublicUsername(chat)) ? null : postLink(message);
        final ShareAlert alert = new ShareAlert(getParentActivity(), group, null, ChatObject.isChannelAndNotMegaGroup(chat), link, false, resourceProvider);
        alert.setDelegate(new ShareAlert.ShareAlertDelegate() {
            @Override
            public boolean didCopy() {
                // A copy from the share sheet is reported like Copy Link; returning false leaves
                // the copy itself to the share sheet.
                report(feedEvent(p, message, "forward", "copy_link"));
                return false;
            }
        });
        showDialog(alert);
    }

    private void openGallery(int p, FeedItemCell cell, int index) {
        // The media list is copied, so later changes in the cell do not affect the viewer.
        final ArrayList<MessageObject> media = new ArrayList<>(cell.getMedia());
        if (index >= media.size() || getParentActivity() == null) return;
        final String kind = FeedReports.mediaKind(media.get(index));
        final MessageObject post = cell.getMessage();
        // Only media kinds known to FeedReports produce an open_media event.
        final FeedTelemetry.Event event = kind != null ? feedEvent(p, post, "open_media", kind) : null;
        final MessageObject firstMessage = media.get(0);
        PhotoViewer.getInstance().setParentActivity(this);
        final boolean opened = PhotoViewer.getInstance().openPhoto(media, index, firstMessage.getDialogId(), 0, 0, new PhotoViewer.EmptyPhotoViewerProvider() {
            @Override
            public PhotoViewer.PlaceProviderObject getPlaceForPhoto(MessageObject messageObject, TLRPC.FileLocation fileLocation, int index, boolean needPreview, boolean closing) {
                // For the viewer's open and close animation, finds the gallery image that
                // currently shows the given message in any attached list.
                if (messageObject == null) return null;
                for (FeedState state : feeds) {
                    final UniversalRecyclerView list = state.list;
                    if (list == null || !list.isAttachedToWindow()) continue;
                    for (int i = 0; i < list.getChildCount(); ++i) {
                        final View child = list.getChildAt(i);
                        if (!(child instanceof FeedItemCell)) continue;
                        final var feedCell = (FeedItemCell) child;
                        final ArrayList<MessageObject> cellMedia = feedCell.getMedia();
                        for (int j = 0; j < cellMedia.size(); ++j) {
                            final MessageObject object = cellMedia.get(j);
                            if (object.getId() != messageObject.getId() || object.getDialogId() != messageObject.getDialogId()) continue;
                            final BackupImageView imageView = feedCell.getGalleryImage(j);
                            // A hidden or detached image gives no target, so the viewer animates
                            // without one.
                            if (imageView == null || !imageView.isAttachedToWindow() || imageView.getAlpha() <= 0f) return null;
                            final int[] location = new int[2];
                            imageView.getLocationInWindow(location);
                            PhotoViewer.PlaceProviderObject place = new PhotoViewer.PlaceProviderObject();
                            place.viewX = location[0];
                            place.viewY = location[1];
                            place.parentView = list;
                            list.getLocationInWindow(location);
                            // The offsets and header clip keep the animating image aligned with
                            // the list and clipped below the header.
                            place.animatingImageViewYOffset = -location[1];
                            place.imageReceiver = imageView.getImageReceiver();
                            place.thumb = place.imageReceiver.getBitmapSafe();
                            place.radius = place.imageReceiver.getRoundRadius(true);
                            place.dialogId = messageObject.getDialogId();
                            place.clipTopAddition = getHeaderHeight();
                            return place;
                        }
                    }
                }
                return null;
            }

            @Override
            public void willShowInChat(ChatActivity chatActivity) {
                // Opening the chat from the viewer attaches the same post event and visit as a tap
                // on the post.
                prepareChat(p, post, chatActivity);
            }
        });
        // The timed session starts only when the viewer opened and an event exists.
        if (opened && event != null) beginTimed(event, true, null);
    }

    private void haptic() {
        try {
            // Haptic feedback ignores the global setting, and failures are swallowed.
            if (fragmentView != null) fragmentView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        } catch (Exception ignored) {}
    }

    private void setExpandedMode(boolean expanded) {
        if (expandedMode == expanded) return;
        expandedMode = expanded;
        updateModeToggle(true);
        // The choice is stored right away.
        MessagesController.getGlobalMainSettings().edit().putBoolean(EXPANDED_KEY, expanded).apply();
        haptic();
        // Centred anchors are captured before any spring starts, so they record the pre-morph
        // layout.
        for (int p = 0; p < feeds.length; p++) {
            anchors[p] = captureCentredAnchor(p);
        }
        final float target = expanded ? 1f : 0f;
        // Row overrides move to the new mode too, so per-row choices are replaced by the global
        // mode.
        for (MorphValue row : rowModes.values()) row.animateTo(target);
        mode.animateTo(target);
    }

    private void toggleRow(int p, FeedItemCell cell) {
        final MessageObject message = cell.getMessage();
        final FeedState state = feeds[p];
        if (message == null || state.list == null) return;
        final String key = postKey(p, message);
        MorphValue row = rowModes.get(key);
        if (row == null) {
            // A new override starts from the global value and target, so it begins in step with
            // the global morph.
            rowModes.put(key, row = new MorphValue(mode.value, mode.target));
        }
        final int position = state.list.getChildAdapterPosition(cell);
        if (position != RecyclerView.NO_POSITION) {
            // The tapped row is anchored at its current top while it morphs.
            final Anchor anchor = new Anchor();
            anchor.position = position;
            anchor.top = cell.getTop();
            anchor.row = row;
            anchor.from = row.value;
            anchors[p] = anchor;
        }
        haptic();
        // Expansion is reported only when going from collapsed to expanded.
        if (row.target <= 0.5f) {
            report(feedEvent(p, message, "expand", null));
        }
        row.animateTo(row.target > 0.5f ? 0f : 1f);
    }

    private void revealMore(int p, MessageObject message) {
        final String key = postKey(p, message);
        MorphValue more = showMore.get(key);
        // Expansion is reported only the first time, or if the reveal was not yet headed to 1.
        if (more == null || more.target < 1f) {
            report(feedEvent(p, message, "expand", null));
        }
        if (more == null) {
            showMore.put(key, more = new MorphValue(0f, 0f));
        }
        more.animateTo(1f);
    }

    private static String postKey(int p, MessageObject message) {
        // Including the page gives the same post on two pages separate states.
        return p + "_" + message.getDialogId() + "_" + message.getId();
    }

    private float expandProgress(int p, MessageObject message) {
        final MorphValue row = rowModes.get(postKey(p, message));
        // Falls back to the global mode when the row has no override; isRowExpanded and
        // isRowMorphing do the same with the target and the spring state.
        return row != null ? row.value : mode.value;
    }

    private boolean isRowExpanded(int p, MessageObject message) {
        final MorphValue row = rowModes.get(postKey(p, message));
        return (row != null ? row.target : mode.target) > 0.5f;
    }

    private boolean isRowMorphing(int p, MessageObject message) {
        final MorphValue row = rowModes.get(postKey(p, message));
        return row != null ? row.isRunning() : mode.isRunning();
    }

    private Anchor captureCentredAnchor(int p) {
        final UniversalRecyclerView list = feeds[p].list;
        // No anchor while the list is at its top, so the morph grows downward from the top.
        if (list == null || list.getChildCount() == 0 || !list.canScrollVertically(-1)) return null;
        // Takes the centre of the area above the bottom padding and stores how far the middle of
        // the row crossing it lies from it. With height 2000, bottom padding 200 and a row from
        // 800 to 1100, the centre is 900 and midOffset is 50.
        final float centre = (list.getHeight() - list.getPaddingBottom()) / 2f;
        for (int i = 0; i < list.getChildCount(); ++i) {
            final View child = list.getChildAt(i);
            if (child.getTop() > centre || child.getBottom() < centre) continue;
            final int position = list.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) continue;
            final Anchor anchor = new Anchor();
            anchor.position = position;
            anchor.centre = centre;
            anchor.midOffset = (child.getTop() + child.getBottom()) / 2f - centre;
            return anchor;
        }
        return null;
    }

    private void applyAnchor(int p) {
        final Anchor anchor = anchors[p];
        final UniversalRecyclerView list = feeds[p].list;
        if (anchor == null || list == null) return;
        final View child = list.layoutManager.findViewByPosition(anchor.position);
        if (child == null) return;
        int offset;
        if (anchor.row != null) {
            // t is the row's progress from its starting value to its target, clamped to 0..1; it
            // is 1 if those are equal.
            final float t = anchor.row.target != anchor.from ? Math.max(0f, Math.min(1f, (anchor.row.value - anchor.from) / (anchor.row.target - anchor.from))) : 1f;
            // A row that started partly above the top (negative top) is pulled toward 0 as t
            // grows, and one already at or below 0 stays where it was; top -120 at t 0.5 gives
            // -60.
            final float wanted = AndroidUtilities.lerp(anchor.top, Math.max(0, anchor.top), t);
            offset = Math.round(wanted);
        } else {
            // Centred anchors keep the row's middle at centre plus midOffset using its morph
            // height; centre 900, midOffset 50 and height 400 give offset 750.
            final int height = child instanceof FeedItemCell ? ((FeedItemCell) child).getMorphHeight() : child.getHeight();
            offset = Math.round(anchor.centre + anchor.midOffset - height / 2f);
        }
        list.layoutManager.scrollToPositionWithOffset(anchor.position, offset);
    }

    private void onMorphFrame() {
        // Runs on every spring frame: visible cells read their new progress, then each page's
        // anchor is applied again.
        for (int p = 0; p < feeds.length; ++p) {
            final UniversalRecyclerView list = feeds[p].list;
            if (list == null) continue;
            for (int i = 0; i < list.getChildCount(); ++i) {
                final View child = list.getChildAt(i);
                if (child instanceof FeedItemCell) {
                    ((FeedItemCell) child).syncProgress();
                }
            }
            applyAnchor(p);
        }
    }

    private void onMorphEnd() {
        if (destroyed) return;
        onMorphFrame();
        // Cleanup waits for the global spring to stop.
        if (mode.isRunning()) return;
        boolean busy = false;
        for (Iterator<MorphValue> it = rowModes.values().iterator(); it.hasNext(); ) {
            final MorphValue row = it.next();
            if (row.isRunning()) {
                busy = true;
            } else if (row.target == mode.target) {
                it.remove();
            }
        }
        for (MorphValue more : showMore.values()) {
            busy |= more.isRunning();
        }
        // Anchors are cleared only when no spring of any kind is still running.
        if (!busy) Arrays.fill(anchors, null);
    }

    private boolean isRowSwipeCandidate(boolean forward) {
        // Only the paging direction a row swipe competes with is checked: backward in
        // left-to-right layouts, forward in right-to-left.
        if (LocaleController.isRTL != forward) return false;
        final UniversalRecyclerView list =
            searchResultsVisible ? feeds[SEARCH].list :
            pager != null ? feeds[pager.getCurrentPosition()].list : null;
        return list instanceof FeedList && ((FeedList) list).isSwipeCandidate();
    }

    private void telemetryTick() {
        final INavigationLayout parentLayout = getParentLayout();
        MainTabsActivity tabsActivity = null;
        if (parentLayout != null) {
            // Uses the last MainTabsActivity in the fragment stack.
            for (BaseFragment fragment : parentLayout.getFragmentStack()) {
                if (fragment instanceof MainTabsActivity) {
                    tabsActivity = (MainTabsActivity) fragment;
                }
            }
        }
        // selected means this tab is shown; visible means the tabs screen is visible with no
        // dialog over it.
        final boolean selected = tabsActivity != null && tabsActivity.getCurrentVisibleFragment() == this;
        final boolean visible = FeedReports.isVisible(tabsActivity) && !FeedReports.hasDialog(this);
        final boolean active = selected && visible;
        final boolean viewerVisible = PhotoViewer.hasInstance() && PhotoViewer.getInstance().isVisible();
        timed.tick(visible, active, viewerVisible, FeedReports.top(this));
        // Switching away from this tab ends the timed session.
        if (!selected && wasSelected) {
            timed.end();
        }
        wasSelected = selected;
        boolean anyOnScreen = false;
        for (int i = 0; i < reads.length; i++) {
            // A page's tracker is active only while the screen is visible and its list is at least
            // half on screen.
            final boolean onScreen = visible && FeedReports.isHalfOnScreen(feeds[i].list);
            anyOnScreen |= onScreen;
            updateReads(i);
            reads[i].tracker.setActive(onScreen);
            reads[i].tracker.tick();
        }
        // tick faster while something can be read
        AndroidUtilities.runOnUIThread(telemetryTick, anyOnScreen || active ? 100 : 400);
    }

    /**
     * Builds one entry per visible post: vertical bounds in list coordinates, the visible band
     * between top padding and the larger of bottom padding and keyboard, and attribution tagged
     * with the layout state.
     */
    private void updateReads(int p) {
        final FeedState state = feeds[p];
        final ArrayList<FeedTelemetry.Entry> entries = new ArrayList<>();
        final UniversalRecyclerView list = state.list;
        for (int i = 0; list != null && i < list.getChildCount(); ++i) {
            final View child = list.getChildAt(i);
            if (!(child instanceof FeedItemCell)) continue;
            final FeedItemCell cell = (FeedItemCell) child;
            // Rows below half opacity, such as rows mid-cascade, do not count.
            if (cell.getMessage() == null || child.getAlpha() < 0.5f) continue;
            final MessageObject message = cell.getMessage();
            // The list's translation is added because the pager moves with the search field.
            final float top = list.getTranslationY() + child.getY();
            FeedTelemetry.Attribution attribution = slate(state, message);
            final float bottom = top + child.getHeight();
            final float visibleTop = list.getPaddingTop();
            final float visibleBottom = list.getHeight() - Math.max(list.getPaddingBottom(), imeHeight);
            if (attribution == null) {
                attribution = NO_SLATE;
            }
            final FeedTelemetry.Entry entry = FeedTelemetry.inView(message.getDialogId(), postId(state, message), message.messageOwner.grouped_id, top, bottom, visibleTop, visibleBottom, attribution.with(layout(p, cell)));
            // inView may return null; such rows add no entry.
            if (entry != null) {
                entries.add(entry);
            }
        }
        reads[p].tracker.update(entries);
    }

    private String layout(int p, FeedItemCell cell) {
        final MessageObject message = cell.getMessage();
        // card while collapsed, cut while expanded with hidden text not yet revealed, whole
        // otherwise.
        if (!isRowExpanded(p, message)) {
            return "card";
        }
        final MorphValue more = showMore.get(postKey(p, message));
        if (cell.canShowMore() && (more == null || more.target < 1f)) {
            return "cut";
        }
        return "whole";
    }

    private static FeedTelemetry.Attribution slate(FeedState state, MessageObject message) {
        return state.recs.get(readKey(message.messageOwner));
    }

    private static String readKey(TLRPC.Message message) {
        // Album members share the group key: dialog -123 with grouped_id 77 gives -123:g77, and a
        // single message with id 9 gives -123:9.
        return MessageObject.getDialogId(message) + ":" + (message.grouped_id != 0 ? "g" + message.grouped_id : String.valueOf(message.id));
    }

    private static void attribute(FeedState state, List<TLRPC.Message> messages, FeedTelemetry.Attribution attribution) {
        // Without a recommendation id nothing is stored; the first attribution for a key is kept.
        if (attribution.id == null) return;
        for (TLRPC.Message message : messages) {
            if (message != null && message.peer_id != null && !state.recs.containsKey(readKey(message))) {
                state.recs.put(readKey(message), attribution);
            }
        }
    }

    private static int postId(FeedState state, MessageObject message) {
        final Integer id = state.postIds.get(readKey(message.messageOwner));
        // Falls back to the message's own id when no post id was recorded.
        return id != null ? id : message.getId();
    }

    private FeedTelemetry.Event feedEvent(int p, MessageObject message, String type, String detail) {
        final TLRPC.Chat chat = getMessagesController().getChat(-message.getDialogId());
        // The access hash is sent only for full chat objects, and 0 otherwise; each event carries
        // a random long.
        return new FeedTelemetry.Event(message.getDialogId(), chat != null && !chat.min ? chat.access_hash : 0L,
            postId(feeds[p], message), type, detail, surface(p), slate(feeds[p], message), FeedReports.now(currentAccount),
            Utilities.random.nextLong());
    }

    private static String surface(int p) {
        if (p == SEARCH) return "search";
        if (p == ADDED) return "added";
        return "feed";
    }

    private void report(FeedTelemetry.Event event) {
        // Every reported action ends the running timed session first.
        timed.end();
        FeedReports.event(currentAccount, event);
    }

    private void beginTimed(FeedTelemetry.Event event, boolean media, String url) {
        timed.begin(event, media, PhotoViewer.hasInstance() && PhotoViewer.getInstance().isVisible());
        // Hands the event and optional URL to FeedReports as well.
        FeedReports.hold(currentAccount, event, url);
    }

    private FragmentSearchField createSearchField(Context ctx) {
        final FragmentSearchField field = new FragmentSearchField(ctx, resourceProvider) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                // ignore touches while the field is mostly faded out
                if (event.getAction() == MotionEvent.ACTION_DOWN && getAlpha() < 0.25f) {
                    return false;
                }
                return super.dispatchTouchEvent(event);
            }
        };
        field.setPadding(dp(4), dp(4), dp(4), dp(4));
        // Pivot at the top-left corner.
        field.setPivotX(0);
        field.setPivotY(0);
        field.editText.setHint(LocaleController.getString(R.string.Search));
        field.editText.setContentDescription(LocaleController.getString(R.string.Search));
        field.setupBlurredBackground(getBaseSimpleGlass().factory.create(field)
            .setColorProvider(BlurredBackgroundProviderImpl.topPanel(resourceProvider)));
        field.setBlurredBackgroundVisibility(0f);
        field.editText.setOnFocusChangeListener((v, hasFocus) -> {
            // Focusing the field is what opens the search.
            if (hasFocus) {
                openSearch();
            }
        });
        field.setCloseButtonOnClickListener(this::closeSearch);
        field.setCloseButtonHideDuration(80);
        field.editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (searching) {
                    // Text reaches search only while searching, and is trimmed, so trailing spaces
                    // do not start a new request.
                    search(s.toString().trim());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        return field;
    }

    private int getSearchFieldOpenTop() {
        // Centres the 48dp field in the action bar row below the status bar; a 56dp bar puts it
        // 4dp below the status bar.
        return (simpleActionBar != null && simpleActionBar.getOccupyStatusBar() ? AndroidUtilities.statusBarHeight : 0)
            + (ActionBar.getCurrentActionBarHeight() - dp(48)) / 2;
    }

    private int getSearchFieldTop() {
        // The closed field overlaps the header's bottom by 9dp.
        return getHeaderHeight() - dp(9);
    }

    private float searchFieldCollapse(int p) {
        // How far the field has scrolled away with a pager list, 0 to 48dp; the first row's
        // distance above the top padding gives it, e.g. padding 300 and first top 270 give 30.
        // Other pages, and a list scrolled past its first row, return 48.
        final int fieldHeight = dp(48);
        if (p < 0 || p >= 2) return 0f;
        final UniversalRecyclerView list = feeds[p].list;
        if (list == null || list.getChildCount() == 0) return 0f;
        if (list.layoutManager.findFirstVisibleItemPosition() <= 0) {
            final View first = list.layoutManager.findViewByPosition(0);
            if (first != null) {
                return Math.max(0, Math.min(fieldHeight, list.getPaddingTop() - first.getTop()));
            }
        }
        return fieldHeight;
    }

    private void updateSearchField() {
        if (searchField == null || pager == null) return;
        final int current = pager.getCurrentPosition();
        final float animated = pager.getPositionAnimated();
        final float progress = Math.abs(animated - current);
        final int next = animated > current ? current + 1 : current - 1;
        // During a page swipe the collapse is blended toward the neighbour page; at progress 0.3
        // from a page at 0 to one at 48 it is 14.4dp.
        final float collapse = AndroidUtilities.lerp(searchFieldCollapse(current), searchFieldCollapse(next), progress);
        final float fieldHeight = dp(48);
        // The closed position follows the collapse; the open one is fixed in the action bar.
        final float closedTop = getSearchFieldTop() - collapse;
        final float openTop = getSearchFieldOpenTop();
        searchField.setTranslationY(AndroidUtilities.lerp(closedTop, openTop, searchFieldOpen));
        // The pager moves by the same distance as the field, so the lists slide with it as it
        // opens.
        pager.setTranslationY((openTop - closedTop) * searchFieldOpen);
        // Collapsing fades the closed field (30dp collapse gives alpha 0.375); an open field is
        // always opaque.
        final float alpha = AndroidUtilities.lerp(1f - collapse / fieldHeight, 1f, searchFieldOpen);
        searchField.setAlpha(alpha);
        searchField.setVisibility(alpha > 0 ? View.VISIBLE : View.INVISIBLE);
        searchField.setBlurredBackgroundVisibility(searchFieldOpen);
        searchField.setTranslationZ(searchFieldOpen > 0 ? dp(1) : 0);
        // Tabs and menu fade out as the field opens.
        final float headerAlpha = 1f - searchFieldOpen;
        if (tabs != null) {
            tabs.setAlpha(headerAlpha);
        }
        if (headerMenu != null) {
            headerMenu.setAlpha(headerAlpha);
            headerMenu.setVisibility(headerAlpha > 0 ? View.VISIBLE : View.INVISIBLE);
            simpleActionBar.setMenuPillAlpha(headerAlpha);
        }
    }

    private void animateSearchField(boolean open) {
        if (searchFieldAnimator != null) {
            searchFieldAnimator.cancel();
        }
        // Starts from the current value, so reversing midway continues smoothly.
        searchFieldAnimator = ValueAnimator.ofFloat(searchFieldOpen, open ? 1f : 0f);
        searchFieldAnimator.addUpdateListener(a -> {
            searchFieldOpen = (float) a.getAnimatedValue();
            updateSearchField();
        });
        searchFieldAnimator.setDuration(350);
        searchFieldAnimator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        searchFieldAnimator.start();
    }

    private FilterTabsView createTabs(Context ctx) {
        final FilterTabsView tabsView = new FilterTabsView(ctx, resourceProvider) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Width is the sum of tab widths plus 24dp each, plus a quarter of that sum spread
                // evenly as extra width per tab; two tabs summing to 284px get 36px extra each.
                final int padding = dp(11.5f) * 2 + getPaddingLeft() + getPaddingRight();
                int tabsWidth = 0;
                for (int i = 0; i < getTabsCount(); ++i) {
                    tabsWidth += getTab(i).getWidth(false) + dp(24);
                }
                int extra = 0;
                if (getTabsCount() > 0) {
                    extra = Math.round(tabsWidth * 0.25f / getTabsCount());
                }
                setExtraTabWidth(extra);
                super.onMeasure(MeasureSpec.makeMeasureSpec(padding + tabsWidth + extra * getTabsCount(), MeasureSpec.EXACTLY), heightMeasureSpec);
            }

            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                // Stops the parent from intercepting drags that start on the tabs.
                getParent().requestDisallowInterceptTouchEvent(true);
                return super.onInterceptTouchEvent(ev);
            }
        };
        tabsView.setBlurredBackground(getBaseSimpleGlass().factory.create(tabsView)
            .setColorProvider(BlurredBackgroundProviderImpl.topPanelTabs(resourceProvider))
            .setRadius(dp(18)).setPadding(dp(6.666f)));
        tabsView.setPadding(0, dp(7), 0, dp(7));
        tabsView.setDelegate(new FilterTabsView.FilterTabsViewDelegate() {
            @Override
            public void onPageSelected(FilterTabsView.Tab tab, boolean forward) {
                if (pager != null) {
                    // Tab ids equal page indexes.
                    pager.scrollToPosition(tab.id);
                }
            }

            @Override
            public void onSamePageSelected() {
                onParentScrollToTop();
            }

            @Override
            public boolean canPerformActions() {
                // Tabs are inert while the search field is open.
                return !searching;
            }

            @Override
            public boolean didSelectTab(FilterTabsView.TabView tabView, boolean selected) {
                return false;
            }

            @Override
            public int getTabCounter(int tabId) {
                return 0;
            }

            @Override
            public boolean isTabMenuVisible() {
                return false;
            }

            @Override
            public void onDeletePressed(int id) {}

            @Override
            public void onPageReorder(int fromId, int toId) {}

            @Override
            public void onPageScrolled(float progress) {}
        });
        tabsView.addTab(0, 0, LocaleController.getString(R.string.NewsForYou), false, false, false);
        tabsView.addTab(1, 1, LocaleController.getString(R.string.Added), false, false, false);
        tabsView.finishAddingTabs(false);
        tabsView.selectTabWithId(0, 1f);
        return tabsView;
    }

    private void syncTabs() {
        // Skipped while the tabs animate their own indicator.
        if (tabs == null || pager == null || tabs.isAnimatingIndicator()) return;
        int current = pager.getCurrentPosition();
        final float animated = pager.getPositionAnimated();
        final float progress = Math.abs(animated - current);
        // Snaps to the current tab when the pager is at rest; otherwise it moves toward the
        // neighbour by the swipe progress.
        if (progress < 0.001f) {
            tabs.selectTabWithId(current, 1f);
            return;
        }
        if (animated > current) {
            current++;
        } else {
            current--;
        }
        tabs.selectTabWithId(current, progress);
    }

    /**
     * A 0..1 value with its target, backed by a lazily built spring; every frame goes through
     * onMorphFrame and every end through onMorphEnd.
     */
    private final class MorphValue {

        private SpringAnimation spring;

        float value;

        float target;

        MorphValue(float value, float target) {
            this.value = value;
            this.target = target;
        }

        boolean isRunning() {
            return spring != null && spring.isRunning();
        }

        void animateTo(float target) {
            this.target = target;
            if (spring == null) {
                spring = new SpringAnimation(new FloatValueHolder(value));
                spring.setSpring(new SpringForce(target).setStiffness(MORPH_STIFFNESS).setDampingRatio(1f));
                // A small visible-change step suits a 0..1 range.
                spring.setMinimumVisibleChange(0.001f);
                spring.addUpdateListener((animation, v, velocity) -> {
                    value = v;
                    onMorphFrame();
                });
                spring.addEndListener((animation, canceled, v, velocity) -> {
                    value = v;
                    onMorphEnd();
                });
            }
            // An idle spring already at the target does nothing; an idle one restarts from the
            // current value, while a running one is retargeted and keeps its velocity.
            if (!spring.isRunning()) {
                if (value == target) return;
                spring.setStartValue(value);
            }
            spring.animateToFinalPosition(target);
        }

        void cancel() {
            if (spring != null) {
                spring.cancel();
            }
        }

    }

    /**
     * Feed list that supplies morph progress to its cells and recognises swipes on a row's leading
     * edge that toggle the row between compact and expanded.
     */
    private class FeedList extends UniversalRecyclerView implements FeedItemCell.Host {

        private final int page;

        private final int touchSlop;

        /**
         * Set while drawing for the blur capture, so cells hidden for a menu still appear in the
         * blur.
         */
        private boolean capturing;

        /**
         * Down landed in a valid swipe area; the gesture has not yet started.
         */
        private boolean swipeCandidate;

        private boolean swiping;

        private boolean swipeReached;

        private boolean swipeExpands;

        /**
         * Cell under the finger at down; finishSwipe keeps animating it even after the gesture
         * ends.
         */
        private FeedItemCell swipeCell;

        private float swipeDownX;

        private float swipeDownY;

        /**
         * Current damped offset, the start of the return animation.
         */
        private float swipeOffset;

        /**
         * While it runs, a new down cannot start another swipe.
         */
        private ValueAnimator swipeReturn;

        FeedList(Context context, int page, Utilities.Callback2<ArrayList<UItem>, UniversalAdapter> fillItems,
                 Utilities.Callback5<UItem, View, Integer, Float, Float> onClick,
                 Utilities.Callback5Return<UItem, View, Integer, Float, Float, Boolean> onLongClick) {
            super(context, NewsActivity.this.currentAccount, NewsActivity.this.classGuid, fillItems, onClick, onLongClick, NewsActivity.this.resourceProvider);
            this.page = page;
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        public float getExpandProgress(MessageObject message) {
            return NewsActivity.this.expandProgress(page, message);
        }

        @Override
        public float getShowMoreProgress(MessageObject message) {
            final MorphValue more = showMore.get(postKey(page, message));
            return more != null ? more.value : 0f;
        }

        @Override
        public boolean onLink(MessageObject message, ClickableSpan span) {
            final boolean mention = span instanceof URLSpanUserMention;
            // A mention is resolved to a user, and a tap on an unknown user is consumed.
            final TLRPC.User mentionedUser = mention ? getMessagesController().getUser(Utilities.parseLong(((URLSpanUserMention) span).getURL())) : null;
            if (mention && mentionedUser == null) return true;
            final String url = mention ? "@" :
                span instanceof URLSpan && !(span instanceof FormattedDateSpan) ? ((URLSpan) span).getURL() : null;
            final String kind = FeedTelemetry.linkKind(url, url != null && Browser.isInternalUrl(url, null));
            // a repeated tap on the link that is already being timed
            final boolean followUp = kind != null && timed.event != null && url.equals(timedLink) && SystemClock.uptimeMillis() - timed.start < 1000;
            if (kind != null && !followUp) {
                final boolean instantView = kind.equals("iv");
                // Instant View links are timed with their URL stripped of web auth tokens; other
                // link kinds carry their kind as detail.
                beginTimed(feedEvent(page, message, instantView ? "open_iv" : "open_link", instantView ? null : kind), false, instantView ? Browser.withoutWebAuthTokens(Uri.parse(url)).toString() : null);
                timedLink = url;
            }
            // Returning false for plain links leaves opening them to the cell.
            if (!mention) return false;
            if (!followUp) {
                getMessagesController().openChatOrProfileWith(mentionedUser, null, NewsActivity.this, 0, false);
            }
            return true;
        }

        @Override
        protected void captureChild(Canvas canvas, View child, long drawingTime) {
            capturing = true;
            // The flag is set only around the base capture of one child.
            super.captureChild(canvas, child, drawingTime);
            capturing = false;
        }

        @Override
        public boolean drawChild(Canvas canvas, View child, long drawingTime) {
            // Cells whose scrim is hidden, while the menu shows their copy, are skipped in normal
            // drawing.
            if (!capturing && child instanceof FeedItemCell && ((FeedItemCell) child).isScrimHidden()) {
                return false;
            }
            return super.drawChild(canvas, child, drawingTime);
        }

        @Override
        protected boolean canHighlightChildAt(View child, float x, float y) {
            // Gallery touches do not highlight the row.
            return (!(child instanceof FeedItemCell) || !((FeedItemCell) child).isInGallery(x, y)) && super.canHighlightChildAt(child, x, y);
        }

        @Override
        public void onChildAttachedToWindow(View child) {
            super.onChildAttachedToWindow(child);
            // Recycled cells pick up the current morph progress when attached.
            if (child instanceof FeedItemCell) {
                ((FeedItemCell) child).syncProgress();
            }
        }

        boolean isSwipeCandidate() {
            return swipeCandidate || swiping;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent e) {
            // Once handleSwipe claims the gesture, the list takes the event stream from its
            // children.
            if (handleSwipe(e)) return true;
            return super.onInterceptTouchEvent(e);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // During a swipe every event goes to the swipe logic.
            if (swiping) {
                handleSwipe(e);
                return true;
            }
            // If a swipe starts while the list handles the gesture itself, a synthetic CANCEL
            // resets the list's scroll and click state.
            if (e.getActionMasked() != MotionEvent.ACTION_DOWN && handleSwipe(e)) {
                final MotionEvent cancel = MotionEvent.obtain(e);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
                return true;
            }
            return super.onTouchEvent(e);
        }

        private boolean handleSwipe(MotionEvent e) {
            final int action = e.getActionMasked();
            // dx is mirrored in right-to-left layouts, so a positive value always means a swipe
            // away from the leading edge.
            final float direction = LocaleController.isRTL ? -1f : 1f;
            if (action == MotionEvent.ACTION_DOWN) {
                swiping = false;
                swipeCandidate = false;
                // swipes start only from the leading edge of a row
                final float edge = getWidth() * 0.35f;
                // Only the leading 35% of the width can start a swipe, on an idle list, with no
                // return animation running and the row not morphing.
                final boolean inEdge = LocaleController.isRTL ? e.getX() > getWidth() - edge : e.getX() < edge;
                final View child = findChildViewUnder(e.getX(), e.getY());
                if (inEdge && child instanceof FeedItemCell && getScrollState() == RecyclerView.SCROLL_STATE_IDLE && (swipeReturn == null || !swipeReturn.isRunning())) {
                    final FeedItemCell cell = (FeedItemCell) child;
                    if (cell.getMessage() != null && !isRowMorphing(page, cell.getMessage())) {
                        swipeCell = cell;
                        swipeCandidate = true;
                        swipeDownX = e.getX();
                        swipeDownY = e.getY();
                    }
                }
                return false;
            }
            if (action == MotionEvent.ACTION_MOVE) {
                final float dx = (e.getX() - swipeDownX) * direction;
                final float dy = e.getY() - swipeDownY;
                if (swiping) {
                    setSwipeOffset(dx);
                    return true;
                }
                if (!swipeCandidate) return false;
                // The gesture is dropped once it moves back past the slop or turns mainly
                // vertical.
                if (dx < -touchSlop || (Math.abs(dy) > touchSlop && Math.abs(dy) >= Math.abs(dx))) {
                    swipeCandidate = false;
                    return false;
                }
                // It starts once it moves forward past the slop and more than 1.5 times the
                // vertical move; with a slop of 16, dx 20 and dy 10 start a swipe.
                if (dx > touchSlop && dx > Math.abs(dy) * 1.5f) {
                    swipeCandidate = false;
                    swiping = true;
                    swipeReached = false;
                    swipeExpands = !isRowExpanded(page, swipeCell.getMessage());
                    // The start point is moved back by the slop, so the offset continues from
                    // touchSlop without a jump.
                    swipeDownX = e.getX() - touchSlop * direction;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    cancelClickRunnables(true);
                    setSwipeOffset(touchSlop);
                    return true;
                }
                return false;
            }
            if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) return false;
            swipeCandidate = false;
            if (!swiping) return false;
            swiping = false;
            // The row toggles only on UP past the threshold, never on CANCEL.
            finishSwipe(action == MotionEvent.ACTION_UP && swipeReached);
            return true;
        }

        private void setSwipeOffset(float offset) {
            final float threshold = dp(88);
            // Past 88dp the drag is damped to 30%: 138dp of finger travel shows as 103dp.
            float value = Math.max(0f, offset);
            if (value > threshold) {
                // resist dragging past the threshold
                value = (value - threshold) * 0.3f + threshold;
            }
            swipeOffset = value;
            final boolean reached = value >= threshold;
            if (reached != swipeReached) {
                swipeReached = reached;
                // Haptic feedback fires once when the threshold is crossed outward.
                if (reached) haptic();
            }
            swipeCell.setSwipe(value, swipeExpands);
        }

        private void finishSwipe(boolean toggle) {
            final FeedItemCell cell = swipeCell;
            final MessageObject message = cell.getMessage();
            final boolean expands = swipeExpands;
            if (toggle) {
                // The toggle runs first, so its anchor takes the cell's position before the offset
                // animates back.
                toggleRow(page, cell);
            }
            if (swipeReturn != null) {
                swipeReturn.cancel();
            }
            swipeReturn = ValueAnimator.ofFloat(swipeOffset, 0f);
            swipeReturn.addUpdateListener(a -> {
                // A recycled cell now showing another message is left alone.
                if (cell.getMessage() == message) {
                    cell.setSwipe((float) a.getAnimatedValue(), expands);
                }
            });
            swipeReturn.setDuration(toggle ? 315 : 300);
            swipeReturn.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
            swipeReturn.start();
        }

    }

    private static class CardBackground extends Drawable {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        private final RectF rect = new RectF();

        private final float radius;

        private float progress;

        CardBackground(int color, float radius) {
            paint.setColor(color);
            this.radius = radius;
        }

        @Override
        public void draw(Canvas canvas) {
            rect.set(getBounds());
            // The corner radius scales with progress, from square up to the full radius.
            canvas.drawRoundRect(rect, radius * progress, radius * progress, paint);
        }

        // the scrim animates alpha; here it drives the corner radius instead
        @Override
        public void setAlpha(int alpha) {
            // progress is alpha over 255; the paint alpha is never changed here.
            progress = alpha / 255f;
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {}

    }

    /**
     * Two kinds: a row anchor (row set, with position, top and starting value) from toggleRow, and
     * a centred anchor (centre and midOffset) from captureCentredAnchor.
     */
    private static class Anchor {

        int position;

        int top;

        MorphValue row;

        float from;

        float centre;

        float midOffset;

    }
}
