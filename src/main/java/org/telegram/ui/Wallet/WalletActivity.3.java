package org.telegram.ui.Wallet;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.ui.Components.ViewPagerFixed;
import org.telegram.ui.QrShare.QrScanOverlay;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;

/**
 * Wallet screen: a balance card, action buttons and a history pager with a transactions page and,
 * once collectibles exist, a collectibles page.
 */
public class WalletActivity extends UniversalFragment implements NotificationCenter.NotificationCenterDelegate {

    private WalletCardComponent card;
    private WalletGiftStickers giftStickers;
    private ButtonWithCounterView addFundsButton;
    private ButtonWithCounterView sendButton;
    private LinearLayout buttonsContainer;
    private boolean showingLearnCells;
    private GramWallet.TransactionsList transactionsList;
    private GramWallet.CollectiblesList nftsList;
    private int tab = 0;
    private String collectibleQuery = "";
    private boolean hasCollectibles;
    private boolean pendingShowCollectibles;
    private int cardItemPosition;
    private boolean topOverscrollVisible;
    private float cardFloat;
    private float cardFloatTarget;
    private ValueAnimator cardFloatAnimator;
    private float cardCollapseProgress;
    private float balanceTransitionProgress;
    private LinearLayout historyLayout;
    private ViewPagerFixed historyPager;
    private final UniversalRecyclerView[] historyLists = new UniversalRecyclerView[2];
    private ViewPagerFixed.TabsView historyTabs;
    private WalletSearchTabs historySearchTabs;
    private FrameLayout historyTabsContainer;
    private float historyTabsVisibility;
    private ValueAnimator historyTabsAnimator;
    private float searchButtonsCollapse;
    private QrScanOverlay scanOverlay;

    /**
     * The card counts as on screen only when its row is laid out, it is less than half collapsed
     * and its bottom edge is still below the list's top padding.
     */
    private boolean isCardOnScreen() {
        if (listView == null) {
            return false;
        }
        View view = listView.layoutManager.findViewByPosition(cardItemPosition);
        return view != null && cardCollapseProgress < .5f && view.getBottom() > listView.getPaddingTop();
    }

    /**
     * If the card is already floating or scrolled away, it floats over the content instead of
     * scrolling the list. Otherwise the list scrolls back until the card's top meets the padding.
     */
    private void showCardForStickers(long showDurationMs) {
        if (listView == null) {
            return;
        }
        if (historySearchTabs != null) {
            historySearchTabs.dismissKeyboard();
        }
        // A positive target means a float is already shown or fading in, so a repeat call restarts
        // the hide timer rather than scrolling.
        if ((cardFloatTarget > 0 || !isCardOnScreen())) {
            listView.stopScroll();
            animateCardFloat(true);
            AndroidUtilities.cancelRunOnUIThread(hideCardFloat);
            if (showDurationMs > 0) {
                // The hide delay counts from the end of the 260 ms float-in; 1500 ms hides at 1760
                // ms. Zero or less schedules no hide.
                AndroidUtilities.runOnUIThread(hideCardFloat, showDurationMs + 260);
            }
            return;
        }
        View view = listView.layoutManager.findViewByPosition(cardItemPosition);
        // The card row is non-null here because isCardOnScreen just returned true. A negative
        // offset means its top sits above the padding, and only then is a scroll needed.
        int scrollBy = view.getTop() - listView.getPaddingTop();
        listView.stopScroll();
        if (scrollBy < 0) {
            listView.smoothScrollBy(0, scrollBy, CubicBezierInterpolator.EASE_OUT_QUINT);
        }
    }

    private final Runnable hideCardFloat = () -> animateCardFloat(false);

