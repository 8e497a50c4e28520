/*
 * Builds the wallet screen and a set of static sheets and formatters used by other wallet screens.
 * The fragment's outer list holds a notice panel, a spacer row that reserves the card's height,
 * the action buttons, and then either three learn rows or a history pager with a transactions page
 * and, when collectibles exist, a collectibles page. The card itself lives in a separate layer
 * above the list. A pre-draw listener places it over the spacer row every frame. The scroll-driven
 * collapse progress shrinks and fades the card and moves the balance block out of the card into an
 * overlay in the action bar, using a four-corner perspective transform. A nested-scroll parent
 * passes scroll between the outer list and the current history page, a snap helper settles the
 * outer list on the header or on the history row, and static methods open the receive, onramp,
 * how-it-works, collectible and transaction sheets.
 */
package org.telegram.ui.Wallet;

import static org.telegram.messenger.AndroidUtilities.dp;
import static org.telegram.messenger.AndroidUtilities.dpf2;
import static org.telegram.messenger.LocaleController.getString;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.UpdateAppearance;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.NestedScrollingParent3;
import androidx.core.view.NestedScrollingParentHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.Emoji;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.browser.Browser;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_account;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.tgnet.tl.TL_toncenter;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.ActionBarMenu;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.ActionBarMenuSubItem;
import org.telegram.ui.ActionBar.ActionBarPopupWindow;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.MessageDrawable;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.ChatActivity;
import org.telegram.ui.Components.AnimatedColor;
import org.telegram.ui.Components.AnimatedFloat;
import org.telegram.ui.Components.AnimatedTextView;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.Bulletin;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.ColoredImageSpan;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.DialogsActivityTopPanelLayout;
import org.telegram.ui.Components.EdgeEffectTrackerFactory;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.FlickerLoadingView;
import org.telegram.ui.Components.ForegroundColorSpanThemable;
import org.telegram.ui.Components.IconBackgroundColors;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LinkSpanDrawable;
import org.telegram.ui.Components.LoadingSpan;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.ScaleStateListAnimator;
import org.telegram.ui.Components.SizeNotifierFrameLayout;
import org.telegram.ui.Components.TableView;
import org.telegram.ui.Components.TextStyleSpan;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.ui.Components.ViewPagerFixed;
import org.telegram.ui.Components.spoilers.SpoilersTextView;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.LinkManager;
import org.telegram.ui.PasscodeActivity;
import org.telegram.ui.QrShare.QrCodeLayer;
import org.telegram.ui.QrShare.QrScanOverlay;
import org.telegram.ui.Stars.StarGiftSheet;
import org.telegram.ui.Stars.StarsController;
import org.telegram.ui.Stories.UploadingDotsSpannable;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;
import org.telegram.ui.Stories.recorder.HintView2;
import org.telegram.ui.TON.TONIntroActivity;
import org.telegram.ui.TwoStepVerificationSetupActivity;

/**
 * Wallet screen: a balance card, action buttons and a history pager with a transactions page and,
 * once collectibles exist, a collectibles page.
 * Wallet screen. As the list scrolls, the card shrinks, and its balance block is reprojected from
 * the card face into a slot in the action bar.
 */
public class WalletActivity extends UniversalFragment implements NotificationCenter.NotificationCenterDelegate {

    /**
     * Request code for the camera permission; the scanner request and the permission result
     * handler both compare against the same value, 44.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 44;
    /**
     * Fixed brand colors for the receive sheet; they do not follow the theme.
     */
    private static final int WALLET_BLUE = 0xFF129EEA;
    private static final int WALLET_BLUE_LIGHT = 0xFF45B8F7;
    private static final int WALLET_SHEET_BLUE = 0xFF088FEE;
    /**
     * Pager positions: page 0 lists transactions and page 1 lists collectibles. The field tab and
     * the pager adapter use these two values as positions and as view types.
     */
    private static final int TAB_TRANSACTIONS = 0;
    private static final int TAB_COLLECTIBLES = 1;

    /**
     * Item id of the Retry row that fillCollectibles adds when loading collectibles fails; onClick
     * matches this id and calls load() on the collectibles list again.
     */
    private static final int RETRY_NFTS = -10001;

	/**
	 * On a dark background the button color's lightness may not go below the background lightness
	 * plus this inset. With a background lightness of 0.2 the lower bound is 0.45.
	 */
	private static final float BUTTON_LIGHTNESS_INSET = 0.25f;

	/**
	 * Upper lightness bound for button colors on a dark background, so the tone may reach full
	 * lightness.
	 */
	private static final float BUTTON_BRIGHT_LIGHTNESS = 1f;

	/**
	 * On a light background the button color's lightness may not exceed the background lightness
	 * minus this delta. With a background of 0.95 the upper bound is 0.75, so the buttons stay
	 * darker than the page.
	 */
	private static final float BUTTON_LIGHT_CHROME_DELTA = 0.2f;
	/**
	 * Buttons whose color luminance is above this value get black text; darker buttons use the
	 * theme's button text color.
	 */
	private static final float BUTTON_TEXT_DARK_LUMINANCE = 0.55f;

	/**
	 * While the card floats in, its scale grows from CARD_FLOAT_INITIAL_SCALE by at most this
	 * much. At cardFloat 0.5 the scale is min(1, 0.9) * 0.06 + 0.84 = 0.894.
	 */
	private static final float CARD_FLOAT_EXTRA_SIZE = 0.06f;
	/**
	 * Starting scale of the floating card, before CARD_FLOAT_EXTRA_SIZE is added.
	 */
	private static final float CARD_FLOAT_INITIAL_SCALE = 0.84f;
	/**
	 * Base scale while the floating card is leaving; the scale is 0.3 * cardFloat + 0.6, so it
	 * falls from 0.9 to 0.6 as cardFloat goes to 0.
	 */
	private static final float CARD_FLOAT_SNAP_SCALE = 0.6f;

	/**
	 * The collapse progress at which the card starts to fade; between this value and 1 its alpha
	 * drops to zero.
	 */
	private static final float CARD_SETTLE_END = 0.75f;

	/**
	 * Factor by which the balance block is scaled when it sits in the action bar slot.
	 * updateBalanceOverlayTransform scales the target corners by it and passes the slot width
	 * divided by it to the card.
	 */
	private static final float CARD_SLOT_FRACTION = 0.7826087f;
	/**
	 * Card scale at full collapse; the scale is a lerp from 1 to this value by progress, so at
	 * progress 0.25 it is 0.95.
	 */
	private static final float CARD_TAP_SCALE = 0.8f;

    /**
     * Built on first use by getWalletAddressTypeface and then shared by every instance, because it
     * is static.
     */
    private static Typeface walletAddressTypeface;

    /**
     * The protect-account row appears only after the password state has loaded (loadedPassword)
     * and it reports no password (hasPassword false).
     */
    private boolean hasPassword, loadedPassword;
    private boolean hasCollectibles;
    /**
     * Set when showCollectibles is called before any collectibles exist. onNftsChanged and
     * createView switch to the collectibles page once collectibles arrive.
     */
    private boolean pendingShowCollectibles;

    // index of the card's row in the list
    private int cardItemPosition;

    /**
     * The visible card. It is a child of cardLayer, not of the list, and updateBalancePosition
     * places it over the spacer row by translation.
     */
    private WalletCardComponent card;
    private WalletGiftStickers giftStickers;
    private AnimatedTextView balanceView;
    private AnimatedTextView usdBalanceView;
    private ColoredImageSpan balanceGramIconSpan;
    private BalanceLabelSpan balanceGramLabelSpan;
    /**
     * Cached one-character text carrying the diamond icon span; built once in updateBalance and
     * reused for every balance text.
     */
    private CharSequence gramIcon;
    private ButtonWithCounterView sendButton;
    private ButtonWithCounterView addFundsButton;
    /**
     * Last color applied to the two action buttons; updateButtonColors returns early when the new
     * color is equal.
     */
    private int buttonColor;
    private LinearLayout buttonsContainer;
    private LinearLayout balanceLayout;
    /**
     * Overlay inside the action bar into which balanceLayout is moved while the card collapses.
     */
    private FrameLayout balanceOverlay;
    private FrameLayout waltButton;
    /**
     * Full-size layer over the list that holds the card, so the card can be drawn outside the
     * list's bounds and above its rows.
     */
    private FrameLayout cardLayer;
    private TextView waltButtonText;
    private FrameLayout oldWalletsButton;
    private TextView oldWalletsButtonText;
    private FrameLayout gramEarningsButton;
    private TextView gramEarningsButtonText;
    private FrameLayout protectAccountButton;
    private FrameLayout protectAccountContainer;

    /**
     * A 56dp slot in the action bar that marks where the collapsed balance lands;
     * actionBarBalanceAnchor inside it gives the target point.
     */
    private FrameLayout actionBarBalance;
    /**
     * A 1x1 view at the left edge of the slot, centred vertically; its window location is the
     * landing point of the balance block's left edge and vertical centre.
     */
    private View actionBarBalanceAnchor;

    private DialogsActivityTopPanelLayout walletTopPanel;
    private FrameLayout walletTopPanelContainer;
    private LinearLayout historyLayout;
    private FrameLayout historyTabsContainer;
    private View tosSpacer;
    private LinkSpanDrawable.LinksTextView tosText;
    private View scanItem;
    /**
     * True while the outer list shows the three learn rows instead of the history pager; fillItems
     * and updateHistory keep it equal to shouldShowLearnCells().
     */
    private boolean showingLearnCells;

    /**
     * Animates historyTabsVisibility when the collectibles tab appears or disappears; cancelled
     * before a new change or when the view is rebuilt.
     */
    private ValueAnimator historyTabsAnimator;
    /**
     * 0 hides the tabs row and 1 shows it at full 52dp height; values in between scale its height,
     * margin and alpha.
     */
    private float historyTabsVisibility;
    /**
     * How far the card's spacer row has scrolled out of view, from 0 (fully visible) to 1
     * (scrolled past); written by updateBalancePosition.
     */
    private float cardCollapseProgress;
    /**
     * How far the action buttons are collapsed while the collectibles search is open, from 0 to 1;
     * applied in setSearchButtonsCollapse and in the buttons' onMeasure.
     */
    private float searchButtonsCollapse;
    /**
     * Upper limit for the card height, set to 75% of the root height in
     * WalletNestedLayout.onMeasure. The card scales its width down to fit it.
     */
    private int maxCardHeight;
    private WalletHeaderSnapHelper headerSnapHelper;
    /**
     * Current float amount of the card, 0 at rest and 1 fully floated under the action bar, driven
     * by cardFloatAnimator.
     */
    private float cardFloat;
    /**
     * Either 0 or 1; the value cardFloat is animating toward. A positive target keeps the balance
     * on the card.
     */
    private float cardFloatTarget;
    private ValueAnimator cardFloatAnimator;
    private QrScanOverlay scanOverlay;
    /**
     * Whether the terms text at the bottom is shown; compared in updateTermsVisibility so the fade
     * runs only on a change.
     */
    private boolean termsVisible;
    /**
     * Refreshes the card tilt and posts itself again for the next animation frame while an
     * overscroll edge effect is visible, so the tilt follows the edge effect as it relaxes.
     */
    private final Runnable updateCardOverscrollTilt = new Runnable() {
        @Override
        public void run() {
            if (listView == null || card == null) {
                return;
            }
            updateCardTilt();
            if (topOverscrollVisible) {
                listView.postOnAnimation(this);
            }
        }
    };
    /**
     * Reacts only to edge indices 1 and 3, the same indices updateCardTilt reads; other edges and
     * calls without a list are ignored.
     */
    private final EdgeEffectTrackerFactory.OnEdgeEffectListener cardOverscrollListener = (edge, visible) -> {
        if ((edge != 1 && edge != 3) || listView == null) {
            return;
        }
        topOverscrollVisible = visible;
        // Removes any queued frame callback before running once, so two chains never run at the
        // same time.
        listView.removeCallbacks(updateCardOverscrollTilt);
        updateCardOverscrollTilt.run();
    };
    /**
     * Bounds of the balance block inside the card, recorded when the block moves into the overlay
     * and used to put it back at the same place.
     */
    private final Rect balanceCardBounds = new Rect();
    /**
     * Maps the card's front-face coordinates into overlay coordinates; filled by
     * card.getFrontFaceTransform.
     */
    private final android.graphics.Matrix balanceFaceTransform = new android.graphics.Matrix();
    /**
     * Transform through which the overlay draws the balance block; it is replaced only when a
     * newly computed matrix differs.
     */
    private final android.graphics.Matrix balanceDrawTransform = new android.graphics.Matrix();
    private final android.graphics.Matrix nextBalanceDrawTransform = new android.graphics.Matrix();
    /**
     * Four x,y pairs in the order top-left, top-right, bottom-right, bottom-left, in the balance
     * block's own coordinates.
     */
    private final float[] balanceLocalCorners = new float[8];
    /**
     * The same four corners after mapping through the card's face transform, i.e. where the block
     * appears on the card.
     */
    private final float[] balanceProjectedCorners = new float[8];
    /**
     * Corners interpolated by progress between the card position and the action bar slot.
     */
    private final float[] balanceTransitionCorners = new float[8];
    private final int[] balanceTargetLocation = new int[2];
    private final int[] balanceOverlayLocation = new int[2];
    private final int[] cardListLocation = new int[2];
    private final int[] cardLayerLocation = new int[2];
    /**
     * Collapse progress used for the balance transition; it equals cardCollapseProgress except
     * while the card floats.
     */
    private float balanceTransitionProgress;
    /**
     * True between the balance block's return to the card and the card's first frame that shows
     * it, while the overlay still draws a copy so the block never blinks out.
     */
    private boolean balanceReturningToCard;
    private View cardShadowView;
    private boolean topOverscrollVisible;
    private ViewPagerFixed historyPager;
    private ViewPagerFixed.TabsView historyTabs;
    private WalletSearchTabs historySearchTabs;
    private Runnable cancelListen;
    /**
     * True while balanceLayout is a child of balanceOverlay instead of the card.
     */
    private boolean balanceInOverlay;

    private int tab;
    /**
     * Lowercased, trimmed search text for collectibles; an empty string shows every collectible.
     */
    private String collectibleQuery = "";
    private GramWallet.CollectiblesList nftsList;
    private GramWallet.TransactionsList transactionsList;

    /**
     * One cached list per pager page, indexed by view type, which equals the page position.
     */
    private final UniversalRecyclerView[] historyLists = new UniversalRecyclerView[2];

    @Override
    public boolean canBeginSlide() {
        return (giftStickers == null || !giftStickers.isInteracting()) && super.canBeginSlide();
    }

    @Override
    protected CharSequence getTitle() {
        return LocaleController.getString(R.string.WalletTitle);
    }

    /**
     * Called when the collectibles list changes: syncs stickers, shows or hides the collectibles
     * tab on a change, honours a pending request to show collectibles, and refreshes the history
     * pages once the outer list exists.
     */
    private final Runnable onNftsChanged = () -> {
        if (giftStickers != null && nftsList != null) {
            giftStickers.sync(nftsList);
        }
        boolean nextHasCollectibles = nftsList != null && !nftsList.collectibles.isEmpty();
        if (hasCollectibles != nextHasCollectibles) {
            setHasCollectibles(nextHasCollectibles);
        }
        if (nextHasCollectibles && pendingShowCollectibles) {
            showCollectibles();
        }
        if (this.listView != null && this.listView.adapter != null) {
            updateHistory(true);
        }
    };

    /**
     * Span with a color that can be changed later. Because it implements UpdateAppearance, a
     * redraw picks up a new color without a new layout.
     */
    private static class BalanceLabelSpan extends CharacterStyle implements UpdateAppearance {
        private int color;

        private BalanceLabelSpan(int color) {
            this.color = color;
        }

        public void setColor(int color) {
            this.color = color;
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setColor(color);
        }
    }
    /**
     * Posted with a delay to end the card float; every new float or drag cancels and reposts it.
     */
    private final Runnable hideCardFloat = () -> animateCardFloat(false);

    /**
     * Two lazily built loading placeholders: slot 0 for the balance line and slot 1 for the
     * currency line.
     */
    private CharSequence[] cachedLoading = new CharSequence[2];
    /**
     * Callbacks run on every walletUpdate notification; the overflow menu adds its currency
     * refresher while it is open and removes it on dismiss.
     */
    private HashSet<Runnable> updateRunnables = new HashSet<>();

