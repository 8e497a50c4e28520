package org.telegram.ui.Wallet;

import static org.telegram.messenger.AndroidUtilities.dp;
import static org.telegram.messenger.AndroidUtilities.dpf2;
import static org.telegram.messenger.LocaleController.getString;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.HashSet;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.browser.Browser;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.ActionBarMenu;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.ActionBarMenuSubItem;
import org.telegram.ui.ActionBar.ActionBarPopupWindow;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.AnimatedTextView;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.DialogsActivityTopPanelLayout;
import org.telegram.ui.Components.FlickerLoadingView;
import org.telegram.ui.Components.IconBackgroundColors;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LinkSpanDrawable;
import org.telegram.ui.Components.LoadingSpan;
import org.telegram.ui.Components.ScaleStateListAnimator;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.ui.Components.ViewPagerFixed;
import org.telegram.ui.PasscodeActivity;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;
import org.telegram.ui.TON.TONIntroActivity;
import org.telegram.ui.TwoStepVerificationSetupActivity;

public class WalletActivity extends UniversalFragment implements NotificationCenter.NotificationCenterDelegate {

    private WalletHeaderSnapHelper headerSnapHelper;
    private ButtonWithCounterView addFundsButton;
    private ButtonWithCounterView sendButton;
    private LinearLayout buttonsContainer;
    private WalletCardComponent card;
    private LinearLayout balanceLayout;
    private AnimatedTextView balanceView;
    private AnimatedTextView usdBalanceView;
    private FrameLayout actionBarBalance;
    private View actionBarBalanceAnchor;
    private FrameLayout balanceOverlay;
    private View cardShadowView;
    private FrameLayout cardLayer;
    private DialogsActivityTopPanelLayout walletTopPanel;
    private FrameLayout walletTopPanelContainer;
    private FrameLayout waltButton;
    private TextView waltButtonText;
    private FrameLayout oldWalletsButton;
    private TextView oldWalletsButtonText;
    private FrameLayout gramEarningsButton;
    private TextView gramEarningsButtonText;
    private FrameLayout protectAccountButton;
    private FrameLayout protectAccountContainer;
    private LinkSpanDrawable.LinksTextView tosText;
    private View tosSpacer;
    private View scanItem;
    @Nullable
    private WalletGiftStickers giftStickers;

    private final Rect balanceCardBounds = new Rect();
    private final Matrix balanceDrawTransform = new Matrix();
    private boolean balanceInOverlay;
    private boolean balanceReturningToCard;
    private float balanceTransitionProgress;

    private ViewPagerFixed historyPager;
    private WalletSearchTabs historySearchTabs;
    private LinearLayout historyLayout;
    private int tab = 0;

    private GramWallet.TransactionsList transactionsList;
    private final UniversalRecyclerView[] historyLists = new UniversalRecyclerView[2];

    private boolean hasCollectibles;
    @Nullable
    private GramWallet.CollectiblesList nftsList;

    private float searchButtonsCollapse;

    private boolean pendingShowCollectibles;

    // index of the card's row in the list
    private int cardItemPosition;

    private float cardFloatTarget;
    private int maxCardHeight;

    private boolean termsVisible;

    /**
     * A single instance is kept so cancelRunOnUIThread can remove the exact pending hide.
     */
    private final Runnable hideCardFloat = () -> animateCardFloat(false);

    private HashSet<Runnable> updateRunnables = new HashSet<>();