    /**
     * Does nothing when the target is unchanged. A new animator starts from the current cardFloat,
     * so reversing midway does not jump. It takes 260 ms to float in and 120 ms to settle back.
     */
    private void animateCardFloat(boolean floating) {
        AndroidUtilities.cancelRunOnUIThread(hideCardFloat);
        final float target = floating ? 1f : 0f;
        if (cardFloatTarget == target) {
            return;
        }
        cardFloatTarget = target;
        if (cardFloatAnimator != null) {
            cardFloatAnimator.cancel();
        }
        // Applies the new target before the first animation frame.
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
                // Clears the field only if it still holds this animator, so a cancelled old one
                // cannot null its replacement.
                if (cardFloatAnimator == animation) {
                    cardFloatAnimator = null;
                }
            }
        });
        cardFloatAnimator.start();
    }

    /**
     * Snaps the float to 0 without animating. The field is cleared before cancel, so the end
     * listener finds no match and does nothing.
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

    private void updateCardTilt() {
        if (listView == null || card == null) return;
        // The two edge-effect distances tilt in opposite directions, each capped at 10.
        float top = -Math.min(10, listView.getEdgeEffectDistance(1) * 40);
        top = top + Math.min(listView.getEdgeEffectDistance(3) * 40, 10);
        // The balance transition adds up to 90 of tilt: progress 0 gives max(0, -10) = 0, 0.25
        // gives 45 - 10 + 2.5 = 37.5, and 1 gives 90.
        top += Math.max(0, (float) Math.sqrt(Utilities.clamp01(balanceTransitionProgress)) * 90 - 10 + balanceTransitionProgress * 10);
        card.setAdditionalTilt(top);
        // Gyroscope influence fades from 1 at progress 0 to 0 at progress 1.
        card.setUseGyroscope(1 - (float) Math.pow(balanceTransitionProgress, .33f));
    }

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
        // The empty override keeps the layout's pressed state from reaching its children.
        historyLayout = new LinearLayout(context) {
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

            @Override
            protected void onTabPageSelected(int i) {
                tab = i;
                if (i != 1 && historySearchTabs != null) {
                    historySearchTabs.setOpen(false);
                }
                // Posted so the load check runs once the page is attached, since loadMoreNfts
                // needs an attached list and tab 1.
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
                return hasCollectibles ? 2 : 1;
            }

            @Override
            public CharSequence getItemTitle(int position) {
                return LocaleController.getString(position == 0 ? R.string.WalletTransactions : R.string.WalletCollectibles);
            }

            @Override
            public View createView(int viewType) {
                // View type equals position, so slot 0 always holds the transactions list and slot
                // 1 the collectibles list.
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
                        // Raised transaction cells may draw outside their section's clip.
                        return !(child instanceof TransactionCell) || !((TransactionCell) child).isRaised();
                    }
                };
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
        historySearchTabs = new WalletSearchTabs(context, historyTabs, resourceProvider, open -> {
            // An open search disables both action buttons and forces the collectibles page.
            addFundsButton.setClickable(!open);
            sendButton.setClickable(!open);
            if (open) {
                tab = 1;
                historyPager.setPosition(1);
                historyPager.post(this::loadMoreNfts);
            }
        }, query -> {
            // Locale.ROOT keeps lower-casing independent of the device language.
            collectibleQuery = query.trim().toLowerCase(Locale.ROOT);
            UniversalRecyclerView collectiblesList = historyLists[1];
            if (collectiblesList != null) {
                updateHistoryPage(collectiblesList, true);
                // A new query restarts at the top and rechecks whether more items are needed to
                // fill the page.
                historyLists[1].scrollToPosition(0);
                historyLists[1].post(this::loadMoreNfts);
            }
        }, this::setSearchButtonsCollapse);
        historyTabsContainer.addView(historySearchTabs, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 40, Gravity.TOP, 16, 0, 16, 0));
        // Restores the page chosen before the views were created.
        historyPager.setPosition(tab);
        updateSearchButtonVisibility();
        historyLayout.addView(historyTabsContainer, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 52, 0, 0, 0, -6));
        historyLayout.addView(historyPager, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 0, 1f));
        // The layout is not attached yet, so this applies tab visibility without animation. From
        // here on addFundsButton, sendButton and giftStickers must already exist.
        setHasCollectibles(hasCollectibles);
        if (nftsList != null) {
            giftStickers.sync(nftsList);
        }
    }

    private void updateSearchButtonVisibility() {
        if (historySearchTabs == null || historyPager == null) {
            return;
        }
        // The search button stays hidden on every page.
        historySearchTabs.setButtonVisibility(0f);
    }

    private void setSearchButtonsCollapse(float collapse) {
        if (searchButtonsCollapse == collapse) return;
        searchButtonsCollapse = collapse;
        // Fade finishes at collapse 0.6 while shrinking runs to 1. At 0.3, alpha is 0.5 and scaleY
        // is 0.7. The top pivot shrinks buttons toward their top edge.
        final float alpha = Math.max(0f, 1f - (collapse / 0.6f));
        for (int i = 0; i < buttonsContainer.getChildCount(); ++i) {
            final View child = buttonsContainer.getChildAt(i);
            child.setAlpha(alpha);
            child.setPivotY(0);
            child.setScaleY(1f - collapse);
        }
        // Partly collapsed buttons are hidden from accessibility.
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

    public void showCollectibles() {
        if (historySearchTabs != null) {
            historySearchTabs.setOpen(false);
        }
        // Without collectibles there is no second page yet, so the request is only remembered.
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
     * Rebuilds the transactions page at once so the row for tx exists, then scrolls it to the top.
     * A row matches if it wraps the same object or GramWallet.transactionMatches accepts it.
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
     * Searches only attached children, so it returns null until the row is laid out.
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

    private void setHasCollectibles(boolean hasCollectibles) {
        this.hasCollectibles = hasCollectibles;
        // tab is reset even before the views exist, so a later createHistoryLayout opens page 0.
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
        // Animates only a laid-out, attached layout. Otherwise it jumps straight to the final
        // state.
        final boolean animated = historyLayout.isAttachedToWindow() && historyLayout.isLaidOut();
        if (hasCollectibles) {
            // Tabs are filled before the fade-in so the appearing strip already shows both titles.
            historyPager.fillTabs(false);
        }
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

        // Learn cells depend on hasCollectibles, so the main list is rebuilt when that choice
        // flips.
        if (listView != null && showingLearnCells != shouldShowLearnCells()) {
            updateHistory(false);
        }
    }

    private void setHistoryTabsVisibility(float visibility) {
        historyTabsVisibility = visibility;
        // The container stays visible while an animator runs, even at 0, so the fade is not cut
        // off.
        historyTabsContainer.setVisibility(visibility > 0 || historyTabsAnimator != null ? View.VISIBLE : View.GONE);
        historyTabsContainer.setAlpha(visibility);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) historyTabsContainer.getLayoutParams();
        // Height and overlap scale together: visibility 0.5 gives 26 dp height and a -3 dp bottom
        // margin.
        params.height = Math.round(dp(52) * visibility);
        params.bottomMargin = -Math.round(dp(6) * visibility);
        historyTabsContainer.setLayoutParams(params);
    }

    private void cancelHistoryTabsAnimation() {
        if (historyTabsAnimator == null) {
            return;
        }
        final ValueAnimator animator = historyTabsAnimator;
        historyTabsAnimator = null;
        animator.cancel();
    }

    private boolean shouldShowLearnCells() {
        // Learn cells appear only with no collectibles and a transaction list that has finished
        // loading with no entries.
        return !hasCollectibles && transactionsList != null && transactionsList.allTransactions.isEmpty() && !transactionsList.isLoading() && transactionsList.isEndReached();
    }

    private void updateHistory(boolean animated) {
        final boolean learnCells = shouldShowLearnCells();
        if (listView != null && showingLearnCells != learnCells) {
            showingLearnCells = learnCells;
            // All lists stop scrolling before the main adapter changes its row set, then it
            // returns to the top.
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
        // While learn cells are shown, the history pages are left untouched.
        if (learnCells) {
            return;
        }
        for (UniversalRecyclerView list : historyLists) {
            if (list != null) {
                updateHistoryPage(list, animated);
            }
        }
        if (historyLayout != null) {
            // Posted so the load checks see the updated page layouts.
            historyLayout.post(this::loadMoreTransactions);
            historyLayout.post(this::loadMoreNfts);
        }
    }

    private void updateHistoryPage(UniversalRecyclerView list, boolean animated) {
        // If the list could not scroll up before the update, it is pinned back to row 0 so rows
        // added above stay in view. A list scrolled down keeps its place.
        boolean atTop = list.canScrollVertically(-1);
        list.adapter.update(animated);
        list.invalidateItemDecorations();
        if (!atTop) {
            list.layoutManager.scrollToPositionWithOffset(0, 0);
        }
    }

    private void loadMoreTransactions() {
        final UniversalRecyclerView list = historyLists[0];
        // Loads the next page once the last visible row is within 3 of the end. With 20 items, row
        // 17 triggers it. Detached, busy or finished lists never load.
        if (list == null || !list.isAttachedToWindow() || transactionsList == null || transactionsList.isLoading() || transactionsList.isEndReached() || (list != null && list.layoutManager.findLastVisibleItemPosition() < list.adapter.getItemCount() - 3)) {
            return;
        }
        transactionsList.load();
    }

    private void loadMoreNfts() {
        final UniversalRecyclerView list = historyLists[1];
        // Runs only on the collectibles page and not after an error, so a failed request is not
        // retried on every scroll.
        if (tab != 1 || list == null || !list.isAttachedToWindow() || nftsList == null || nftsList.isLoading() || nftsList.isEndReached() || nftsList.getError() != null || (list != null && list.layoutManager.findLastVisibleItemPosition() < list.adapter.getItemCount() - 3)) {
            return;
        }
        nftsList.load();
    }

    private boolean hasAttachedHistoryPager() {
        // The pager counts as attached only while its layout sits inside the main list's last row.
        if (showingLearnCells || historyLayout == null || !historyLayout.isAttachedToWindow() || historyLayout.getParent() != listView.layoutManager.findViewByPosition(listView.adapter.getItemCount() - 1)) {
            return false;
        }
        return true;
    }
}