    /**
     * Builds the fragment's view tree. It first clears state left by an earlier call, builds the
     * base list, then adds the card layer, the gift sticker layer, the balance overlay and the
     * history pager, and ends by loading data and positioning the card.
     */
    @Override
    public View createView(Context context) {
        // The view tree can be created again for the same fragment, so animators, listeners and
        // references to old views are dropped first to keep them from acting on detached views.
        cancelHistoryTabsAnimation();
        stopCardOverscrollTracking();
        if (headerSnapHelper != null) {
            headerSnapHelper.attachToRecyclerView(null);
        }
        cardShadowView = null;
        walletTopPanel = null;
        walletTopPanelContainer = null;
        historyLayout = null;
        historyPager = null;
        historyLists[0] = null;
        historyLists[1] = null;

        // Without collectibles the pager has a single page, so tab is forced to 0; a pending
        // request to show collectibles selects page 1.
        hasCollectibles = nftsList != null && !nftsList.collectibles.isEmpty();
        if (!hasCollectibles) {
            tab = 0;
        } else if (pendingShowCollectibles) {
            tab = 1;
        }

        // The sticker layer is bound to the old card, so it is disposed and rebuilt below with the
        // new one.
        if (giftStickers != null) {
            giftStickers.dispose();
        }
        giftStickers = null;

        final View rootView = super.createView(context);

        // The base root is wrapped so the wrapper can coordinate nested scrolling and intercept
        // touches for the sticker layer.
        final WalletNestedLayout wrapperView = new WalletNestedLayout(context);
        wrapperView.addView(rootView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        fragmentView = wrapperView;

        ThemeBind.backgroundColor(actionBar, Theme.key_windowBackgroundGray, getResourceProvider());
        actionBar.setCastShadows(false);
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setClipChildren(false);
        actionBar.setClipToPadding(false);

        ActionBarMenu menu = actionBar.createMenu();
        // Item id 2 opens the QR scanner; id 1 below opens the overflow menu.
        scanItem = menu.addItem(2, R.drawable.scan_qr);
        scanItem.setOnClickListener(v -> WalletActivity.this.openWalletQrScanner());

        ActionBarMenuItem other = menu.addItem(1, R.drawable.ic_ab_other);

        // Builds the overflow menu on each tap, with a swipe-back page for picking the display
        // currency.
        other.setOnClickListener(v -> {
            GramWallet wallet = GramWallet.getInstance(currentAccount);

            ItemOptions options = ItemOptions.makeOptions(this, v, true);
            options.translate(0, -dp(48));
            options.setDimAlpha(0);

            options.setGravity(Gravity.RIGHT);
            ItemOptions currencyOptions = options.makeSwipeback();
            currencyOptions.add(R.drawable.ic_ab_back, getString(R.string.WalletBack), options::closeSwipeback);
            currencyOptions.addGap();

            ScrollView currencySelectorScrollView = new ScrollView(context);
            LinearLayout currencySelectorLayout;
            currencySelectorScrollView.addView(
                currencySelectorLayout = new LinearLayout(context) {{ setOrientation(LinearLayout.VERTICAL); }}
            );

            // Rebuilds the currency list. Without rates it shows three shimmer placeholders. With
            // rates it lists the hint currencies first, skipping nulls and repeated codes, then a
            // gap, then every other rate whose code was not already listed.
            Runnable renderCurrencies = () -> {
                currencySelectorLayout.removeAllViews();

                String currentCurrency = wallet.currencies.getCurrency();
                TL_wallet.currencyRates currencies = wallet.currencies.getCurrencies();
                if (currencies == null) {
                    for (int i = 0; i < 3; ++i) {
                        FlickerLoadingView flickerLoadingView = new FlickerLoadingView(getContext(), getResourceProvider());
                        flickerLoadingView.setIsSingleCell(true);
                        flickerLoadingView.setViewType(31);
                        currencySelectorLayout.addView(flickerLoadingView, LayoutHelper.createLinear(200, LayoutHelper.WRAP_CONTENT));
                    }
                } else {
                    // Adds one selectable row for a rate; choosing it stores the currency and
                    // closes the menu.
                    Utilities.Callback<TL_wallet.currencyRate> call = cur -> {
                        if (cur == null) {
                            return;
                        }
                        ActionBarMenuSubItem currencyItem = new ActionBarMenuSubItem(getContext(), 2, false, false, resourceProvider);
                        currencyItem.setPadding(dp(18), 0, dp(18), 0);
                        currencyItem.setText(cur.currency);
                        currencyItem.setSubtext(!TextUtils.isEmpty(cur.translatedTitle) ? cur.translatedTitle : cur.title);
                        boolean selected = TextUtils.equals(currentCurrency, cur.currency);
                        // Reserves 42dp on the right of a selected row's subtitle, leaving room
                        // for the check mark.
                        currencyItem.subtextView.setPadding(0, 0, dp(selected ? 42 : 0), 0);
                        currencyItem.setChecked(selected);
                        currencyItem.setOnClickListener(vv -> {
                            wallet.currencies.setCurrency(cur.currency);
                            options.dismiss();
                        });
                        currencySelectorLayout.addView(currencyItem, LayoutHelper.createLinear(200, LayoutHelper.WRAP_CONTENT));
                    };

                    ArrayList<TL_wallet.currencyRate> hints = wallet.currencies.getHintCurrencies();
                    // Codes already shown as hints; also used to skip the same codes in the full
                    // list.
                    HashSet<String> hintcodes = new HashSet<>();
                    for (int i = 0; i < hints.size(); ++i) {
                        TL_wallet.currencyRate r = hints.get(i);
                        if (r != null && hintcodes.add(r.currency)) {
                            call.run(r);
                        }
                    }

                    // The gap appears only when both sections have entries.
                    if (!hintcodes.isEmpty() && !currencies.rates.isEmpty()) {
                        currencySelectorLayout.addView(new ActionBarPopupWindow.GapView(getContext(), resourceProvider), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 8));
                    }

                    for (int i = 0; i < currencies.rates.size(); ++i) {
                        TL_wallet.currencyRate r = currencies.rates.get(i);
                        if (r != null && !hintcodes.contains(r.currency)) {
                            call.run(r);
                        }
                    }
                }
            };

            currencyOptions.addView(currencySelectorScrollView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 350));

            ActionBarMenuSubItem currency = options.add(R.drawable.wallet_globe, getString(R.string.WalletCurrency), () -> {
                renderCurrencies.run();
                options.openSwipeback(currencyOptions);
            }).getLast();
            CharSequence currencyTitle = wallet.currencies.getCurrencyTitle();
            // With no currency title yet, the subtitle shows the Loading string under a shimmer
            // span instead.
            if (TextUtils.isEmpty(currencyTitle)) {
                currency.setSubtext("USD");
                currencyTitle = new SpannableStringBuilder(getString(R.string.Loading)) {{
                    setSpan(new LoadingSpan(currency.subtextView, dp(75)), 0, length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }};
            }
            currency.setSubtext(currencyTitle);
            // Whether the rates were already present when the menu opened; the refresher below
            // renders once when they arrive and then stops.
            final boolean[] done = new boolean[] { wallet.currencies.getCurrencies() != null };

            // Run from walletUpdate while the menu is open; it does nothing until rates exist,
            // then refreshes the subtitle and list once.
            final Runnable updateCurrencySelector = () -> {
                if (wallet.currencies.getCurrencies() == null || done[0]) {
                    return;
                }
                currency.setSubtext(wallet.currencies.getCurrencyTitle());
                renderCurrencies.run();
                done[0] = true;
            };
            updateRunnables.add(updateCurrencySelector);
            renderCurrencies.run();

            options.add(R.drawable.wallet_lock, getString(R.string.Passcode), () -> {
                options.dismiss();
                presentFragment(PasscodeActivity.determineOpenFragment());
            }).add(R.drawable.wallet_key, getString(R.string.WalletKeysAndBackup), () -> {
                options.dismiss();
                presentFragment(new WalletKeysBackupFragment());
            }).addIf(!wallet.tonConnect.sessions.isEmpty(), R.drawable.wallet_apps, getString(R.string.WalletConnectedApps), () -> {
                options.dismiss();
                presentFragment(new WalletTonConnectSessionsFragment());
            }).addGap().add(R.drawable.wallet_help, getString(R.string.WalletWhatIsWallet), () -> {
                options.dismiss();
                openWalletHowItWorksAlert(getContext(), getResourceProvider());
            });
            // Removing the refresher on dismiss stops later wallet updates from touching the
            // closed menu.
            options.setOnDismiss(() -> updateRunnables.remove(updateCurrencySelector));
            options.show();
        });

        // Its height follows the panel's animated height plus 4dp bottom padding, not the panel's
        // measured height, so rows can animate in and out.
        walletTopPanelContainer = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                setMeasuredDimension(getMeasuredWidth(), (int) Math.ceil(walletTopPanel.getAnimatedHeightWithPadding(dp(4))));
            }
        };
        walletTopPanelContainer.setClipToPadding(false);
        walletTopPanelContainer.setClipChildren(false);
        walletTopPanelContainer.setPadding(dp(16), 0, dp(16), dp(4));

        // Draws a rounded white background sized to the panel's total height, faded by its total
        // visibility, under the rows.
        walletTopPanel = new DialogsActivityTopPanelLayout(context) {

            private final ShapeDrawable solidBackground = Theme.createRoundRectDrawable(dp(22), WalletActivity.this.getThemedColor(Theme.key_windowBackgroundWhite));

            @Override
            protected void dispatchDraw(Canvas canvas) {
                int totalHeight = (int) Math.ceil(getMetadata().getTotalHeight());
                if (totalHeight > 0) {
                    solidBackground.getPaint().setColor(WalletActivity.this.getThemedColor(Theme.key_windowBackgroundWhite));
                    solidBackground.setBounds(0, 0, getWidth(), totalHeight);
                    solidBackground.setAlpha((int) (255 * getMetadata().getTotalVisibility()));
                    solidBackground.draw(canvas);
                }
                super.dispatchDraw(canvas);
            }
        };
        walletTopPanel.setDefaultRadiusDp(22);
        // When the panel's height changes and the list is at its top, the list is pinned to
        // position 0 so the top edge stays in place; posted to run after the current layout pass.
        walletTopPanel.setOnAnimatedHeightChangedListener(() -> walletTopPanelContainer.post(() -> {
            if (walletTopPanelContainer.isAttachedToWindow()) {
                if (!listView.canScrollVertically(-1)) {
                    listView.layoutManager.scrollToPositionWithOffset(0, 0);
                }
                walletTopPanelContainer.requestLayout();
            }
        }));

        waltButtonText = new TextView(context) {{
            setText(getString(R.string.WalletWaltFunds));
        }};
        // Each notice row is added to the top panel by createWalletNoticeRow; updateWalletTopPanel
        // decides which of them are visible.
        waltButton = createWalletNoticeRow(waltButtonText, () -> {
            Browser.openUrl(getContext(), GramWallet.getInstance(currentAccount).getWaltUrl());
        });
        oldWalletsButtonText = new TextView(context);
        oldWalletsButton = createWalletNoticeRow(oldWalletsButtonText, () -> {
            presentFragment(new WalletKeysBackupFragment());
        });
        gramEarningsButtonText = new TextView(context);
        gramEarningsButton = createWalletNoticeRow(gramEarningsButtonText, () -> {
            presentFragment(new TONIntroActivity());
        });

        walletTopPanelContainer.addView(walletTopPanel, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        // The terms link sits at the bottom of the root, outside the list, and is faded in only
        // while the learn rows are shown and the list cannot scroll further down.
        tosText = new LinkSpanDrawable.LinksTextView(context);
        termsVisible = false;
        tosText.setAlpha(0f);
        ThemeBind.textColor(tosText, Theme.key_windowBackgroundWhiteGrayText2, resourceProvider);
        tosText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        tosText.setGravity(Gravity.CENTER);
        tosText.setText(themedSingleLink(getString(R.string.WalletTermsOfService), Theme.key_chat_messageLinkIn, resourceProvider, () -> {
            Browser.openUrlInSystemBrowser(context, getString(R.string.TermsOfServiceUrl));
        }));
        tosText.setVisibility(View.INVISIBLE);
        if (rootView instanceof FrameLayout) {
            ((FrameLayout) rootView).addView(tosText, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 12, 0, 12, 24));
        }

        // A list row that takes the height of the terms text plus 36dp (12dp and 24dp margins), so
        // the last learn row is not covered by the overlaid text.
        tosSpacer = new View(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                // Measures the terms text at the row width minus its 12dp side margins on each
                // side, so the reserved height matches the text's real wrap.
                tosText.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - dp(24)), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                setMeasuredDimension(width, tosText.getMeasuredHeight() + dp(12 + 24));
            }
        };
        tosSpacer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        // protect-account notice
        protectAccountContainer = new FrameLayout(context);
        // Row with a red icon and label that opens two-step verification setup; fillItems adds it
        // only for accounts without a password and with a large enough balance.
        protectAccountButton = new FrameLayout(context);
        ThemeBind.selectorBackground(protectAccountButton, Theme.createRadSelectorDrawable(
                getThemedColor(Theme.key_windowBackgroundWhite),
                Theme.blendOver(getThemedColor(Theme.key_windowBackgroundWhite), getThemedColor(Theme.key_listSelector)), 16, 16
            ),
            ThemeBind.of(Theme.key_windowBackgroundWhite),
            ThemeBind.blendOver(Theme.key_windowBackgroundWhite, Theme.key_listSelector),
            getResourceProvider()
        );
        protectAccountContainer.addView(protectAccountButton, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.FILL_HORIZONTAL, 12, 0, 12, 12));
        ImageView buttonIcon = new ImageView(context);
        float r = dpf2(10);
        ShapeDrawable ovalShape = new ShapeDrawable(new RoundRectShape(new float[] { r, r, r, r, r, r, r, r}, null, null));
        // Fills the rounded icon background with a vertical red gradient sized to the drawable's
        // actual height.
        ovalShape.setShaderFactory(new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return new LinearGradient(
                    0, 0, 0, height,
                    IconBackgroundColors.RED.top,
                    IconBackgroundColors.RED.bottom,
                    Shader.TileMode.CLAMP
                );
            }
        });
        buttonIcon.setBackground(ovalShape);
        buttonIcon.setScaleType(ImageView.ScaleType.CENTER);
        buttonIcon.setImageResource(R.drawable.wallet_protect);
        protectAccountButton.addView(buttonIcon, LayoutHelper.createFrame(28, 28, Gravity.LEFT | Gravity.CENTER_VERTICAL, 14, 11, 16, 11));
        TextView text = new TextView(context);
        ThemeBind.textColor(text, Theme.key_text_RedBold, resourceProvider);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        text.setText(getString(R.string.WalletProtectAccount));
        protectAccountButton.addView(text, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL, 58, 0, 32, 0));
        protectAccountButton.setOnClickListener(v -> {
            presentFragment(new TwoStepVerificationSetupActivity(6, null));
        });
        ScaleStateListAnimator.apply(protectAccountButton, .02f, 1.2f);

        // action bar: add balance view
        actionBarBalance = new FrameLayout(context);
        actionBarBalance.setClipChildren(false);
        actionBarBalance.setClipToPadding(false);
        actionBar.addView(actionBarBalance, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 56f, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 64f, 0, 96f, 0f));
        actionBarBalanceAnchor = new View(context);
        actionBarBalance.addView(actionBarBalanceAnchor, LayoutHelper.createFrame(1, 1, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        // Resets the balance transition state, since a rebuilt view starts with the balance on the
        // card.
        balanceInOverlay = false;
        balanceReturningToCard = false;
        balanceCardBounds.setEmpty();
        balanceDrawTransform.reset();

        // draws the card's balance projected into the action bar while it is moved out of the card
        balanceOverlay = new FrameLayout(context) {

            // Runs before every frame: while the balance is in the overlay or returning, it
            // recomputes the projection so it follows the card and the list, and while returning
            // it also redraws the copy.
            private final ViewTreeObserver.OnPreDrawListener updateProjection = () -> {
                if (balanceInOverlay || balanceReturningToCard) {
                    updateBalanceOverlayTransform();
                }
                if (balanceReturningToCard) {
                    invalidate();
                }
                return true;
            };

            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                getViewTreeObserver().addOnPreDrawListener(updateProjection);
            }

            @Override
            protected void onDetachedFromWindow() {
                getViewTreeObserver().removeOnPreDrawListener(updateProjection);
                super.onDetachedFromWindow();
            }

            // While the block is returning, draws balanceLayout again through the last transform,
            // faded by the card's alpha, until the card reports that it shows the block itself.
            @Override
            protected void dispatchDraw(Canvas canvas) {
                super.dispatchDraw(canvas);
                if (balanceReturningToCard) {
                    final float alpha = card.getVisibility() == View.VISIBLE ? card.getAlpha() : 0f;
                    // Skips the copy when the card is hidden or fully transparent.
                    if (!(alpha <= 0f)) {
                        // An offscreen layer is needed only for partial alpha; at full alpha a
                        // plain save is enough.
                        final int saveCount = alpha < 1f ? canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), (int) (alpha * 255)) : canvas.save();
                        canvas.concat(balanceDrawTransform);
                        canvas.translate(-balanceLayout.getLeft(), -balanceLayout.getTop());
                        super.drawChild(canvas, balanceLayout, getDrawingTime());
                        canvas.restoreToCount(saveCount);
                    }
                }
            }

            // In overlay mode the balance block is drawn through balanceDrawTransform, which maps
            // its own rectangle onto the interpolated quad.
            @Override
            protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
                if (child == balanceLayout && balanceInOverlay) {
                    final int saveCount = canvas.save();
                    canvas.concat(balanceDrawTransform);
                    final boolean drawn = super.drawChild(canvas, child, drawingTime);
                    canvas.restoreToCount(saveCount);
                    return drawn;
                }
                return super.drawChild(canvas, child, drawingTime);
            }
        };
        balanceOverlay.setClipChildren(false);
        balanceOverlay.setClipToPadding(false);

        card = new WalletCardComponent(context) {
            @Override
            void setStickerStyle(float[] style) {
                super.setStickerStyle(style);
                WalletActivity.this.updateBalanceTransitionColors(WalletActivity.this.balanceTransitionProgress);
                WalletActivity.this.updateButtonColors(style);
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                final int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                super.onMeasure(widthMeasureSpec, unspecified);
                // scale the width down proportionally so the card fits into maxCardHeight
                if (WalletActivity.this.maxCardHeight > 0 && getMeasuredHeight() > WalletActivity.this.maxCardHeight) {
                    final int padH = getPaddingLeft() + getPaddingRight();
                    final int padV = getPaddingTop() + getPaddingBottom();
                    final float scale = (float) Math.max(0, WalletActivity.this.maxCardHeight - padV) / Math.max(1, getMeasuredHeight() - padV);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(padH + (int) ((getMeasuredWidth() - padH) * scale), MeasureSpec.EXACTLY), unspecified);
                }
            }
        };
        card.setDiamondOnCard(true);
        // Tapping the card opens the receive sheet with the wallet address QR.
        card.setCardOnClickListener(v -> openWalletQRAlert(getContext(), currentAccount, getResourceProvider()));

        listView.addEdgeEffectListener(cardOverscrollListener);

        // reserves the card's height in the list
        cardShadowView = new View(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Measures the real card at the same width, so this row reserves exactly the
                // card's height.
                card.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), card.getMeasuredHeight());
            }
        };
        cardShadowView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        cardLayer = new FrameLayout(context) {

            private View lastCardItem;
            private float lastCardY;
            private int lastCardH;

            // Runs every frame: updates the terms visibility, and repositions the card and balance
            // only when the spacer row's view, top or height changed since the last frame.
            private final ViewTreeObserver.OnPreDrawListener updateCardPosition = () -> {
                updateTermsVisibility();
                View cardItem = listView.layoutManager.findViewByPosition(cardItemPosition);
                float cardY = cardItem == null ? 0 : cardItem.getY();
                int cardH = cardItem == null ? 0 : cardItem.getHeight();
                if (cardItem != lastCardItem || cardY != lastCardY || cardH != lastCardH) {
                    lastCardItem = cardItem;
                    lastCardY = cardY;
                    lastCardH = cardH;
                    updateBalancePosition();
                }
                return true;
            };

            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                getViewTreeObserver().addOnPreDrawListener(updateCardPosition);
            }

            @Override
            protected void onDetachedFromWindow() {
                getViewTreeObserver().removeOnPreDrawListener(updateCardPosition);
                super.onDetachedFromWindow();
            }

            // A layout pass can move the card layer itself, so the positions are recomputed after
            // it.
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);
                updateBalancePosition();
            }
        };
        cardLayer.setClipChildren(false);
        cardLayer.setClipToPadding(false);
        cardLayer.addView(card, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        wrapperView.addView(cardLayer, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        listView.setClipChildren(false);
        listView.setClipToPadding(false);

        // The balance block, balance text and currency text are owned by the card; this fragment
        // only moves and recolors them.
        balanceLayout = card.getBalanceLayout();
        balanceView = card.getBalanceView();
        usdBalanceView = card.getUsdBalanceView();
        card.setCardHolder(UserObject.getUserName(getUserConfig().getCurrentUser()).toUpperCase());

        // A rebuilt view starts with the buttons fully expanded.
        searchButtonsCollapse = 0;
        buttonsContainer = new LinearLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredHeight() * (1f - searchButtonsCollapse)));
            }
        };
        buttonsContainer.setOrientation(LinearLayout.HORIZONTAL);
        buttonsContainer.setPadding(dp(16), 0, dp(16), dp(12));
        addFundsButton = new ButtonWithCounterView(context, resourceProvider).setRound();
        addFundsButton.setText(getString(R.string.WalletAddFunds));
        buttonsContainer.addView(addFundsButton, LayoutHelper.createLinear(0, 48, 1f, 0, 0, 4, 0));
        addFundsButton.setOnClickListener(v -> WalletActivity.this.openWalletQRAlert(getContext(), currentAccount, getResourceProvider()));
        sendButton = new ButtonWithCounterView(context, resourceProvider).setRound();
        sendButton.setText(getString(R.string.WalletSend));
        sendButton.setEnabled(GramWallet.getInstance(currentAccount).canSend());
        // Ignores taps while loading. Otherwise it checks that the secret phrase is backed up on
        // this device: NO_LOCAL_BACKUP opens the import screen matched to the wallet's public key,
        // another error shows a bulletin, and success opens recipient selection.
        sendButton.setOnClickListener(v -> {
            GramWallet wallet = GramWallet.getInstance(currentAccount);
            if (sendButton.isLoading()) return;
            sendButton.setLoading(true);
            wallet.makeSureSecretPhraseBackedUpLocally(false, false, err -> {
                sendButton.setLoading(false);
                if ("NO_LOCAL_BACKUP".equalsIgnoreCase(err)) {
                    presentFragment(new WalletImportFragment().setMatchPublicKey(wallet.getPublicKey()));
                } else if (err != null) {
                    BulletinFactory.of(this).showForError(err);
                } else {
                    presentFragment(new WalletSendSelectSender());
                }
            });
        });
        buttonsContainer.addView(sendButton, LayoutHelper.createLinear(0, 48, 1f, 4, 0, 0, 0));
        updateButtonColors(card.getStickerStyle());

        // Must be set before fillItems runs from the adapter update below, because
        // shouldShowLearnCells reads it.
        transactionsList = GramWallet.getInstance(currentAccount).getTransactions();
        listView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        // Host callbacks let the sticker layer bring the card into view, keep it floating while
        // dragging and cancel list touches when a drag starts.
        giftStickers = new WalletGiftStickers(this, card, new WalletGiftStickers.Host() {
            @Override
            public void bringCard() {
                showCardForStickers(0);
            }

            @Override
            public void showCardFor(long idleMs) {
                showCardForStickers(idleMs);
            }

            @Override
            public boolean isCardShown() {
                // The card counts as shown while it floats or while its row is mostly on screen.
                return cardFloatTarget > 0 || isCardOnScreen();
            }

            @Override
            public void onDragFinished() {
                // re-arm the auto-hide timer of the floated card
                if (cardFloatTarget > 0) {
                    AndroidUtilities.cancelRunOnUIThread(hideCardFloat);
                    AndroidUtilities.runOnUIThread(hideCardFloat, 1650);
                }
            }

            @Override
            public void cancelChildTouches() {
                wrapperView.cancelChildTouches();
            }
        });
        wrapperView.addView(giftStickers, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        createHistoryLayout(context);

        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Starting to drag the outer list hides the search keyboard.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING && historySearchTabs != null) {
                    historySearchTabs.dismissKeyboard();
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // Only scrolls that a finger drags arm the snap; flings and programmatic scrolls
                // do not.
                if (dy != 0 && rv.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING && headerSnapHelper != null) {
                    headerSnapHelper.onUserScroll();
                }
                updateBalancePosition();
            }
        });

        // Pages and rows draw their own backgrounds, so the adapter's background is turned off.
        listView.adapter.setApplyBackground(false);
        listView.adapter.update(false);

        headerSnapHelper = new WalletHeaderSnapHelper();
        headerSnapHelper.attachToRecyclerView(listView);

        // Fills the balance and card number before the first transactions load.
        update();
        transactionsList.load();
        // Posted because attachBalanceOverlay returns early until the action bar has a ViewGroup
        // parent.
        actionBar.post(this::attachBalanceOverlay);
        listView.post(this::updateBalancePosition);
        return fragmentView;
    }

    /**
     * True when the card's row is laid out, less than half collapsed, and its bottom is below the
     * list's top padding.
     */
    private boolean isCardOnScreen() {
        if (listView == null) {
            return false;
        }
        View view = listView.layoutManager.findViewByPosition(cardItemPosition);
        return view != null && cardCollapseProgress < .5f && view.getBottom() > listView.getPaddingTop();
    }

    /**
     * Brings the card into view for sticker dragging. If it already floats or is off screen, it
     * floats the card under the action bar and, for a positive duration, schedules the hide after
     * that duration plus the 260ms float-in. Otherwise it scrolls the list up by the amount the
     * card's top is above the padding; a card top at -120 scrolls by -120.
     */
    private void showCardForStickers(long showDurationMs) {
        if (listView == null) {
            return;
        }
        if (historySearchTabs != null) {
            historySearchTabs.dismissKeyboard();
        }
        if ((cardFloatTarget > 0 || !isCardOnScreen())) {
            listView.stopScroll();
            animateCardFloat(true);
            AndroidUtilities.cancelRunOnUIThread(hideCardFloat);
            if (showDurationMs > 0) {
                AndroidUtilities.runOnUIThread(hideCardFloat, showDurationMs + 260);
            }
            return;
        }
        View view = listView.layoutManager.findViewByPosition(cardItemPosition);
        int scrollBy = view.getTop() - listView.getPaddingTop();
        listView.stopScroll();
        // A card already fully below the top needs no scroll.
        if (scrollBy < 0) {
            listView.smoothScrollBy(0, scrollBy, CubicBezierInterpolator.EASE_OUT_QUINT);
        }
    }

    /**
     * Animates cardFloat toward 1 or 0 from its current value, so reversing midway is continuous;
     * floating in takes 260ms and going out 120ms, with different curves.
     */
    private void animateCardFloat(boolean floating) {
        AndroidUtilities.cancelRunOnUIThread(hideCardFloat);
        final float target = floating ? 1f : 0f;
        // Repeated requests for the same target are ignored, keeping the running animation.
        if (cardFloatTarget == target) {
            return;
        }
        cardFloatTarget = target;
        if (cardFloatAnimator != null) {
            cardFloatAnimator.cancel();
        }
        // Applied once before the animator starts, so the new target takes effect on this frame.
        updateBalancePosition();
        cardFloatAnimator = ValueAnimator.ofFloat(cardFloat, cardFloatTarget);
        cardFloatAnimator.setDuration(floating ? 260 : 120);
        cardFloatAnimator.setInterpolator(floating ? new CubicBezierInterpolator(0.05, 0.7, 0.1, 1) : new CubicBezierInterpolator(0.4, 0, 0.2, 1));
        cardFloatAnimator.addUpdateListener(a -> {
            cardFloat = (float) a.getAnimatedValue();
            updateBalancePosition();
        });
        cardFloatAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A later animator may have replaced this one; only the current one clears the
                // field.
                if (cardFloatAnimator == animation) {
                    cardFloatAnimator = null;
                }
            }
        });
        cardFloatAnimator.start();
    }

    /**
     * Ends floating at once. The field is cleared before cancel so the end listener's identity
     * check does not match.
     */
    private void finishCardFloat() {
        AndroidUtilities.cancelRunOnUIThread(hideCardFloat);
        if (cardFloatAnimator != null) {
            final ValueAnimator animator = cardFloatAnimator;
            cardFloatAnimator = null;
            animator.cancel();
        }
        cardFloat = 0;
        cardFloatTarget = 0;
    }

    /**
     * Sums a tilt in degrees from the two edge effects, each capped at 10, and a collapse term
     * max(0, sqrt(p) * 90 - 10 + p * 10). At p 0 the collapse term is max(0, -10) = 0; at p 0.25
     * it is 45 - 10 + 2.5 = 37.5. Gyroscope influence is 1 - p^0.33, about 0.37 at p 0.25.
     */
    private void updateCardTilt() {
        if (listView == null || card == null) return;
        float top = -Math.min(10, listView.getEdgeEffectDistance(1) * 40);
        top = top + Math.min(listView.getEdgeEffectDistance(3) * 40, 10);
        top += Math.max(0, (float) Math.sqrt(Utilities.clamp01(balanceTransitionProgress)) * 90 - 10 + balanceTransitionProgress * 10);
        card.setAdditionalTilt(top);
        card.setUseGyroscope(1 - (float) Math.pow(balanceTransitionProgress, .33f));
    }

    /**
     * Detaches overscroll tracking and clears the extra tilt; used before a rebuild and on
     * destroy.
     */
    private void stopCardOverscrollTracking() {
        topOverscrollVisible = false;
        if (listView != null) {
            listView.removeEdgeEffectListener(cardOverscrollListener);
            listView.removeCallbacks(updateCardOverscrollTilt);
        }
        if (card != null) {
            card.setAdditionalTilt(0);
        }
    }

    @SuppressLint("ViewConstructor")
    private void createHistoryLayout(Context context) {
        collectibleQuery = "";
        historyLayout = new LinearLayout(context) {
            // Pressed state is not passed to the pages, so pressing the block does not light up
            // every row.
            @Override
            protected void dispatchSetPressed(boolean pressed) {
            }
        };
        historyLayout.setOrientation(LinearLayout.VERTICAL);
        ThemeBind.backgroundColor(historyLayout, Theme.key_windowBackgroundGray, getResourceProvider());
        historyPager = new ViewPagerFixed(context, resourceProvider) {
            @Override
            protected int tabMarginDp() {
                return 12;
            }

            // Keeps tab in sync with swipes; leaving the collectibles page closes its search, and
            // entering it posts a load check.
            @Override
            protected void onTabPageSelected(int i) {
                tab = i;
                if (i != 1 && historySearchTabs != null) {
                    historySearchTabs.setOpen(false);
                }
                if (i == 1) {
                    historyPager.post(() -> loadMoreNfts());
                }
            }

            @Override
            public void onTabAnimationUpdate(boolean manual) {
                updateSearchButtonVisibility();
                if (giftStickers != null) {
                    giftStickers.wakeHint();
                }
            }
        };
        historyPager.setAllowDisallowInterceptTouch(false);
        historyPager.setAdapter(new ViewPagerFixed.Adapter() {
            @Override
            public int getItemCount() {
                // One page without collectibles; the second page appears only when there is at
                // least one.
                return hasCollectibles ? 2 : 1;
            }

            @Override
            public CharSequence getItemTitle(int position) {
                return LocaleController.getString(position == 0 ? R.string.WalletTransactions : R.string.WalletCollectibles);
            }

            // The view type equals the position, so each page has one cached list that is reused
            // across binds.
            @Override
            public View createView(int viewType) {
                if (historyLists[viewType] != null) {
                    return historyLists[viewType];
                }
                UniversalRecyclerView list = new UniversalRecyclerView(context, currentAccount, classGuid, false, (items, adapter) -> {
                    if (viewType == 0) {
                        fillTransactions(items, adapter);
                    } else {
                        fillCollectibles(items, adapter);
                    }
                }, WalletActivity.this::onClick, WalletActivity.this::onLongClick, resourceProvider, viewType == 1 ? 3 : -1, 1) {
                    @Override
                    protected boolean shouldClipChildToSection(View child) {
                        // Raised transaction cells may draw past their section's clip, while all
                        // other rows are clipped.
                        return !(child instanceof TransactionCell) || !((TransactionCell) child).isRaised();
                    }
                };
                // The collectibles grid gets extra padding and a rounded selector instead of the
                // transaction sections.
                if (viewType == 1) {
                    list.setPadding(AndroidUtilities.dp(9), AndroidUtilities.dp(4), AndroidUtilities.dp(9), AndroidUtilities.dp(12));
                }
                list.setFocusableInTouchMode(false);
                list.setClipChildren(false);
                list.setClipToPadding(false);
                if (viewType == 0) {
                    list.setSections();
                } else {
                    list.setSelectorType(9);
                    list.setSelectorDrawableColor(0);
                }
                list.adapter.setApplyBackground(false);
                list.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        if (newState == RecyclerView.SCROLL_STATE_DRAGGING && historySearchTabs != null) {
                            historySearchTabs.dismissKeyboard();
                        }
                    }

                    // Every scroll checks whether the page is near its end and more should be
                    // loaded; the collectibles check is posted to run after layout.
                    @Override
                    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                        if (viewType == 0) {
                            loadMoreTransactions();
                        } else {
                            recyclerView.post(() -> loadMoreNfts());
                        }
                    }
                });
                historyLists[viewType] = list;
                return list;
            }

            // Rebinding a page rebuilds its items from the current data.
            @Override
            public void bindView(View view, int position, int viewType) {
                updateHistoryPage((UniversalRecyclerView) view, false);
            }

            @Override
            public int getItemViewType(int position) {
                return position;
            }
        });
        historyTabs = historyPager.createTabsView(true, -2);
        historyTabs.setColors(Theme.key_windowBackgroundWhiteGrayText2, Theme.key_windowBackgroundWhiteBlackText, Theme.key_windowBackgroundWhiteGrayText2, Theme.key_listSelector, Theme.key_windowBackgroundWhite);
        ThemeBind.fillBackground(historyTabs, Theme.createRoundRectDrawable(dp(20), getThemedColor(Theme.key_windowBackgroundWhite)), ThemeBind.of(Theme.key_windowBackgroundWhite), getResourceProvider());

        historyTabsContainer = new FrameLayout(context);
        // Opening the search disables the action buttons and switches to collectibles. Each query
        // is lowercased and trimmed, then the collectibles page is refreshed, scrolled to the top
        // and checked for more. The collapse callback shrinks the buttons.
        historySearchTabs = new WalletSearchTabs(context, historyTabs, resourceProvider, open -> {
            addFundsButton.setClickable(!open);
            sendButton.setClickable(!open);
            if (open) {
                tab = 1;
                historyPager.setPosition(1);
                historyPager.post(this::loadMoreNfts);
            }
        }, query -> {
            collectibleQuery = query.trim().toLowerCase(Locale.ROOT);
            UniversalRecyclerView collectiblesList = historyLists[1];
            if (collectiblesList != null) {
                updateHistoryPage(collectiblesList, true);
                historyLists[1].scrollToPosition(0);
                historyLists[1].post(this::loadMoreNfts);
            }
        }, this::setSearchButtonsCollapse);
        historyTabsContainer.addView(historySearchTabs, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 40, Gravity.TOP, 16, 0, 16, 0));
        // Restores the page selected before a rebuild.
        historyPager.setPosition(tab);
        updateSearchButtonVisibility();
        historyLayout.addView(historyTabsContainer, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 52, 0, 0, 0, -6));
        historyLayout.addView(historyPager, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 0, 1f));
        // Applies the current collectibles state to the tab row without animation, since the block
        // is not laid out yet.
        setHasCollectibles(hasCollectibles);
        if (nftsList != null) {
            giftStickers.sync(nftsList);
        }
    }

    /**
     * Keeps the search button hidden; the method only acts when the search tabs and pager exist.
     */
    private void updateSearchButtonVisibility() {
        if (historySearchTabs == null || historyPager == null) {
            return;
        }
        historySearchTabs.setButtonVisibility(0f);
    }

    /**
     * Fades and squashes the action buttons from the top edge as search opens; alpha reaches 0 by
     * collapse 0.6, so collapse 0.3 gives alpha 0.5 and scaleY 0.7. Any collapse hides the buttons
     * from accessibility, and requestLayout applies the reduced height.
     */
    private void setSearchButtonsCollapse(float collapse) {
        if (searchButtonsCollapse == collapse) return;
        searchButtonsCollapse = collapse;
        final float alpha = Math.max(0f, 1f - (collapse / 0.6f));
        for (int i = 0; i < buttonsContainer.getChildCount(); ++i) {
            final View child = buttonsContainer.getChildAt(i);
            child.setAlpha(alpha);
            child.setPivotY(0);
            child.setScaleY(1f - collapse);
        }
        buttonsContainer.setImportantForAccessibility(collapse == 0f ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        buttonsContainer.requestLayout();
    }

    @Override
    public boolean onBackPressed(boolean invoke) {
        if (scanOverlay != null) {
            if (invoke) {
                scanOverlay.close();
            }
            return false;
        }
        if (historySearchTabs != null && historySearchTabs.isOpen()) {
            if (invoke) {
                historySearchTabs.setOpen(false);
            }
            return false;
        }
        return super.onBackPressed(invoke);
    }

    /**
     * Switches to collectibles, or remembers the request when there are none yet so onNftsChanged
     * can switch later.
     */
    public void showCollectibles() {
        if (historySearchTabs != null) {
            historySearchTabs.setOpen(false);
        }
        if (!hasCollectibles) {
            pendingShowCollectibles = true;
            return;
        }
        pendingShowCollectibles = false;
        tab = 1;
        if (historyPager != null) {
            historyPager.setPosition(1);
        }
    }

    /**
     * Switches to transactions and drops any pending request for collectibles.
     */
    public void showTransactions() {
        pendingShowCollectibles = false;
        if (historySearchTabs != null) {
            historySearchTabs.setOpen(false);
        }
        tab = 0;
        if (historyPager != null) {
            historyPager.setPosition(0);
        }
    }

    /**
     * Prepares the history so a just-sent transaction can be shown: selects transactions,
     * rebuilds, scrolls the outer list to its top, and scrolls the page so the first row matching
     * tx, by source identity or by transactionMatches, is at the top.
     */
    void prepareSendLanding(TL_wallet.walletTransaction tx) {
        showTransactions();
        updateHistory(false);
        if (listView == null) return;
        listView.stopScroll();
        listView.layoutManager.scrollToPositionWithOffset(0, 0);
        final UniversalRecyclerView historyList = historyLists[0];
        if (historyList == null) return;
        historyList.stopScroll();
        historyList.adapter.update(false);
        for (int i = 0; i < historyList.adapter.getItemCount(); ++i) {
            UItem item = historyList.adapter.getItem(i);
            if (item != null && item.object instanceof TL_wallet.walletTransaction && (TransactionCell.Factory.sourceOf((TL_wallet.walletTransaction) item.object) == tx || GramWallet.transactionMatches((TL_wallet.walletTransaction) item.object, tx))) {
                historyList.layoutManager.scrollToPositionWithOffset(i, 0);
                break;
            }
        }
    }

    /**
     * Looks only at rows that are currently laid out; returns null when the page does not exist or
     * the row is off screen.
     */
    TransactionCell findSendLanding(TL_wallet.walletTransaction tx) {
        UniversalRecyclerView historyList = historyLists[0];
        if (historyList == null) return null;
        for (int i = 0; i < historyList.getChildCount(); ++i) {
            View child = historyList.getChildAt(i);
            if (child instanceof TransactionCell && ((TransactionCell) child).matches(tx)) {
                return (TransactionCell) child;
            }
        }
        return null;
    }

    /**
     * Stores the flag, falls back to transactions when collectibles vanish, and shows or hides the
     * tab row, animated only when the history block is attached and laid out.
     */
    private void setHasCollectibles(boolean hasCollectibles) {
        this.hasCollectibles = hasCollectibles;
        if (!hasCollectibles) {
            tab = 0;
        }
        if (historyPager == null || historyTabsContainer == null) {
            return;
        }
        if (!hasCollectibles) {
            historySearchTabs.setOpen(false);
            historyPager.setPosition(0);
        }
        updateSearchButtonVisibility();
        cancelHistoryTabsAnimation();
        final float target = hasCollectibles ? 1f : 0f;
        final boolean animated = historyLayout.isAttachedToWindow() && historyLayout.isLaidOut();
        // Tabs are filled before the fade-in, so the row has content while it grows.
        if (hasCollectibles) {
            historyPager.fillTabs(false);
        }
        // Without animation, or when already at the target, the visibility is set at once.
        if (!animated || historyTabsVisibility == target) {
            setHistoryTabsVisibility(target);
            historyPager.fillTabs(false);
        } else {
            historyTabsContainer.setVisibility(View.VISIBLE);
            historyTabsAnimator = ValueAnimator.ofFloat(historyTabsVisibility, target);
            historyTabsAnimator.setDuration(250);
            historyTabsAnimator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
            historyTabsAnimator.addUpdateListener(a -> setHistoryTabsVisibility((float) a.getAnimatedValue()));
            historyTabsAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (historyTabsAnimator != animation) return;
                    historyTabsAnimator = null;
                    setHistoryTabsVisibility(target);
                    historyPager.fillTabs(false);
                }
            });
            historyTabsAnimator.start();
        }

        // Gaining or losing collectibles can switch between learn rows and history, so the outer
        // list is rebuilt when that choice changes.
        if (listView != null && showingLearnCells != shouldShowLearnCells()) {
            updateHistory(false);
        }
    }

    /**
     * Scales the row height to 52dp times visibility and its negative bottom margin to 6dp times
     * visibility; at 0.5 that is 26dp and -3dp. The row stays visible at 0 while an animation is
     * running.
     */
    private void setHistoryTabsVisibility(float visibility) {
        historyTabsVisibility = visibility;
        historyTabsContainer.setVisibility(visibility > 0 || historyTabsAnimator != null ? View.VISIBLE : View.GONE);
        historyTabsContainer.setAlpha(visibility);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) historyTabsContainer.getLayoutParams();
        params.height = Math.round(dp(52) * visibility);
        params.bottomMargin = -Math.round(dp(6) * visibility);
        historyTabsContainer.setLayoutParams(params);
    }

    /**
     * Clears the field before cancel so the end listener, which checks identity, does nothing.
     */
    private void cancelHistoryTabsAnimation() {
        if (historyTabsAnimator == null) {
            return;
        }
        final ValueAnimator animator = historyTabsAnimator;
        historyTabsAnimator = null;
        animator.cancel();
    }

    /**
     * Learn rows replace the history only when there are no collectibles and the transaction list
     * has finished loading to its end with no transactions.
     */
    private boolean shouldShowLearnCells() {
        return !hasCollectibles && transactionsList != null && transactionsList.allTransactions.isEmpty() && !transactionsList.isLoading() && transactionsList.isEndReached();
    }

    /**
     * When the choice between learn rows and history flips, stops all scrolling, rebuilds the
     * outer list and jumps to its top; otherwise, or afterwards, refreshes both pages and posts
     * load checks so they run on the new layout.
     */
    private void updateHistory(boolean animated) {
        final boolean learnCells = shouldShowLearnCells();
        if (listView != null && showingLearnCells != learnCells) {
            showingLearnCells = learnCells;
            listView.stopScroll();
            for (UniversalRecyclerView list : historyLists) {
                if (list != null) {
                    list.stopScroll();
                }
            }
            listView.adapter.update(false);
            listView.layoutManager.scrollToPositionWithOffset(0, 0);
            listView.post(this::updateBalancePosition);
        }
        // Learn rows have no pages to refresh.
        if (learnCells) {
            return;
        }
        for (UniversalRecyclerView list : historyLists) {
            if (list != null) {
                updateHistoryPage(list, animated);
            }
        }
        if (historyLayout != null) {
            historyLayout.post(this::loadMoreTransactions);
            historyLayout.post(this::loadMoreNfts);
        }
    }

    /**
     * Refreshes one page. A page that could not scroll up before the update, i.e. was at its top,
     * is kept pinned at its top afterwards.
     */
    private void updateHistoryPage(UniversalRecyclerView list, boolean animated) {
        boolean atTop = list.canScrollVertically(-1);
        list.adapter.update(animated);
        list.invalidateItemDecorations();
        if (!atTop) {
            list.layoutManager.scrollToPositionWithOffset(0, 0);
        }
    }

    /**
     * Loads the next transactions only when the page is attached, nothing is loading, more remain,
     * and the last visible row is within the last three. With 20 items, position 16 waits and
     * position 17 loads.
     */
    private void loadMoreTransactions() {
        final UniversalRecyclerView list = historyLists[0];
        if (list == null || !list.isAttachedToWindow() || transactionsList == null || transactionsList.isLoading() || transactionsList.isEndReached() || (list != null && list.layoutManager.findLastVisibleItemPosition() < list.adapter.getItemCount() - 3)) {
            return;
        }
        transactionsList.load();
    }

    /**
     * Same rule for collectibles, but only while that page is selected and while no error is
     * pending; after an error only the Retry row reloads.
     */
    private void loadMoreNfts() {
        final UniversalRecyclerView list = historyLists[1];
        if (tab != 1 || list == null || !list.isAttachedToWindow() || nftsList == null || nftsList.isLoading() || nftsList.isEndReached() || nftsList.getError() != null || (list != null && list.layoutManager.findLastVisibleItemPosition() < list.adapter.getItemCount() - 3)) {
            return;
        }
        nftsList.load();
    }

    /**
     * The history pager counts as attached only when it is shown, attached, and its parent is the
     * view of the outer list's last item.
     */
    private boolean hasAttachedHistoryPager() {
        if (showingLearnCells || historyLayout == null || !historyLayout.isAttachedToWindow() || historyLayout.getParent() != listView.layoutManager.findViewByPosition(listView.adapter.getItemCount() - 1)) {
            return false;
        }
        return true;
    }

	@Override
	public void onBeginSlide() {
		if (headerSnapHelper != null) {
			headerSnapHelper.cancelGesture();
		}
		if (listView != null) {
			listView.stopScroll();
		}
		final UniversalRecyclerView currentHistoryList = getCurrentHistoryList();
		if (currentHistoryList != null) {
			currentHistoryList.stopScroll();
		}
		super.onBeginSlide();
	}

	/**
	 * Opens the QR scanner once camera permission is granted; without it, it requests permission
	 * and reopens from the result handler.
	 */
	private void openWalletQrScanner() {
		if (getParentActivity() == null || scanOverlay != null || scanItem == null) {
			return;
		}
		if (getParentActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			getParentActivity().requestPermissions(new String[]{Manifest.permission.CAMERA}, 44);
			return;
		}
		// The first callback accepts only codes that isWalletQrLink accepts. The second resolves a
		// username to a user and opens amount entry, passes other links to LinkManager, and shows
		// an error otherwise. Closing the overlay clears the field.
		scanOverlay = QrScanOverlay.open(this, scanItem, qr -> isWalletQrLink(walletQrUri(qr)),
			qr -> {
				Uri uri = walletQrUri(qr);
				String username = walletQrUsername(uri);
				if (username != null) {
					resolveWalletQrUser(currentAccount, username, user -> {
						// The resolve can finish after the fragment closed.
						if (isFinished) return;
						if (user == null) {
							showInvalidWalletQr();
						} else {
							presentFragment(new WalletSendEnterAmount(user));
						}
					});
				} else if (getParentActivity() instanceof LaunchActivity && new LinkManager((LaunchActivity) getParentActivity(), currentAccount, null, false).handle(uri)) {
					// handled by LinkManager
				} else {
					showInvalidWalletQr();
				}
			}, () -> scanOverlay = null
		);
	}

	/**
	 * Hosts whose short links can carry a username or the sendgrams path; the comparison ignores
	 * case.
	 */
	private static boolean isTelegramHost(String host) {
		return host != null && (
			"t.me".equalsIgnoreCase(host) ||
			"telegram.me".equalsIgnoreCase(host) ||
			"telegram.dog".equalsIgnoreCase(host)
		);
	}

	static Uri walletQrUri(String transferable) {
		Uri uri = Uri.parse(transferable.trim());
		if (uri.getScheme() == null) {
			Uri fallback = Uri.parse("https://" + transferable.trim());
			if (isTelegramHost(fallback.getHost())) {
				uri = fallback;
			}
		}
		return uri;
	}

	/**
	 * Accepts ton and tc scheme links outright; accepts http or https links only on a known host
	 * with exactly one path segment that is sendgrams or a valid username.
	 */
	static boolean isWalletQrLink(Uri uri) {
		final String scheme = uri.getScheme();
		if ("ton".equalsIgnoreCase(scheme) || "tc".equalsIgnoreCase(scheme)) {
			return true;
		}
		if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme) || !isTelegramHost(uri.getHost())) {
			return false;
		}
		final List<String> segments = uri.getPathSegments();
		return segments.size() == 1 && ("sendgrams".equalsIgnoreCase(segments.get(0)) || walletQrUsername(uri) != null);
	}

	/**
	 * Returns the single path segment when it is a username of 4 to 32 characters starting with a
	 * letter and containing only letters, digits and underscores, and is not sendgrams. "ab1"
	 * fails because it is three characters long.
	 */
	static String walletQrUsername(Uri uri) {
		if (!isTelegramHost(uri.getHost())) {
			return null;
		}
		final List<String> segments = uri.getPathSegments();
		if (segments.size() != 1) {
			return null;
		}
		final String username = segments.get(0);
		return "sendgrams".equalsIgnoreCase(username) || !username.matches("[a-zA-Z][a-zA-Z0-9_]{3,31}") ? null : username;
	}

	/**
	 * Only a positive id other than Long.MAX_VALUE is looked up; null, zero, negative ids and that
	 * value give a null user, so the caller shows the invalid-code bulletin.
	 */
	static void resolveWalletQrUser(int currentAccount, String username, Utilities.Callback<TLRPC.User> callback) {
		MessagesController.getInstance(currentAccount).getUserNameResolver().resolve(username, userId -> {
			TLRPC.User user = userId != null && userId > 0 && userId != Long.MAX_VALUE ? MessagesController.getInstance(currentAccount).getUser(userId) : null;
			callback.run(user);
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		destroyScanOverlay();
	}

	private void destroyScanOverlay() {
		if (scanOverlay == null) {
			return;
		}
		scanOverlay.destroy();
		AndroidUtilities.removeFromParent(scanOverlay);
		scanOverlay = null;
	}

	/**
	 * Reopens the scanner when the camera permission was granted; otherwise shows a dialog whose
	 * positive button opens the app's system settings page.
	 */
	@Override
	public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != 44 || getParentActivity() == null) {
			return;
		}
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			openWalletQrScanner();
			return;
		}
		new AlertDialog.Builder(getParentActivity())
			.setMessage(AndroidUtilities.replaceTags(LocaleController.getString(R.string.QRCodePermissionNoCameraWithHint)))
			.setPositiveButton(LocaleController.getString(R.string.PermissionOpenSettings), (dialogInterface, i) -> {
				try {
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					intent.setData(Uri.parse("package:" + ApplicationLoader.applicationContext.getPackageName()));
					getParentActivity().startActivity(intent);
				} catch (Exception e) {
					FileLog.e(e);
				}
			})
			.setNegativeButton(LocaleController.getString(R.string.ContactsPermissionAlertNotNow), null)
			.setTopAnimation(R.raw.permission_request_camera, 72, false, Theme.getColor(Theme.key_dialogTopBackground))
			.setTopBackgroundColorKey(Theme.key_dialogTopBackground, null)
			.show();
	}

	/**
	 * Posted to the UI thread so it can be called from any callback.
	 */
	private void showInvalidWalletQr() {
		AndroidUtilities.runOnUIThread(() -> BulletinFactory.of(this).createSimpleBulletin(LocaleController.getString(R.string.ScanQrCode), LocaleController.getString(R.string.ErrorOccurred)).show());
	}

	/**
	 * Moves the overlay into the action bar and turns off clipping in the action bar's parent, so
	 * the projected balance can draw outside the action bar's bounds; both views are brought to
	 * front.
	 */
	private void attachBalanceOverlay() {
		if (balanceOverlay == null || actionBar == null || !(actionBar.getParent() instanceof ViewGroup)) {
			return;
		}
		final ViewGroup parent = (ViewGroup) actionBar.getParent();
		parent.setClipChildren(false);
		parent.setClipToPadding(false);
		if (balanceOverlay.getParent() != actionBar) {
			AndroidUtilities.removeFromParent(balanceOverlay);
			actionBar.addView(balanceOverlay, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
		}
		balanceOverlay.bringToFront();
		actionBar.bringToFront();
		balanceOverlay.post(this::updateBalancePosition);
	}

	/**
	 * The terms show only with the learn rows and only when the list cannot scroll further down; a
	 * change fades them in over 180ms or hides them at once.
	 */
	private void updateTermsVisibility() {
		if (tosText == null || listView == null) {
			return;
		}
		final boolean tosVisible = showingLearnCells && !listView.canScrollVertically(1);
		if (termsVisible == tosVisible) return;
		termsVisible = tosVisible;
		tosText.animate().cancel();
		if (tosVisible) {
			tosText.setVisibility(View.VISIBLE);
			tosText.animate().alpha(1f).setDuration(180).setInterpolator(CubicBezierInterpolator.EASE_OUT).start();
		} else {
			tosText.setAlpha(0f);
			tosText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Null when the history pager is not the attached last row, or when the current page is not a
	 * list.
	 */
	private UniversalRecyclerView getCurrentHistoryList() {
		if (!hasAttachedHistoryPager()) {
			return null;
		}
		final View page = historyPager == null ? null : historyPager.getCurrentView();
		return page instanceof UniversalRecyclerView ? (UniversalRecyclerView) page : null;
	}

	/**
	 * Recomputes the collapse progress and places the card, the floating card and the balance
	 * block. It returns early until every view it touches exists.
	 */
	private void updateBalancePosition() {
		if (listView == null || card == null || balanceLayout == null || actionBarBalanceAnchor == null || balanceOverlay == null || actionBar == null) {
			return;
		}
		balanceOverlay.bringToFront();
		final View cardView = listView.layoutManager.findViewByPosition(cardItemPosition);
		// With the row on screen, progress = (padding top - row top) / row height, clamped to
		// 0..1; a 600px row with its top at -150 gives 0.25. Off screen it is 1 when the list is
		// past the card row and 0 when the list is above it.
		final float collapseProgress = cardView == null
			? listView.layoutManager.findFirstVisibleItemPosition() > cardItemPosition ? 1f : 0f
			: Utilities.clamp((float) (listView.getPaddingTop() - cardView.getTop()) / cardView.getHeight(), 1f, 0f);
		cardCollapseProgress = collapseProgress;
		final boolean cardFloatActive = cardFloatTarget > 0f || cardFloat > 0f;
		final float progress;
		// A card floating in forces progress 0, so the balance stays on the card. While it floats
		// out, progress blends back to the real collapse by (1 - cardFloat).
		if (cardFloatActive) {
			progress = cardFloatTarget > 0
				? 0f
				: collapseProgress * (1f - cardFloat);
		} else {
			progress = collapseProgress;
		}
		balanceTransitionProgress = progress;
		updateCardTilt();
		// Pushes the card down as it shrinks, by half its height plus 24dp times progress; a 600px
		// row with 24dp = 72px at progress 0.25 moves 93px.
		final float cardTravel = cardView == null ? 0f : Math.max(0f, cardView.getHeight() / 2f + dp(24)) * progress;
		final float cardScale = AndroidUtilities.lerp(1f, CARD_TAP_SCALE, progress);
		card.setPivotX(card.getWidth() * .5f);
		card.setPivotY(0f);
		card.setScaleX(cardScale);
		card.setScaleY(cardScale);
		// Card alpha is 1 minus the clamped inverse interpolation of progress between
		// CARD_SETTLE_END and 1, so it fades over the last quarter of the collapse.
		card.setAlpha(1f - Utilities.clamp01(AndroidUtilities.ilerp(progress, CARD_SETTLE_END, 1f)));
		// Visible while floating, or while the row is not fully collapsed and overlaps the list's
		// padded area.
		card.setVisibility(cardFloatActive || cardView != null && progress < 1f && cardView.getBottom() > listView.getPaddingTop() && cardView.getTop() < listView.getHeight() - listView.getPaddingBottom() ? View.VISIBLE : View.INVISIBLE);
		if (cardView != null) {
			listView.getLocationInWindow(cardListLocation);
			cardLayer.getLocationInWindow(cardLayerLocation);
			// Converts the row's position from list coordinates to card-layer coordinates through
			// both window locations, and centres the card on the spacer row.
			card.setTranslationX(cardListLocation[0] - cardLayerLocation[0] + cardView.getX() + cardShadowView.getX() + (cardShadowView.getWidth() - card.getWidth()) / 2f);
			card.setTranslationY(cardListLocation[1] - cardLayerLocation[1] + cardView.getY() + cardShadowView.getY() + cardTravel);
		}
		if (cardFloatActive) {
			// Snapping means the float is ending; it uses the shrinking snap scale and alpha =
			// cardFloat. Floating in grows from the initial scale and reaches full alpha at
			// cardFloat 0.5.
			final boolean snapping = cardFloatTarget == 0f;
			float scale = snapping
				? 0.3f * cardFloat + CARD_FLOAT_SNAP_SCALE
				: Math.min(1f, 1.8f * cardFloat) * CARD_FLOAT_EXTRA_SIZE + CARD_FLOAT_INITIAL_SCALE;
			actionBar.getLocationInWindow(cardListLocation);
			cardLayer.getLocationInWindow(cardLayerLocation);
			float x = (cardLayer.getWidth() - card.getWidth()) / 2f;
			// Places the floating card 4dp under the action bar; while floating in it slides down
			// from 35% of its height above that point.
			float y = cardListLocation[1] - cardLayerLocation[1] + actionBar.getHeight() + dp(4) - (1f - cardFloat) * (snapping ? 0f : card.getHeight() * 0.35f);
			if (snapping) {
				// During snapping the card is moved down by half the height it lost relative to
				// scale 0.9, keeping it visually centred.
				y += (0.9f - scale) * card.getHeight() / 2f;
			}
			float alpha = snapping ? cardFloat : Math.min(1f, cardFloat * 2f);
			// When the real row is also on screen, the floating card is blended toward it.
			// settleProgress = 1 - (float y - row y) / (half card height); with a 600px card and a
			// 150px gap it is 0.5. At 1 the float ends and the layout is recomputed.
			if (cardView != null) {
				listView.getLocationInWindow(cardListLocation);
				float targetX = cardListLocation[0] - cardLayerLocation[0] + cardView.getX() + cardShadowView.getX() + (cardShadowView.getWidth() - card.getWidth()) / 2f;
				float targetY = cardListLocation[1] - cardLayerLocation[1] + cardView.getY() + cardShadowView.getY();
				final float distance = y - targetY;
				final float threshold = card.getHeight() * .5f;
				final float settleProgress = Utilities.clamp01(1f - distance / threshold);
				if (settleProgress >= 1f) {
					finishCardFloat();
					// Recursion happens at most once: finishCardFloat zeroes both float values, so
					// the next call takes the normal path.
					updateBalancePosition();
					return;
				}
				x = AndroidUtilities.lerp(x, targetX, settleProgress);
				y = AndroidUtilities.lerp(y, targetY, settleProgress);
				scale = AndroidUtilities.lerp(scale, 1f, settleProgress);
				alpha = AndroidUtilities.lerp(alpha, 1f, settleProgress);
			}
			card.setPivotX(card.getWidth() * .5f);
			card.setPivotY(0f);
			card.setScaleX(scale);
			card.setScaleY(scale);
			card.setTranslationX(x);
			card.setTranslationY(y);
			card.setAlpha(alpha);
		}
		// The balance leaves the card as soon as any collapse progress exists.
		setBalanceInOverlay(progress > 0f);
		updateBalanceTransitionColors(progress);
		if (balanceInOverlay) {
			updateBalanceOverlayTransform();
		}
		// Both title lines fade out and rise by up to 8dp as the balance takes their place.
		if (actionBar.getTitleTextView() != null) {
			actionBar.getTitleTextView().setAlpha(1f - progress);
			actionBar.getTitleTextView().setTranslationY(-dp(8) * progress);
		}
		if (actionBar.getTitleTextView2() != null) {
			actionBar.getTitleTextView2().setAlpha(1f - progress);
			actionBar.getTitleTextView2().setTranslationY(-dp(8) * progress);
		}
	}

	/**
	 * Computes the transform that draws the balance block in the overlay. It needs recorded
	 * bounds, an attached anchor and the card's face transform, and otherwise keeps the last
	 * transform.
	 */
	private void updateBalanceOverlayTransform() {
		if (balanceCardBounds.isEmpty() || !actionBarBalanceAnchor.isAttachedToWindow() || !card.getFrontFaceTransform(balanceOverlay, balanceFaceTransform)) {
			return;
		}
		final float cardWidth = balanceCardBounds.width();
		final float cardHeight = balanceCardBounds.height();
		// Builds the block's four corners in its own space and the same corners on the card face,
		// offset by the recorded bounds.
		for (int i = 0; i < 4; i++) {
			final float x = i == 1 || i == 2 ? cardWidth : 0f;
			final float y = i >= 2 ? cardHeight : 0f;
			balanceLocalCorners[i * 2] = x;
			balanceLocalCorners[i * 2 + 1] = y;
			balanceProjectedCorners[i * 2] = balanceCardBounds.left + x;
			balanceProjectedCorners[i * 2 + 1] = balanceCardBounds.top + y;
		}
		balanceFaceTransform.mapPoints(balanceProjectedCorners);
		balanceOverlay.getLocationInWindow(balanceOverlayLocation);
		actionBarBalanceAnchor.getLocationInWindow(balanceTargetLocation);
		// Tells the card the progress and the slot width divided by CARD_SLOT_FRACTION, i.e. the
		// unscaled width the block may take in the slot.
		card.setBalanceTransition(balanceTransitionProgress, actionBarBalance.getWidth() / CARD_SLOT_FRACTION);
		final float targetX = balanceTargetLocation[0] - balanceOverlayLocation[0];
		// Centres the scaled block vertically on the anchor point.
		final float targetY = balanceTargetLocation[1] - balanceOverlayLocation[1] - cardHeight * CARD_SLOT_FRACTION * .5f;
		// Each corner is a lerp by progress from its place on the card to its scaled place in the
		// slot.
		for (int i = 0; i < 4; i++) {
			balanceTransitionCorners[i * 2] = AndroidUtilities.lerp(balanceProjectedCorners[i * 2], balanceLocalCorners[i * 2] * CARD_SLOT_FRACTION + targetX, balanceTransitionProgress);
			balanceTransitionCorners[i * 2 + 1] = AndroidUtilities.lerp(balanceProjectedCorners[i * 2 + 1], balanceLocalCorners[i * 2 + 1] * CARD_SLOT_FRACTION + targetY, balanceTransitionProgress);
		}
		// setPolyToPoly with four points yields a perspective matrix; the overlay is invalidated
		// only when that matrix actually changed.
		if (nextBalanceDrawTransform.setPolyToPoly(balanceLocalCorners, 0, balanceTransitionCorners, 0, 4) && !balanceDrawTransform.equals(nextBalanceDrawTransform)) {
			balanceDrawTransform.set(nextBalanceDrawTransform);
			balanceOverlay.invalidate();
		}
		// The card also receives both transforms, so the diamond icon in the balance can follow
		// the same motion.
		card.setBalanceDiamondTransform(balanceFaceTransform, balanceDrawTransform);
		// The currency line grows from scale 1 to 1.0952381 as progress reaches 1, pinned at its
		// top-left corner.
		final float usdScale = AndroidUtilities.lerp(1f, 1.0952381f, balanceTransitionProgress);
		usdBalanceView.setPivotX(0f);
		usdBalanceView.setPivotY(0f);
		usdBalanceView.setScaleX(usdScale);
		usdBalanceView.setScaleY(usdScale);
	}

	/**
	 * Moves balanceLayout between the card and the overlay. Moving out is skipped while the block
	 * has zero size; its bounds are recorded and it is laid out at once at the origin with the
	 * same size.
	 */
	private void setBalanceInOverlay(boolean inOverlay) {
		if (balanceInOverlay == inOverlay || balanceLayout == null) {
			return;
		}
		if (inOverlay) {
			if (balanceLayout.getWidth() == 0 || balanceLayout.getHeight() == 0) return;
			balanceCardBounds.set(balanceLayout.getLeft(), balanceLayout.getTop(), balanceLayout.getRight(), balanceLayout.getBottom());
		}
		// Any pending front-content callback from an earlier return is cleared first, so it cannot
		// end a later state.
		card.setOnFrontContentPresented(null);
		balanceReturningToCard = false;
		AndroidUtilities.removeFromParent(balanceLayout);
		balanceInOverlay = inOverlay;
		if (inOverlay) {
			balanceOverlay.addView(balanceLayout, new FrameLayout.LayoutParams(balanceCardBounds.width(), balanceCardBounds.height(), Gravity.TOP | Gravity.LEFT));
			balanceLayout.layout(0, 0, balanceCardBounds.width(), balanceCardBounds.height());
			updateBalanceOverlayTransform();
		} else {
			// On return the card reattaches the block at the recorded bounds. With the 3D card,
			// the overlay keeps drawing a copy until the card's first frame that shows the block;
			// the 2D card shows it at once.
			card.attachBalanceToCard();
			balanceLayout.layout(balanceCardBounds.left, balanceCardBounds.top, balanceCardBounds.right, balanceCardBounds.bottom);
			balanceReturningToCard = !card.isUse2D();
			updateBalanceOverlayTransform();
			if (balanceReturningToCard) {
				card.setOnFrontContentPresented(() -> {
					balanceReturningToCard = false;
					balanceOverlay.invalidate();
				});
			}
		}
		balanceOverlay.invalidate();
	}

	/**
	 * Derives the button color from the card's sticker tones, kept within a lightness range set by
	 * the page background. A dark background of 0.2 allows 0.45 to 1; a light one of 0.95 allows 0
	 * to 0.75.
	 */
	private void updateButtonColors(float[] tones) {
		if (addFundsButton == null || sendButton == null) {
			return;
		}
		final float background = WalletGiftPalette.lightness(getThemedColor(Theme.key_windowBackgroundGray));
		final boolean dark = background < 0.6f;
		final int color = WalletGiftPalette.clampLightness(
			WalletGiftPalette.cardTone(getThemedColor(Theme.key_featuredStickers_addButton), tones),
			dark ? background + BUTTON_LIGHTNESS_INSET : 0f,
			dark ? BUTTON_BRIGHT_LIGHTNESS : background - BUTTON_LIGHT_CHROME_DELTA
		);
		if (color == buttonColor) return;
		buttonColor = color;
		final int textColor = ColorUtils.calculateLuminance(color) > BUTTON_TEXT_DARK_LUMINANCE
			? Color.BLACK
			: getThemedColor(Theme.key_featuredStickers_buttonText);
		for (ButtonWithCounterView button : new ButtonWithCounterView[]{addFundsButton, sendButton}) {
			button.setColor(color);
			button.setTextColor(textColor);
		}
	}


    /**
     * Blends the balance colors from the white card look (t = 0) to the theme text colors (t = 1).
     * The currency label's alpha falls with t; at t 0.5 it is round(127.5) = 128.
     */
    private void updateBalanceTransitionColors(float t) {
        final int balanceNormalColor = getThemedColor(Theme.key_windowBackgroundWhiteBlackText);
        balanceView.setTextColor(AndroidUtilities.lerpColor(0xffffffff, balanceNormalColor, t));
        usdBalanceView.setTextColor(AndroidUtilities.lerpColor(card.stickerColor(0xff87efff), ColorUtils.setAlphaComponent(balanceNormalColor, Math.round(255 * .56f)), t));
        if (balanceGramIconSpan != null) {
            balanceGramIconSpan.setOverrideColor(AndroidUtilities.lerpColor(0xffffffff, getThemedColor(Theme.key_featuredStickers_addButton), t));
        }
        if (balanceGramLabelSpan != null) {
            balanceGramLabelSpan.setColor(ColorUtils.setAlphaComponent(card.stickerColor(0xff6ddcff), Math.round(255 * (1f - t))));
        }
        balanceView.invalidate();
    }

    /**
     * Opens a fiat onramp once the wallet is ready: fetches providers, picks the first one that
     * supports base currencies and lists GRAM in either case, creates a session for the wallet
     * address in the chosen display currency, and opens its URL. whenDone gets null on success or
     * an error code.
     */
    public static void openOnramp(int currentAccount, long amount, Utilities.Callback<String> whenDone) {
        final GramWallet wallet = GramWallet.getInstance(currentAccount);
        wallet.whenReady(() -> {
            final ConnectionsManager cm = ConnectionsManager.getInstance(currentAccount);
            cm.sendRequestTyped(new TL_toncenter.getOnrampProviders(), AndroidUtilities::runOnUIThread, (res, error) -> {
                if (res == null) {
                    // Errors before a session exists go both to whenDone and to a global error
                    // bulletin.
                    whenDone.run(error == null || error.text == null ? "NULL_ERROR" : error.text);
                    BulletinFactory.showError(error == null || error.text == null ? "NULL_ERROR" : error.text);
                    return;
                }
                if (res.objects.size() <= 0) {
                    whenDone.run("NO_PROVIDERS");
                    BulletinFactory.showError("NO_PROVIDERS");
                    return;
                }

                TL_toncenter.onrampProviderInfo provider = null;
                for (TL_toncenter.onrampProviderInfo p : res.objects) {
                    if (p.supports_base_currencies && (p.crypto_currencies.contains("GRAM") || p.crypto_currencies.contains("gram"))) {
                        provider = p;
                        break;
                    }
                }
                if (provider == null) {
                    whenDone.run("NO_SUITABLE_PROVIDER");
                    BulletinFactory.showError("NO_SUITABLE_PROVIDER");
                    return;
                }

                final TL_toncenter.createOnrampSession session = new TL_toncenter.createOnrampSession();
                session.address = wallet.getAddress();
                session.crypto_currency = "gram";
                session.base_currency = wallet.currencies.getCurrency();
                session.provider = provider.id;
                cm.sendRequestTyped(session, AndroidUtilities::runOnUIThread, (sess, err) -> {
                    // A missing session or an empty URL is reported only through whenDone.
                    if (sess == null || TextUtils.isEmpty(sess.url)) {
                        whenDone.run(err == null || err.text == null ? "NO_SESSION": err.text);
                        return;
                    }

                    whenDone.run(null);
                    // The URL opens from the last shown fragment's context, since the calling
                    // sheet may already be closing.
                    BaseFragment fragment = LaunchActivity.getSafeLastFragment();
                    if (fragment == null) return;
                    Browser.openUrl(fragment.getContext(), sess.url);
                });
            });
        });
    }

    /**
     * Opens the receive sheet for this wallet's own address; it does nothing until the wallet is
     * ready and has an address.
     */
    public static void openWalletQRAlert(Context context, int account, Theme.ResourcesProvider resourcesProvider) {
        final GramWallet wallet = GramWallet.getInstance(account);
        if (!wallet.isReady()) return;
        final String address = wallet.getAddress();
        if (TextUtils.isEmpty(address)) return;
        openWalletQRAlert(context, account, address, true, null, resourcesProvider);
    }

    /**
     * Builds the blue receive sheet. In deposit mode the button buys through the onramp; otherwise
     * the info text is hidden, the QR back button is relabelled, and the button runs sendGramsRun
     * and appears only when one is given.
     */
    public static void openWalletQRAlert(Context context, int currentAccount, String address, boolean deposit, Runnable sendGramsRun, Theme.ResourcesProvider resourcesProvider) {
        BottomSheet.Builder builder = new BottomSheet.Builder(context, false, resourcesProvider, 0xff45b8f7);

        FrameLayout layout = new FrameLayout(context);
        layout.setBackground(new WalletSheetGradientDrawable());

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        // The bottom margin adds the navigation bar height, because the sheet draws under the
        // navigation bar.
        layout.addView(linearLayout, LayoutHelper.createFrameMarginPx(-1, -2, Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.TOP, dp(12), dp(30), dp(12), dp(12) + AndroidUtilities.navigationBarHeight));

        WalletQrView qrView = new WalletQrView(context, address);
        if (!deposit) {
            qrView.showQrButton.setText(LocaleController.getString(R.string.QrCode));
        }
        linearLayout.addView(qrView, LayoutHelper.createLinear(288, 302, Gravity.CENTER_HORIZONTAL));

        TextView infoTextView = new TextView(context);
        infoTextView.setText(LocaleController.getString(R.string.WalletReceiveInfo));
        infoTextView.setTextColor(0xffffffff);
        infoTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        infoTextView.setGravity(Gravity.CENTER);
        infoTextView.setLineSpacing(dp(1), 1);
        linearLayout.addView(infoTextView, LayoutHelper.createLinear(-1, -2, Gravity.CENTER_HORIZONTAL, 24, 0, 24, 20));

        ButtonWithCounterView sendButton = new ButtonWithCounterView(context, null).setRound();
        sendButton.setColor(0xffffffff);
        sendButton.setTextColor(0xff129eea);

        SpannableStringBuilder sendLabel = new SpannableStringBuilder();
        // The first character of the label is covered by an icon span, so it is never seen as
        // text.
        if (deposit) {
            sendLabel.append("$");
            sendLabel.setSpan(new ColoredImageSpan(R.drawable.wallet_buy), 0, sendLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sendLabel.append(" ").append(LocaleController.getString(R.string.WalletBuyWithCashOrCrypto));
        } else {
            ColoredImageSpan star = new ColoredImageSpan(R.drawable.mini_gram_24);
            star.setSize(dp(20));
            sendLabel.append("G").setSpan(star, 0, sendLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sendLabel.append("  ").append(LocaleController.getString(R.string.WalletSendMoney));
        }
        sendButton.setText(sendLabel);

        linearLayout.addView(sendButton, LayoutHelper.createLinear(-1, 48, Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0));
        if (!deposit) {
            infoTextView.setVisibility(View.GONE);
            sendButton.setVisibility(sendGramsRun != null ? View.VISIBLE : View.GONE);
        }

        ImageView closeView = new ImageView(context);
        closeView.setImageResource(R.drawable.ic_close_white);
        closeView.setPadding(dp(12), dp(12), dp(12), dp(12));
        closeView.setContentDescription(LocaleController.getString(R.string.Close));
        ScaleStateListAnimator.apply(closeView);
        layout.addView(closeView, LayoutHelper.createFrame(48, 48, Gravity.TOP | Gravity.LEFT, 4, 2, 0, 0));

        builder.setCustomView(layout);
        BottomSheet sheet = builder.create();
        sheet.occupyNavigationBar = true;
        sheet.setApplyTopPadding(false);
        sheet.setApplyBottomPadding(false);
        // The navigation bar color is applied several times, before and after show, so it matches
        // the sheet's blue.
        sheet.fixNavigationBar(0xff45b8f7);

        closeView.setOnClickListener(v -> sheet.dismiss());
        qrView.setOnCopyAddressListener(() -> AndroidUtilities.addToClipboard(address));

        sheet.show();
        sheet.setOverlayNavBarColor(0xff45b8f7);
        AndroidUtilities.setNavigationBarColor(sheet, 0xff45b8f7, false);
        AndroidUtilities.setLightNavigationBar(sheet, false);
        if (sheet.getWindow() != null) {
            sheet.getWindow().setNavigationBarContrastEnforced(false);
        }

        // Send mode closes the sheet and runs the callback. Deposit mode ignores taps while
        // loading, shows an onramp error in the sheet's own bulletin area, and closes only on
        // success.
        sendButton.setOnClickListener(v -> {
            if (!deposit) {
                sheet.dismiss();
                sendGramsRun.run();
                return;
            }

            if (sendButton.isLoading()) return;
            sendButton.setLoading(true);
            openOnramp(currentAccount, 0L, (s) -> {
                sendButton.setLoading(false);
                if (!TextUtils.isEmpty(s)) {
                    BulletinFactory.of(sheet.topBulletinContainer, resourcesProvider).showForError(s);
                    return;
                }
                sheet.dismiss();
            });
        });
    }

    /**
     * Shows the explainer sheet with three learn rows and the terms link. The one-element array
     * lets the button's lambda reach the sheet created later.
     */
    public static void openWalletHowItWorksAlert(Context context, Theme.ResourcesProvider resourcesProvider) {
        BottomSheet.Builder builder = new BottomSheet.Builder(context, false, resourcesProvider);
        BottomSheet sheet[] = new BottomSheet[1];

        FrameLayout layout = new FrameLayout(context);
        ThemeBind.fillBackground(layout, Theme.createRoundRectDrawable(
            dp(16),
            Theme.getColor(Theme.key_dialogBackground, resourcesProvider)
        ), ThemeBind.of(Theme.key_dialogBackground), resourcesProvider);
        layout.setPadding(dp(36), 0, dp(36), dp(14));

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(linearLayout, LayoutHelper.createFrame(-1, -2));

        WalletDiamondView diamondView = new WalletDiamondView(context, 160);
        linearLayout.addView(diamondView, LayoutHelper.createLinear(160, 160, Gravity.CENTER_HORIZONTAL, 0, -12, 0, -8));

        TextView titleTextView = new TextView(context);
        titleTextView.setText(LocaleController.getString(R.string.WalletHowItWorks));
        ThemeBind.textColor(titleTextView, Theme.key_dialogTextBlack, resourcesProvider);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        titleTextView.setTypeface(AndroidUtilities.getTypeface("fonts/rmedium.ttf"));
        titleTextView.setGravity(Gravity.CENTER);
        linearLayout.addView(titleTextView, LayoutHelper.createLinear(-1, -2, Gravity.CENTER_HORIZONTAL, 0, 0, 0, 6));

        TextView infoTextView = new TextView(context);
        infoTextView.setText(LocaleController.getString(R.string.WalletHowItWorksInfo));
        ThemeBind.textColor(infoTextView, Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider);
        infoTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        infoTextView.setGravity(Gravity.CENTER);
        infoTextView.setLineSpacing(dp(1), 1);
        linearLayout.addView(infoTextView, LayoutHelper.createLinear(-1, -2, Gravity.CENTER_HORIZONTAL, 0, 0, 0, 24));

        LearnCell learnInstantly = new LearnCell(context, resourcesProvider);
        learnInstantly.setPadding(0, dp(8), 0, dp(8));
        learnInstantly.set(R.drawable.wallet_learn_instant, LocaleController.getString(R.string.WalletSendInstantly), LocaleController.getString(R.string.WalletSendInstantlyInfo));
        linearLayout.addView(learnInstantly, LayoutHelper.createLinear(-1, -2, 0, 0, 0, 0));

        LearnCell learnNoFees = new LearnCell(context, resourcesProvider);
        learnNoFees.setPadding(0, dp(8), 0, dp(8));
        learnNoFees.set(R.drawable.wallet_learn_fees, LocaleController.getString(R.string.WalletNoFees), LocaleController.getString(R.string.WalletNoFeesInfo));
        linearLayout.addView(learnNoFees, LayoutHelper.createLinear(-1, -2, 0, 0, 0, 0));

        LearnCell learnBlockchain = new LearnCell(context, resourcesProvider);
        learnBlockchain.setPadding(0, dp(8), 0, dp(8));
        learnBlockchain.set(R.drawable.wallet_learn_verified, LocaleController.getString(R.string.WalletBlockchainVerified), LocaleController.getString(R.string.WalletBlockchainVerifiedInfo));
        linearLayout.addView(learnBlockchain, LayoutHelper.createLinear(-1, -2, 0, 0, 0, 14));


        ButtonWithCounterView buttonView = new ButtonWithCounterView(context, resourcesProvider).setRound();
        buttonView.setText(LocaleController.getString(R.string.WalletGotIt));
        linearLayout.addView(buttonView, LayoutHelper.createLinear(-1, 48, Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0));
        ScaleStateListAnimator.apply(buttonView, .02f, 1.1f);

        LinkSpanDrawable.LinksTextView termsTextView = new LinkSpanDrawable.LinksTextView(context);
        ThemeBind.textColor(termsTextView, Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider);
        termsTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        termsTextView.setGravity(Gravity.CENTER);
        termsTextView.setText(themedSingleLink(
            LocaleController.getString(R.string.WalletTermsOfService),
            Theme.key_chat_messageLinkIn, resourcesProvider,
            () -> Browser.openUrlInSystemBrowser(context, LocaleController.getString(R.string.TermsOfServiceUrl))
        ));
        linearLayout.addView(termsTextView, LayoutHelper.createLinear(-1, -2, 0, 12, 0, 6));

        builder.setCustomView(layout);
        sheet[0] = builder.create();
        sheet[0].setAllowNestedScroll(true);
        sheet[0].fixNavigationBar();

        buttonView.setOnClickListener(v -> {
            sheet[0].dismiss();
        });

        sheet[0].show();
    }

    /**
     * Shows the first-gram explainer. When the configured rate is positive and finite, the text
     * quotes it for 1,000,000,000 base units with two decimals; otherwise a generic line is used.
     * Returns the sheet so the caller can dismiss it.
     */
    public static BottomSheet openWalletFirstGramsAlert(Context context, int currentAccount, Theme.ResourcesProvider resourcesProvider) {
        BottomSheet.Builder builder = new BottomSheet.Builder(context, false, resourcesProvider);
        BottomSheet sheet[] = new BottomSheet[1];

        FrameLayout layout = new FrameLayout(context);
        ThemeBind.fillBackground(layout, Theme.createRoundRectDrawable(
            dp(16),
            Theme.getColor(Theme.key_dialogBackground, resourcesProvider)
        ), ThemeBind.of(Theme.key_dialogBackground), resourcesProvider);
        layout.setPadding(dp(36), 0, dp(36), dp(14));

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(linearLayout, LayoutHelper.createFrame(-1, -2));

        WalletDiamondView diamondView = new WalletDiamondView(context, 120);
        linearLayout.addView(diamondView, LayoutHelper.createLinear(120, 120, Gravity.CENTER_HORIZONTAL, 0, 0, 0, -8));

        TextView titleTextView = new TextView(context);
        titleTextView.setText(LocaleController.getString(R.string.WalletFirstGrams));
        ThemeBind.textColor(titleTextView, Theme.key_dialogTextBlack, resourcesProvider);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        titleTextView.setTypeface(AndroidUtilities.getTypeface("fonts/rmedium.ttf"));
        titleTextView.setGravity(Gravity.CENTER);
        linearLayout.addView(titleTextView, LayoutHelper.createLinear(-1, -2, Gravity.CENTER_HORIZONTAL, 0, 0, 0, 6));

        double usdPerGram = MessagesController.getInstance(currentAccount).config.tonUsdRate.get();
        TextView infoTextView = new TextView(context);
        infoTextView.setText(
            usdPerGram > 0 && !Double.isNaN(usdPerGram) && !Double.isInfinite(usdPerGram) ?
                LocaleController.formatString(R.string.WalletFirstGramsRate, GramWallet.formatGramsWithUnit(1000000000L), String.format(LocaleController.getInstance().getCurrentLocale(), "%.2f", usdPerGram)) :
                LocaleController.getString(R.string.WalletFirstGramsActions)
        );
        ThemeBind.textColor(infoTextView, Theme.key_dialogTextGray3, resourcesProvider);
        infoTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        infoTextView.setGravity(Gravity.CENTER);
        infoTextView.setLineSpacing(dp(1), 1);
        linearLayout.addView(infoTextView, LayoutHelper.createLinear(-1, -2, Gravity.CENTER_HORIZONTAL, 0, 0, 0, 24));

        LearnCell learnSend = new LearnCell(context, resourcesProvider);
        SpannableStringBuilder sendInfo = new SpannableStringBuilder(LocaleController.getString(R.string.WalletFirstGramsSendInfo));
        ColoredImageSpan attachIcon = new ColoredImageSpan(R.drawable.mini_attach, ColoredImageSpan.ALIGN_CENTER);
        attachIcon.setSize(dp(14));
        // The localized texts contain marker characters; each is covered by an icon span found by
        // its position, so the icons appear inline.
        sendInfo.setSpan(attachIcon, sendInfo.toString().indexOf("\uD83D\uDCCE"), sendInfo.toString().indexOf("\uD83D\uDCCE") + "\uD83D\uDCCE".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sendInfo.setSpan(new ColoredImageSpan(R.drawable.wallet_intro_arrow, ColoredImageSpan.ALIGN_CENTER), sendInfo.toString().indexOf("\u2192"), sendInfo.toString().indexOf("\u2192") + "\u2192".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        learnSend.setPadding(0, dp(8), 0, dp(8));
        learnSend.set(R.drawable.wallet_intro_telegram, LocaleController.getString(R.string.WalletSend), sendInfo);
        ThemeBind.colorFilter(learnSend.icon, Theme.key_windowBackgroundWhiteBlueText, resourcesProvider, PorterDuff.Mode.SRC_IN);
        linearLayout.addView(learnSend, LayoutHelper.createLinear(-1, -2, 0, 0, 0, 0));

        LearnCell learnTrade = new LearnCell(context, resourcesProvider);
        learnTrade.setPadding(0, dp(8), 0, dp(8));
        learnTrade.set(R.drawable.wallet_intro_trade, LocaleController.getString(R.string.WalletTrade), LocaleController.getString(R.string.WalletFirstGramsTradeInfo));
        ThemeBind.colorFilter(learnTrade.icon, Theme.key_windowBackgroundWhiteBlueText, resourcesProvider, PorterDuff.Mode.SRC_IN);
        linearLayout.addView(learnTrade, LayoutHelper.createLinear(-1, -2, 0, 0, 0, 0));

        LearnCell learnStore = new LearnCell(context, resourcesProvider);
        SpannableStringBuilder storeInfo = new SpannableStringBuilder(LocaleController.getString(R.string.WalletFirstGramsStoreInfo));
        storeInfo.setSpan(new ColoredImageSpan(R.drawable.wallet_intro_chats, ColoredImageSpan.ALIGN_CENTER), storeInfo.toString().indexOf("\uD83D\uDCAC"), storeInfo.toString().indexOf("\uD83D\uDCAC") + "\uD83D\uDCAC".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        storeInfo.setSpan(new ColoredImageSpan(R.drawable.wallet_intro_options, ColoredImageSpan.ALIGN_CENTER), storeInfo.toString().indexOf("\u22EE"), storeInfo.toString().indexOf("\u22EE") + "\u22EE".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Covers every occurrence of the arrow marker, since the store text can contain several.
        for (int i = TextUtils.indexOf(storeInfo, "\u2192"); i >= 0; i = TextUtils.indexOf(storeInfo, "\u2192", i + 1)) {
            storeInfo.setSpan(new ColoredImageSpan(R.drawable.wallet_intro_arrow, ColoredImageSpan.ALIGN_CENTER), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        learnStore.setPadding(0, dp(8), 0, dp(8));
        learnStore.set(R.drawable.wallet_intro_store, LocaleController.getString(R.string.WalletStore), storeInfo);
        ThemeBind.colorFilter(learnStore.icon, Theme.key_windowBackgroundWhiteBlueText, resourcesProvider, PorterDuff.Mode.SRC_IN);
        linearLayout.addView(learnStore, LayoutHelper.createLinear(-1, -2, 0, 0, 0, 14));


        ButtonWithCounterView buttonView = new ButtonWithCounterView(context, resourcesProvider).setRound();
        buttonView.setText(LocaleController.getString(R.string.WalletGotIt));
        linearLayout.addView(buttonView, LayoutHelper.createLinear(-1, 48, Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0));
        ScaleStateListAnimator.apply(buttonView, .02f, 1.1f);

        builder.setCustomView(layout);
        sheet[0] = builder.create();
        sheet[0].setAllowNestedScroll(true);
        sheet[0].fixNavigationBar();

        buttonView.setOnClickListener(v -> {
            sheet[0].dismiss();
        });

        sheet[0].show();
        return sheet[0];
    }
    /**
     * Shows a collectible with its image, name, optional description, transfer and sell buttons,
     * and an attribute table when attributes exist. Null context or collectible does nothing.
     */
    public static void openCollectibleSheet(Context context, TL_wallet.nftItem collectible, Theme.ResourcesProvider resourceProvider) {
        if (context == null || collectible == null) return;

        final int windowBackgroundGray = Theme.getColor(Theme.key_windowBackgroundGray, resourceProvider);

        BottomSheet sheet = new BottomSheet(context, false, resourceProvider) {
            {
                behindKeyboardColorKey = Theme.key_windowBackgroundGray;
            }

            @Override
            public void onThemeColorsChanged() {
                // Keeps the sheet background and navigation bar on the current gray after a theme
                // change.
                super.onThemeColorsChanged();
                try {
                    final int gray = getThemedColor(Theme.key_windowBackgroundGray);
                    setBackgroundColor(gray);
                    if (navBarColor != gray) fixNavigationBar(gray);
                } catch (Exception e) {
                    FileLog.e(e);
                }
            }
        };
        sheet.setBackgroundColor(windowBackgroundGray);
        sheet.fixNavigationBar(windowBackgroundGray);

        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(true);
        scrollView.setVerticalScrollBarEnabled(false);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(dp(12), dp(28), dp(12), dp(12));
        scrollView.addView(layout, new FrameLayout.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        BackupImageView imageView = new BackupImageView(context);
        imageView.setRoundRadius(dp(12));
        imageView.setContentDescription(collectible.name);
        Drawable placeholder = context.getResources().getDrawable(R.drawable.wallet_nft_placeholder).mutate();
        ThemeBind.drawableColorFilter(imageView, placeholder, Theme.key_windowBackgroundWhiteGrayText2, resourceProvider, PorterDuff.Mode.SRC_IN);
        ImageLocation location = CollectibleCell.getImage(collectible, false);
        if (location != null) {
            imageView.setImage(location, "120_120", placeholder, collectible);
        } else {
            imageView.setImageDrawable(placeholder);
        }
        layout.addView(imageView, LayoutHelper.createLinear(120, 120, Gravity.CENTER_HORIZONTAL));

        TextView title = new TextView(context);
        title.setText(TextUtils.isEmpty(collectible.name) ? LocaleController.getString(R.string.WalletCollectible) : collectible.name);
        ThemeBind.textColor(title, Theme.key_windowBackgroundWhiteBlackText, resourceProvider);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        title.setTypeface(AndroidUtilities.bold());
        title.setGravity(Gravity.CENTER);
        layout.addView(title, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 12, 16, 12, 0));

        TextView descriptionTextView = new TextView(context);
        descriptionTextView.setText(collectible.description);
        ThemeBind.textColor(descriptionTextView, Theme.key_windowBackgroundWhiteGrayText2, resourceProvider);
        descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        descriptionTextView.setGravity(Gravity.CENTER);
        descriptionTextView.setVisibility(TextUtils.isEmpty(collectible.description) ? View.GONE : View.VISIBLE);
        layout.addView(descriptionTextView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 12, 4, 12, 0));

        LinearLayout buttonsLayout = new LinearLayout(context);
        buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(buttonsLayout, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 54, 0, 20, 0, 16));

        // Builds two equal buttons, transfer then sell, with 4dp on each side of the gap between
        // them.
        for (int i = 0; i < 2; ++i) {
            LinearLayout button = new LinearLayout(context);
            button.setOrientation(LinearLayout.VERTICAL);
            button.setGravity(Gravity.CENTER);
            ThemeBind.selectorBackground(
                button,
                Theme.createSimpleSelectorRoundRectDrawable(dp(16), Theme.getColor(Theme.key_windowBackgroundWhite, resourceProvider), Theme.getColor(Theme.key_listSelector, resourceProvider)),
                ThemeBind.of(Theme.key_windowBackgroundWhite), ThemeBind.of(Theme.key_listSelector),
                resourceProvider
            );
            button.setClickable(true);
            button.setFocusable(true);
            String buttonName = LocaleController.getString(i == 0 ? R.string.WalletTransfer : R.string.WalletSell);
            button.setContentDescription(buttonName);

            ImageView icon = new ImageView(context);
            icon.setImageResource(i == 0 ? R.drawable.wallet_transfer : R.drawable.wallet_sell);
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            ThemeBind.colorFilter(icon, Theme.key_windowBackgroundWhiteBlackText, resourceProvider, PorterDuff.Mode.SRC_IN);
            button.addView(icon, LayoutHelper.createLinear(24, 24));

            TextView buttonTextView = new TextView(context);
            buttonTextView.setText(buttonName);
            ThemeBind.textColor(buttonTextView, Theme.key_windowBackgroundWhiteBlackText, resourceProvider);
            buttonTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            buttonTextView.setTypeface(AndroidUtilities.bold());
            buttonTextView.setGravity(Gravity.CENTER);
            button.addView(buttonTextView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 0, 2, 0, 0));

            buttonsLayout.addView(button, LayoutHelper.createLinear(0, LayoutHelper.MATCH_PARENT, 1, i == 0 ? 0 : 4, 0, i == 0 ? 4 : 0, 0));
        }

        if (collectible.attributes != null && !collectible.attributes.isEmpty()) {
            TableView tableView = new TableView(context, resourceProvider);
            ThemeBind.fillBackground(tableView, Theme.createRoundRectDrawable(dp(10), Theme.getColor(Theme.key_windowBackgroundWhite, resourceProvider)), ThemeBind.of(Theme.key_windowBackgroundWhite), resourceProvider);
            for (TL_wallet.nftAttribute attr : collectible.attributes) {
                tableView.addRow(attr.trait_type, attr.value);
            }
            layout.addView(tableView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 0, 0, 14));
        }

        ButtonWithCounterView okButton = new ButtonWithCounterView(context, resourceProvider).setRound();
        okButton.setText(LocaleController.getString(R.string.WalletOK));
        layout.addView(okButton, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));

        sheet.setCustomView(scrollView);
        sheet.useBackgroundTopPadding = false;

        // Closes the sheet and opens recipient selection for this collectible on the top fragment;
        // nothing happens when there is no fragment.
        buttonsLayout.getChildAt(0).setOnClickListener(e -> {
            BaseFragment lastFragment = LaunchActivity.getSafeLastFragment();
            if (lastFragment == null) return;
            sheet.dismiss();

            WalletSendSelectSender selectSender = new WalletSendSelectSender();
            selectSender.setCollectible(collectible);
            lastFragment.presentFragment(selectSender);
        });
        buttonsLayout.getChildAt(1).setOnClickListener(e -> {
            Browser.openUrlInSystemBrowser(context, "https://fragment.com/");
        });

        okButton.setOnClickListener((e) -> {
            sheet.dismiss();
        });

        sheet.show();
        sheet.fixNavigationBar(windowBackgroundGray);
        AndroidUtilities.setNavigationBarColor(sheet, windowBackgroundGray, false);
    }

    /**
     * Convenience overload with no decrypt key and no open-wallet action.
     */
    public static void openTransactionSheet(Context context, int currentAccount, TL_wallet.walletTransaction transaction, Utilities.Callback3<String, Boolean, Utilities.Callback<String>> informSelectAddress, Utilities.Callback2<String, Boolean> decryptComment, Theme.ResourcesProvider resourceProvider) {
        openTransactionSheet(context, currentAccount, transaction, informSelectAddress, decryptComment, null, null, resourceProvider);
    }

    /**
     * Opens a transaction. A unique gift transfer opens the gift sheet instead. A viewed
     * transaction found in the loaded history opens a horizontal pager over all loaded
     * transactions; a sending flow, a decrypt callback, or a transaction not in history opens a
     * single page.
     */
    public static void openTransactionSheet(Context context, int currentAccount, TL_wallet.walletTransaction transaction, Utilities.Callback3<String, Boolean, Utilities.Callback<String>> informSelectAddress, Utilities.Callback2<String, Boolean> decryptComment, byte[] decryptKey, Runnable decryptDone, Theme.ResourcesProvider resourceProvider) {
        if (context == null) return;

        if (transaction.peer instanceof TL_wallet.walletTransactionPeerTelegramGift && transaction.nft != null && transaction.nft.gift instanceof TL_stars.TL_starGiftUnique) {
            TL_stars.TL_starGiftUnique unique = (TL_stars.TL_starGiftUnique) transaction.nft.gift;
            new StarGiftSheet(context, currentAccount, 0, resourceProvider)
                .setWalletTransaction(transaction)
                .set(unique.slug, unique, null)
                .show();
            return;
        }

        final NewBottomSheet[] sheetRef = new NewBottomSheet[1];
        final ViewGroup content;
        final View[] backgroundView = new View[] { null };
        final GramWallet.TransactionsList transactionsList = GramWallet.getInstance(currentAccount).getTransactions();
        // A snapshot of the history, so the pager's item count changes only through
        // mergeTransactions when updates arrive.
        final ArrayList<TL_wallet.walletTransaction> transactions = new ArrayList<>(transactionsList.allTransactions);

        // position of the opened transaction within the loaded history, -1 if absent
        int startPosition = -1;
        for (int i = 0; i < transactions.size(); ++i) {
            if (transactions.get(i) == transaction || GramWallet.transactionMatches(transaction, transactions.get(i))) {
                startPosition = i;
                break;
            }
        }

        if (informSelectAddress != null || decryptDone != null || startPosition < 0) {
            content = createTransactionSheetContent(context, currentAccount, transaction, informSelectAddress, decryptComment, decryptKey, decryptDone, resourceProvider, sheetRef, false);
        } else {
            Rect rect = new Rect();
            // The shadow drawable's padding is used as the side inset of each page, so page
            // backgrounds line up with the sheet shadow.
            context.getResources().getDrawable(R.drawable.sheet_shadow_round).getPadding(rect);
            ViewPagerFixed pager = new ViewPagerFixed(context, resourceProvider) {

                // Merges new history entries into the snapshot while the pager is attached.
                private final NotificationCenter.NotificationCenterDelegate updateListener = (id, account, args) -> {
                    GramWallet.mergeTransactions(transactions, transactionsList.allTransactions);
                };

                @Override
                protected void onAttachedToWindow() {
                    super.onAttachedToWindow();
                    NotificationCenter.getInstance(currentAccount).addWeakObserver(updateListener, NotificationCenter.walletTransactionsUpdate);
                    loadMore();
                }

                @Override
                protected void onDetachedFromWindow() {
                    super.onDetachedFromWindow();
                    NotificationCenter.getInstance(currentAccount).removeObserver(updateListener, NotificationCenter.walletTransactionsUpdate);
                }

                // On a page change, runs the page content's tag runnable to refresh it with
                // current data, checks for more history, and hides a visible bulletin left from
                // the previous page.
                @Override
                protected void onItemSelected(View currentView, View oldView, int currentPosition, int oldPosition) {
                    requestLayout();

                    FrameLayout frameLayout = (FrameLayout) currentView;
                    View child = frameLayout.getChildAt(0);
                    if (child != null && child.getTag() instanceof Runnable) {
                        Runnable animate = (Runnable) child.getTag();
                        if (animate != null) {
                            animate.run();
                        }
                    }

                    loadMore();

                    if (Bulletin.getVisibleBulletin() != null) {
                        Bulletin.getVisibleBulletin().hide(false, 0L);
                    }
                }

                @Override
                protected float getAvailableTranslationX() {
                    // Swipe distance excludes the shadow insets and is at least 1, to avoid a
                    // division by zero.
                    return Math.max(1, getMeasuredWidth() - rect.left - rect.right);
                }

                private boolean swipeTouchActive;

                // Tracks whether a finger is down, so the diamond view can tell a drag from a
                // settle animation.
                @Override
                public boolean dispatchTouchEvent(MotionEvent event) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            swipeTouchActive = true;
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            swipeTouchActive = false;
                            break;
                    }
                    return super.dispatchTouchEvent(event);
                }

                // Gives the swipe a card-turn look. With progress = translation / width clamped to
                // -1..1, progress 0.5 gives scaleX 0.875 and a 5 degree rotation, pivoted on the
                // edge that leads into the screen, and an offset of twice the side inset so pages
                // meet inside the shadow.
                @Override
                protected void setTranslationX(View view, float value) {
                    view.setTranslationX(value);
                    if (getMeasuredWidth() > 0) {
                        final float progress = Utilities.clamp(value / getMeasuredWidth(), 1, -1);

                        view.setTranslationX(value - progress * 2 * rect.left);
                        view.setPivotX(progress > 0 ? 0 : view.getMeasuredWidth());
                        view.setCameraDistance(view.getMeasuredHeight() * 3.4f);
                        view.setScaleX(1f - Math.abs(progress * .25f));
                        view.setRotationY(10 * progress);

                        WalletDiamondView diamondView = view.findViewWithTag(WalletDiamondView.class);
                        if (diamondView != null) {
                            diamondView.setSwipeProgress(progress, swipeTouchActive);
                        }
                    }
                }

                @Override
                protected void dispatchDraw(Canvas canvas) {
                    canvas.save();
                    // Clips pages to the area between the shadow insets.
                    canvas.clipRect(rect.left, -getHeight(), getWidth() - rect.right, getHeight() * 2);
                    super.dispatchDraw(canvas);
                    canvas.restore();
                }

                @Override
                public void onTabAnimationUpdate(boolean manual) {
                    requestLayout();
                    if (backgroundView[0] != null) backgroundView[0].invalidate();
                }

                // Loads more history when the current page is within the last two items.
                private void loadMore() {
                    if (
                        getCurrentPosition() >= transactions.size() - 2 &&
                        !transactionsList.isLoading() &&
                        !transactionsList.isEndReached()
                    ) {
                        transactionsList.load();
                    }
                }

                // Makes the pager as tall as the current page, blending toward the neighbour
                // page's height by swipe progress. Heights 800 and 600 at progress 0.25 give 750.
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    View v = getViewPages()[0];
                    int h = 0;
                    if (v != null) {
                        v.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                        h = v.getMeasuredHeight();
                        v = getViewPages()[1];
                        if (
                            v != null && v.getVisibility() == View.VISIBLE &&
                            getMeasuredWidth() > 0
                        ) {
                            v.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                            float progress = Utilities.clamp(Math.abs(getViewPages()[0].getTranslationX() / getAvailableTranslationX()), 1, 0);
                            h = (int) AndroidUtilities.lerp(h, v.getMeasuredHeight(), progress);
                        }
                        heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
                    }
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            };
            // The start position is set before the adapter, so the first bind already shows the
            // opened transaction.
            pager.setPosition(startPosition);
            pager.setAdapter(new ViewPagerFixed.Adapter() {
                @Override
                public int getItemCount() {
                    return transactions.size();
                }

                @Override
                public View createView(int viewType) {
                    FrameLayout backgroundLayout = new FrameLayout(context);
                    Drawable background = Theme.createRoundRectDrawable(dp(20), 0, Theme.getColor(Theme.key_windowBackgroundWhite, resourceProvider));
                    InsetDrawable insetedBackground = new InsetDrawable(background, rect.left, 0, rect.right, 0);
                    ThemeBind.fillBackground(backgroundLayout, insetedBackground, ThemeBind.of(Theme.key_windowBackgroundWhite), resourceProvider);
                    return backgroundLayout;
                }

                // Each bind builds fresh view-mode content for that transaction, with no send,
                // decrypt or open-wallet callbacks.
                @Override
                public void bindView(View view, int position, int viewType) {
                    FrameLayout layout = (FrameLayout) view;
                    layout.removeAllViews();
                    layout.addView(
                        createTransactionSheetContent(
                            context, currentAccount, transactions.get(position),
                            null, null, null, null,
                            resourceProvider, sheetRef, true
                        ),
                        LayoutHelper.createFrame(
                            LayoutHelper.MATCH_PARENT,
                            LayoutHelper.WRAP_CONTENT
                        )
                    );
                }
            });
            content = pager;
        }

        // In pager mode the sheet draws no background of its own; a view added on show draws one
        // behind the pages instead.
        sheetRef[0] = new NewBottomSheet(context, content, resourceProvider) {
            @Override
            protected boolean shouldDrawBackground() {
                return !(content instanceof ViewPagerFixed);
            }

            @Override
            public void onSheetTop(float top) {
                super.onSheetTop(top);
                if (content instanceof ViewPagerFixed) {
                    // The shadow follows the sheet's top edge as it moves.
                    shadowDrawable.setBounds(0, (int) top, containerView.getWidth(), containerView.getHeight());
                }
            }

            @Override
            public void show() {
                super.show();
                if (content instanceof ViewPagerFixed) {
                    if (backgroundView[0] == null) {
                        // draws the sheet background under the visible pages, following their transforms
                        backgroundView[0] = new View(context) {
                            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            private final int[] pos1 = new int[2], pos2 = new int[2];

                            @Override
                            protected void onDraw(Canvas canvas) {
                                paint.setColor(getSheetBackgroundColor());

                                content.getLocationInWindow(pos1);
                                getLocationInWindow(pos2);

                                float off = pos1[0] - pos2[0];
                                View page = ((ViewPagerFixed) content).getViewPages()[0];
                                int pl = page != null ? page.getPaddingLeft() : 0;
                                int pr = page != null ? page.getPaddingRight() : 0;
                                canvas.save();
                                canvas.clipRect(pl + off, 0, off + content.getWidth() - pr, getHeight());
                                for (View child : ((ViewPagerFixed) content).getViewPages()) {
                                    if (child != null && child.getVisibility() == View.VISIBLE) {
                                        canvas.save();
                                        canvas.translate(
                                            pos1[0] - pos2[0]   + child.getLeft(),
                                            pos1[1] - pos2[1]   + child.getTop()
                                        );
                                        canvas.concat(child.getMatrix());
                                        canvas.drawRect(child.getPaddingLeft(), 0, child.getWidth() - child.getPaddingRight(), child.getHeight() + dp(100), paint);
                                        canvas.restore();
                                    }
                                }
                                canvas.restore();
                            }
                        };
                        // Added at index 0, so it draws behind the pager.
                        containerView.addView(backgroundView[0], 0, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 50, Gravity.BOTTOM));
                    }
                    containerView.setBackground(null);
                    containerView.setPadding(0, 0, 0, 0);
                    recyclerListView.setPadding(0, 0, 0, 0);
                }
            }

            @Override
            protected int getSheetBackgroundColor() {
                return getThemedColor(Theme.key_windowBackgroundWhite);
            }
        };
        if (content instanceof ViewPagerFixed) {
            // In pager mode the decrypt callback runs on dismiss with the opened transaction's
            // comment; single pages register the same callback when their content attaches.
            if (decryptComment != null) {
                sheetRef[0].setOnDismissListener(() -> {
                    decryptComment.run(transaction.comment, transaction.comment_encrypted);
                });
            }
        }
        // Only the sending flow needs focus, for the comment field.
        sheetRef[0].setFocusable(informSelectAddress != null);
        sheetRef[0].useBackgroundTopPadding = false;
        sheetRef[0].show();
    }
    /**
     * Builds one transaction page. onSend marks the sending flow; onDismiss receives the final
     * comment and encryption flag; recipientPublicKey enables the encryption toggle; onOpenWallet
     * turns the button into an open-wallet action. It returns a layout whose tag refreshes it.
     */
    private static LinearLayout createTransactionSheetContent(Context context, int currentAccount,
            TL_wallet.walletTransaction transaction,
            Utilities.Callback3<String, Boolean, Utilities.Callback<String>> onSend,
            Utilities.Callback2<String, Boolean> onDismiss, byte[] recipientPublicKey, Runnable onOpenWallet,
            Theme.ResourcesProvider resourcesProvider, NewBottomSheet[] sheet, boolean diamondAnimated) {
        final boolean sending = onSend != null;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout header = new FrameLayout(context);
        layout.addView(header, LayoutHelper.createLinear(-1, 56));
        int selectorColor = Theme.getColor(Theme.key_listSelector, resourcesProvider);
        ImageView closeButton = new ImageView(context);
        closeButton.setScaleType(ImageView.ScaleType.CENTER);
        closeButton.setImageResource(R.drawable.ic_ab_close);
        ThemeBind.colorFilter(closeButton, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider, PorterDuff.Mode.SRC_IN);
        ThemeBind.selectorBackground(closeButton, Theme.createSelectorDrawable(selectorColor, Theme.RIPPLE_MASK_CIRCLE_20DP), null,
                ThemeBind.of(Theme.key_listSelector), resourcesProvider);
        closeButton.setContentDescription(LocaleController.getString(R.string.Close));
        header.addView(closeButton, LayoutHelper.createFrame(48, 48f, Gravity.LEFT | Gravity.CENTER_VERTICAL, 4f, -2f, 0, 0));
        ImageView moreButton = new ImageView(context);
        moreButton.setScaleType(ImageView.ScaleType.CENTER);
        moreButton.setImageResource(R.drawable.ic_ab_other);
        ThemeBind.colorFilter(moreButton, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider, PorterDuff.Mode.SRC_IN);
        ThemeBind.selectorBackground(moreButton, Theme.createSelectorDrawable(selectorColor, Theme.RIPPLE_MASK_CIRCLE_20DP), null,
                ThemeBind.of(Theme.key_listSelector), resourcesProvider);
        moreButton.setContentDescription(LocaleController.getString(R.string.AccDescrMoreOptions));
        // Sending has nothing to view in an explorer, so the more button is hidden.
        moreButton.setVisibility(sending ? View.GONE : View.VISIBLE);
        header.addView(moreButton, LayoutHelper.createFrame(44, 48f, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 2f, 4f, 0));

        LinearLayout topLayout = new LinearLayout(context);
        topLayout.setOrientation(LinearLayout.VERTICAL);
        topLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(topLayout,
                LayoutHelper.createLinear(-1, -2, 14.0F, transaction.key_change ? -20.0F : -40.0F, 14.0F, 24.0F));
        WalletDiamondView diamondView = new WalletDiamondView(context, 120, diamondAnimated);
        // The class object is the tag the pager searches for, to pass swipe progress to the
        // diamond.
        diamondView.setTag(WalletDiamondView.class);
        topLayout.addView(diamondView, LayoutHelper.createLinear(120, 120, Gravity.CENTER_HORIZONTAL, 0, 0, 0, -8));
        TextView amountView = new TextView(context) {
            @Override
            public boolean canScrollHorizontally(int direction) {
                return false;
            }
        };
        amountView.setSingleLine(true);
        amountView.setGravity(Gravity.CENTER);
        amountView.setIncludeFontPadding(false);
        amountView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
        amountView.setTypeface(AndroidUtilities.bold());
        topLayout.addView(amountView, LayoutHelper.createLinear(-1, 50, 1));
        TextView subtitleView = new TextView(context);
        subtitleView.setGravity(Gravity.CENTER);
        subtitleView.setIncludeFontPadding(false);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        ThemeBind.textColor(subtitleView, Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider);
        topLayout.addView(subtitleView, LayoutHelper.createLinear(-1, 20, Gravity.CENTER_HORIZONTAL, 0, 3, 0, 0));
        // A key change replaces the amount header with a key icon and title; an NFT transfer
        // replaces it with the NFT image and name.
        if (transaction.key_change) {
            topLayout.removeAllViews();
            FrameLayout iconLayout = new FrameLayout(context);
            iconLayout.setBackground(Theme.createCircleDrawable(AndroidUtilities.dp(76.0F), IconBackgroundColors.GRAY.top,
                    IconBackgroundColors.GRAY.bottom));
            ImageView keyIcon = new ImageView(context);
            keyIcon.setImageResource(R.drawable.wallet_transaction_key);
            keyIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iconLayout.addView(keyIcon, LayoutHelper.createFrame(44, 44, Gravity.CENTER));
            topLayout.addView(iconLayout, LayoutHelper.createLinear(76, 76, 1));
            TextView titleView = new TextView(context);
            titleView.setText(LocaleController.getString(R.string.WalletKeyUpdate));
            ThemeBind.textColor(titleView, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            titleView.setTypeface(AndroidUtilities.bold());
            titleView.setGravity(Gravity.CENTER);
            titleView.setIncludeFontPadding(false);
            topLayout.addView(titleView, LayoutHelper.createLinear(-1, 24, Gravity.CENTER_HORIZONTAL, 12, 12, 12, 0));
        } else if (transaction.nft != null) {
            topLayout.removeAllViews();
            TL_wallet.nftItem nft = transaction.nft;
            BackupImageView nftImageView = new BackupImageView(context);
            nftImageView.setRoundRadius(AndroidUtilities.dp(12.0F));
            nftImageView.setContentDescription(nft.name);
            Drawable placeholder = context.getResources().getDrawable(R.drawable.wallet_nft_placeholder).mutate();
            ThemeBind.drawableColorFilter(nftImageView, placeholder, Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider,
                    PorterDuff.Mode.SRC_IN);
            ImageLocation image = CollectibleCell.getImage(nft, false);
            if (image != null) {
                nftImageView.setImage(image, "120_120", placeholder, nft);
            } else {
                nftImageView.setImageDrawable(placeholder);
            }
            topLayout.addView(nftImageView, LayoutHelper.createLinear(120, 120, 1));
            TextView titleView = new TextView(context);
            titleView.setText(TextUtils.isEmpty(nft.name) ? LocaleController.getString(R.string.WalletCollectible)
                    : nft.name);
            ThemeBind.textColor(titleView, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            titleView.setTypeface(AndroidUtilities.bold());
            titleView.setGravity(Gravity.CENTER);
            topLayout.addView(titleView, LayoutHelper.createLinear(-1, -2, 12.0F, 16.0F, 12.0F, 0.0F));
        }

        // address used to decrypt an encrypted comment
        final String address = transaction.incoming
                ? (transaction.peer != null ? transaction.peer.address : null)
                : GramWallet.getInstance(currentAccount).getAddress();
        if (!sending) {
            // A plain comment is shown as selectable text in a bubble. An encrypted one is shown
            // as a tap-to-reveal spoiler when it is still being prepared or an address is known.
            if (!transaction.comment_encrypted && !transaction.comment_encrypted_preparing) {
                if (!TextUtils.isEmpty(transaction.comment)) {
                    SpoilersTextView commentView = new SpoilersTextView(context);
                    commentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                    ThemeBind.textColor(commentView, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
                    commentView.setText(Emoji.replaceEmoji(transaction.comment, commentView.getPaint().getFontMetricsInt(), false));
                    commentView.setTextIsSelectable(true);
                    MessageDrawable bubble = new MessageDrawable(0, false, false);
                    bubble.shadow = false;
                    bubble.overrideColor = Theme.getColor(Theme.key_wallet_comment, resourcesProvider);
                    commentView.setBackground(bubble);
                    commentView.setPadding(AndroidUtilities.dp(19.0F), AndroidUtilities.dp(9.0F), AndroidUtilities.dp(15.0F),
                            AndroidUtilities.dp(8.0F));
                    topLayout.addView(commentView, LayoutHelper.createLinear(-2, -2, Gravity.CENTER_HORIZONTAL, 32, 16, 32, 0));
                }
            } else if (transaction.comment_encrypted_preparing || !TextUtils.isEmpty(address)) {
                SpoilersTextView commentView = new SpoilersTextView(context, false, resourcesProvider);
                commentView.allowClickSpoilers = false;
                commentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                ThemeBind.textColor(commentView, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
                // placeholder text hidden under a spoiler until the comment is decrypted
                SpannableString hiddenText = new SpannableString("a".repeat(25));
                TextStyleSpan.TextStyleRun hiddenRun = new TextStyleSpan.TextStyleRun();
                hiddenRun.flags |= TextStyleSpan.FLAG_STYLE_SPOILER;
                hiddenText.setSpan(new TextStyleSpan(hiddenRun), 0, hiddenText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                commentView.setText(hiddenText);
                MessageDrawable bubble = new MessageDrawable(0, false, false);
                bubble.shadow = false;
                bubble.overrideColor = Theme.getColor(Theme.key_wallet_comment, resourcesProvider);
                commentView.setBackground(bubble);
                commentView.setPadding(AndroidUtilities.dp(19.0F), AndroidUtilities.dp(6.0F), AndroidUtilities.dp(15.0F),
                        AndroidUtilities.dp(11.0F));
                topLayout.addView(commentView, LayoutHelper.createLinear(-2, -2, Gravity.CENTER_HORIZONTAL, 32, 15, 32, 0));
                ScaleStateListAnimator.apply(commentView);
                // Ignores taps while one decryption is already running.
                boolean[] decrypting = {false};
                commentView.setOnClickListener(v -> {
                    if (decrypting[0]) {
                        return;
                    }
                    decrypting[0] = true;
                    // On error shows a bulletin and allows another try. On success it swaps in the
                    // text under a spoiler span, makes it selectable, removes the tap action and
                    // plays the reveal.
                    Utilities.Callback2<String, String> onDecrypted = (text, error) -> {
                        decrypting[0] = false;
                        if (error != null) {
                            BulletinFactory.of(sheet[0].topBulletinContainer, resourcesProvider).showForError(error);
                            return;
                        }
                        commentView.setPadding(AndroidUtilities.dp(19.0F), AndroidUtilities.dp(9.0F),
                                AndroidUtilities.dp(15.0F), AndroidUtilities.dp(8.0F));
                        SpannableString revealedText = new SpannableString(text);
                        TextStyleSpan.TextStyleRun revealedRun = new TextStyleSpan.TextStyleRun();
                        revealedRun.flags |= TextStyleSpan.FLAG_STYLE_SPOILER;
                        revealedText.setSpan(new TextStyleSpan(revealedRun), 0, revealedText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        commentView.setText(revealedText);
                        commentView.setTextIsSelectable(true);
                        commentView.setOnClickListener(null);
                        ScaleStateListAnimator.reset(commentView);
                        commentView.reveal();
                    };
                    // A comment still being prepared is already plain text on this device, so it
                    // is shown without decrypting.
                    if (transaction.comment_encrypted_preparing) {
                        onDecrypted.run(transaction.comment, null);
                        return;
                    }
                    GramWallet.getInstance(currentAccount).decryptTransactionComment(transaction.comment, address, onDecrypted);
                });
            }
        }

        // One-element arrays let the update lambda and the editor callbacks share the fee label
        // and its loading text.
        SpannableString[] feeLoadingText = new SpannableString[1];
        TextView[] feeView = new TextView[1];
        TableView tableView = new TableView(context, resourcesProvider);
        layout.addView(tableView, LayoutHelper.createLinear(-1, -2, 14.0F, 0.0F, 14.0F, 0.0F));
        String[] typingComment = {transaction.comment};
        // When sending, the comment starts encrypted only if a recipient key exists to encrypt
        // with.
        boolean[] typingCommentEncrypted = {transaction.comment_encrypted && (!sending || recipientPublicKey != null)};
        EditTextBoldCursor commentEdit;
        if (sending) {
            FrameLayout commentLayout = new FrameLayout(context);
            ThemeBind.fillBackground(commentLayout,
                    Theme.createRoundRectDrawable(AndroidUtilities.dp(22.0F), AndroidUtilities.dp(22.0F),
                    Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider)),
                    ThemeBind.of(Theme.key_windowBackgroundGray), resourcesProvider);
            // Does nothing until update has created a fee row. The loading text is built once per
            // fee row and reused.
            Runnable setFeeLoading = () -> {
                if (feeView[0] == null) {
                    return;
                }
                if (feeLoadingText[0] == null) {
                    feeLoadingText[0] = new SpannableString(LocaleController.getString(R.string.Loading));
                    feeLoadingText[0].setSpan(new LoadingSpan(feeView[0], AndroidUtilities.dp(150.0F)), 0,
                            feeLoadingText[0].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                feeView[0].setText(feeLoadingText[0]);
            };
            // Holds the cancel handle of the running fee estimate, so a newer edit can stop it.
            Runnable[] cancelFetchFee = new Runnable[1];
            // Estimates the fee for the typed comment and encryption choice and writes it to the
            // fee row when it arrives.
            Runnable fetchFee = () -> {
                cancelFetchFee[0] = GramWallet.getInstance(currentAccount).estimateFee(transaction, typingComment[0],
                        typingCommentEncrypted[0], recipientPublicKey, fee -> {
                    cancelFetchFee[0] = null;
                    if (feeView[0] != null) {
                        feeView[0].setText(formatTransactionFee(currentAccount, fee, resourcesProvider));
                    }
                });
            };
            commentEdit = new EditTextBoldCursor(context) {
                // comments are limited to 960 bytes in UTF-8
                private int remaining = 960;
                private final AnimatedColor limitColor = new AnimatedColor(this);
                private final AnimatedTextView.AnimatedTextDrawable limit = new AnimatedTextView.AnimatedTextDrawable(false,
                        true, true);

                {
                    limit.setAnimationProperties(0.2F, 0L, 160L, CubicBezierInterpolator.EASE_OUT_QUINT);
                    limit.setTextSize(AndroidUtilities.dp(15.33F));
                    limit.setGravity(Gravity.RIGHT);
                    limit.setCallback(this);
                }

                @Override
                protected boolean verifyDrawable(Drawable who) {
                    return who == limit || super.verifyDrawable(who);
                }

                @Override
                protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
                    super.onTextChanged(text, start, lengthBefore, lengthAfter);
                    // may be called from the super constructor before the fields are set
                    if (limit == null) {
                        return;
                    }
                    remaining = 960 - text.toString().getBytes(StandardCharsets.UTF_8).length;
                    limit.cancelAnimation();
                    limit.setText(remaining <= 100 ? Integer.toString(remaining) : "", isAttachedToWindow());
                    invalidate();
                }

                // Clips text to the padded area, so long text does not run under the counter and
                // lock button on the right.
                @Override
                protected void onDraw(Canvas canvas) {
                    canvas.save();
                    canvas.clipRect(getScrollX() + getPaddingLeft(), getScrollY(),
                            getScrollX() + getWidth() - getPaddingRight(), getScrollY() + getHeight());
                    super.onDraw(canvas);
                    canvas.restore();
                }

                @Override
                protected void dispatchDraw(Canvas canvas) {
                    super.dispatchDraw(canvas);
                    limit.setTextColor(limitColor.set(Theme.getColor(remaining <= 0 ? Theme.key_text_RedRegular
                            : Theme.key_dialogSearchHint, resourcesProvider)));
                    // The counter box is 48dp wide, reaching 48dp past the right padding, and at
                    // most 44dp tall at the bottom; it turns red at zero or below.
                    int right = getScrollX() + getWidth() - getPaddingRight() + AndroidUtilities.dp(48.0F);
                    int bottom = getScrollY() + getHeight();
                    limit.setBounds(right - AndroidUtilities.dp(48.0F),
                            bottom - Math.min(AndroidUtilities.dp(44.0F), getHeight()), right, bottom);
                    limit.draw(canvas);
                }
            };
            commentEdit.setHint(LocaleController.getString(R.string.WalletOptionalComment));
            commentEdit.setText(typingComment[0]);
            commentEdit.setPadding(AndroidUtilities.dp(16.0F), AndroidUtilities.dp(11.0F), AndroidUtilities.dp(64.0F),
                    AndroidUtilities.dp(12.0F));
            ThemeBind.textColor(commentEdit, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
            ThemeBind.hintTextColor(commentEdit, ThemeBind.multAlpha(Theme.key_windowBackgroundWhiteBlackText, 0.65F),
                    resourcesProvider);
            commentEdit.setMaxLines(4);
            commentLayout.addView(commentEdit,
                    LayoutHelper.createFrame(-1, -2f, Gravity.FILL, 0, 0,
                    transaction.nft == null && recipientPublicKey != null ? 44.0F : 0.0F, 0.0F));
            // Each edit shows the loading fee, cancels the running estimate, and restarts the
            // estimate after one quiet second, so typing does not fire a request per key.
            commentEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    typingComment[0] = editable.toString();
                    setFeeLoading.run();
                    Runnable cancel = cancelFetchFee[0];
                    if (cancel != null) {
                        cancel.run();
                        cancelFetchFee[0] = null;
                    }
                    AndroidUtilities.cancelRunOnUIThread(fetchFee);
                    AndroidUtilities.runOnUIThread(fetchFee, 1000L);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
            });
            // The lock toggle exists only for plain transfers with a recipient key.
            if (transaction.nft == null && recipientPublicKey != null) {
                FrameLayout lockButton = new FrameLayout(context);
                ScaleStateListAnimator.apply(lockButton);
                ImageView lockIcon = new ImageView(context);
                lockButton.addView(lockIcon, LayoutHelper.createFrame(-1, -1.0F));
                lockIcon.setScaleType(ImageView.ScaleType.CENTER);
                ThemeBind.colorFilter(lockIcon,
                        typingCommentEncrypted[0] ? Theme.key_featuredStickers_addButton : Theme.key_windowBackgroundWhiteGrayText2,
                        resourcesProvider, PorterDuff.Mode.SRC_IN);
                lockIcon.setImageResource(typingCommentEncrypted[0] ? R.drawable.wallet_comment_locked : R.drawable.wallet_comment_unlocked);
                ThemeBind.selectorBackground(lockIcon,
                        Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector, resourcesProvider), Theme.RIPPLE_MASK_CIRCLE_20DP), null,
                        ThemeBind.of(Theme.key_listSelector), resourcesProvider);
                HintView2[] hint = new HintView2[1];
                lockButton.setOnClickListener(v -> {
                    // Flips encryption and bounces the icon. scale = |t - 0.5| / 0.5 * 0.25 + 0.75
                    // gives 1, 0.75 and 1 at t 0, 0.5 and 1, and the icon and color swap at the
                    // midpoint.
                    typingCommentEncrypted[0] = !typingCommentEncrypted[0];
                    ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 1.0F).setDuration(150L);
                    AtomicBoolean iconSwapped = new AtomicBoolean();
                    animator.addUpdateListener(anm -> {
                        float t = (Float) anm.getAnimatedValue();
                        float scale = Math.abs(t - 0.5F) / 0.5F * 0.25F + 0.75F;
                        lockIcon.setScaleX(scale);
                        lockIcon.setScaleY(scale);
                        // swap the icon at the middle of the bounce
                        if (t >= 0.5F && !iconSwapped.get()) {
                            iconSwapped.set(true);
                            ThemeBind.colorFilter(lockIcon,
                                    typingCommentEncrypted[0] ? Theme.key_featuredStickers_addButton
                                    : Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider,
                                    PorterDuff.Mode.SRC_IN);
                            lockIcon.setImageResource(typingCommentEncrypted[0] ? R.drawable.wallet_comment_locked
                                    : R.drawable.wallet_comment_unlocked);
                        }
                    });
                    animator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
                    // The later setDuration call wins, so the bounce lasts 420ms.
                    animator.setDuration(420L);
                    animator.start();
                    HintView2 oldHint = hint[0];
                    if (oldHint != null) {
                        oldHint.hide();
                        hint[0] = null;
                    }
                    // A hint explaining the new choice is added to the content's parent and moved
                    // up to sit above the comment field; any earlier hint is hidden first.
                    if (layout.getParent() instanceof FrameLayout) {
                        FrameLayout parent = (FrameLayout) layout.getParent();
                        HintView2 hintView = new HintView2(context, 3);
                        hint[0] = hintView;
                        hintView.setRoundingWithCornerEffect(false);
                        hintView.setPadding(AndroidUtilities.dp(10.0F), 0, AndroidUtilities.dp(10.0F), 0);
                        hintView.setText(LocaleController.getString(typingCommentEncrypted[0] ? R.string.WalletPrivateCommentInfo
                                : R.string.WalletPublicCommentInfo));
                        hintView.setTranslationY(-(layout.getHeight() - commentLayout.getBottom() + AndroidUtilities.dp(44.0F)));
                        hintView.setJointPx(1.0F, -AndroidUtilities.dp(26.0F));
                        hintView.setRounding(20.0F);
                        hintView.setShadow(AndroidUtilities.dp(12.0F), 0.0F, AndroidUtilities.dp(4.0F),
                                Theme.multAlpha(0xFF000000, 0.25F));
                        parent.addView(hintView, LayoutHelper.createFrame(-1, 200, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL));
                        hintView.show();
                        hintView.setOnHiddenListener(() -> AndroidUtilities.removeFromParent(hintView));
                    }
                    // The fee is estimated again only when there is text, since the flag matters
                    // only for a non-empty comment.
                    if (!TextUtils.isEmpty(typingComment[0])) {
                        setFeeLoading.run();
                        Runnable cancel = cancelFetchFee[0];
                        if (cancel != null) {
                            cancel.run();
                            cancelFetchFee[0] = null;
                        }
                        AndroidUtilities.cancelRunOnUIThread(fetchFee);
                        AndroidUtilities.runOnUIThread(fetchFee, 1000L);
                    }
                });
                commentLayout.addView(lockButton, LayoutHelper.createFrame(44, 44, Gravity.BOTTOM | Gravity.RIGHT));
            }
            layout.addView(commentLayout, LayoutHelper.createLinear(-1, -2, 14.0F, 12.0F, 14.0F, 8.0F));
        } else {
            commentEdit = null;
        }

        ButtonWithCounterView button = new ButtonWithCounterView(context, resourcesProvider).setRound();
        button.setText(LocaleController.getString(R.string.OK));
        layout.addView(button, LayoutHelper.createLinear(-1, 48, 14.0F, 14.0F, 14.0F, 14.0F));
        // The page's current transaction, replaced when a fuller or updated copy arrives.
        TL_wallet.walletTransaction[] currentTransaction = {transaction};
        // Fills the amount header, subtitle, sheet title and detail table from one transaction;
        // runs on creation, on attach, on page selection and on updates.
        Utilities.Callback<TL_wallet.walletTransaction> update = tx -> {
            long amount = Math.abs(tx.amount);
            boolean incoming = tx.incoming;
            long fee = Math.abs(tx.fee);
            boolean pendingOrFailed = tx.pending || tx.failed;
            // inside a pager only the first page drives the sheet title
            boolean isCurrentPage = !(layout.getParent() instanceof View
                    && layout.getParent().getParent() instanceof ViewPagerFixed
                    && ((ViewPagerFixed) layout.getParent().getParent()).getViewPages()[0] != layout.getParent());
            if (!tx.key_change && tx.nft == null) {
                ThemeBind.textColor(amountView,
                        pendingOrFailed ? Theme.key_windowBackgroundWhiteGrayText2 : Theme.key_featuredStickers_addButton,
                        resourcesProvider);
                // The amount is signed by direction and colored green for incoming or plain text
                // for outgoing; pending and failed amounts stay gray.
                SpannableStringBuilder amountText = GramWallet.formatGramsScaled(amount, 0.75F);
                amountText.insert(0, incoming ? "+" : "\u2013");
                if (!pendingOrFailed) {
                    amountText.setSpan(new ForegroundColorSpan(Theme.getColor(incoming ? Theme.key_color_green
                            : Theme.key_windowBackgroundWhiteBlackText, resourcesProvider)), 0, amountText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                SpannableStringBuilder amountWithUnit = new SpannableStringBuilder();
                amountWithUnit.append(GramWallet.formatGramsWithUnit(amountText));
                // Finds the amount inside the text with the unit and shrinks the unit parts before
                // and after it to 75%.
                int amountStart = TextUtils.indexOf(amountWithUnit, amountText);
                int amountEnd = amountText.length() + amountStart;
                if (amountStart > 0) {
                    amountWithUnit.setSpan(new RelativeSizeSpan(0.75F), 0, amountStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (amountStart >= 0 && amountEnd < amountWithUnit.length()) {
                    amountWithUnit.setSpan(new RelativeSizeSpan(0.75F), amountEnd, amountWithUnit.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                amountView.setText(amountWithUnit);
                CharSequence currencyText = GramWallet.getInstance(currentAccount).formatCurrency(amount);
                // Pending or failed transfers show the status after the currency amount, with
                // animated dots while sending.
                if (pendingOrFailed) {
                    SpannableStringBuilder status = new SpannableStringBuilder(tx.failed
                            ? LocaleController.getString(R.string.WalletFailed)
                            : UploadingDotsSpannable.replace(LocaleController.getString(R.string.WalletSending), subtitleView));
                    status.setSpan(new ForegroundColorSpan(Theme.getColor(tx.failed
                            ? Theme.key_text_RedRegular : Theme.key_windowBackgroundWhiteBlueText, resourcesProvider)),
                            0, status.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    subtitleView.setText(LocaleController.formatSpannable(R.string.WalletTransactionAmountStatus,
                            currencyText, status));
                } else {
                    subtitleView.setText(currencyText);
                }
                if (isCurrentPage) {
                    NewBottomSheet bottomSheet = sheet[0];
                    if (bottomSheet != null && bottomSheet.actionBar != null) {
                        sheet[0].actionBar.setTitle(GramWallet.formatGramsWithUnit(amountText));
                    }
                }
            } else if (tx.key_change) {
                if (isCurrentPage) {
                    NewBottomSheet bottomSheet = sheet[0];
                    if (bottomSheet != null && bottomSheet.actionBar != null) {
                        sheet[0].actionBar
                                .setTitle(GramWallet.formatGramsWithUnit(GramWallet.formatGramsScaled(amount, 0.75F)));
                    }
                }
            } else if (tx.nft != null && isCurrentPage) {
                NewBottomSheet bottomSheet = sheet[0];
                if (bottomSheet != null && bottomSheet.actionBar != null) {
                    sheet[0].actionBar
                            .setTitle(TextUtils.isEmpty(tx.nft.name)
                            ? LocaleController.getString(R.string.WalletCollectible) : tx.nft.name);
                }
            }
            // The table is cleared and rebuilt on each update.
            tableView.clear();
            // A known non-service user gets a row that opens the chat (only outside the sending
            // flow) and a Send action (not while sending).
            if (tx.peer instanceof TL_wallet.walletTransactionPeerUser) {
                TL_wallet.walletTransactionPeerUser peer = (TL_wallet.walletTransactionPeerUser) tx.peer;
                TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(peer.user_id);
                if (user != null && !UserObject.isService(user.id)) {
                    Runnable openChat = () -> {
                        if (onSend == null) {
                            NewBottomSheet bottomSheet = sheet[0];
                            if (bottomSheet != null) {
                                bottomSheet.dismiss();
                            }
                            BaseFragment lastFragment = LaunchActivity.getSafeLastFragment();
                            if (lastFragment != null) {
                                lastFragment.presentFragment(ChatActivity.of(peer.user_id));
                            }
                        }
                    };
                    Runnable sendToUser;
                    if (sending) {
                        sendToUser = null;
                    } else {
                        sendToUser = () -> {
                            // The dismiss listener is set before dismiss, so amount entry opens
                            // after the sheet has closed.
                            sheet[0].setOnDismissListener(di -> {
                                BaseFragment lastFragment = LaunchActivity.getSafeLastFragment();
                                if (lastFragment == null) {
                                    return;
                                }
                                lastFragment.presentFragment(new WalletSendEnterAmount(user));
                            });
                            sheet[0].dismiss();
                        };
                    }
                    tableView.addRowUser(LocaleController.getString(incoming ? R.string.WalletSender
                            : R.string.WalletRecipient), currentAccount, peer.user_id, openChat,
                            LocaleController.getString(R.string.WalletSend), sendToUser);
                }
                // A domain with an address adds a row that opens amount entry for that user, or
                // else for the address with the domain attached.
                if (!TextUtils.isEmpty(peer.domain) && !TextUtils.isEmpty(peer.address)) {
                    tableView.addRowLink(LocaleController.getString(R.string.WalletDomain), peer.domain, () -> {
                        sheet[0].setOnDismissListener(di -> {
                            BaseFragment lastFragment = LaunchActivity.getSafeLastFragment();
                            if (lastFragment == null) {
                                return;
                            }
                            lastFragment.presentFragment(user != null ? new WalletSendEnterAmount(user)
                                    : new WalletSendEnterAmount(peer.address).setRecipientDomain(peer.domain));
                        });
                        sheet[0].dismiss();
                    });
                }
            } else if (tx.peer instanceof TL_wallet.walletTransactionPeerChannel) {
                TL_wallet.WalletTransactionPeer peer = tx.peer;
                if (MessagesController.getInstance(currentAccount).getChat(peer.channel_id) != null) {
                    tableView.addRowUser(LocaleController.getString(incoming ? R.string.WalletSender
                            : R.string.WalletRecipient), currentAccount, -peer.channel_id, () -> {
                        if (onSend == null) {
                            NewBottomSheet bottomSheet = sheet[0];
                            if (bottomSheet != null) {
                                bottomSheet.dismiss();
                            }
                            BaseFragment lastFragment = LaunchActivity.getSafeLastFragment();
                            if (lastFragment != null) {
                                lastFragment.presentFragment(ChatActivity.of(-peer.channel_id));
                            }
                        }
                    });
                }
                if (!TextUtils.isEmpty(peer.domain) && !TextUtils.isEmpty(peer.address)) {
                    tableView.addRowLink(LocaleController.getString(R.string.WalletDomain), peer.domain, () -> {
                        sheet[0].setOnDismissListener(di -> {
                            BaseFragment lastFragment = LaunchActivity.getSafeLastFragment();
                            if (lastFragment == null) {
                                return;
                            }
                            lastFragment.presentFragment(new WalletSendEnterAmount(peer.address)
                                    .setRecipientDomain(peer.domain));
                        });
                        sheet[0].dismiss();
                    });
                }
            } else if (tx.peer instanceof TL_wallet.walletTransactionPeerAddress) {
                TL_wallet.walletTransactionPeerAddress peer = (TL_wallet.walletTransactionPeerAddress) tx.peer;
                if (!TextUtils.isEmpty(peer.domain)) {
                    if (!TextUtils.isEmpty(peer.address)) {
                        tableView.addRowLink(LocaleController.getString(incoming ? R.string.WalletSender
                                : R.string.WalletRecipient), peer.domain, () -> {
                            sheet[0].setOnDismissListener(di -> {
                                BaseFragment lastFragment = LaunchActivity.getSafeLastFragment();
                                if (lastFragment == null) {
                                    return;
                                }
                                lastFragment.presentFragment(new WalletSendEnterAmount(peer.address)
                                        .setRecipientDomain(peer.domain));
                            });
                            sheet[0].dismiss();
                        }, LocaleController.getString(R.string.WalletSend), sending ? null : () -> {
                            sheet[0].setOnDismissListener(di -> {
                                BaseFragment lastFragment = LaunchActivity.getSafeLastFragment();
                                if (lastFragment == null) {
                                    return;
                                }
                                lastFragment.presentFragment(new WalletSendEnterAmount(peer.address)
                                        .setRecipientDomain(peer.domain));
                            });
                            sheet[0].dismiss();
                        });
                    } else {
                        tableView.addRowLink(LocaleController.getString(incoming ? R.string.WalletSender
                                : R.string.WalletRecipient), peer.domain, () -> {});
                    }
                }
            }
            // Every user, channel or address peer also gets a monospaced address row; tapping the
            // address copies it. The row's Send action appears only outside sending, for a bare
            // address without a known user or a domain.
            if (tx.peer instanceof TL_wallet.walletTransactionPeerUser
                    || tx.peer instanceof TL_wallet.walletTransactionPeerChannel
                    || tx.peer instanceof TL_wallet.walletTransactionPeerAddress) {
                TL_wallet.WalletTransactionPeer peer = tx.peer;
                boolean isKnownUser = peer instanceof TL_wallet.walletTransactionPeerUser
                        && MessagesController.getInstance(currentAccount).getUser(peer.user_id) != null
                        && !UserObject.isService(peer.user_id);
                boolean canSendToAddress = !sending && !isKnownUser && TextUtils.isEmpty(peer.domain)
                        && !TextUtils.isEmpty(peer.address);
                tableView.addRowMonospaced(LocaleController.getString(R.string.WalletAddress),
                        formatTransactionAddress(peer.address,
                        () -> BulletinFactory.of(sheet[0].topBulletinContainer, resourcesProvider)
                        .createSimpleBulletin(R.raw.copy,
                        LocaleController.getString(R.string.WalletAddressCopiedBulletin)).show(false)), 14, null,
                        canSendToAddress ? LocaleController.getString(R.string.WalletSend) : null, () -> {
                    sheet[0].setOnDismissListener(di -> {
                        BaseFragment lastFragment = LaunchActivity.getSafeLastFragment();
                        if (lastFragment == null) {
                            return;
                        }
                        lastFragment.presentFragment(new WalletSendEnterAmount(peer.address));
                    });
                    sheet[0].dismiss();
                });
            }
            // A gasless transfer shows that the fee was covered, with a help dialog quoting the
            // fee amount.
            if (fee > 0L && tx.gasless) {
                SpannableStringBuilder feeText = new SpannableStringBuilder("x ");
                ColoredImageSpan gramIcon = new ColoredImageSpan(R.drawable.wallet_gram_small, ColoredImageSpan.ALIGN_CENTER);
                gramIcon.recolorDrawable = false;
                gramIcon.setSize(AndroidUtilities.dp(16.0F));
                gramIcon.translate(0.0F, AndroidUtilities.dp(1.0F));
                feeText.setSpan(gramIcon, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                feeText.append(LocaleController.getString(R.string.WalletFeePaidByTelegram));
                tableView.addRow(LocaleController.getString(R.string.WalletFee), feeText, "?",
                        () -> new AlertDialog.Builder(context, resourcesProvider)
                        .setTitle(LocaleController.getString(R.string.WalletNetworkFee))
                        .setMessage(AndroidUtilities.replaceTags(LocaleController.formatSpannable(R.string.WalletNetworkFeeInfo,
                        GramWallet.getInstance(currentAccount).formatCurrency(fee, true))))
                        .setPositiveButton(LocaleController.getString(R.string.WalletOK), null).show());
            } else if (fee > 0L || tx.nft != null || tx.preview) {
                feeView[0] = new TextView(context);
                // A new fee label needs its own loading text, since the span is tied to the label.
                feeLoadingText[0] = null;
                feeView[0].setGravity(Gravity.CENTER_VERTICAL);
                feeView[0].setIncludeFontPadding(false);
                feeView[0].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                ThemeBind.textColor(feeView[0],
                        pendingOrFailed ? Theme.key_windowBackgroundWhiteGrayText2 : Theme.key_windowBackgroundWhiteBlackText,
                        resourcesProvider);
                if (tx.preview && fee <= 0L) {
                    if (feeLoadingText[0] == null) {
                        feeLoadingText[0] = new SpannableString(LocaleController.getString(R.string.Loading));
                        feeLoadingText[0].setSpan(new LoadingSpan(feeView[0], AndroidUtilities.dp(150.0F)), 0,
                                feeLoadingText[0].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    feeView[0].setText(feeLoadingText[0]);
                } else {
                    feeView[0].setText(formatTransactionFee(currentAccount, fee, resourcesProvider));
                }
                tableView.addRow(LocaleController.getString(R.string.WalletFee), feeView[0]);
            }
            // Date 0 is treated as unknown and left out.
            if (tx.date != 0) {
                tableView.addRow(LocaleController.getString(R.string.WalletDate),
                        LocaleController.formatShortDateTime(tx.date));
            }
        };
        // The tag refreshes the page with its latest transaction, which the pager runs when the
        // page is selected.
        layout.setTag((Runnable) () -> update.run(currentTransaction[0]));
        update.run(transaction);

        // Outside the sending flow, wallet updates look up the current transaction in the history
        // and refresh the page with the matching copy.
        NotificationCenter.NotificationCenterDelegate observer;
        if (!sending) {
            observer = new NotificationCenter.NotificationCenterDelegate() {
                @Override
                public void didReceivedNotification(int id, int account, Object... args) {
                    if (id == NotificationCenter.walletUpdate || id == NotificationCenter.walletTransactionsUpdate) {
                        Iterator<TL_wallet.walletTransaction> iterator = GramWallet.getInstance(currentAccount)
                                .getTransactions().allTransactions.iterator();
                        TL_wallet.walletTransaction found = null;
                        while (iterator.hasNext()) {
                            TL_wallet.walletTransaction candidate = iterator.next();
                            TL_wallet.walletTransaction current = currentTransaction[0];
                            if (candidate == current || GramWallet.transactionMatches(current, candidate)) {
                                found = candidate;
                                break;
                            }
                        }
                        if (found != null) {
                            currentTransaction[0] = found;
                            update.run(found);
                        }
                    }
                }
            };
            // A preview is replaced by the full transaction once loaded, keeping the preview's
            // direction and peer.
            if (transaction.preview) {
                GramWallet.getInstance(currentAccount).getTransaction(transaction.id, loaded -> {
                    if (loaded == null) {
                        return;
                    }
                    loaded.incoming = transaction.incoming;
                    loaded.peer = transaction.peer;
                    currentTransaction[0] = loaded;
                    update.run(loaded);
                });
            }
        } else {
            observer = null;
        }
        // Registration follows attachment, so a page in a pager listens only while attached and
        // refreshes each time it is shown.
        layout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                update.run(currentTransaction[0]);
                if (observer != null) {
                    NotificationCenter.getInstance(currentAccount)
                            .addWeakObserver(observer, NotificationCenter.walletUpdate);
                    NotificationCenter.getInstance(currentAccount)
                            .addWeakObserver(observer, NotificationCenter.walletTransactionsUpdate);
                }
                // The dismiss listener is set on attach because the sheet does not exist yet while
                // the content is built.
                if (onDismiss != null) {
                    sheet[0].setOnDismissListener(() -> onDismiss.run(typingComment[0], typingCommentEncrypted[0]));
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (observer != null) {
                    NotificationCenter.getInstance(currentAccount)
                            .removeObserver(observer, NotificationCenter.walletUpdate);
                    NotificationCenter.getInstance(currentAccount)
                            .removeObserver(observer, NotificationCenter.walletTransactionsUpdate);
                }
            }
        });
        // In the sending flow the button names the amount or the NFT. It shakes the field when the
        // comment exceeds 960 bytes, otherwise sends and closes on success or shows the error in
        // the sheet.
        if (sending) {
            button.setText(LocaleController.formatSpannable(R.string.WalletSendAmount,
                    transaction.nft != null
                    ? TextUtils.isEmpty(transaction.nft.name) ? LocaleController.getString(R.string.WalletCollectible)
                    : transaction.nft.name : GramWallet.formatGramsWithUnit(Math.abs(transaction.amount))));
            button.setOnClickListener(v -> {
                if (button.isLoading()) {
                    return;
                }
                if (commentEdit != null && commentEdit.getText().toString().getBytes(StandardCharsets.UTF_8).length > 960) {
                    AndroidUtilities.shakeViewSpring(commentEdit);
                    return;
                }
                button.setLoading(true);
                onSend.run(typingComment[0], typingCommentEncrypted[0], error -> {
                    button.setLoading(false);
                    if (!TextUtils.isEmpty(error)) {
                        BulletinFactory.of(sheet[0].topBulletinContainer, resourcesProvider).showForError(error);
                        return;
                    }
                    sheet[0].dismiss();
                });
            });
        } else if (onOpenWallet != null) {
            button.setText(LocaleController.getString(R.string.WalletOpenMyWallet));
            button.setOnClickListener(v -> {
                onOpenWallet.run();
                sheet[0].dismiss();
            });
        } else {
            button.setOnClickListener(v -> sheet[0].dismiss());
        }
        closeButton.setOnClickListener(v -> sheet[0].dismiss());
        // The explorer entry appears only when the transaction has a hash.
        moreButton.setOnClickListener(v -> {
            ItemOptions options = ItemOptions.makeOptions(sheet[0].getContainer(), resourcesProvider, moreButton);
            if (!TextUtils.isEmpty(currentTransaction[0].tx_hash)) {
                options.add(R.drawable.msg_search, LocaleController.getString(R.string.WalletViewInExplorer),
                        () -> openTransactionInExplorer(context, currentAccount, currentTransaction[0].tx_hash));
            }
            options.add(R.drawable.wallet_help, LocaleController.getString(R.string.WalletWhatIsGram),
                    () -> openWalletHowItWorksAlert(context, resourcesProvider));
            options.translate(0.0F, -AndroidUtilities.dp(48.0F));
            options.show();
        });
        return layout;
    }

    // Cancels the previous fee estimate and starts emulating the draft transaction to show its fee
    static void runTransactionEmulation(Runnable[] currentCancel, TextView[] currentFeeTextView, int currentAccount, Theme.ResourcesProvider resourcesProvider, TL_wallet.walletTransaction draft, String[] currentComment, boolean[] currentAddBody, byte[] currentBody) {
        // Cancels the previous emulation before starting a new one, so an old result cannot
        // overwrite a newer one.
        if (currentCancel[0] != null) {
            currentCancel[0].run();
        }
        Utilities.Callback2<TL_wallet.walletTransaction, String> callback = (emulation, error) -> {
            currentCancel[0] = null;

            // Only a positive fee updates the label; errors and empty results leave the previous
            // text.
            if (currentFeeTextView[0] == null || emulation == null || emulation.fee <= 0) return;
            currentFeeTextView[0].setText(formatTransactionFee(currentAccount, emulation.fee, resourcesProvider));
        };
        GramWallet gramWallet = GramWallet.getInstance(currentAccount);
        // NFT drafts use the NFT emulation; plain drafts include the body only when currentAddBody
        // is set.
        currentCancel[0] = draft.nft != null ?
                gramWallet.emulateSendNFT(draft.peer.address, draft.nft, currentComment[0], callback) :
                gramWallet.emulateSend(draft.peer.address, draft.amount, currentComment[0], currentAddBody[0] ? currentBody : null, callback);
    }
    /**
     * Builds the explorer link from the configured base URL, falling back to a default base when
     * none is set and adding a missing trailing slash, and appends the URL-encoded hash after the
     * transaction path.
     */
    private static void openTransactionInExplorer(Context context, int currentAccount, String transactionId) {
        if (TextUtils.isEmpty(transactionId)) return;
        String baseUrl = MessagesController.getInstance(currentAccount).tonBlockchainExplorerUrl;
        if (TextUtils.isEmpty(baseUrl)) {
            baseUrl = "https://tonviewer.com/";
        } else if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }
        Browser.openUrlInSystemBrowser(context, baseUrl + "transaction/" + Uri.encode(transactionId));
    }

    /**
     * Signs the amount (plus for positive, a dash for negative, none for zero), then appends a
     * unit word covered by a 36dp icon that is recolored only for incoming amounts.
     */
    private static CharSequence formatTransactionAmount(long amount, boolean isIncome) {
        SpannableStringBuilder sb = GramWallet.formatGramsScaled(Math.abs(amount), 0.6363636f);
        if (amount > 0) {
            sb.insert(0, "+");
        } else if (amount < 0) {
            sb.insert(0, "\u2013");
        }
        sb.append(" ");
        int a = sb.length();
        sb.append("GRAM");
        ColoredImageSpan span = new ColoredImageSpan(R.drawable.wallet_gram_small, DynamicDrawableSpan.ALIGN_CENTER);
        span.recolorDrawable = isIncome;
        span.setSize(AndroidUtilities.dp(36));
        sb.setSpan(span, a, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }
    /**
     * Shows a gram icon, the fee as a decimal with nine places moved and trailing zeros removed
     * (12,500,000 gives 0.0125), and, when available, the converted currency amount in gray.
     */
    public static CharSequence formatTransactionFee(int currentAccount, long fee, Theme.ResourcesProvider resourcesProvider) {
        SpannableStringBuilder sb = new SpannableStringBuilder("G ");
        ColoredImageSpan span = new ColoredImageSpan(R.drawable.wallet_gram_small, DynamicDrawableSpan.ALIGN_CENTER);
        span.recolorDrawable = false;
        span.setSize(AndroidUtilities.dp(16));
        sb.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        sb.append(new BigDecimal(fee).movePointLeft(9).stripTrailingZeros().toPlainString());
        CharSequence usdFee = GramWallet.getInstance(currentAccount).formatCurrency(fee, true);
        if (!TextUtils.isEmpty(usdFee)) {
            int start = sb.length();
            sb.append("  ~\u2009").append(usdFee);
            sb.setSpan(new ForegroundColorSpanThemable(Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    // Splits the address into groups of four characters, four groups per line
    public static CharSequence formatTransactionAddress(String address, Runnable whenCopied) {
        if (TextUtils.isEmpty(address)) {
            return LocaleController.getString(R.string.WalletUnknown);
        } else {
            SpannableStringBuilder s = new SpannableStringBuilder();
            for (int i = 0; i < address.length(); ++i) {
                // Puts a space between groups and a line break every 16 characters; a 48-character
                // address becomes three lines of four groups. When whenCopied is given, tapping
                // anywhere copies the raw address.
                if (i > 0 && i % 4 == 0) {
                    s.append(i % 16 == 0 ? '\n' : ' ');
                }
                s.append(address.charAt(i));
            }
            if (whenCopied != null) {
                s.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        AndroidUtilities.addToClipboard(address);
                        whenCopied.run();
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setUnderlineText(false);
                    }
                }, 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return s;
        }
    }

    /**
     * Slot 0 is a 100dp shimmer for the balance and slot 1 a 50dp shimmer for the currency line,
     * each in translucent white for the card and built once.
     */
    private CharSequence loading(int i) {
        if (cachedLoading[i] == null) {
            cachedLoading[i] = new SpannableString("l");
            LoadingSpan span = new LoadingSpan(i == 0 ? balanceView : usdBalanceView, AndroidUtilities.dp(i == 0 ? 100f : 50f));
            span.setColors(Theme.multAlpha(Color.WHITE, .45f), Theme.multAlpha(Color.WHITE, .2f));
            ((SpannableString) cachedLoading[i]).setSpan(span, 0, cachedLoading[i].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return cachedLoading[i];
    }

    /**
     * Refreshes the notices and the send button; until the wallet is ready the balance shows
     * shimmers. Once ready it sets the balance, starts the first collectibles load if none ran or
     * failed, and writes the grouped uppercase address as the card number.
     */
    private void update() {
        final GramWallet gramWallet = GramWallet.getInstance(currentAccount);
        updateWalletTopPanel();

        sendButton.setEnabled(gramWallet.isReady() && gramWallet.canSend());
        if (!gramWallet.isReady()) {
            balanceView.setText(loading(0));
            usdBalanceView.setText(loading(1));
            return;
        }
        updateBalance(gramWallet.getBalance());

        if (nftsList != null && !nftsList.isLoaded() && !nftsList.isLoading() && nftsList.getError() == null) {
            nftsList.load();
        }

        final String address = gramWallet.getAddress();
        if (!TextUtils.isEmpty(address)) {
            card.setCardNumber(formatAddress(address.toUpperCase()));
        }
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // Notifications for other accounts are ignored.
        if (account != currentAccount) return;
        if (id == NotificationCenter.walletUpdate && balanceView != null) {
            update();
            // The protect row depends on the balance too, which may arrive after the password.
            if (loadedPassword && !hasPassword && listView != null) {
                listView.adapter.update(true);
            }
            // Lets open menus refresh once wallet data changes.
            for (Runnable r : updateRunnables) {
                r.run();
            }
        } else if (id == NotificationCenter.starBalanceUpdated) {
            updateWalletTopPanel();
        } else if (id == NotificationCenter.didSetOrRemoveTwoStepPassword) {
            // The password event may carry the new state; otherwise it is fetched again.
            if (args.length > 0 && args[0] instanceof TL_account.Password) {
                updatePasswordState((TL_account.Password) args[0]);
            } else {
                requestPassword();
            }
        } else if (id == NotificationCenter.walletTransactionsUpdate && args.length > 0 && args[0] == transactionsList) {
            if (listView != null && listView.adapter != null) {
                if (transactionsList.transactions.isEmpty() && !transactionsList.isEndReached()) {
                    transactionsList.load();
                }
                updateHistory(true);
            }
        }
    }

    /**
     * Builds the balance as diamond icon, formatted amount and currency label. The icon and label
     * spans are created once and reused, so color updates reach the displayed text; an empty
     * currency value shows the shimmer.
     */
    private void updateBalance(long balance) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (gramIcon == null) {
            gramIcon = new SpannableString("G");
            balanceGramIconSpan = card.createBalanceDiamondSpan();
            ((SpannableString) gramIcon).setSpan(balanceGramIconSpan, 0, gramIcon.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        sb.append(gramIcon);
        sb.append(" ");
        sb.append(WalletCardComponent.formatBalance(balance));
        sb.append(" ");
        final int s = sb.length();
        sb.append(LocaleController.getString(R.string.GramCurrency));
        if (balanceGramLabelSpan == null) {
            balanceGramLabelSpan = new BalanceLabelSpan(0xff6ddcff);
        }
        sb.setSpan(balanceGramLabelSpan, s, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        balanceView.setText(sb);
        CharSequence usdBalance = GramWallet.getInstance(currentAccount).formatCurrency(balance);
        if (TextUtils.isEmpty(usdBalance)) {
            usdBalanceView.setText(loading(1));
        } else {
            usdBalanceView.setText(usdBalance);
        }
        updateBalanceTransitionColors(balanceTransitionProgress);
    }

    /**
     * Groups by four with spaces; "ABCDEFGH12" becomes "ABCD EFGH 12".
     */
    private static String formatAddress(String address) {
        StringBuilder sb = new StringBuilder(address.length() + address.length() / 4);
        for (int j = 0; j < address.length(); ++j) {
            if (j > 0 && j % 4 == 0) {
                sb.append(' ');
            }
            sb.append(address.charAt(j));
        }
        return sb.toString();
    }

    /**
     * Creates a tappable notice row with bold text and a right arrow, and adds it to the top
     * panel; the text leaves 42dp for the arrow.
     */
    private FrameLayout createWalletNoticeRow(TextView textView, Runnable onClick) {
        final Context context = textView.getContext();
        final FrameLayout row = new FrameLayout(context);
        row.setPadding(dp(16), dp(14), dp(16), dp(14));
        ThemeBind.selectorBackground(row, Theme.createSelectorDrawable(getThemedColor(Theme.key_listSelector), Theme.RIPPLE_MASK_ALL), null, ThemeBind.of(Theme.key_listSelector), getResourceProvider());

        ThemeBind.textColor(textView, Theme.key_windowBackgroundWhiteBlackText, getResourceProvider());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setTypeface(AndroidUtilities.bold());
        textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        row.addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT, 0, 0, 14 + 28, 0));

        ImageView arrow = new ImageView(context);
        arrow.setImageResource(R.drawable.attach_arrow_right);
        ThemeBind.colorFilter(arrow, Theme.key_windowBackgroundWhiteGrayText2, getResourceProvider(), PorterDuff.Mode.SRC_IN);
        row.addView(arrow, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        row.setOnClickListener(v -> onClick.run());

        textView.setDuplicateParentStateEnabled(true);
        ScaleStateListAnimator.apply(textView, .02f, 1.2f);

        walletTopPanel.addView(row, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        return row;
    }

    /**
     * Places an icon span on an object replacement character, then the amount in the accent color,
     * and inserts the result into the given format string.
     */
    private CharSequence formatWalletNoticeBalance(long balance, int stringRes) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        int iconStart = sb.length();
        sb.append('\uFFFC');
        ColoredImageSpan icon = new ColoredImageSpan(R.drawable.mini_gram_16);
        icon.recolorDrawable = false;
        sb.setSpan(icon, iconStart, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.append(" ");
        int amountStart = sb.length();
        sb.append(GramWallet.formatGrams(balance));
        sb.setSpan(new ForegroundColorSpanThemable(Theme.key_featuredStickers_addButton, getResourceProvider()), amountStart, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return LocaleController.formatSpannable(stringRes, sb);
    }

    /**
     * Shows each notice only when it applies: a positive-balance check for one row, and totals
     * above 500,000,000 raw units for the other two. Changes animate only once the panel has been
     * laid out.
     */
    private void updateWalletTopPanel() {
        if (walletTopPanel == null) return;
        GramWallet gramWallet = GramWallet.getInstance(currentAccount);
        final boolean wasVisible = walletTopPanel.isAttachedToWindow() && walletTopPanel.isLaidOut();

        walletTopPanel.setViewVisible(waltButton, gramWallet.hasWaltBalance(), wasVisible);

        long oldWalletsBalance = gramWallet.getBalanceOfPreviousWallets();
        boolean showOldWalletsButton = oldWalletsBalance > 5_000_000_00L;
        if (showOldWalletsButton) {
            oldWalletsButtonText.setText(formatWalletNoticeBalance(oldWalletsBalance, R.string.WalletOldWalletsBalance));
        }
        walletTopPanel.setViewVisible(oldWalletsButton, showOldWalletsButton, wasVisible);

        long gramEarnings = StarsController.getTonInstance(currentAccount).getBalance().amount;
        boolean showGramEarningsButton = gramEarnings > 5_000_000_00L;
        if (showGramEarningsButton) {
            gramEarningsButtonText.setText(formatWalletNoticeBalance(gramEarnings, R.string.WalletGramEarningsBalance));
        }
        walletTopPanel.setViewVisible(gramEarningsButton, showGramEarningsButton, wasVisible);
    }

    /**
     * Builds the outer list: notice panel, card spacer (its index is stored), buttons, then either
     * the learn rows with the terms spacer or the optional protect row and the full-height history
     * block. The terms are hidden on each rebuild; the next pre-draw decides again.
     */
    @Override
    protected void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        GramWallet gramWallet = GramWallet.getInstance(currentAccount);
        updateWalletTopPanel();
        items.add(UItem.asCustomShadow(walletTopPanelContainer));
        cardItemPosition = items.size();
        items.add(UItem.asCustomShadow(cardShadowView, true));
        items.add(UItem.asCustomShadow(buttonsContainer));
        showingLearnCells = shouldShowLearnCells();
        if (showingLearnCells) {
            items.add(LearnCell.Factory.of(R.drawable.wallet_learn_instant, LocaleController.getString(R.string.WalletSendInstantly), LocaleController.getString(R.string.WalletSendInstantlyInfo)));
            items.add(LearnCell.Factory.of(R.drawable.wallet_learn_fees, LocaleController.getString(R.string.WalletNoFees), LocaleController.getString(R.string.WalletNoFeesInfo)));
            items.add(LearnCell.Factory.of(R.drawable.wallet_learn_verified, LocaleController.getString(R.string.WalletBlockchainVerified), LocaleController.getString(R.string.WalletBlockchainVerifiedInfo)));
            items.add(UItem.asCustomShadow(tosSpacer));
        } else {
            if (historyLayout != null) {
                // The protect row needs the password state loaded, no password set, and a balance
                // above 500,000,000 raw units.
                if (loadedPassword && !hasPassword && gramWallet.getBalance() > 5_000_000_00L) {
                    items.add(UItem.asCustom(protectAccountContainer));
                }
                items.add(UItem.asFullscreenCustom(historyLayout, 0, true));
            }
        }
        if (tosText != null) {
            termsVisible = false;
            tosText.animate().cancel();
            tosText.setAlpha(0);
            tosText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fetches the password state; a failed request is ignored and the protect row stays hidden.
     */
    private void requestPassword() {
        getConnectionsManager().sendRequestTyped(new TL_account.getPassword(), AndroidUtilities::runOnUIThread, (res, err) -> {
            if (res != null) {
                updatePasswordState(res);
            }
        });
    }

    /**
     * Rebuilds the outer list so the protect row can appear or disappear.
     */
    private void updatePasswordState(TL_account.Password password) {
        loadedPassword = true;
        hasPassword = password.has_password;
        if (listView != null && listView.adapter != null) {
            listView.adapter.update(true);
        }
    }

    /**
     * Lists collectibles whose lowercased name contains the query; gifts use the gift cell and
     * others the plain cell. An empty search result shows No results only after loading finished
     * to the end; loading adds three shimmer cells and an error adds a Retry row.
     */
    private void fillCollectibles(ArrayList<UItem> items, UniversalAdapter adapter) {
        if (nftsList != null) {
            for (TL_wallet.nftItem nft : nftsList.collectibles) {
                if (collectibleQuery.isEmpty() || (nft.name != null && nft.name.toLowerCase(Locale.ROOT).contains(collectibleQuery))) {
                    if (nft.gift != null) {
                        items.add(WalletGiftCell.Factory.of(nft, giftStickers));
                    } else {
                        items.add(CollectibleCell.Factory.of(nft).setSpanCount(1));
                    }
                }
            }

            if (items.isEmpty() && !TextUtils.isEmpty(collectibleQuery) && !nftsList.isLoading() && nftsList.isEndReached()) {
                items.add(UItem.asGraySection(LocaleController.getString(R.string.NoResult)));
            }

            if (nftsList.isLoading()) {
                for (int i = 0; i < 3; i++) {
                    items.add(UItem.asFlicker(-1 - i, 35).setSpanCount(1));
                }
            } else if (nftsList.getError() != null) {
                items.add(UItem.asButton(-10001, LocaleController.getString(R.string.Retry)));
            }
        }
    }

    /**
     * Lists all loaded transactions in a white section, followed by three shimmer rows while
     * loading or while more remain. A footnote mentions hidden small transfers when a positive
     * minimum is configured.
     */
    private void fillTransactions(ArrayList<UItem> items, UniversalAdapter adapter) {
        adapter.whiteSectionStart();
        final boolean hasTransactions = this.transactionsList != null && !this.transactionsList.allTransactions.isEmpty();
        if (hasTransactions) {
            for (int i = 0; i < this.transactionsList.allTransactions.size(); ++i) {
                items.add(TransactionCell.Factory.of(this.transactionsList.allTransactions.get(i), this.transactionsList.addressFormatter));
            }
        }
        if (this.transactionsList != null && (this.transactionsList.isLoading() || !this.transactionsList.isEndReached())) {
            items.add(UItem.asFlicker(-1, 37));
            items.add(UItem.asFlicker(-2, 37));
            items.add(UItem.asFlicker(-3, 37));
        }
        adapter.whiteSectionEnd();
        if (hasTransactions) {
            final long min = getMessagesController().config.walletTransferMinNanos.get();
            if (min > 0) {
                items.add(UItem.asShadow(LocaleController.formatSpannable(R.string.WalletHiddenTransactions, GramWallet.formatGramsWithUnit(min))));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (actionBar != null) {
            actionBar.post(this::attachBalanceOverlay);
        }
        GramWallet.getInstance(currentAccount).invalidateState();
        if (nftsList != null && GramWallet.getInstance(currentAccount).isReady()) {
            nftsList.invalidate();
        }
        update();
        if (listView != null) {
            updateHistory(true);
        }
    }

    /**
     * Prewarms the 2D card material, subscribes to wallet, balance, history and password events
     * and to collectibles changes, starts listening to wallet updates (cancelling any earlier
     * listener), and requests the password state.
     */
    @Override
    public boolean onFragmentCreate() {
        WalletCard2DMaterial.prewarm(ApplicationLoader.applicationContext);
        getNotificationCenter().addWeakObserver(this, NotificationCenter.walletUpdate);
        getNotificationCenter().addWeakObserver(this, NotificationCenter.starBalanceUpdated);
        getNotificationCenter().addWeakObserver(this, NotificationCenter.walletTransactionsUpdate);
        getNotificationCenter().addWeakObserver(this, NotificationCenter.didSetOrRemoveTwoStepPassword);

        final GramWallet gramWallet = GramWallet.getInstance(currentAccount);
        nftsList = gramWallet.getCollectibles();
        nftsList.subscribe(onNftsChanged);
        if (cancelListen != null) cancelListen.run();
        cancelListen = gramWallet.listen();

        requestPassword();

        return super.onFragmentCreate();
    }

    /**
     * Link span that reads its color from the theme at each draw, so theme changes apply without
     * rebuilding the text.
     */
    private static class ThemedLinkSpan extends ClickableSpan {
        private final int colorKey;
        private final Theme.ResourcesProvider resourcesProvider;
        private final Runnable onClick;

        ThemedLinkSpan(int colorKey, Theme.ResourcesProvider resourcesProvider, Runnable onClick) {
            this.colorKey = colorKey;
            this.resourcesProvider = resourcesProvider;
            this.onClick = onClick;
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            ds.setColor(Theme.getColor(colorKey, resourcesProvider));
        }

        @Override
        public void onClick(@NonNull View widget) {
            if (onClick != null) {
                onClick.run();
            }
        }
    }

    @Override
    public void onThemeColorsChanged() {
        super.onThemeColorsChanged();
        try {
            if (balanceView != null && usdBalanceView != null && card != null) {
                updateBalanceTransitionColors(balanceTransitionProgress);
            }
            if (card != null && addFundsButton != null && sendButton != null) {
                updateButtonColors(card.getStickerStyle());
            }
            if (tosText != null) { tosText.invalidate(); }
            if (oldWalletsButtonText != null) { oldWalletsButtonText.invalidate(); }
            if (gramEarningsButtonText != null) { gramEarningsButtonText.invalidate(); }
            if (walletTopPanel != null) { walletTopPanel.invalidate(); }
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    // Turns the first "**...**" fragment of the text into a themed clickable link.
    private static SpannableStringBuilder themedSingleLink(String text, int colorKey, Theme.ResourcesProvider resourcesProvider, Runnable onClick) {
        int start = text.indexOf("**");
        int end = text.indexOf("**", start + 1);

        String clean = text.replace("**", "");
        int modifiedStart = start;
        int modifiedEnd;
        // For "Read **Terms** here" the markers are at 5 and 12, so the span covers 5 to 10 of
        // "Read Terms here". Without a pair, or with nothing between the markers, no span is
        // added.
        if (start >= 0 && end >= 0 && end - start > 2) {
            modifiedEnd = end - start - 2;
        } else {
            modifiedStart = -1;
            modifiedEnd = 0;
        }

        SpannableStringBuilder sb = new SpannableStringBuilder(clean);
        if (modifiedStart >= 0) {
            sb.setSpan(new ThemedLinkSpan(colorKey, resourcesProvider, onClick), modifiedStart, modifiedStart + modifiedEnd, 0);
        }
        return sb;
    }

    /**
     * Tears down everything created by createView and onFragmentCreate: scanner, float animation,
     * stickers, return callback, tab animation, subscriptions, overscroll tracking, snap helper,
     * overlay and running history load.
     */
    @Override
    public void onFragmentDestroy() {
        destroyScanOverlay();
        AndroidUtilities.cancelRunOnUIThread(hideCardFloat);
        if (cardFloatAnimator != null) {
            cardFloatAnimator.cancel();
        }
        if (giftStickers != null) {
            giftStickers.dispose();
        }
        if (card != null) {
            card.setOnFrontContentPresented(null);
        }
        balanceReturningToCard = false;
        cancelHistoryTabsAnimation();

        if (nftsList != null) {
            nftsList.unsubscribe(onNftsChanged);
        }
        stopCardOverscrollTracking();
        if (headerSnapHelper != null) { headerSnapHelper.attachToRecyclerView(null); }
        getNotificationCenter().removeObserver(this, NotificationCenter.walletUpdate);
        getNotificationCenter().removeObserver(this, NotificationCenter.starBalanceUpdated);
        getNotificationCenter().removeObserver(this, NotificationCenter.walletTransactionsUpdate);
        getNotificationCenter().removeObserver(this, NotificationCenter.didSetOrRemoveTwoStepPassword);
        AndroidUtilities.removeFromParent(balanceOverlay);
        if (transactionsList != null) {
            transactionsList.cancel();
        }
        super.onFragmentDestroy();
        if (cancelListen != null) {
            cancelListen.run();
            cancelListen = null;
        }
    }

    @Override
    protected void onClick(UItem item, View view, int position, float x, float y) {
        if (item.object instanceof TL_wallet.nftItem) {
            openWalletCollectible((TL_wallet.nftItem) item.object);
            return;
        }
        // reload item of the collectibles list
        if (item.id == -10001) {
            if (nftsList != null) {
                nftsList.load();
                return;
            }
        }
        if (item.object instanceof TL_wallet.walletTransaction) {
            openTransactionSheet(getContext(), currentAccount, (TL_wallet.walletTransaction) item.object, null, null, getResourceProvider());
        }
    }

    /**
     * Unique gifts open the gift sheet, with delegates that let the user apply the gift's color to
     * the card or place it on the card when the sticker layer exists; other collectibles open the
     * generic sheet.
     */
    void openWalletCollectible(TL_wallet.nftItem nft) {
        if (nft.gift instanceof TL_stars.TL_starGiftUnique) {
            final TL_stars.TL_starGiftUnique gift = (TL_stars.TL_starGiftUnique) nft.gift;
            StarGiftSheet sheet = new StarGiftSheet(getContext(), currentAccount, 0L, getResourceProvider())
                    .setWalletCollectible(nft);
            if (giftStickers != null) {
                sheet.setWalletColorDelegate(new StarGiftSheet.WalletColorDelegate() {
                    @Override
                    public boolean isAllowed() {
                        return WalletGiftStickers.isCardBgGift(currentAccount, gift.slug);
                    }

                    @Override
                    public boolean isApplied() {
                        return giftStickers != null && giftStickers.isColorApplied(nft);
                    }

                    @Override
                    public void toggle() {
                        if (giftStickers != null) {
                            giftStickers.toggleColor(nft);
                        }
                    }
                });
                sheet.setWalletCardDelegate(new StarGiftSheet.WalletCardDelegate() {
                    @Override
                    public boolean isOnCard() {
                        return giftStickers != null && giftStickers.isOnCard(nft);
                    }

                    @Override
                    public void toggle() {
                        if (giftStickers != null) {
                            giftStickers.toggle(nft);
                        }
                    }
                });
            }
            showDialog(sheet.set(gift.slug, gift, null));
            return;
        }
        openCollectibleSheet(getContext(), nft, getResourceProvider());
    }

    @Override
    protected boolean onLongClick(UItem item, View view, int position, float x, float y) {
        if (view instanceof WalletGiftCell) {
            if (giftStickers != null) {
                giftStickers.showMenu((WalletGiftCell) view);
                return true;
            }
            return false;
        }
        return false;
    }
    /**
     * Uses the variable monospace font at weight 500.
     */
    private static android.graphics.Typeface getWalletAddressTypeface(Context context) {
        if (walletAddressTypeface == null) {
            walletAddressTypeface = new android.graphics.Typeface.Builder(context.getAssets(), "fonts/rmono_var.ttf").setFontVariationSettings("'wght' 500").setWeight(500).build();
        }
        return walletAddressTypeface;
    }

    /**
     * Encodes a transfer link for the address at the highest error correction level, so the code
     * still scans with a logo over its centre.
     */
    private static QrCodeLayer.Code createWalletQrCode(String address) {
        return QrCodeLayer.build("ton://transfer/" + address, 768, ErrorCorrectionLevel.H, 1f, new ColorDrawable(0));
    }

    @Override
    public void onInsets(int left, int top, int right, int bottom) {
        listView.setPadding(0, 0, 0, bottom);
        listView.setClipToPadding(false);
        if (tosText != null) {
            FrameLayout.LayoutParams tParams = (FrameLayout.LayoutParams) tosText.getLayoutParams();
            tParams.bottomMargin = dp(24) + bottom;
            tosText.setLayoutParams(tParams);
        }
    }

    @Override
    public boolean isSupportEdgeToEdge() {
        return true;
    }

    /**
     * Root wrapper that gives the sticker layer first claim on touches, feeds touches to the snap
     * helper, caps the card height, and shares nested scroll between the outer list and the
     * current history page.
     */
    private class WalletNestedLayout extends SizeNotifierFrameLayout implements androidx.core.view.NestedScrollingParent3 {
        /**
         * Set while this class scrolls a list itself, so the nested callbacks that scroll triggers
         * are ignored.
         */
        private boolean forwardingScroll;
        private final androidx.core.view.NestedScrollingParentHelper nestedHelper;

        WalletNestedLayout(Context context) {
            super(context);
            nestedHelper = new androidx.core.view.NestedScrollingParentHelper(this);
        }

        /**
         * Sends a synthetic cancel to the snap helper and children through the base dispatch,
         * bypassing the sticker layer, so a drag that started as a list touch stops cleanly.
         */
        void cancelChildTouches() {
            MotionEvent cancel = MotionEvent.obtain(SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0);
            if (headerSnapHelper != null) headerSnapHelper.onTouchEvent(cancel);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
        }

        /**
         * The sticker layer may consume an event outright. Otherwise the snap helper sees it
         * first, and after a finger lift a snap check is scheduled.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            if (giftStickers != null && giftStickers.touch(event)) {
                return true;
            }
            if (headerSnapHelper != null) headerSnapHelper.onTouchEvent(event);
            boolean handled = super.dispatchTouchEvent(event);
            if (event.getActionMasked() == MotionEvent.ACTION_UP && headerSnapHelper != null) {
                headerSnapHelper.onNestedScrollStopped();
            }
            return handled;
        }

        /**
         * Caps the card at 75% of the available height; 2400px gives 1800px, and a change
         * relayouts the card and its spacer.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int h = (int) (MeasureSpec.getSize(heightMeasureSpec) * 0.75f);
            if (maxCardHeight != h) {
                maxCardHeight = h;
                if (card != null) card.requestLayout();
                if (cardShadowView != null) cardShadowView.requestLayout();
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        /**
         * True when the history block's row has reached the top padding, i.e. the header is
         * scrolled away.
         */
        private boolean historyPinned() {
            return historyLayout != null && historyLayout.getParent() instanceof View &&
                ((View) historyLayout.getParent()).getTop() <= listView.getPaddingTop();
        }

        // Scrolls the given list and returns how far it actually moved vertically.
        private int scrollList(RecyclerView list, int dy) {
            int[] consumed = new int[]{0};
            // Adds up the vertical scroll the list reports during scrollBy, which may be less than
            // requested at an edge.
            RecyclerView.OnScrollListener s = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView rv, int dx, int dyc) {
                    consumed[0] += dyc;
                }
            };
            forwardingScroll = true;
            list.addOnScrollListener(s);
            try {
                list.scrollBy(0, dy);
            } finally {
                list.removeOnScrollListener(s);
                forwardingScroll = false;
            }
            return consumed[0];
        }

        @Override
        public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
            if (target == getCurrentHistoryList() && headerSnapHelper != null) {
                return headerSnapHelper.onFling((int) velocityX, (int) velocityY);
            }
            return false;
        }

        @Override public boolean onStartNestedScroll(View child, View target, int axes, int type) {
            return (axes & View.SCROLL_AXIS_VERTICAL) != 0;
        }

        @Override public void onNestedScrollAccepted(View child, View target, int axes, int type) {
            nestedHelper.onNestedScrollAccepted(child, target, axes, type);
        }

        @Override public void onStopNestedScroll(View target, int type) {
            nestedHelper.onStopNestedScroll(target, type);
            if (headerSnapHelper != null) headerSnapHelper.onNestedScrollStopped();
        }

        @Override public int getNestedScrollAxes() { return nestedHelper.getNestedScrollAxes(); }

        /**
         * Drags on either list arm a snap. Scrolling up on the outer list while history is pinned
         * scrolls the page back first; scrolling down on the page scrolls the outer list first to
         * collapse the header.
         */
        @Override
        public void onNestedPreScroll(View target, int dx, int dy, int[] consumed, int type) {
            if (forwardingScroll) return;
            UniversalRecyclerView tab = getCurrentHistoryList();
            if (tab == null) return;
            // Type 0 is a touch scroll; flings do not arm the snap.
            if (dy != 0 && type == 0 && (target == listView || target == tab)
                    && headerSnapHelper != null) {
                headerSnapHelper.onUserScroll();
            }
            if (target == listView && dy < 0 && historyPinned()) {
                consumed[1] += scrollList(tab, dy);
            } else if (target == tab && dy > 0) {
                consumed[1] += scrollList(listView, dy);
            }
        }

        /**
         * Passes leftover scroll across: the outer list's remainder goes to the page while pinned,
         * and the page's upward remainder goes to the outer list.
         */
        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed,
                                   int dxUnconsumed, int dyUnconsumed, int type, @NonNull int[] consumed) {
            if (forwardingScroll || dyUnconsumed == 0) return;
            UniversalRecyclerView tab = getCurrentHistoryList();
            if (tab == null) return;
            if (target == listView && historyPinned()) {
                consumed[1] += scrollList(tab, dyUnconsumed);
            } else if (target == tab && dyUnconsumed < 0) {
                consumed[1] += scrollList(listView, dyUnconsumed);
            }
        }

        /**
         * Older callback form; delegates with a throwaway consumed array.
         */
        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed,
                                   int dxUnconsumed, int dyUnconsumed, int type) {
            onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, new int[2]);
        }
    }

    /**
     * Snaps the outer list to the header (position 0) or the history row (last position), only
     * after a vertical drag and when both lists are idle.
     */
    private class WalletHeaderSnapHelper extends SnapHelper {
        private UniversalRecyclerView recyclerView;
        private boolean touchInProgress;
        private boolean verticalGesture;
        private boolean userSnapPending;
        private float touchStartX, touchStartY;
        /**
         * Scrolls to the nearest snap target, if any, once both lists have stopped.
         */
        private final Runnable snapWhenIdle = () -> {
            if (!isIdle()) return;
            View header = findSnapView(recyclerView.layoutManager);
            if (header == null) return;
            int[] distance = calculateDistanceToFinalSnap(recyclerView.layoutManager, header);
            if (distance[1] != 0) {
                recyclerView.smoothScrollBy(0, distance[1]);
            }
        };

        void cancelGesture() {
            touchInProgress = false;
            verticalGesture = false;
            userSnapPending = false;
            if (recyclerView != null) recyclerView.removeCallbacks(snapWhenIdle);
        }

        /**
         * A gesture counts as vertical once it moves past the touch slop and is 1.5 times more
         * vertical than horizontal; dx 10 and dy 20 with slop 16 qualify.
         */
        void onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                cancelGesture();
                touchInProgress = true;
                touchStartX = event.getX(); touchStartY = event.getY();
            } else if (action == MotionEvent.ACTION_CANCEL) {
                cancelGesture();
            } else if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
                float dx = Math.abs(event.getX() - touchStartX);
                float dy = Math.abs(event.getY() - touchStartY);
                verticalGesture = dy > ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop() && dy > dx * 1.5f;
                if (!verticalGesture) userSnapPending = false;
                if (action == MotionEvent.ACTION_UP) touchInProgress = false;
            }
        }

        /**
         * A drag arms a snap only when it is vertical.
         */
        void onUserScroll() { if (verticalGesture) userSnapPending = true; }

        @Override
        public boolean onFling(int velocityX, int velocityY) {
            // Horizontal gestures leave flings to the lists.
            if (!verticalGesture) return false;
            onUserScroll();
            return super.onFling(velocityX, velocityY);
        }

        @Override
        public void attachToRecyclerView(@Nullable RecyclerView rv) {
            // Drops a pending check bound to the previous list.
            if (recyclerView != null) recyclerView.removeCallbacks(snapWhenIdle);
            recyclerView = (UniversalRecyclerView) rv;
            super.attachToRecyclerView(rv);
        }

        /**
         * Idle means the outer list and the current history page are both at rest.
         */
        private boolean isIdle() {
            if (recyclerView == null || recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                return false;
            }
            UniversalRecyclerView currentHistory = getCurrentHistoryList();
            return currentHistory == null || currentHistory.getScrollState() == RecyclerView.SCROLL_STATE_IDLE;
        }

        @Nullable
        @Override
        public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager lm, @NonNull View v) {
            // The distance is how far the view's top is from the top padding.
            return new int[]{0, lm.getDecoratedTop(v) - lm.getPaddingTop()};
        }

        @Nullable
        @Override
        public View findSnapView(RecyclerView.LayoutManager lm) {
            // Returns a target only once per armed gesture, and only while no touch is down and
            // both lists are idle.
            if (touchInProgress || !isIdle()) return null;
            if (!userSnapPending) return null;
            userSnapPending = false;
            if (!hasAttachedHistoryPager()) return null;
            View header = lm.findViewByPosition(0);
            View history = lm.findViewByPosition(lm.getItemCount() - 1);
            // When only one of the two rows is laid out, that row is the target; otherwise the
            // nearer one.
            if (history == null) return header;
            if (header == null) return history;
            int headerDist = Math.abs(calculateDistanceToFinalSnap(lm, header)[1]);
            int historyDist = Math.abs(calculateDistanceToFinalSnap(lm, history)[1]);
            return headerDist < historyDist ? header : history;
        }

        /**
         * A fast vertical fling, at least 600dp per second, jumps to the history row going down or
         * to the header going up; going up waits while the page can still scroll up.
         */
        @Override
        public int findTargetSnapPosition(RecyclerView.LayoutManager lm, int vx, int vy) {
            if (recyclerView == null || !verticalGesture || Math.abs(vy) < dp(600) ||
                    !hasAttachedHistoryPager()) return RecyclerView.NO_POSITION;
            int dir = vy > 0 ? 1 : -1;
            UniversalRecyclerView currentHistory = getCurrentHistoryList();
            if (!recyclerView.canScrollVertically(dir)) return RecyclerView.NO_POSITION;
            if (dir < 0 && currentHistory != null && currentHistory.canScrollVertically(-1)) {
                return RecyclerView.NO_POSITION;
            }
            return dir > 0 ? lm.getItemCount() - 1 : 0;
        }

        /**
         * Posted so the check runs after the lists update their scroll state.
         */
        void onNestedScrollStopped() {
            if (recyclerView == null) return;
            recyclerView.removeCallbacks(snapWhenIdle);
            recyclerView.post(snapWhenIdle);
        }
    }
    /**
     * Fills its bounds with a vertical blue gradient whose stops sit at 15% and 53% of the height,
     * with 24dp rounded top corners.
     */
    private static class WalletSheetGradientDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final RectF rect = new RectF();
        private final float[] radii = new float[] {
                dp(24), dp(24), dp(24), dp(24),
                0, 0, 0, 0,
        };

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            rect.set(bounds);
            path.reset();
            path.addRoundRect(rect, radii, Path.Direction.CW);
            paint.setShader(new LinearGradient(0, bounds.top, 0, bounds.bottom, new int[]{0xFF088FEE, 0xFF45B8F7}, new float[]{0.15f, 0.53f}, Shader.TileMode.CLAMP));
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * QR card that flips between the QR code with a copy button and the address text with a button
     * back, inside a ring of moving address text.
     */
    private static class WalletQrView extends FrameLayout {
        private final FrameLayout qrCard;
        private final FrameLayout frontFace;
        private final FrameLayout backFace;
        private final TextView copyButton;
        private final TextView showQrButton;
        @Nullable
        private ValueAnimator flipAnimator;
        private boolean showingAddress;
        private boolean flipInProgress;
        private Runnable onCopyAddressListener;

        public WalletQrView(Context context, String address) {
            super(context);

            AddressRingView addressRingView = new AddressRingView(context, address);
            addView(addressRingView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER));

            qrCard = new FrameLayout(context);
            qrCard.setBackground(Theme.createRoundRectDrawable(dp(20), Color.WHITE));
            // A large camera distance keeps the flip from distorting the card at 90 degrees.
            qrCard.setCameraDistance(dp(8000));
            addView(qrCard, LayoutHelper.createFrame(212, 244, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 22, 0, 0));

            frontFace = new FrameLayout(context);
            qrCard.addView(frontFace, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

            FrameLayout qrContainer = new FrameLayout(context);
            frontFace.addView(qrContainer, LayoutHelper.createFrame(164, 164, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 24, 0, 0));

            QrCodeLayer.Code code = createWalletQrCode(address);
            qrContainer.addView(new WalletQrCodeView(context, code), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

            // The logo takes a share of the 164dp code. A share of 0.2 gives a 33dp static logo or
            // a 44dp animated one, 1.35 times larger.
            float logoShare = QrCodeLayer.logoShare(code);
            if (logoShare > 0) {
                if (WalletQrDiamond.isStatic(context)) {
                    ImageView logo = new ImageView(context);
                    logo.setScaleType(ImageView.ScaleType.FIT_XY);
                    logo.setImageResource(R.drawable.mini_gram_72);
                    int size = Math.round(logoShare * 164f);
                    qrContainer.addView(logo, LayoutHelper.createFrame(size, size, Gravity.CENTER));
                } else {
                    int size = Math.round(logoShare * 164f * 1.35f);
                    qrContainer.addView(new WalletQrDiamond(context), LayoutHelper.createFrame(size, size, Gravity.CENTER));
                }
            }

            copyButton = new TextView(context);
            copyButton.setText(getString(R.string.WalletCopyAddress));
            copyButton.setTextColor(0xFF129EEA);
            copyButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            copyButton.setGravity(Gravity.CENTER);
            copyButton.setCompoundDrawablePadding(dp(4));
            copyButton.setTypeface(AndroidUtilities.getTypeface("fonts/rmedium.ttf"));
            copyButton.setPadding(dp(10), 0, dp(12), 0);
            copyButton.setBackground(Theme.createSimpleSelectorRoundRectDrawable(dp(18), 0xFFF0F9FE, 0xFFE2F3FC));
            Drawable copy = context.getResources().getDrawable(R.drawable.wallet_copy).mutate();
            copy.setColorFilter(new PorterDuffColorFilter(0xFF129EEA, PorterDuff.Mode.SRC_IN));
            copy.setBounds(0, 0, dp(14), dp(14));
            copyButton.setCompoundDrawables(copy, null, null, null);
            ScaleStateListAnimator.apply(copyButton);
            frontFace.addView(copyButton, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 28, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 202, 0, 0));

            backFace = new FrameLayout(context);
            backFace.setVisibility(INVISIBLE);
            backFace.setRotationY(180);
            qrCard.addView(backFace, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

            TextView addressText = new TextView(context);
            addressText.setText(createAddressText(address));
            addressText.setTextColor(Color.BLACK);
            addressText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            addressText.setTypeface(getWalletAddressTypeface(context));
            addressText.setGravity(Gravity.CENTER);
            addressText.setIncludeFontPadding(false);
            addressText.setMaxLines(4);
            addressText.setLineSpacing(0, 1);
            backFace.addView(addressText, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 112, Gravity.TOP | Gravity.FILL_HORIZONTAL, 8, 32, 8, 0));

            TextView copied = new TextView(context);
            copied.setText(getString(R.string.WalletAddressCopiedShort));
            copied.setTextColor(0xFF129EEA);
            copied.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            copied.setTypeface(AndroidUtilities.getTypeface("fonts/rmedium.ttf"));
            copied.setGravity(Gravity.CENTER);
            copied.setCompoundDrawablePadding(dp(3));
            Drawable check = context.getResources().getDrawable(R.drawable.msg_text_check).mutate();
            check.setColorFilter(new PorterDuffColorFilter(0xFF129EEA, PorterDuff.Mode.SRC_IN));
            check.setBounds(0, 0, dp(16), dp(16));
            copied.setCompoundDrawables(check, null, null, null);
            backFace.addView(copied, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 28, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 149, 0, 0));

            showQrButton = new TextView(context);
            showQrButton.setText(getString(R.string.WalletShowMyQR));
            showQrButton.setTextColor(0xFF129EEA);
            showQrButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            showQrButton.setTypeface(AndroidUtilities.getTypeface("fonts/rmedium.ttf"));
            showQrButton.setGravity(Gravity.CENTER);
            showQrButton.setPadding(dp(12), 0, dp(12), 0);
            showQrButton.setBackground(Theme.createSimpleSelectorRoundRectDrawable(dp(18), 0xFFF0F9FE, 0xFFE2F3FC));
            ScaleStateListAnimator.apply(showQrButton);
            backFace.addView(showQrButton, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 28, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 202, 0, 0));

            // Tapping the code or the copy button copies the address and flips to the back; taps
            // during a flip or on the back are ignored.
            View.OnClickListener onCardClickListener = v -> {
                if (showingAddress || flipInProgress) return;
                if (onCopyAddressListener != null) {
                    onCopyAddressListener.run();
                }
                setShowingAddress(true);
            };
            qrContainer.setOnClickListener(onCardClickListener);
            copyButton.setOnClickListener(onCardClickListener);
            showQrButton.setOnClickListener(v -> setShowingAddress(false));
        }

        public void setOnCopyAddressListener(Runnable onCopyAddressListener) {
            this.onCopyAddressListener = onCopyAddressListener;
        }

        /**
         * The parameter is the side to show: true flips to the address. Taps during a running flip
         * are ignored.
         */
        private void setShowingAddress(boolean animated) {
            if (showingAddress == animated || flipInProgress) return;
            flipInProgress = true;
            showingAddress = animated;

            // A hardware layer keeps the rotation smooth; it is removed when the flip ends.
            qrCard.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            flipAnimator = ValueAnimator.ofFloat(qrCard.getRotationY(), animated ? 180 : 0);
            flipAnimator.setDuration(420);
            flipAnimator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
            flipAnimator.addUpdateListener(animation -> {
                float rotation = (float) animation.getAnimatedValue();
                qrCard.setRotationY(rotation);
                // Faces swap at 90 degrees, where the card is edge-on.
                boolean backVisible = rotation > 90;
                frontFace.setVisibility(backVisible ? INVISIBLE : VISIBLE);
                backFace.setVisibility(backVisible ? VISIBLE : INVISIBLE);
            });
            flipAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    flipInProgress = false;
                    flipAnimator = null;
                    qrCard.setLayerType(View.LAYER_TYPE_NONE, null);
                }
            });
            flipAnimator.start();
        }

        // Groups of four characters, three groups per line, every other group dimmed
        private static CharSequence createAddressText(String address) {
            address = address.replace(" ", "");
            SpannableStringBuilder text = new SpannableStringBuilder();
            int groupCount = 0;
            // A 48-character address makes 12 groups on four lines of three, with every second
            // group gray.
            for (int i = 0; i < address.length(); i += 4) {
                if (groupCount > 0) {
                    text.append(groupCount % 3 == 0 ? '\n' : ' ');
                }
                int start = text.length();
                text.append(address, i, Math.min(address.length(), i + 4));
                if ((groupCount & 1) != 0) {
                    text.setSpan(new ForegroundColorSpan(0xFF8E8E93), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                groupCount++;
            }
            return text;
        }
    }

    /**
     * Row with an icon, a bold header and body text; themed through Colorable and also used as a
     * list item via its Factory.
     */
    private static class LearnCell extends FrameLayout implements Theme.Colorable {

        private final ImageView icon;
        private final LinearLayout layout;
        private final TextView header, text;

        private final Theme.ResourcesProvider resourcesProvider;

        public LearnCell(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context);

            this.resourcesProvider = resourcesProvider;
            setPadding(dp(36), dp(8), dp(36), dp(8));

            icon = new ImageView(context);
            addView(icon, LayoutHelper.createFrame(28, 28, Gravity.TOP | Gravity.LEFT, 0, 2, 0, 0));

            layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            addView(layout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.FILL_HORIZONTAL, 42, 0, 0, 0));

            header = new TextView(context);
            header.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            header.setTypeface(AndroidUtilities.bold());
            layout.addView(header, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0, 0, 2));

            text = new TextView(context);
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            layout.addView(text, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0, 0, 2));

            updateColors();
        }

        public void set(int iconResId, CharSequence header, CharSequence text) {
            this.icon.setImageResource(iconResId);
            this.header.setText(header);
            this.text.setText(text);
        }

        @Override
        public void updateColors() {
            icon.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider), PorterDuff.Mode.SRC_IN));
            header.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
            text.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider));
        }

        @Override
        public void addColorKeys(HashSet<Integer> set) {
            set.add(Theme.key_windowBackgroundWhiteBlackText);
            set.add(Theme.key_windowBackgroundWhiteGrayText2);
        }

        /**
         * Registered once through its static block; binds the icon, header and body from the
         * item's fields, and its rows are neither clickable nor highlighted.
         */
        public static class Factory extends UItem.UItemFactory<LearnCell> {
            static { setup(new Factory()); }

            @Override
            public LearnCell createView(Context context, RecyclerListView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider) {
                return new LearnCell(context, resourcesProvider);
            }

            @Override
            public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
                ((LearnCell) view).set(item.iconResId, item.text, item.subtext);
            }

            public static UItem of(int iconResId, CharSequence header, CharSequence text) {
                UItem item = UItem.ofFactory(Factory.class);
                item.iconResId = iconResId;
                item.text = header;
                item.subtext = text;
                return item;
            }

            @Override
            public boolean isClickable() { return false; }

            @Override
            public boolean isShadow() { return true; }
        }
    }

    /**
     * Row of text tabs with a pill indicator that slides between the selected tabs.
     */
    public static class TabsView extends FrameLayout implements Theme.Colorable {

        private int selected = 0;
        public boolean shadowed = false;

        private final LinearLayout layout;
        private final TextView[] tabs;
        private final Theme.ResourcesProvider resourcesProvider;
        private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * Each animation step posts a recolor, so tab text colors follow the sliding indicator.
         */
        private final AnimatedFloat animatedSelected = new AnimatedFloat(() -> AndroidUtilities.runOnUIThread(this::stepAnimation), 420, CubicBezierInterpolator.EASE_OUT_QUINT);

        public TabsView(Context context, CharSequence[] tabs, Utilities.Callback<Integer> onTabClick, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            this.resourcesProvider = resourcesProvider;

            layout = new LinearLayout(context) {
                private final RectF cur = new RectF(), rect1 = new RectF(), rect2 = new RectF();
                Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

                private void boundsOf(TextView tab, RectF out) {
                    out.set(tab.getX(), tab.getY(), tab.getX() + tab.getWidth(), tab.getY() + tab.getHeight());
                }

                @Override
                protected void dispatchDraw(@NonNull Canvas canvas) {
                    // The indicator is interpolated between the tabs at floor and ceil of the
                    // animated index; at 0.4 it lies 40% of the way from tab 0 to tab 1.
                    float selected = animatedSelected.set(TabsView.this.selected);

                    int index1 = Utilities.clamp((int) Math.floor(selected), TabsView.this.tabs.length, 0);
                    int index2 = Utilities.clamp((int) Math.ceil(selected), TabsView.this.tabs.length, 0);
                    if (index1 >= 0 && index1 < TabsView.this.tabs.length)
                        boundsOf(TabsView.this.tabs[index1], rect1);
                    if (index2 >= 0 && index2 < TabsView.this.tabs.length)
                        boundsOf(TabsView.this.tabs[index2], rect2);

                    AndroidUtilities.lerp(rect1, rect2, (selected - index1), cur);

                    bgPaint.setColor(Theme.multAlpha(Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider), .1f));
                    canvas.drawRoundRect(cur, dp(14), dp(14), bgPaint);

                    super.dispatchDraw(canvas);
                }
            };
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setPadding(dp(3), dp(3), dp(3), dp(3));
            this.tabs = new TextView[tabs.length];
            for (int i = 0; i < tabs.length; ++i) {
                TextView textView = new TextView(context);
                textView.setPadding(dp(12), dp(6), dp(12), dp(6));
                textView.setTypeface(AndroidUtilities.bold());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                textView.setText(tabs[i]);
                final int index = i;
                textView.setOnClickListener(v -> {
                    if (onTabClick != null) {
                        onTabClick.run(index);
                    }
                    setSelected(index);
                });
                ScaleStateListAnimator.apply(textView);
                layout.addView(textView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 0, Gravity.CENTER_VERTICAL | Gravity.LEFT, i == 0 ? 0 : 3, 0, 0, 0));
                this.tabs[i] = textView;
            }
            addView(layout, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER));

            updateColors();
        }

        @Override
        protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
            // In shadowed mode a shadowed white pill is drawn behind the tabs instead of a plain
            // background.
            if (shadowed && child == layout) {
                shadowPaint.setShadowLayer(dpf2(1.67f), 0, dpf2(0.67f), 0x1f000000);
                shadowPaint.setColor(Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider));
                AndroidUtilities.rectTmp.set(layout.getX(), layout.getY(), layout.getX() + layout.getWidth(), layout.getY() + layout.getHeight());
                canvas.drawRoundRect(AndroidUtilities.rectTmp, dp(18), dp(18), shadowPaint);
            }
            return super.drawChild(canvas, child, drawingTime);
        }

        /**
         * Colors each tab by its closeness to the animated index; at 0.4 tab 0 is 60% accent and
         * tab 1 40%.
         */
        private void stepAnimation() {
            float a = animatedSelected.set(selected);
            for (int i = 0; i < tabs.length; ++i) {
                float s = Utilities.clamp01(1f - Math.abs(a - i));
                tabs[i].setTextColor(ColorUtils.blendARGB(
                        Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider),
                        Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider),
                        s
                ));
            }
            layout.invalidate();
        }

        @Override
        public void updateColors() {
            stepAnimation();
            // The plain background is used only when no shadow is drawn.
            layout.setBackground(shadowed ? null : Theme.createRoundRectDrawable(dp(18), Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider)));
        }

        @Override
        public void addColorKeys(HashSet<Integer> set) {
            set.add(Theme.key_windowBackgroundWhiteGrayText2);
            set.add(Theme.key_featuredStickers_addButton);
            set.add(Theme.key_windowBackgroundWhite);
        }

        public void setSelected(int i) {
            if (selected == i) return;
            selected = i;
            stepAnimation();
        }

        /**
         * Out-of-range indices are ignored.
         */
        public void setTabVisible(int index, boolean visible) {
            if (index < 0 || index >= tabs.length) return;
            tabs[index].setVisibility(visible ? VISIBLE : GONE);
        }

        public boolean isTabVisible(int index) {
            if (index < 0 || index >= tabs.length) return false;
            return tabs[index].getVisibility() == VISIBLE;
        }
    }
    /**
     * Draws the address as text running around a rounded rectangle just outside the QR card,
     * scrolling continuously.
     */
    private static class AddressRingView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final PathMeasure pathMeasure = new PathMeasure();
        private final RectF oval = new RectF();
        private final float[] position = new float[2];
        private final float[] tangent = new float[2];
        private final String address;

        private String ringText;
        private float[] characterAdvances;
        private float perimeter;
        private float addressWidth;
        private float advanceScale;
        private float textOffset;
        private ValueAnimator scrollAnimator;

        public AddressRingView(Context context, String address) {
            super(context);
            // Uppercases the address, turns underscores and dashes into spaces, groups it by four
            // and appends a separator, so copies run into each other.
            this.address = formatAddress(address.toUpperCase().replace('_', ' ').replace('-', ' ')) + "   \u00b7   ";
            paint.setColor(0xFF0072CE);
            paint.setTextSize(AndroidUtilities.dp(12));
            paint.setTypeface(AndroidUtilities.getTypeface("fonts/rmono.ttf"));
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // The ring lies 12dp outside the 212dp-wide QR card, which starts 22dp from the top
            // and ends at 266dp.
            float left = (w - AndroidUtilities.dp(212)) / 2f - AndroidUtilities.dp(12);
            float top = AndroidUtilities.dp(22) - AndroidUtilities.dp(12);
            float right = (w + AndroidUtilities.dp(212)) / 2f + AndroidUtilities.dp(12);
            float bottom = AndroidUtilities.dp(266) + AndroidUtilities.dp(12);
            oval.set(left, top, right, bottom);
            path.reset();
            path.addRoundRect(oval, AndroidUtilities.dp(32), AndroidUtilities.dp(32), Path.Direction.CW);
            pathMeasure.setPath(path, true);
            perimeter = pathMeasure.getLength();

            // repeat the address so that it fills the whole ring, then stretch the advances to fit exactly
            float addressWidth = paint.measureText(address);
            // Repeats the address enough times to fill the ring, then stretches every character's
            // advance so the total equals the perimeter. A 1000px ring and a 300px address give 3
            // copies and a stretch of about 1.11.
            int repeats = Math.max(1, Math.round(perimeter / addressWidth));
            StringBuilder builder = new StringBuilder(address.length() * repeats);
            for (int a = 0; a < repeats; a++) {
                builder.append(address);
            }
            ringText = builder.toString();
            characterAdvances = new float[ringText.length()];
            float scaledWidth = 0;
            for (int a = 0; a < ringText.length(); a++) {
                characterAdvances[a] = paint.measureText(ringText, a, a + 1);
                scaledWidth += characterAdvances[a];
            }
            advanceScale = perimeter / scaledWidth;
            // One copy's length along the ring is the scroll period, so the loop repeats with no
            // visible jump.
            this.addressWidth = perimeter / repeats;
            restartScrollAnimator();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (characterAdvances == null || perimeter <= 0 || addressWidth <= 0) {
                return;
            }
            // Places each non-space character at its centre distance minus the scroll offset,
            // wrapped into the perimeter, and rotates it to the path's tangent.
            float distance = 0;
            for (int a = 0; a < ringText.length(); a++) {
                float scaledAdvance = characterAdvances[a] * advanceScale;
                float center = distance + scaledAdvance / 2 - textOffset;
                center %= perimeter;
                if (center < 0) {
                    center += perimeter;
                }
                if (ringText.charAt(a) != ' ' && pathMeasure.getPosTan(center, position, tangent)) {
                    canvas.save();
                    canvas.translate(position[0], position[1]);
                    float angle = (float) Math.toDegrees(Math.atan2(tangent[1], tangent[0]));
                    canvas.rotate(angle);
                    canvas.drawText(ringText, a, a + 1, -characterAdvances[a] / 2, AndroidUtilities.dp(3), paint);
                    canvas.restore();
                }
                distance += scaledAdvance;
            }
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            restartScrollAnimator();
        }

        @Override
        protected void onDetachedFromWindow() {
            if (scrollAnimator != null) {
                scrollAnimator.cancel();
                scrollAnimator = null;
            }
            super.onDetachedFromWindow();
        }

        /**
         * Scrolls one address length at 24dp per second, forever; a 480px length at 72px per 24dp
         * takes 6666ms.
         */
        private void restartScrollAnimator() {
            if (!isAttachedToWindow() || addressWidth <= 0) {
                return;
            }
            if (scrollAnimator != null) {
                scrollAnimator.cancel();
            }
            scrollAnimator = ValueAnimator.ofFloat(0, addressWidth);
            scrollAnimator.setDuration(Math.max(1, (long) (addressWidth / AndroidUtilities.dp(24) * 1000)));
            scrollAnimator.setInterpolator(new LinearInterpolator());
            scrollAnimator.setRepeatCount(-1);
            scrollAnimator.addUpdateListener(animator -> {
                textOffset = (float) animator.getAnimatedValue();
                invalidate();
            });
            scrollAnimator.start();
        }
    }

    /**
     * Draws the QR code and starts its build animation 200ms after attach.
     */
    private static class WalletQrCodeView extends View {
        private static final long INTRO_DELAY_MS = 200L;

        private final QrCodeLayer layer = new QrCodeLayer();
        private QrCodeLayer.Code pendingCode;
        /**
         * Builds the code only once: clearing pendingCode keeps a later attach from replaying the
         * intro.
         */
        private final Runnable startIntro = () -> {
            if (pendingCode == null) {
                return;
            }
            layer.assemble(pendingCode);
            layer.setBuildOverride(0f);
            pendingCode = null;
            invalidate();
        };

        WalletQrCodeView(Context context, QrCodeLayer.Code code) {
            super(context);
            layer.setColor(0xFF000000);
            pendingCode = code;
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (pendingCode != null) {
                postDelayed(startIntro, INTRO_DELAY_MS);
            }
        }

        /**
         * On detach the delayed intro is cancelled and run at once, so the code is already built
         * if the view returns.
         */
        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            removeCallbacks(startIntro);
            startIntro.run();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            layer.draw(canvas, 0, 0, getWidth());
            // Keeps redrawing while the layer is still animating.
            if (layer.isAnimating()) {
                invalidate();
            }
        }
    }


}
