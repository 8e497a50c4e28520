package org.telegram.ui.Wallet;

import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.HashSet;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.ui.Components.AnimatedTextView;
import org.telegram.ui.Components.ColoredImageSpan;
import org.telegram.ui.Components.DialogsActivityTopPanelLayout;
import org.telegram.ui.Components.EdgeEffectTrackerFactory;
import org.telegram.ui.Components.LinkSpanDrawable;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.ui.Components.ViewPagerFixed;
import org.telegram.ui.QrShare.QrScanOverlay;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;

public class WalletActivity extends UniversalFragment implements NotificationCenter.NotificationCenterDelegate {

    private static final int CAMERA_PERMISSION_REQUEST_CODE = 44;
    private static final int WALLET_BLUE = 0xFF129EEA;
    private static final int WALLET_BLUE_LIGHT = 0xFF45B8F7;
    private static final int WALLET_SHEET_BLUE = 0xFF088FEE;
    private static final int TAB_TRANSACTIONS = 0;
    private static final int TAB_COLLECTIBLES = 1;

    private static final int RETRY_NFTS = -10001;

    /**
     * Static, so one typeface is shared by every instance of this screen.
     */
    private static Typeface walletAddressTypeface;

    private boolean hasPassword, loadedPassword;
    private boolean hasCollectibles;
    private boolean pendingShowCollectibles;

    private int cardItemPosition;

    private WalletCardComponent card;
    private WalletGiftStickers giftStickers;
    private AnimatedTextView balanceView;
    private AnimatedTextView usdBalanceView;
    private ColoredImageSpan balanceGramIconSpan;
    private BalanceLabelSpan balanceGramLabelSpan;
    private CharSequence gramIcon;
    private ButtonWithCounterView sendButton;
    private ButtonWithCounterView addFundsButton;
    private int buttonColor;
    private LinearLayout buttonsContainer;
    private LinearLayout balanceLayout;
    private FrameLayout balanceOverlay;
    private FrameLayout waltButton;
    private FrameLayout cardLayer;
    private TextView waltButtonText;
    private FrameLayout oldWalletsButton;
    private TextView oldWalletsButtonText;
    private FrameLayout gramEarningsButton;
    private TextView gramEarningsButtonText;
    private FrameLayout protectAccountButton;
    private FrameLayout protectAccountContainer;

    private FrameLayout actionBarBalance;
    private View actionBarBalanceAnchor;

    private DialogsActivityTopPanelLayout walletTopPanel;
    private FrameLayout walletTopPanelContainer;
    private LinearLayout historyLayout;
    private FrameLayout historyTabsContainer;
    private View tosSpacer;
    private LinkSpanDrawable.LinksTextView tosText;
    private View scanItem;
    private boolean showingLearnCells;

    private ValueAnimator historyTabsAnimator;
    private float historyTabsVisibility;
    private float cardCollapseProgress;
    private float searchButtonsCollapse;
    private int maxCardHeight;
    private WalletHeaderSnapHelper headerSnapHelper;
    private float cardFloat;
    private float cardFloatTarget;
    private ValueAnimator cardFloatAnimator;
    private QrScanOverlay scanOverlay;
    private boolean termsVisible;
    /**
     * Runs once per animation frame while topOverscrollVisible stays true, so the card tilt
     * follows the edge glow as it grows and fades. The loop ends on the first frame after the flag
     * clears, or once listView or card is null.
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
     * Only edges 1 and 3 drive the tilt. Pending frames are removed before the immediate run, so
     * at most one loop is ever queued. Running it when visible is false still applies one final
     * tilt update.
     */
    private final EdgeEffectTrackerFactory.OnEdgeEffectListener cardOverscrollListener = (edge, visible) -> {
        if ((edge != 1 && edge != 3) || listView == null) {
            return;
        }
        topOverscrollVisible = visible;
        listView.removeCallbacks(updateCardOverscrollTilt);
        updateCardOverscrollTilt.run();
    };
    private final Rect balanceCardBounds = new Rect();
    private final android.graphics.Matrix balanceFaceTransform = new android.graphics.Matrix();
    private final android.graphics.Matrix balanceDrawTransform = new android.graphics.Matrix();
    private final android.graphics.Matrix nextBalanceDrawTransform = new android.graphics.Matrix();
    /**
     * Eight floats hold four corner points as x,y pairs, the layout that Matrix.mapPoints works
     * on.
     */
    private final float[] balanceLocalCorners = new float[8];
    private final float[] balanceProjectedCorners = new float[8];
    private final float[] balanceTransitionCorners = new float[8];
    private final int[] balanceTargetLocation = new int[2];
    private final int[] balanceOverlayLocation = new int[2];
    private final int[] cardListLocation = new int[2];
    private final int[] cardLayerLocation = new int[2];
    private float balanceTransitionProgress;
    private boolean balanceReturningToCard;
    private View cardShadowView;
    private boolean topOverscrollVisible;
    private ViewPagerFixed historyPager;
    private ViewPagerFixed.TabsView historyTabs;
    private WalletSearchTabs historySearchTabs;
    private Runnable cancelListen;
    private boolean balanceInOverlay;

    private int tab;
    private String collectibleQuery = "";
    private GramWallet.CollectiblesList nftsList;
    private GramWallet.TransactionsList transactionsList;

    /**
     * Two slots, matching TAB_TRANSACTIONS and TAB_COLLECTIBLES.
     */
    private final UniversalRecyclerView[] historyLists = new UniversalRecyclerView[2];

    @Override
    public boolean canBeginSlide() {
        // While the gift stickers are being interacted with, a drag there is not taken as a
        // swipe-back gesture.
        return (giftStickers == null || !giftStickers.isInteracting()) && super.canBeginSlide();
    }

    @Override
    protected CharSequence getTitle() {
        return LocaleController.getString(R.string.WalletTitle);
    }

    /**
     * Stickers are synced before the flag changes. setHasCollectibles is called only when the
     * value actually flips. A pending request to show collectibles waits until the list is
     * non-empty, and history is refreshed only once the list adapter exists.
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
     * Implementing UpdateAppearance makes a color set through setColor take effect on the next
     * redraw without a relayout. The owning text still has to be invalidated.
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
     * Kept as a single instance so the same Runnable can be both posted and removed with
     * removeCallbacks.
     */
    private final Runnable hideCardFloat = () -> animateCardFloat(false);

    private CharSequence[] cachedLoading = new CharSequence[2];
    private HashSet<Runnable> updateRunnables = new HashSet<>();

}
