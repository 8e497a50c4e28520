/*
 * Shows a bot's profile as a full-screen widget page and falls back to ProfileActivity when the
 * bot has no widget. The factory methods check that the user is a bot, that the sandbox is enabled
 * and that a widget exists; once created, the fragment loads the full user if needed and refreshes
 * the page, the title pill and the overflow menu from NotificationCenter events. When opened from
 * the bot's own chat, a custom transition grows the page out of the chat header's centre pill
 * while TitlePill morphs the header's avatar, title and subtitle into its own text. progress,
 * transitionFrom and transitionRunning are shared by RootLayout, the page outline, the glass
 * capture and TitlePill drawing. The status bar style comes from window pixels sampled under the
 * status bar after content changes.
 */
package org.telegram.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.RoundedCorner;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_bots;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.SimpleActionBarMenuItem;
import org.telegram.ui.ActionBar.SimpleTextView;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ChatActivity;
import org.telegram.ui.ProfileActivity;
import org.telegram.ui.ReportBottomSheet;
import org.telegram.ui.Components.AlertsCreator;
import org.telegram.ui.Components.BotProfileWidgetPage;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.ChatAvatarContainer;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.color.impl.BlurredBackgroundProviderImpl;
import org.telegram.ui.Components.blur3.utils.Blur3Utils;
import org.telegram.ui.bots.BotWebViewAttachedSheet;
import org.telegram.utils.glass.BaseFragmentSimpleGlass;
import org.telegram.utils.twidget.WidgetProfileDebug;
import org.telegram.utils.twidget.WidgetSandboxSession;

/**
 * The three observers added in onFragmentCreate are removed in onFragmentDestroy, where the page
 * is also released.
 */
public class BotProfileWidgetActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {

    /**
     * Reads only cached controller data and never starts a load, so a bot whose full user is not
     * cached yet gets null here and profileOf opens ProfileActivity instead. Null is also returned
     * for non-bots, unknown users or when the sandbox is disabled by config.
     */
    public static BotProfileWidgetActivity of(int currentAccount, long user_id) {
        TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(user_id);
        if (user == null || !user.bot || WidgetSandboxSession.disabledByConfig())
            return null;
        TLRPC.UserFull user_full = MessagesController.getInstance(currentAccount).getUserFull(user_id);
        // A debug override is enough on its own, even when no full user is cached.
        if (WidgetProfileDebug.override(user_id) == null && (user_full == null || user_full.bot_profile_widget == null))
            return null;
        Bundle args = new Bundle();
        args.putLong("user_id", user_id);
        return new BotProfileWidgetActivity(args);
    }

    /**
     * Lets callers ask for "the bot's profile" without checking for a widget themselves.
     */
    public static BaseFragment profileOf(int currentAccount, long user_id) {
        BotProfileWidgetActivity activity = of(currentAccount, user_id);
        if (activity != null) return activity;
        return ProfileActivity.of(user_id);
    }

    /**
     * These ids are passed to addSubItem and dispatched in onMenu, where -1 is the back button.
     * updateMenu keeps exactly one item of each pair (mute/unmute, stop/restart) visible.
     */
    private static final int MENU_INFO = 1;
    private static final int MENU_CHAT = 2;
    private static final int MENU_SEARCH = 3;
    private static final int MENU_MUTE = 4;
    private static final int MENU_UNMUTE = 5;
    private static final int MENU_SHARE = 6;
    private static final int MENU_STOP = 7;
    private static final int MENU_RESTART = 8;
    private static final int MENU_PRIVACY = 9;
    private static final int MENU_REPORT = 10;

    /**
     * Used only for the opening transition; closing uses EASE_OUT with CLOSE_MS.
     */
    private static final CubicBezierInterpolator EMPHASIZED = new CubicBezierInterpolator(0.20, 0.10, 0.35, 0.90);
    private static final long OPEN_MS = 260;
    private static final long CLOSE_MS = 220;
    /**
     * The longest time opening waits for the page to report a loaded frame before animating
     * anyway.
     */
    private static final long LOAD_WAIT_MS = 250;

    private final long userId;
    private TLRPC.UserFull userFull;
    private RootLayout root;
    private BotProfileWidgetPage page;
    private TitlePill pill;
    private SimpleActionBarMenuItem menuItem;

    /**
     * Kept as one instance so onContentChanged can cancel and repost it, so sampling runs once,
     * 300 ms after the last change.
     */
    private final Runnable sampleTopLater = this::sampleTop;
    /**
     * -1 means nothing has been sampled yet, and isLightStatusBar then uses the theme background.
     */
    private float topBrightness = -1f;

    /**
     * Transition position from 0 to 1; it rests at 1 outside transitions, and pageRect and
     * pageAlpha treat 1 as fully open.
     */
    private float progress = 1f;
    /**
     * Non-null only while a custom transition from the chat header is prepared or running.
     */
    private From transitionFrom;
    private AnimatorSet transition;
    /**
     * Stays false between preparing a transition and starting it; in that window setProgress hides
     * the page and action bar, and TitlePill draws nothing.
     */
    private boolean transitionRunning;
    /**
     * Set once updateWidget redirects to ProfileActivity, so later updates don't present a second
     * one.
     */
    private boolean closingToProfile;
    /**
     * Reused by the glass capture on every frame instead of allocating a rect.
     */
    private final RectF captureRect = new RectF();

