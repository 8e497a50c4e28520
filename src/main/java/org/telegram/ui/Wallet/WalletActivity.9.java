package org.telegram.ui.Wallet;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.UpdateAppearance;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.NestedScrollingParent3;
import androidx.core.view.NestedScrollingParentHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.NotificationCenter;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AnimatedTextView;
import org.telegram.ui.Components.DialogsActivityTopPanelLayout;
import org.telegram.ui.Components.LinkSpanDrawable;
import org.telegram.ui.Components.SizeNotifierFrameLayout;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.ui.QrShare.QrCodeLayer;
import org.telegram.ui.Stars.StarGiftSheet;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;

public class WalletActivity extends UniversalFragment implements NotificationCenter.NotificationCenterDelegate {

    private WalletHeaderSnapHelper headerSnapHelper;

    private WalletGiftStickers giftStickers;
    private GramWallet.CollectiblesList nftsList;

    private WalletCardComponent card;
    private View cardShadowView;
    private ButtonWithCounterView addFundsButton;
    private ButtonWithCounterView sendButton;
    private AnimatedTextView balanceView;
    private AnimatedTextView usdBalanceView;
    private GramWallet.TransactionsList transactionsList;
    private LinkSpanDrawable.LinksTextView tosText;
    private DialogsActivityTopPanelLayout walletTopPanel;
    private LinearLayout historyLayout;
    private int maxCardHeight;
    private Runnable cancelListen;

    private FrameLayout balanceOverlay;

    private ValueAnimator cardFloatAnimator;

    private TextView oldWalletsButtonText;
    private TextView gramEarningsButtonText;

    private float balanceTransitionProgress;
    private boolean balanceReturningToCard;

    /**
     * The colour is read from the theme on each draw, so invalidating the text is enough to apply
     * a theme switch. The underline is removed.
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
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            ds.setColor(Theme.getColor(colorKey, resourcesProvider));
        }

        @Override
        public void onClick(View widget) {
            if (onClick != null) {
                onClick.run();
            }
        }
    }

    /**
     * The colour is mutable. As an UpdateAppearance span, a colour change needs only a redraw.
     */
    private static class BalanceLabelSpan extends CharacterStyle implements android.text.style.UpdateAppearance {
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