    @Override
    public View createView(Context context) {
        // createView can run again for the same fragment, so the previous run's animations,
        // overscroll tracking and snap helper are torn down first. Otherwise they would keep
        // acting on the old list.
        cancelHistoryTabsAnimation();
        stopCardOverscrollTracking();
        if (headerSnapHelper != null) {
            headerSnapHelper.attachToRecyclerView(null);
        }
        // Views from the previous run are dropped before the rebuild. Callbacks that check these
        // fields for null then see no stale views.
        cardShadowView = null;
        walletTopPanel = null;
        walletTopPanelContainer = null;
        historyLayout = null;
        historyPager = null;
        historyLists[0] = null;
        historyLists[1] = null;

        // The collectibles tab exists only when the NFT list is loaded and not empty; without it
        // the page is forced back to tab 0. A pending request to show collectibles wins only when
        // that tab exists.
        hasCollectibles = nftsList != null && !nftsList.collectibles.isEmpty();
        if (!hasCollectibles) {
            tab = 0;
        } else if (pendingShowCollectibles) {
            tab = 1;
        }

        // The previous sticker layer is disposed before a new one is created, so at most one
        // instance stays live.
        if (giftStickers != null) {
            giftStickers.dispose();
        }
        giftStickers = null;

        final View rootView = super.createView(context);

        // The fragment root is nested inside a WalletNestedLayout so the card layer and the gift
        // stickers can be added as siblings drawn above the list.
        final WalletNestedLayout wrapperView = new WalletNestedLayout(context);
        wrapperView.addView(rootView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        fragmentView = wrapperView;

        ThemeBind.backgroundColor(actionBar, Theme.key_windowBackgroundGray, getResourceProvider());
        actionBar.setCastShadows(false);
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setClipChildren(false);
        actionBar.setClipToPadding(false);

        ActionBarMenu menu = actionBar.createMenu();
        scanItem = menu.addItem(2, R.drawable.scan_qr);
        scanItem.setOnClickListener(v -> WalletActivity.this.openWalletQrScanner());

        ActionBarMenuItem other = menu.addItem(1, R.drawable.ic_ab_other);

        other.setOnClickListener(v -> {
            GramWallet wallet = GramWallet.getInstance(currentAccount);

            ItemOptions i = ItemOptions.makeOptions(this, v, true);
            i.translate(0, -dp(48));
            i.setDimAlpha(0);

            i.setGravity(Gravity.RIGHT);
            ItemOptions ii = i.makeSwipeback();
            ii.add(R.drawable.ic_ab_back, getString(R.string.WalletBack), i::closeSwipeback);
            ii.addGap();

            ScrollView currencySelectorScrollView = new ScrollView(context);
            LinearLayout currencySelectorLayout;
            currencySelectorScrollView.addView(
                currencySelectorLayout = new LinearLayout(context) {{ setOrientation(LinearLayout.VERTICAL); }}
            );

            // Rebuilds the whole currency list from scratch on each call, so it can run again when
            // the rates arrive.
            Runnable renderCurrencies = () -> {
                currencySelectorLayout.removeAllViews();

                String currentCurrency = wallet.currencies.getCurrency();
                TL_wallet.currencyRates currencies = wallet.currencies.getCurrencies();
                // While rates are not loaded yet, three shimmer rows stand in for the list.
                if (currencies == null) {
                    for (int i1 = 0; i1 < 3; ++i1) {
                        FlickerLoadingView flickerLoadingView = new FlickerLoadingView(getContext(), getResourceProvider());
                        flickerLoadingView.setIsSingleCell(true);
                        flickerLoadingView.setViewType(31);
                        currencySelectorLayout.addView(flickerLoadingView, LayoutHelper.createLinear(200, LayoutHelper.WRAP_CONTENT));
                    }
                } else {
                    Utilities.Callback<TL_wallet.currencyRate> call = cur -> {
                        if (cur == null) {
                            return;
                        }
                        ActionBarMenuSubItem cv = new ActionBarMenuSubItem(getContext(), 2, false, false, resourceProvider);
                        cv.setPadding(dp(18), 0, dp(18), 0);
                        cv.setText(cur.currency);
                        cv.setSubtext(!TextUtils.isEmpty(cur.translatedTitle) ? cur.translatedTitle : cur.title);
                        boolean selected = TextUtils.equals(currentCurrency, cur.currency);
                        // The selected row keeps 42dp at the end of its subtext free for the check
                        // mark.
                        cv.subtextView.setPadding(0, 0, dp(selected ? 42 : 0), 0);
                        cv.setChecked(selected);
                        cv.setOnClickListener(vv -> {
                            wallet.currencies.setCurrency(cur.currency);
                            i.dismiss();
                        });
                        currencySelectorLayout.addView(cv, LayoutHelper.createLinear(200, LayoutHelper.WRAP_CONTENT));
                    };

                    ArrayList<TL_wallet.currencyRate> hints = wallet.currencies.getHintCurrencies();
                    // Hinted currencies come first, each code only once. For example, hints USD,
                    // EUR, USD show USD then EUR.
                    HashSet<String> hintcodes = new HashSet<>();
                    for (int i1 = 0; i1 < hints.size(); ++i1) {
                        TL_wallet.currencyRate r = hints.get(i1);
                        if (r != null && hintcodes.add(r.currency)) {
                            call.run(r);
                        }
                    }

                    // The gap separates hints from the full list and is added only when both are
                    // non-empty.
                    if (!hintcodes.isEmpty() && !currencies.rates.isEmpty()) {
                        currencySelectorLayout.addView(new ActionBarPopupWindow.GapView(getContext(), resourceProvider), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 8));
                    }

                    // The full list skips codes already shown as hints. For example, rates USD,
                    // GBP after hints USD, EUR add only GBP.
                    for (int i1 = 0; i1 < currencies.rates.size(); ++i1) {
                        TL_wallet.currencyRate r = currencies.rates.get(i1);
                        if (r != null && !hintcodes.contains(r.currency)) {
                            call.run(r);
                        }
                    }
                }
            };

            ii.addView(currencySelectorScrollView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 350));

            ActionBarMenuSubItem currency = i.add(R.drawable.wallet_globe, getString(R.string.WalletCurrency), () -> {
                renderCurrencies.run();
                i.openSwipeback(ii);
            }).getLast();
            CharSequence currencyTitle = wallet.currencies.getCurrencyTitle();
            if (TextUtils.isEmpty(currencyTitle)) {
                currency.setSubtext("USD");
                currencyTitle = new SpannableStringBuilder(getString(R.string.Loading)) {{
                    setSpan(new LoadingSpan(currency.subtextView, dp(75)), 0, length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }};
            }
            currency.setSubtext(currencyTitle);
            // done is true when rates were already present at open, so the updater below never
            // redraws then. Otherwise it redraws exactly once, on the first update after the rates
            // arrive.
            final boolean[] done = new boolean[] { wallet.currencies.getCurrencies() != null };

            final Runnable updateCurrencySelector = () -> {
                if (wallet.currencies.getCurrencies() == null || done[0]) {
                    return;
                }
                currency.setSubtext(wallet.currencies.getCurrencyTitle());
                renderCurrencies.run();
                done[0] = true;
            };
            // The updater lives only while this menu is open and is removed again on dismiss.
            updateRunnables.add(updateCurrencySelector);
            renderCurrencies.run();

            i.add(R.drawable.wallet_lock, getString(R.string.Passcode), () -> {
                i.dismiss();
                presentFragment(PasscodeActivity.determineOpenFragment());
            }).add(R.drawable.wallet_key, getString(R.string.WalletKeysAndBackup), () -> {
                i.dismiss();
                presentFragment(new WalletKeysBackupFragment());
            }).addIf(!wallet.tonConnect.sessions.isEmpty(), R.drawable.wallet_apps, getString(R.string.WalletConnectedApps), () -> {
                i.dismiss();
                presentFragment(new WalletTonConnectSessionsFragment());
            }).addGap().add(R.drawable.wallet_help, getString(R.string.WalletWhatIsWallet), () -> {
                i.dismiss();
                openWalletHowItWorksAlert(getContext(), getResourceProvider());
            });
            i.setOnDismiss(() -> updateRunnables.remove(updateCurrencySelector));
            i.show();
        });

        walletTopPanelContainer = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                // Height follows the panel's animated height plus the 4dp bottom padding, rounded
                // up. The list row then grows and shrinks smoothly with the panel instead of
                // jumping.
                setMeasuredDimension(getMeasuredWidth(), (int) Math.ceil(walletTopPanel.getAnimatedHeightWithPadding(dp(4))));
            }
        };
        walletTopPanelContainer.setClipToPadding(false);
        walletTopPanelContainer.setClipChildren(false);
        walletTopPanelContainer.setPadding(dp(16), 0, dp(16), dp(4));

        walletTopPanel = new DialogsActivityTopPanelLayout(context) {

            private final ShapeDrawable solidBackground = Theme.createRoundRectDrawable(dp(22), WalletActivity.this.getThemedColor(Theme.key_windowBackgroundWhite));

            @Override
            protected void dispatchDraw(Canvas canvas) {
                // The white rounded background is painted only while the panel has some height.
                // Its alpha follows the panel visibility, and the color is re-read on each draw so
                // theme changes apply.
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
        // Posted so the relayout is not requested from inside the panel's own animation or layout
        // pass. It is skipped once the container is detached.
        walletTopPanel.setOnAnimatedHeightChangedListener(() -> walletTopPanelContainer.post(() -> {
            if (walletTopPanelContainer.isAttachedToWindow()) {
                // When the list is already at the top, it is pinned to position 0 so a growing
                // panel keeps the header in view instead of pushing it up.
                if (!listView.canScrollVertically(-1)) {
                    listView.layoutManager.scrollToPositionWithOffset(0, 0);
                }
                walletTopPanelContainer.requestLayout();
            }
        }));

        waltButtonText = new TextView(context) {{
            setText(getString(R.string.WalletWaltFunds));
        }};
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

        tosText = new LinkSpanDrawable.LinksTextView(context);
        // The terms text starts hidden and transparent; its visibility is driven from the card
        // layer's pre-draw pass.
        termsVisible = false;
        tosText.setAlpha(0f);
        ThemeBind.textColor(tosText, Theme.key_windowBackgroundWhiteGrayText2, resourceProvider);
        tosText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        tosText.setGravity(Gravity.CENTER);
        tosText.setText(themedSingleLink(getString(R.string.WalletTermsOfService), Theme.key_chat_messageLinkIn, resourceProvider, () -> {
            Browser.openUrlInSystemBrowser(context, getString(R.string.TermsOfServiceUrl));
        }));
        tosText.setVisibility(View.INVISIBLE);
        // The terms text is overlaid only when the root is a FrameLayout; otherwise it is never
        // attached.
        if (rootView instanceof FrameLayout) {
            ((FrameLayout) rootView).addView(tosText, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 12, 0, 12, 24));
        }

        tosSpacer = new View(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                // The spacer reserves room in the list for the terms text, which is overlaid at
                // the bottom of the root. The text is measured at the width minus its 12dp side
                // margins, and 12dp plus the 24dp bottom margin are added. For example, 40dp of
                // text reserves 76dp.
                tosText.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - dp(24)), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                setMeasuredDimension(width, tosText.getMeasuredHeight() + dp(12 + 24));
            }
        };
        tosSpacer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        // protect-account notice
        protectAccountContainer = new FrameLayout(context);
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
        // The balance target area in the action bar leaves 64dp on the left and 96dp on the right.
        // The 1x1 anchor at its left center is the point the projected balance moves to.
        actionBar.addView(actionBarBalance, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 56f, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 64f, 0, 96f, 0f));
        actionBarBalanceAnchor = new View(context);
        actionBarBalance.addView(actionBarBalanceAnchor, LayoutHelper.createFrame(1, 1, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        // The projection state is reset because a previous run may have left the balance moved out
        // of the card.
        balanceInOverlay = false;
        balanceReturningToCard = false;
        balanceCardBounds.setEmpty();
        balanceDrawTransform.reset();

        // draws the card's balance projected into the action bar while it is moved out of the card
        balanceOverlay = new FrameLayout(context) {

            // The transform is recomputed before every frame while the balance is projected or
            // returning to the card. While returning, the overlay must also redraw, because it
            // paints a copy of the balance itself.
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
                // The listener is removed on detach so a detached overlay stops reacting to
                // frames.
                getViewTreeObserver().removeOnPreDrawListener(updateProjection);
                super.onDetachedFromWindow();
            }

            @Override
            protected void dispatchDraw(Canvas canvas) {
                super.dispatchDraw(canvas);
                // While returning, the card's balanceLayout is drawn here through the current
                // transform. It fades with the card and is not drawn at all when the card is
                // hidden or fully transparent.
                if (balanceReturningToCard) {
                    final float alpha = card.getVisibility() == View.VISIBLE ? card.getAlpha() : 0f;
                    if (!(alpha <= 0f)) {
                        // An alpha layer is used only for partial transparency; a full-alpha draw
                        // needs just a plain save.
                        final int saveCount = alpha < 1f ? canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), (int) (alpha * 255)) : canvas.save();
                        canvas.concat(balanceDrawTransform);
                        // drawChild positions the child at its own left and top. This translate
                        // cancels that offset, so the transform alone places the copy.
                        canvas.translate(-balanceLayout.getLeft(), -balanceLayout.getTop());
                        super.drawChild(canvas, balanceLayout, getDrawingTime());
                        canvas.restoreToCount(saveCount);
                    }
                }
            }

            @Override
            protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
                // When the balance has been moved into this overlay, it is drawn through the
                // projection transform; all other children draw normally.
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
                // The card is first measured with an unbounded height to get its natural size.
                final int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                super.onMeasure(widthMeasureSpec, unspecified);
                // scale the width down proportionally so the card fits into maxCardHeight
                if (WalletActivity.this.maxCardHeight > 0 && getMeasuredHeight() > WalletActivity.this.maxCardHeight) {
                    final int padH = getPaddingLeft() + getPaddingRight();
                    final int padV = getPaddingTop() + getPaddingBottom();
                    // Math.max(1, ...) prevents division by zero and Math.max(0, ...) keeps the
                    // scale non-negative.
                    final float scale = (float) Math.max(0, WalletActivity.this.maxCardHeight - padV) / Math.max(1, getMeasuredHeight() - padV);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(padH + (int) ((getMeasuredWidth() - padH) * scale), MeasureSpec.EXACTLY), unspecified);
                }
            }
        };
        card.setDiamondOnCard(true);
        card.setCardOnClickListener(v -> openWalletQRAlert(getContext(), currentAccount, getResourceProvider()));

        listView.addEdgeEffectListener(cardOverscrollListener);

        // reserves the card's height in the list
        cardShadowView = new View(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The list row is only a placeholder as tall as the card; the card itself is drawn
                // in cardLayer above the list.
                card.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), card.getMeasuredHeight());
            }
        };
        cardShadowView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        cardLayer = new FrameLayout(context) {

            private View lastCardItem;
            private float lastCardY;
            private int lastCardH;

            // Runs before every frame. The card row is found by position, and a missing row counts
            // as y 0 and height 0.
            private final ViewTreeObserver.OnPreDrawListener updateCardPosition = () -> {
                updateTermsVisibility();
                View cardItem = listView.layoutManager.findViewByPosition(cardItemPosition);
                float cardY = cardItem == null ? 0 : cardItem.getY();
                int cardH = cardItem == null ? 0 : cardItem.getHeight();
                // The balance is repositioned only when the row view, its y or its height changed
                // since the last frame.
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

            // After a layout pass the row may have moved without a scroll, so the balance position
            // is refreshed.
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

        balanceLayout = card.getBalanceLayout();
        balanceView = card.getBalanceView();
        usdBalanceView = card.getUsdBalanceView();
        card.setCardHolder(UserObject.getUserName(getUserConfig().getCurrentUser()).toUpperCase());

        searchButtonsCollapse = 0;
        buttonsContainer = new LinearLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                // The buttons row shrinks with the search collapse. For example, 60px at a
                // collapse of 0.25 measures 45px, and at 1 it measures 0.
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
        sendButton.setOnClickListener(v -> {
            GramWallet wallet = GramWallet.getInstance(currentAccount);
            // The loading state guards against repeated taps while the backup check is running.
            if (sendButton.isLoading()) return;
            sendButton.setLoading(true);
            wallet.makeSureSecretPhraseBackedUpLocally(false, false, err -> {
                sendButton.setLoading(false);
                // A missing local backup, matched case-insensitively, leads to re-importing the
                // key for this wallet's public key. Any other error shows a bulletin, and only a
                // null error proceeds to sending.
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

        transactionsList = GramWallet.getInstance(currentAccount).getTransactions();
        listView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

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
                // The card counts as shown while it is floated or while its list row is on screen.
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
                // Dragging the list closes the history search keyboard.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING && historySearchTabs != null) {
                    historySearchTabs.dismissKeyboard();
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // The snap helper is told only about real user drags that moved the list, not
                // flings or programmatic scrolls.
                if (dy != 0 && rv.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING && headerSnapHelper != null) {
                    headerSnapHelper.onUserScroll();
                }
                updateBalancePosition();
            }
        });

        listView.adapter.setApplyBackground(false);
        listView.adapter.update(false);

        headerSnapHelper = new WalletHeaderSnapHelper();
        headerSnapHelper.attachToRecyclerView(listView);

        // The list content is built before transactions start loading. The overlay attach and the
        // first balance placement are posted so they run after the first layout.
        update();
        transactionsList.load();
        actionBar.post(this::attachBalanceOverlay);
        listView.post(this::updateBalancePosition);
        return fragmentView;
    }
}