    public BotProfileWidgetActivity(Bundle args) {
        super(args);
        userId = args.getLong("user_id");
        hasOwnBackground = true;
    }

    /**
     * Returns false, so the fragment is not created, when the user is not cached. A missing full
     * user is requested under classGuid, and its result arrives through userInfoDidLoad.
     */
    @Override
    public boolean onFragmentCreate() {
        TLRPC.User user = getMessagesController().getUser(userId);
        if (user == null) return false;
        userFull = getMessagesController().getUserFull(userId);
        if (userFull == null) {
            getMessagesController().loadFullUser(user, classGuid, true);
        }
        getNotificationCenter().addObserver(this, NotificationCenter.userInfoDidLoad);
        getNotificationCenter().addObserver(this, NotificationCenter.updateInterfaces);
        getNotificationCenter().addObserver(this, NotificationCenter.dialogsNeedReload);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.userInfoDidLoad);
        getNotificationCenter().removeObserver(this, NotificationCenter.updateInterfaces);
        getNotificationCenter().removeObserver(this, NotificationCenter.dialogsNeedReload);
        if (page != null) page.release();
        super.onFragmentDestroy();
    }

    /**
     * The debug override wins over the server widget; null when neither exists.
     */
    private TL_bots.TL_botProfileWidget widget() {
        TL_bots.TL_botProfileWidget debug = WidgetProfileDebug.override(userId);
        return debug != null ? debug : userFull == null ? null : userFull.bot_profile_widget;
    }

    /**
     * Builds the menu, the root and the page, routes window insets to the page, wires the glass
     * capture and puts the title pill above the page. updateMenu runs after all sub-items exist
     * because it hides items by id. updateWidget runs last so the page gets its widget or the
     * fragment redirects.
     */
    @Override
    public View createView(Context context) {
        simpleActionBar.setBackButtonImage(R.drawable.ic_ab_back);
        simpleActionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                onMenu(id);
            }
        });
        menuItem = simpleActionBar.createMenu().addItem(0, R.drawable.ic_ab_other);
        menuItem.setContentDescription(LocaleController.getString(R.string.AccDescrMoreOptions));
        menuItem.addSubItem(MENU_INFO, R.drawable.msg_info, LocaleController.getString(R.string.BotProfileViewInfo));
        menuItem.addSubItem(MENU_CHAT, R.drawable.msg_discussion, LocaleController.getString(R.string.BotProfileOpenChat));
        menuItem.addSubItem(MENU_SEARCH, R.drawable.msg_search, LocaleController.getString(R.string.Search));
        menuItem.addSubItem(MENU_MUTE, R.drawable.msg_mute, LocaleController.getString(R.string.Mute));
        menuItem.addSubItem(MENU_UNMUTE, R.drawable.msg_unmute, LocaleController.getString(R.string.Unmute));
        menuItem.addSubItem(MENU_SHARE, R.drawable.msg_share, LocaleController.getString(R.string.BotShare));
        menuItem.addSubItem(MENU_STOP, R.drawable.msg_block2, LocaleController.getString(R.string.BotProfileStopBot));
        menuItem.addSubItem(MENU_RESTART, R.drawable.msg_retry, LocaleController.getString(R.string.BotRestart));
        menuItem.addSubItem(MENU_PRIVACY, R.drawable.menu_privacy_policy, LocaleController.getString(R.string.BotPrivacyPolicy));
        menuItem.addSubItem(MENU_REPORT, R.drawable.msg_report, LocaleController.getString(R.string.ReportBot));
        updateMenu();

        root = new RootLayout(context);
        page = new BotProfileWidgetPage(context, currentAccount, userId, getResourceProvider(), pageDelegate());
        // The page applies the insets itself; returning CONSUMED stops them from reaching other
        // children.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, windowInsets) -> {
            Insets insets = AndroidUtilities.getDefaultWindowInsets(windowInsets, false);
            page.setInsets(insets.left, insets.top, insets.right, insets.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        root.addView(page, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        fragmentView = root;

        BaseFragmentSimpleGlass base = getBaseSimpleGlass();
        base.setViews(root, simpleActionBar, getResourceProvider());
        // Supplies the content that the action bar glass blurs. During a transition it is clipped
        // to the growing page rect and faded by pageAlpha, e.g. progress 0.11 gives alpha 0.5,
        // i.e. 127 of 255, so the glass never blurs page content that is not yet visible.
        base.setCapture((canvas, shape) -> {
            if (transitionFrom == null) {
                Blur3Utils.captureRelativeParent(page, canvas, shape, page, root);
                return;
            }
            pageRect(captureRect);
            canvas.save();
            canvas.clipRect(captureRect);
            Blur3Utils.captureRelativeParent(
                    page, canvas, shape, page, root, (int) (pageAlpha() * 255f)
            );
            canvas.restore();
        });
        // Removes the bar's own background so the page shows behind the glass pill.
        simpleActionBar.setBackground(null);
        pill = new TitlePill(context, base);
        // The pill covers the whole root above the page, but its onTouchEvent refuses touches that
        // start outside the drawn pill, so those touches reach the page.
        root.addView(pill, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        pill.glass.setColorProvider(BlurredBackgroundProviderImpl.simpleActionBar(getResourceProvider())).setPadding(AndroidUtilities.dp(6));
        pill.updateTexts();
        updateWidget();
        return fragmentView;
    }

    /**
     * With a widget, hands it to the page and refreshes the page state. Without one, it redirects
     * only once the full user has loaded, because before that the widget may still be pending. It
     * replaces this fragment with ProfileActivity (removeLast) unless it is already redirecting or
     * finishing.
     */
    private void updateWidget() {
        TL_bots.TL_botProfileWidget botWidget = widget();
        if (page == null) return;
        if (botWidget != null) {
            page.setWidget(botWidget);
            page.updateState();
            return;
        }
        if (userFull != null && !closingToProfile && !finishing) {
            closingToProfile = true;
            Bundle bundle = new Bundle();
            bundle.putLong("user_id", userId);
            presentFragment(new ProfileActivity(bundle), true);
        }
    }

    /**
     * No-op before createView builds the menu. It swaps the mute/unmute and stop/restart pairs
     * from the current dialog and block state.
     */
    private void updateMenu() {
        if (menuItem == null) return;
        boolean muted = getMessagesController().isDialogMuted(userId, 0);
        boolean blocked = isBlocked();
        set(MENU_MUTE, !muted);
        set(MENU_UNMUTE, muted);
        set(MENU_STOP, !blocked);
        set(MENU_RESTART, blocked);
    }

    private void set(int id, boolean shown) {
        if (shown) menuItem.showSubItem(id); else menuItem.hideSubItem(id);
    }

    /**
     * True when the peer is in the controller's blockePeers map or the full user is flagged
     * blocked; either source alone is enough.
     */
    private boolean isBlocked() {
        return getMessagesController().blockePeers.indexOfKey(userId) >= 0 || userFull != null && userFull.blocked;
    }

    /**
     * The user may be null here, so the share and stop paths guard against it themselves.
     */
    private void onMenu(int id) {
        TLRPC.User user = getMessagesController().getUser(userId);
        if (id == -1) {
            finishFragment();
            return;
        }
        // Pushed on top without removing this fragment, so going back returns to the widget.
        if (id == MENU_INFO) {
            Bundle bundle = new Bundle();
            bundle.putLong("user_id", userId);
            presentFragment(new ProfileActivity(bundle));
            return;
        }
        if (id == MENU_CHAT || id == MENU_SEARCH) {
            openChat(id == MENU_SEARCH);
            return;
        }
        // Mutes or unmutes the dialog with topic 0, shows the matching bulletin and then swaps the
        // visible menu pair.
        if (id == MENU_MUTE || id == MENU_UNMUTE) {
            boolean mute = id == MENU_MUTE;
            getNotificationsController().muteDialog(userId, 0, mute);
            BulletinFactory.createMuteBulletin(this, mute, getResourceProvider()).show();
            updateMenu();
            return;
        }
        if (id == MENU_SHARE) {
            share(user);
            return;
        }
        // After confirmation, it removes the bot's chat fragment directly below, finishes this
        // fragment and only then posts needDeleteDialog with the clear flag chosen in the dialog.
        if (id == MENU_STOP && user != null) {
            AlertsCreator.createClearOrDeleteDialogAlert(this, false, null, user, false, true, false, true, clear -> {
                removePreviousChat();
                finishFragment();
                getNotificationCenter().postNotificationName(NotificationCenter.needDeleteDialog, userId, user, null, clear);
            });
            return;
        }
        if (id == MENU_RESTART) {
            start();
            return;
        }
        if (id == MENU_PRIVACY) {
            BotWebViewAttachedSheet.openPrivacy(currentAccount, userId);
            return;
        }
        if (id == MENU_REPORT) {
            ReportBottomSheet.openChat(currentAccount, getContext(), BulletinFactory.of(this), userId);
        }
    }

    /**
     * Does nothing when the bot has no public username. Otherwise it shares the link built from
     * linkPrefix and the username through a chooser. Errors while starting the chooser are logged,
     * not thrown.
     */
    private void share(TLRPC.User user) {
        String username = user == null ? null : UserObject.getPublicUsername(user);
        if (TextUtils.isEmpty(username))
            return;
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, "https://" + getMessagesController().linkPrefix + "/" + username);
            startActivityForResult(Intent.createChooser(intent, LocaleController.getString(R.string.BotShare)), 500);
        } catch (Exception exception) {
            FileLog.e(exception);
        }
    }

    /**
     * Returns the fragment directly below this one only if it is a ChatActivity for this bot's
     * dialog. When this fragment is first in the stack or absent from it, the index is 0 or -1 and
     * the result is null.
     */
    private ChatActivity previousChat() {
        if (getParentLayout() == null) return null;
        List<BaseFragment> stack = getParentLayout().getFragmentStack();
        int index = stack == null ? -1 : stack.indexOf(this);
        BaseFragment previous = index > 0 ? stack.get(index - 1) : null;
        if (previous instanceof ChatActivity) {
            ChatActivity chat = (ChatActivity) previous;
            if (chat.getDialogId() == userId)
                return chat;
        }
        return null;
    }

    private void removePreviousChat() {
        ChatActivity previous = previousChat();
        if (previous != null) previous.removeSelfFromStack();
    }

    /**
     * When the bot's chat is directly below and no search is wanted, it goes back to that chat
     * instead of stacking another copy. Search always opens a new chat and starts an empty search
     * 300 ms after presenting it.
     */
    private void openChat(boolean search) {
        if (previousChat() != null && !search) {
            finishFragment();
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putLong("user_id", userId);
        ChatActivity chat = new ChatActivity(bundle);
        presentFragment(chat);
        if (search) {
            AndroidUtilities.runOnUIThread(() -> chat.openSearchWithText(""), 300);
        }
    }

    /**
     * Sends "/start" to the bot. When the bot is blocked, the message goes from unblockPeer's
     * callback, so it is sent only after unblocking.
     */
    private void start() {
        Runnable start = () -> getSendMessagesHelper().sendMessage(SendMessagesHelper.SendMessageParams.of("/start", userId, null, null, null, false, null, null, null, true, 0, 0, null, false));
        if (isBlocked()) {
            getMessagesController().unblockPeer(userId, start);
        } else {
            start.run();
        }
    }

    /**
     * Connects the page to this fragment for block/start state and for the start, open-app and
     * open-chat actions.
     */
    private BotProfileWidgetPage.Delegate pageDelegate() {
        return new BotProfileWidgetPage.Delegate() {
            @Override
            public boolean isBlocked() {
                return BotProfileWidgetActivity.this.isBlocked();
            }

            @Override
            public boolean isStarted() {
                // A bot counts as started once its dialog exists and has a non-zero top message.
                TLRPC.Dialog dialog = getMessagesController().getDialog(userId);
                return dialog != null && dialog.top_message != 0;
            }

            @Override
            public boolean hasMainApp() {
                TLRPC.User user = getMessagesController().getUser(userId);
                return user != null && user.bot_has_main_app;
            }

            @Override
            public void onStart() {
                start();
            }

            @Override
            public void onOpenApp() {
                getMessagesController().openApp(BotProfileWidgetActivity.this, getMessagesController().getUser(userId), null, getClassGuid(), null);
            }

            @Override
            public void onOpenChat() {
                openChat(false);
            }

            // Invalidates the glass and root so the blur reflects the new page content. Status bar
            // sampling is debounced outside transitions and skipped during them, while the page is
            // still moving and fading.
            @Override
            public void onContentChanged() {
                glassEngine.invalidate();
                if (root != null) root.invalidate();
                if (transitionFrom == null) {
                    AndroidUtilities.cancelRunOnUIThread(sampleTopLater);
                    AndroidUtilities.runOnUIThread(sampleTopLater, 300);
                }
            }
        };
    }

    /**
     * userInfoDidLoad for this bot replaces the full user, which may trigger the redirect to
     * ProfileActivity. updateInterfaces refreshes the pill's name and username and the menu.
     * dialogsNeedReload refreshes the page's started and blocked state.
     */
    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.userInfoDidLoad) {
            if ((long) args[0] == userId) {
                userFull = (TLRPC.UserFull) args[1];
                updateWidget();
                updateMenu();
            }
            return;
        }
        if (id == NotificationCenter.updateInterfaces) {
            if (pill != null) pill.updateTexts();
            updateMenu();
            return;
        }
        if (id == NotificationCenter.dialogsNeedReload && page != null)
            page.updateState();
    }

    /**
     * Mute or block state may have changed while another screen was on top, so both the page and
     * the menu are refreshed.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (page != null) {
            page.setActive(true);
            page.updateState();
        }
        updateMenu();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (page != null)
            page.setActive(false);
    }

    @Override
    public boolean drawEdgeNavigationBar() {
        return false;
    }

    /**
     * The page draws behind the system bars and pads itself from the insets listener in
     * createView.
     */
    @Override
    public boolean isSupportEdgeToEdge() {
        return true;
    }

    @Override
    public boolean needDelayOpenAnimation() {
        return false;
    }

    @Override
    protected boolean useSimpleActionBar() {
        return true;
    }

    /**
     * Uses the sampled brightness when there is one, otherwise the perceived brightness of the
     * theme's white background, compared against 0.721.
     */
    @Override
    public boolean isLightStatusBar() {
        float brightness = topBrightness >= 0f ? topBrightness : AndroidUtilities.computePerceivedBrightness(getThemedColor(Theme.key_windowBackgroundWhite));
        return brightness > 0.721f;
    }

    // Samples the window pixels under the status bar to pick a light or dark status bar.
    private void sampleTop() {
        if (root == null || getParentActivity() == null || !root.isAttachedToWindow())
            return;
        int[] location = new int[2];
        root.getLocationInWindow(location);
        // The strip spans the root's width and runs down to page.deviceTop(), at least 1 px tall
        // so the rect is never empty when deviceTop is 0.
        Rect bounds = new Rect(location[0], location[1], location[0] + root.getWidth(), location[1] + Math.max(1, page.deviceTop()));
        if (bounds.width() <= 0)
            return;
        // PixelCopy scales the strip into this 16x4 bitmap, and the loop averages its 64 pixels.
        Bitmap bitmap = Bitmap.createBitmap(16, 4, Bitmap.Config.ARGB_8888);
        try {
            // Results are delivered on the main looper, so topBrightness and checkSystemBarColors
            // are only touched on the UI thread.
            PixelCopy.request(getParentActivity().getWindow(), bounds, bitmap, result -> {
                if (result != PixelCopy.SUCCESS) return;
                float brightness = 0f;
                for (int x = 0; x < 16; ++x) {
                    for (int y = 0; y < 4; ++y) {
                        brightness += AndroidUtilities.computePerceivedBrightness(bitmap.getPixel(x, y));
                    }
                }
                brightness /= 64f;
                bitmap.recycle();
                // Changes under 0.02 are ignored, e.g. going from 0.50 to 0.51 does not recompute
                // the bar colors.
                if (Math.abs(brightness - topBrightness) >= 0.02f) {
                    topBrightness = brightness;
                    checkSystemBarColors();
                }
            }, new Handler(Looper.getMainLooper()));
        } catch (Exception e) {FileLog.e(e);}
    }

    @Override
    public void onTransitionAnimationEnd(boolean isOpen, boolean backward) {
        super.onTransitionAnimationEnd(isOpen, backward);
        // Samples 32 ms after the open animation ends, since the debounce in onContentChanged is
        // skipped while a transition is set.
        if (isOpen) AndroidUtilities.runOnUIThread(this::sampleTop, 32);
    }

    /**
     * During a transition the page fades in over the first 22% of progress: progress 0.11 gives
     * 0.5, and 0.22 or more gives 1.
     */
    private float pageAlpha() {
        return transitionFrom == null ? 1f : Math.min(1f, progress / 0.22f);
    }

    /**
     * Captures the chat header's pill, avatar, title and subtitle rects in root coordinates.
     * Returns null, so the default transition is used, on tablets, when the fragment below isn't
     * this bot's chat, when the avatar container is hidden or when the bar reports no centre glass
     * rect.
     */
    private From readFrom() {
        ChatActivity fragment = previousChat();
        if (fragment == null || root == null || AndroidUtilities.isTablet())
            return null;
        ActionBar bar = fragment.getActionBar();
        ChatAvatarContainer container = fragment.getAvatarContainer();
        Rect pill = new Rect();
        if (bar == null || container == null || container.getVisibility() != View.VISIBLE || !bar.getCenterGlassRect(pill))
            return null;
        From from = new From();
        from.chat = fragment;
        from.actionBar = bar;
        from.container = container;
        int[] rootLocation = new int[2];
        int[] barLocation = new int[2];
        root.getLocationInWindow(rootLocation);
        bar.getLocationInWindow(barLocation);
        from.pill.set(pill);
        // getCenterGlassRect gives bar-local coordinates, so the bar-to-root window offset is
        // added, e.g. bar top 24 px in window, root top 0, pill top 8 gives 32.
        from.pill.offset(barLocation[0] - rootLocation[0], barLocation[1] - rootLocation[1]);
        rectOf(container.avatarImageView, rootLocation, from.avatar);
        rectOf(container.getTitleTextView(), rootLocation, from.title);
        rectOf(container.getSubtitleTextView(), rootLocation, from.subtitle);
        return from;
    }

    /**
     * Converts a view's window position into root-relative bounds. For a null view it leaves out
     * untouched (empty), which makes drawFrom skip it.
     */
    private static void rectOf(View view, int[] root, RectF out) {
        if (view == null) return;
        int[] location = new int[2];
        view.getLocationInWindow(location);
        out.set(location[0] - root[0], location[1] - root[1], location[0] - root[0] + view.getWidth(), location[1] - root[1] + view.getHeight());
    }

    /**
     * Hides the whole chat action bar while TitlePill draws copies of its parts, and shows it
     * again at the end.
     */
    private void setChatHeaderHidden(From from, boolean hidden) {
        if (from == null || from.actionBar == null) return;
        from.actionBar.setAlpha(hidden ? 0f : 1f);
    }

    /**
     * Returning null lets the default animation run. Progress is set to its start value right
     * away, so the prepared but not yet running state already hides the page and action bar.
     * Opening polls every 16 ms until the page has a loaded frame or LOAD_WAIT_MS has passed;
     * closing starts at once. The end listener restores the chat header, drops the hardware layer,
     * clears transition state, sets progress to 1 and then runs the navigation callback.
     */
    @Override
    public AnimatorSet onCustomTransitionAnimation(boolean isOpen, Runnable callback) {
        From from = readFrom();
        if (from == null || page == null) return null;
        transitionFrom = from;
        transitionRunning = false;
        setProgress(isOpen ? 0f : 1f);
        AnimatorSet animatorSet = new AnimatorSet();
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(isOpen ? 0f : 1f, isOpen ? 1f : 0f);
        valueAnimator.addUpdateListener(a -> setProgress((float) a.getAnimatedValue()));
        animatorSet.playTogether(valueAnimator);
        animatorSet.setDuration(isOpen ? OPEN_MS : CLOSE_MS);
        animatorSet.setInterpolator(isOpen ? EMPHASIZED : CubicBezierInterpolator.EASE_OUT);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setChatHeaderHidden(from, false);
                page.setLayerType(View.LAYER_TYPE_NONE, null);
                transitionRunning = false;
                transitionFrom = null;
                transition = null;
                setProgress(1f);
                callback.run();
            }
        });
        transition = animatorSet;
        Runnable start = () -> {
            // A transition that a newer one has replaced never starts, because transition then
            // points elsewhere.
            if (transition != animatorSet) return;
            transitionRunning = true;
            setChatHeaderHidden(from, true);
            page.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // Reapplies the current progress now that transitionRunning is true, so the page and
            // action bar alphas leave their hidden values.
            setProgress(progress);
            // The animator starts two animation callbacks later and only if this set is still the
            // current transition.
            root.postOnAnimation(() -> root.postOnAnimation(() -> {
                if (transition == animatorSet) animatorSet.start();
            }));
        };
        if (isOpen) {
            long startedAt = System.currentTimeMillis();
            AndroidUtilities.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    if (transition != animatorSet) return;
                    if (page.hasLoadedFrame() || System.currentTimeMillis() - startedAt >= LOAD_WAIT_MS) {
                        start.run();
                    } else {
                        AndroidUtilities.runOnUIThread(this, 16);
                    }
                }
            }, 16);
        } else {
            start.run();
        }
        return animatorSet;
    }

    /**
     * Every view whose drawing depends on progress is invalidated, including the page outline,
     * which pageRect shapes. While the transition is prepared but not running, the page and action
     * bar stay at alpha 0.
     */
    private void setProgress(float v) {
        progress = v;
        if (root != null) {
            root.invalidate();
            page.invalidateOutline();
            page.setAlpha(transitionFrom == null || transitionRunning ? pageAlpha() : 0f);
            simpleActionBar.setAlpha(transitionFrom == null || transitionRunning ? 1f : 0f);
        }
        if (pill != null) pill.invalidate();
        glassEngine.invalidate();
    }

    /**
     * Returns the display's top-left corner radius on Android 12 and later, and 0 on older
     * versions or before insets are available.
     */
    private float screenCornerRadius() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || root == null || root.getRootWindowInsets() == null)
            return 0f;
        RoundedCorner corner = root.getRootWindowInsets().getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
        return corner == null ? 0f : corner.getRadius();
    }

    /**
     * Interpolates from the chat header pill to the full root, e.g. pill left 100 at progress 0.5
     * gives left 50. It returns full bounds outside transitions or at progress 1.
     */
    private void pageRect(RectF out) {
        if (transitionFrom == null || progress >= 1f) {
            out.set(0f, 0f, root.getWidth(), root.getHeight());
            return;
        }
        out.set(AndroidUtilities.lerp(transitionFrom.pill.left, 0f, progress), AndroidUtilities.lerp(transitionFrom.pill.top, 0f, progress), AndroidUtilities.lerp(transitionFrom.pill.right, root.getWidth(), progress), AndroidUtilities.lerp(transitionFrom.pill.bottom, root.getHeight(), progress));
    }

    /**
     * Snapshot of the chat header views and their rects in root coordinates, taken once per
     * transition by readFrom.
     */
    private static final class From {
        ChatActivity chat;
        ActionBar actionBar;
        ChatAvatarContainer container;
        final RectF pill = new RectF();
        final RectF avatar = new RectF();
        final RectF title = new RectF();
        final RectF subtitle = new RectF();
    }

    /**
     * Hosts the page and the title pill, dims the area behind the page during a running transition
     * and passes layout changes on to both.
     */
    private final class RootLayout extends FrameLayout {
        private final RectF rect = new RectF();

        RootLayout(Context context) {
            super(context);
            setClipChildren(false);
        }

        @Override
        public void onViewAdded(View child) {
            super.onViewAdded(child);
            if (child instanceof BotProfileWidgetPage) {
                child.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        pageRect(rect);
                        float radius = 0f;
                        if (transitionFrom != null) {
                            float start = transitionFrom.pill.height() / 2f;
                            float end = screenCornerRadius();
                            radius = Math.min(AndroidUtilities.lerp(start, end, progress), Math.max(start, end));
                        }
                        outline.setRoundRect((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom, radius);
                    }
                });
                child.setClipToOutline(true);
            }
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // Dim alpha grows with progress up to 56 of 255, e.g. 28 at progress 0.5.
            if (transitionFrom != null && transitionRunning)
                canvas.drawColor(Color.argb((int) (progress * 56f), 0, 0, 0));
            super.dispatchDraw(canvas);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // The page's chrome top is how far the action bar's bottom extends below the page's
            // deviceTop, clamped at 0. The pill is laid out again here because its target follows
            // the action bar's back button.
            if (page != null)
                page.setChromeTop(Math.max(0, simpleActionBar.getBottom() - page.deviceTop()));
            if (pill != null)
                pill.updateLayout();
        }
    }

    private final class TitlePill extends View {
        final BlurredBackgroundDrawable glass;
        private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint subtitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private StaticLayout title;
        private StaticLayout subtitle;
        private float titleWidth;
        private float subtitleWidth;
        private final RectF target = new RectF();
        private final RectF current = new RectF();
        private float titleScale = 1f;

        TitlePill(Context context, BaseFragmentSimpleGlass base) {
            super(context);
            glass = base.factory.create(this);
            glass.setRadius(AndroidUtilities.dp(23));
            titlePaint.setTypeface(AndroidUtilities.bold());
            titlePaint.setTextSize(AndroidUtilities.dp(16));
            subtitlePaint.setTextSize(AndroidUtilities.dp(13));
            setOnClickListener(view -> onMenu(MENU_INFO));
        }

        /**
         * The text width is the view width minus 156dp, at least 40dp. At width 0, before layout,
         * it is 40dp, and onSizeChanged recomputes it once the real width is known. Each layout is
         * one pixel wider than its measured text so the ellipsized string stays on one line.
         */
        void updateTexts() {
            TLRPC.User user = getMessagesController().getUser(userId);
            titlePaint.setColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
            subtitlePaint.setColor(getThemedColor(Theme.key_windowBackgroundWhiteGrayText));
            String name = user == null ? "" : UserObject.getUserName(user);
            String username = user == null ? null : UserObject.getPublicUsername(user);
            String subtitleText = TextUtils.isEmpty(username) ? LocaleController.getString(R.string.Bot) : "@" + username;
            int width = Math.max(AndroidUtilities.dp(40), getWidth() - AndroidUtilities.dp(156));
            CharSequence ellipsizedName = TextUtils.ellipsize(name, titlePaint, width, TextUtils.TruncateAt.END);
            CharSequence ellipsizedSubtitle = TextUtils.ellipsize(subtitleText, subtitlePaint, width, TextUtils.TruncateAt.END);
            titleWidth = titlePaint.measureText(ellipsizedName, 0, ellipsizedName.length());
            subtitleWidth = subtitlePaint.measureText(ellipsizedSubtitle, 0, ellipsizedSubtitle.length());
            title = new StaticLayout(ellipsizedName, titlePaint, (int) Math.ceil(titleWidth) + 1, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            subtitle = new StaticLayout(ellipsizedSubtitle, subtitlePaint, (int) Math.ceil(subtitleWidth) + 1, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            updateLayout();
        }

        /**
         * Returns early until the action bar has been measured. The target is centred
         * horizontally, matches the back button's vertical centre and height, and is 36dp wider
         * than the wider text line.
         */
        void updateLayout() {
            View back = simpleActionBar.getBackButton();
            if (back == null || title == null || simpleActionBar.getHeight() == 0) return;
            float centerY = simpleActionBar.getTop() + back.getY() + back.getHeight() / 2f;
            float height = back.getHeight();
            float width = Math.max(titleWidth, subtitleWidth) + AndroidUtilities.dp(36);
            target.set(getWidth() / 2f - width / 2f, centerY - height / 2f, getWidth() / 2f + width / 2f, centerY + height / 2f);
            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            if (w != oldw) updateTexts();
        }

        /**
         * Only a touch that starts inside the drawn pill is handled; any other starting touch
         * returns false so the view below receives it.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!current.contains(event.getX(), event.getY()) && event.getAction() == MotionEvent.ACTION_DOWN)
                return false;
            return super.onTouchEvent(event);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Draws nothing while a transition is prepared but not running, matching the hidden
            // page and action bar.
            if (title == null || target.isEmpty() || transitionFrom != null && !transitionRunning) return;
            float textX;
            float textY;
            float subtitleX;
            float titleAlpha = 1f;
            float subtitleAlpha = 1f;
            float font = 1f;
            if (transitionFrom == null) {
                current.set(target);
                font = 1f;
            } else {
                float t = progress;
                // The eased geometry runs 1.15 times faster than progress, so the pill reaches its
                // target at about progress 0.87.
                float p = CubicBezierInterpolator.EASE_OUT.getInterpolation(Math.min(1f, t * 1.15f));
                font = p;
                current.set(
                        AndroidUtilities.lerp(transitionFrom.pill.left, target.left, p),
                        AndroidUtilities.lerp(transitionFrom.pill.top, target.top, p),
                        AndroidUtilities.lerp(transitionFrom.pill.right, target.right, p),
                        AndroidUtilities.lerp(transitionFrom.pill.bottom, target.bottom, p)
                );
            }

            int pad = AndroidUtilities.dp(6);
            glass.setRadius(current.height() / 2f);
            // The glass extends 6dp beyond the pill on each side.
            glass.setBounds((int) current.left - pad, (int) current.top - pad, (int) current.right + pad, (int) current.bottom + pad);
            glass.draw(canvas);
            textX = current.centerX() - titleWidth / 2f;
            subtitleX = current.centerX() - subtitleWidth / 2f;
            textY = current.centerY() - (title.getHeight() + subtitle.getHeight()) / 2f;

            canvas.save();
            canvas.clipRect(current);
            if (transitionFrom != null) {
                // The chat's avatar and subtitle fade out by progress 0.625 (1/1.6) and follow the
                // pill's left edge by dx; the avatar also shrinks to 0.6.
                float alpha = 1f - Math.min(1f, progress * 1.6f);
                float dx = current.left - transitionFrom.pill.left;
                if (alpha > 0f) {
                    drawFrom(canvas, transitionFrom.container.avatarImageView, transitionFrom.avatar, dx, alpha, AndroidUtilities.lerp(1f, 0.6f, 1f - alpha), 0f);
                    drawFrom(canvas, transitionFrom.container.getSubtitleTextView(), transitionFrom.subtitle, dx, alpha, 1f, 0f);
                }

                SimpleTextView fromTitle = transitionFrom.container.getTitleTextView();
                float ts = fromTitle.getTextPaint().getTextSize();
                // Ratio of this pill's title size to the chat title's text size, e.g. 48 px over
                // 32 px gives 1.5. The chat title grows from 1 toward 1.5, and the new title
                // starts at 1/1.5 ≈ 0.67 and grows to 1, so both match in size as they cross-fade.
                float baseFromScale = ts > 0f ? titlePaint.getTextSize() / ts : 1f;
                float fromX = transitionFrom.title.left + fromTitle.getPaddingLeft() + fromTitle.getTextWidth() / 2f;
                float fromY = transitionFrom.title.centerY();
                float toX = current.centerX();
                float toY = textY + title.getHeight() / 2f;
                float tx = AndroidUtilities.lerp(fromX, toX, font);
                float ty = AndroidUtilities.lerp(fromY, toY, font);

                // The old title fades out and the new one fades in, the crossover ending at
                // progress 1/2.4 ≈ 0.42. The subtitle appears only after 0.25, e.g. progress 0.625
                // gives alpha 0.5.
                float titleLayerAlpha = Math.min(1f, progress * 2.4f);
                if (titleLayerAlpha < 1f) {
                    canvas.saveLayerAlpha(current.left, current.top, current.right, current.bottom, (int) ((1f - titleLayerAlpha) * 255f));
                    float scale = AndroidUtilities.lerp(1f, baseFromScale, font);
                    canvas.translate(tx, ty);
                    canvas.scale(scale, scale);
                    canvas.translate(-(fromTitle.getPaddingLeft() + fromTitle.getTextWidth() / 2f), -transitionFrom.title.height() / 2f);
                    fromTitle.draw(canvas);
                    canvas.restore();
                }

                titleScale = AndroidUtilities.lerp(1f / baseFromScale, 1f, font);
                textX = tx - titleWidth / 2f;
                textY = ty - title.getHeight() / 2f;
                titleAlpha = titleLayerAlpha;
                subtitleAlpha = Math.max(0f, (progress - 0.25f) / 0.75f);
                titlePaint.setAlpha((int) (titleAlpha * 255));
                subtitlePaint.setAlpha((int) (subtitleAlpha * 255));
            } else {
                titlePaint.setAlpha(255);
                subtitlePaint.setAlpha(255);
            }

            // Scales around the title's centre, then sets titleScale back to 1 so frames drawn
            // outside a transition are unscaled. The final restore pairs with the save for the
            // pill clip.
            canvas.save();
            canvas.translate(textX, textY);
            canvas.scale(titleScale, titleScale, titleWidth / 2f, title.getHeight() / 2f);
            title.draw(canvas);
            canvas.restore();
            titleScale = 1f;
            canvas.save();
            canvas.translate(subtitleX, textY + title.getHeight());
            subtitle.draw(canvas);
            canvas.restore();
            canvas.restore();
        }

        /**
         * Draws another view's content into rect shifted by dx and dy with the given fade and
         * scale. The layer is grown by the rect's size on every side so scaled content isn't cut
         * off; every caller passes dy as 0.
         */
        private void drawFrom(Canvas canvas, View source, RectF rect, float dx, float alpha, float scale, float dy) {
            if (source == null || rect.isEmpty() || alpha <= 0f) return;
            canvas.saveLayerAlpha(rect.left + dx - rect.width(), rect.top + dy - rect.height(), rect.right + dx + rect.width(), rect.bottom + dy + rect.height(), (int) (alpha * 255f));
            canvas.translate(rect.left + dx, rect.top + dy);
            canvas.scale(scale, scale, rect.width() / 2f, rect.height() / 2f);
            source.draw(canvas);
            canvas.restore();
        }
    }
}