    @Override
    public void onThemeColorsChanged() {
        super.onThemeColorsChanged();
        // Failures while recolouring are logged instead of thrown, so a theme switch cannot crash
        // the screen.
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

        // Every "**" is removed, so markers after the first pair vanish from the text but get no
        // link.
        String clean = text.replace("**", "");
        int modifiedStart = start;
        int modifiedEnd;
        // Needs both markers with at least one character between them. A single "**" or an empty
        // pair such as "****" gives plain text with no span.
        if (start >= 0 && end >= 0 && end - start > 2) {
            // This is the length of the link text, not an end index. For "Read **Terms** now":
            // start 5, end 12, length 12 - 5 - 2 = 5, so the span covers "Terms" at 5..10 in "Read
            // Terms now".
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
    private final Runnable hideCardFloat = () -> animateCardFloat(false);

    @Override
    public void onFragmentDestroy() {
        destroyScanOverlay();
        // The pending hide and the float animator are stopped so neither runs on a destroyed
        // fragment.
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
        // Detaching also drops any pending snap posted to the list.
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

    void openWalletCollectible(TL_wallet.nftItem nft) {
        // Unique gifts open the gift sheet. Card colour and placement options are offered only
        // when giftStickers exists. Other items open the generic collectible sheet.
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
            // The long click counts as handled only when the menu can be shown.
            if (giftStickers != null) {
                giftStickers.showMenu((WalletGiftCell) view);
                return true;
            }
            return false;
        }
        return false;
    }

    private static android.graphics.Typeface walletAddressTypeface;
    /**
     * Built on first use and shared by every instance: the variable font at weight 500.
     */
    private static android.graphics.Typeface getWalletAddressTypeface(Context context) {
        if (walletAddressTypeface == null) {
            walletAddressTypeface = new android.graphics.Typeface.Builder(context.getAssets(), "fonts/rmono_var.ttf").setFontVariationSettings("'wght' 500").setWeight(500).build();
        }
        return walletAddressTypeface;
    }

    private static QrCodeLayer.Code createWalletQrCode(String address) {
        return QrCodeLayer.build("ton://transfer/" + address, 768, ErrorCorrectionLevel.H, 1f, new ColorDrawable(0));
    }

    @Override
    public void onInsets(int left, int top, int right, int bottom) {
        // The bottom inset becomes list padding with clipping off. Rows scroll under the
        // navigation bar, yet the last row can still clear it.
        listView.setPadding(0, 0, 0, bottom);
        listView.setClipToPadding(false);
        if (tosText != null) {
            FrameLayout.LayoutParams tParams = (FrameLayout.LayoutParams) tosText.getLayoutParams();
            // Keeps the terms text 24dp above the bottom inset.
            tParams.bottomMargin = dp(24) + bottom;
            tosText.setLayoutParams(tParams);
        }
    }

    @Override
    public boolean isSupportEdgeToEdge() {
        return true;
    }

    private class WalletNestedLayout extends SizeNotifierFrameLayout implements androidx.core.view.NestedScrollingParent3 {
        /**
         * Set while scrollList moves a list. Nested callbacks that arrive during that call are
         * ignored, so a forwarded scroll is never forwarded again.
         */
        private boolean forwardingScroll;
        private final androidx.core.view.NestedScrollingParentHelper nestedHelper;

        WalletNestedLayout(Context context) {
            super(context);
            nestedHelper = new androidx.core.view.NestedScrollingParentHelper(this);
        }

        /**
         * A synthetic cancel at (0,0) resets the snap helper's and the children's gesture state.
         * The event is recycled after dispatch.
         */
        void cancelChildTouches() {
            MotionEvent cancel = MotionEvent.obtain(SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0);
            if (headerSnapHelper != null) headerSnapHelper.onTouchEvent(cancel);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Sticker drags on the card take the event before the snap helper or any child sees
            // it.
            if (giftStickers != null && giftStickers.touch(event)) {
                return true;
            }
            // The snap helper sees every event before the children, even events a child consumes.
            if (headerSnapHelper != null) headerSnapHelper.onTouchEvent(event);
            boolean handled = super.dispatchTouchEvent(event);
            // Lifting the finger schedules the idle snap check even when no nested scroll stopped.
            if (event.getActionMasked() == MotionEvent.ACTION_UP && headerSnapHelper != null) {
                headerSnapHelper.onNestedScrollStopped();
            }
            return handled;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The card may take at most 75% of the layout height, e.g. 2000 px gives 1500 px. Card
            // and shadow are relaid out only when this value changes.
            int h = (int) (MeasureSpec.getSize(heightMeasureSpec) * 0.75f);
            if (maxCardHeight != h) {
                maxCardHeight = h;
                if (card != null) card.requestLayout();
                if (cardShadowView != null) cardShadowView.requestLayout();
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        private boolean historyPinned() {
            // History counts as pinned once its page's top reaches the outer list's top padding.
            return historyLayout != null && historyLayout.getParent() instanceof View &&
                ((View) historyLayout.getParent()).getTop() <= listView.getPaddingTop();
        }

        // Scrolls the given list and returns how far it actually moved vertically.
        private int scrollList(RecyclerView list, int dy) {
            // scrollBy returns nothing, so the real movement is summed from onScrolled. Only that
            // amount is reported as consumed, and the rest stays with the original target.
            int[] consumed = new int[]{0};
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
            // Returning true consumes the fling, so the history list does not fling by itself once
            // the snap takes it.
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

        @Override
        public void onNestedPreScroll(View target, int dx, int dy, int[] consumed, int type) {
            if (forwardingScroll) return;
            UniversalRecyclerView tab = getCurrentHistoryList();
            if (tab == null) return;
            // Type 0 is a touch scroll. Fling-driven scrolls never arm a snap.
            if (dy != 0 && type == 0 && (target == listView || target == tab)
                    && headerSnapHelper != null) {
                headerSnapHelper.onUserScroll();
            }
            // Pulling down on the outer list while history is pinned first scrolls the history
            // list back toward its top. Pushing up inside the history list first scrolls the outer
            // list until the header is gone.
            if (target == listView && dy < 0 && historyPinned()) {
                consumed[1] += scrollList(tab, dy);
            } else if (target == tab && dy > 0) {
                consumed[1] += scrollList(listView, dy);
            }
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed,
                                   int dxUnconsumed, int dyUnconsumed, int type, @NonNull int[] consumed) {
            if (forwardingScroll || dyUnconsumed == 0) return;
            UniversalRecyclerView tab = getCurrentHistoryList();
            if (tab == null) return;
            // Leftover distance after the target scrolled. Outer-list overflow goes to the history
            // list once it is pinned. Upward overflow from the history list at its top goes back
            // to the outer list to reveal the header.
            if (target == listView && historyPinned()) {
                consumed[1] += scrollList(tab, dyUnconsumed);
            } else if (target == tab && dyUnconsumed < 0) {
                consumed[1] += scrollList(listView, dyUnconsumed);
            }
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed,
                                   int dxUnconsumed, int dyUnconsumed, int type) {
            // This overload passes a scratch array, so the consumed amount is dropped.
            onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, new int[2]);
        }
    }

    private class WalletHeaderSnapHelper extends SnapHelper {
        private UniversalRecyclerView recyclerView;
        private boolean touchInProgress;
        private boolean verticalGesture;
        private boolean userSnapPending;
        private float touchStartX, touchStartY;
        private final Runnable snapWhenIdle = () -> {
            // Re-checked because either list may have started moving between posting and running.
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
                // Recomputed from the down point on every move, so a gesture can stop counting as
                // vertical. Example: dx 20 and dy 31 past the slop counts as vertical, since 31 >
                // 30.
                verticalGesture = dy > ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop() && dy > dx * 1.5f;
                if (!verticalGesture) userSnapPending = false;
                if (action == MotionEvent.ACTION_UP) touchInProgress = false;
            }
        }

        void onUserScroll() { if (verticalGesture) userSnapPending = true; }

        @Override
        public boolean onFling(int velocityX, int velocityY) {
            if (!verticalGesture) return false;
            onUserScroll();
            return super.onFling(velocityX, velocityY);
        }

        @Override
        public void attachToRecyclerView(@Nullable RecyclerView rv) {
            // rv must be a UniversalRecyclerView or null. A pending snap on the previous list is
            // removed first.
            if (recyclerView != null) recyclerView.removeCallbacks(snapWhenIdle);
            recyclerView = (UniversalRecyclerView) rv;
            super.attachToRecyclerView(rv);
        }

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
            // Distance that brings the view's top to the list's top padding. A positive value
            // scrolls content up.
            return new int[]{0, lm.getDecoratedTop(v) - lm.getPaddingTop()};
        }

        @Nullable
        @Override
        public View findSnapView(RecyclerView.LayoutManager lm) {
            if (touchInProgress || !isIdle()) return null;
            // The pending flag is consumed here, so each vertical user drag leads to at most one
            // idle snap.
            if (!userSnapPending) return null;
            userSnapPending = false;
            if (!hasAttachedHistoryPager()) return null;
            View header = lm.findViewByPosition(0);
            View history = lm.findViewByPosition(lm.getItemCount() - 1);
            // Snaps to whichever of header and last item is laid out. If both are, it picks the
            // one whose top is closer to the list's top padding. If neither is, it returns null.
            if (history == null) return header;
            if (header == null) return history;
            int headerDist = Math.abs(calculateDistanceToFinalSnap(lm, header)[1]);
            int historyDist = Math.abs(calculateDistanceToFinalSnap(lm, history)[1]);
            return headerDist < historyDist ? header : history;
        }

        @Override
        public int findTargetSnapPosition(RecyclerView.LayoutManager lm, int vx, int vy) {
            // A non-vertical gesture, or a fling slower than 600dp per second, returns
            // NO_POSITION. SnapHelper then leaves the fling to normal scrolling.
            if (recyclerView == null || !verticalGesture || Math.abs(vy) < dp(600) ||
                    !hasAttachedHistoryPager()) return RecyclerView.NO_POSITION;
            int dir = vy > 0 ? 1 : -1;
            UniversalRecyclerView currentHistory = getCurrentHistoryList();
            if (!recyclerView.canScrollVertically(dir)) return RecyclerView.NO_POSITION;
            // An upward fling is left to the history list while it can still scroll up, so it
            // reaches its own top before the header returns.
            if (dir < 0 && currentHistory != null && currentHistory.canScrollVertically(-1)) {
                return RecyclerView.NO_POSITION;
            }
            // The last item is the history page and position 0 is the header.
            return dir > 0 ? lm.getItemCount() - 1 : 0;
        }

        void onNestedScrollStopped() {
            if (recyclerView == null) return;
            recyclerView.removeCallbacks(snapWhenIdle);
            // Posted, not run directly, so the check happens after the current touch or scroll
            // step. Removing first keeps a single pending run.
            recyclerView.post(snapWhenIdle);
        }
    }

}
