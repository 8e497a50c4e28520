package org.telegram.ui.Wallet;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.UpdateAppearance;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.browser.Browser;
import org.telegram.tgnet.tl.TL_account;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.AnimatedTextView;
import org.telegram.ui.Components.ColoredImageSpan;
import org.telegram.ui.Components.DialogsActivityTopPanelLayout;
import org.telegram.ui.Components.ForegroundColorSpanThemable;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LinkSpanDrawable;
import org.telegram.ui.Components.LoadingSpan;
import org.telegram.ui.Components.ScaleStateListAnimator;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.Stars.StarsController;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;

public class WalletActivity extends UniversalFragment implements NotificationCenter.NotificationCenterDelegate {

    private String collectibleQuery = "";
    private CharSequence[] cachedLoading = new CharSequence[2];
    private HashSet<Runnable> updateRunnables = new HashSet<>();

    private LinkSpanDrawable.LinksTextView tosText;
    private View tosSpacer;
    private boolean termsVisible;
    private boolean showingLearnCells;

    private WalletCardComponent card;
    private int cardItemPosition;
    private View cardShadowView;
    private AnimatedTextView balanceView;
    private AnimatedTextView usdBalanceView;
    private float balanceTransitionProgress;
    private FrameLayout waltButton;
    private ButtonWithCounterView sendButton;
    private FrameLayout protectAccountContainer;
    private LinearLayout buttonsContainer;
    private LinearLayout historyLayout;
    private GramWallet.CollectiblesList nftsList;
    private GramWallet.TransactionsList transactionsList;
    private WalletGiftStickers giftStickers;
    private boolean hasPassword;
    private boolean loadedPassword;
    private DialogsActivityTopPanelLayout walletTopPanel;
    private FrameLayout walletTopPanelContainer;
    private FrameLayout oldWalletsButton;
    private TextView oldWalletsButtonText;
    private FrameLayout gramEarningsButton;
    private TextView gramEarningsButtonText;

    private Runnable cancelListen;

    // Cancels the previous fee estimate and starts emulating the draft transaction to show its fee
    static void runTransactionEmulation(Runnable[] currentCancel, TextView[] currentFeeTextView, int currentAccount, Theme.ResourcesProvider resourcesProvider, TL_wallet.walletTransaction draft, String[] currentComment, boolean[] currentAddBody, byte[] currentBody) {
        // Cancel any emulation still in flight first, so a slower, stale estimate can never
        // overwrite the fee of the newer draft. The one-element arrays are shared holders that the
        // caller reads and writes too.
        if (currentCancel[0] != null) {
            currentCancel[0].run();
        }
        Utilities.Callback2<TL_wallet.walletTransaction, String> callback = (emulation, error) -> {
            // The request has finished, so its cancel handle is dropped and a later call won't
            // cancel something already done.
            currentCancel[0] = null;

            // With no fee view, no result or a non-positive fee, the text already shown is left as
            // it is.
            if (currentFeeTextView[0] == null || emulation == null || emulation.fee <= 0) return;
            currentFeeTextView[0].setText(formatTransactionFee(currentAccount, emulation.fee, resourcesProvider));
        };
        GramWallet gramWallet = GramWallet.getInstance(currentAccount);
        currentCancel[0] = draft.nft != null ?
                gramWallet.emulateSendNFT(draft.peer.address, draft.nft, currentComment[0], callback) :
                gramWallet.emulateSend(draft.peer.address, draft.amount, currentComment[0], currentAddBody[0] ? currentBody : null, callback);
    }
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

    private static CharSequence formatTransactionAmount(long amount, boolean isIncome) {
        // The magnitude is formatted on its own, and the sign is prepended after. A positive
        // amount gets "+", a negative one an en dash, and zero gets no sign.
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
    public static CharSequence formatTransactionFee(int currentAccount, long fee, Theme.ResourcesProvider resourcesProvider) {
        // The "G" is only a placeholder character. The image span over index 0 draws the icon in
        // its place.
        SpannableStringBuilder sb = new SpannableStringBuilder("G ");
        ColoredImageSpan span = new ColoredImageSpan(R.drawable.wallet_gram_small, DynamicDrawableSpan.ALIGN_CENTER);
        span.recolorDrawable = false;
        span.setSize(AndroidUtilities.dp(16));
        sb.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The fee is in units of 10^-9. For example, 1500000 becomes 0.0015000, which is trimmed
        // to "0.0015". toPlainString keeps small fees out of exponent notation.
        sb.append(new BigDecimal(fee).movePointLeft(9).stripTrailingZeros().toPlainString());
        CharSequence usdFee = GramWallet.getInstance(currentAccount).formatCurrency(fee, true);
        if (!TextUtils.isEmpty(usdFee)) {
            int start = sb.length();
            // Two spaces, a tilde and a thin space put the converted amount after the gram value.
            // It is added only when a conversion is available.
            sb.append("  ~\u2009").append(usdFee);
            sb.setSpan(new ForegroundColorSpanThemable(Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    /**
     * The color can be changed after the span is attached. UpdateAppearance marks it as a span
     * that only affects drawing, so one instance can be recolored in place.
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
        public void updateDrawState(TextPaint textPaint) {
            textPaint.setColor(color);
        }
    }

    // Splits the address into groups of four characters, four groups per line
    public static CharSequence formatTransactionAddress(String address, Runnable whenCopied) {
        if (TextUtils.isEmpty(address)) {
            return LocaleController.getString(R.string.WalletUnknown);
        } else {
            SpannableStringBuilder s = new SpannableStringBuilder();
            // A separator goes before every fourth character. It is a newline at multiples of 16
            // and a space otherwise. For example, index 4 gets a space and index 16 starts a new
            // line, so a 48-character address takes three lines.
            for (int i = 0; i < address.length(); ++i) {
                if (i > 0 && i % 4 == 0) {
                    s.append(i % 16 == 0 ? '\n' : ' ');
                }
                s.append(address.charAt(i));
            }
            if (whenCopied != null) {
                // The whole text is one tap target, and it copies the raw address rather than the
                // grouped text built above.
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
     * Index 0 is the balance placeholder and index 1 the converted-balance placeholder. Each one
     * is built once and bound to its view.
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

    private void update() {
        final GramWallet gramWallet = GramWallet.getInstance(currentAccount);
        updateWalletTopPanel();

        // Sending stays disabled until the wallet is ready and reports that it can send.
        sendButton.setEnabled(gramWallet.isReady() && gramWallet.canSend());
        // Until the wallet is ready, both fields show loading placeholders. The balance,
        // collectibles and card address are not touched.
        if (!gramWallet.isReady()) {
            balanceView.setText(loading(0));
            usdBalanceView.setText(loading(1));
            return;
        }
        updateBalance(gramWallet.getBalance());

        // Collectibles load only once, and not while a load is running or after one has failed.
        // After a failure, loading waits for an explicit retry.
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
        // balanceView is null until the views exist. The extra update callbacks run only after the
        // main update.
        if (id == NotificationCenter.walletUpdate && balanceView != null) {
            update();
            for (Runnable r : updateRunnables) {
                r.run();
            }
        } else if (id == NotificationCenter.starBalanceUpdated) {
            updateWalletTopPanel();
        } else if (id == NotificationCenter.didSetOrRemoveTwoStepPassword) {
            // If the notification carries the new password state it is used directly. Otherwise it
            // is fetched again.
            if (args.length > 0 && args[0] instanceof TL_account.Password) {
                updatePasswordState((TL_account.Password) args[0]);
            } else {
                requestPassword();
            }
        } else if (id == NotificationCenter.walletTransactionsUpdate && args.length > 0 && args[0] == transactionsList) {
            if (listView != null && listView.adapter != null) {
                // An empty list that still has more pages triggers another load instead of showing
                // as empty.
                if (transactionsList.transactions.isEmpty() && !transactionsList.isEndReached()) {
                    transactionsList.load();
                }
                updateHistory(true);
            }
        }
    }

    private ColoredImageSpan balanceGramIconSpan;
    private CharSequence gramIcon;
    private BalanceLabelSpan balanceGramLabelSpan;

    /**
     * The icon and label spans are created once and reused, so the balance transition can recolor
     * the same span objects.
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
        // If no converted value is available yet, the loading placeholder stays in place of the
        // converted balance.
        if (TextUtils.isEmpty(usdBalance)) {
            usdBalanceView.setText(loading(1));
        } else {
            usdBalanceView.setText(usdBalance);
        }
        // The current transition colors are applied again, because the text was just replaced.
        updateBalanceTransitionColors(balanceTransitionProgress);
    }

    /**
     * This is single-line grouping for the card. "ABCDEFGH" becomes "ABCD EFGH". The capacity
     * allows for about one space per four characters.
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
     * Besides returning the row, this also adds it to walletTopPanel.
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
        // The right margin of 14 + 28 keeps the text clear of the arrow.
        row.addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT, 0, 0, 14 + 28, 0));

        ImageView arrow = new ImageView(context);
        arrow.setImageResource(R.drawable.attach_arrow_right);
        ThemeBind.colorFilter(arrow, Theme.key_windowBackgroundWhiteGrayText2, getResourceProvider(), PorterDuff.Mode.SRC_IN);
        row.addView(arrow, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        row.setOnClickListener(v -> onClick.run());

        // The text shares the row's pressed state, so tapping anywhere on the row runs the scale
        // animation on the text.
        textView.setDuplicateParentStateEnabled(true);
        ScaleStateListAnimator.apply(textView, .02f, 1.2f);

        walletTopPanel.addView(row, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        return row;
    }

    private CharSequence formatWalletNoticeBalance(long balance, int stringRes) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        int iconStart = sb.length();
        // The object replacement character holds the place for the icon span.
        sb.append('\uFFFC');
        ColoredImageSpan icon = new ColoredImageSpan(R.drawable.mini_gram_16);
        icon.recolorDrawable = false;
        sb.setSpan(icon, iconStart, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.append(" ");
        int amountStart = sb.length();
        sb.append(GramWallet.formatGrams(balance));
        sb.setSpan(new ForegroundColorSpanThemable(Theme.key_featuredStickers_addButton, getResourceProvider()), amountStart, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // stringRes must take exactly one argument, which is the icon plus the amount.
        return LocaleController.formatSpannable(stringRes, sb);
    }

    private void updateWalletTopPanel() {
        if (walletTopPanel == null) return;
        GramWallet gramWallet = GramWallet.getInstance(currentAccount);
        // Visibility changes animate only when the panel is already attached and laid out.
        // Otherwise they apply at once.
        final boolean wasVisible = walletTopPanel.isAttachedToWindow() && walletTopPanel.isLaidOut();

        walletTopPanel.setViewVisible(waltButton, gramWallet.hasWaltBalance(), wasVisible);

        long oldWalletsBalance = gramWallet.getBalanceOfPreviousWallets();
        // The notice appears only above 500,000,000 balance units. Its text is refreshed only
        // while it is shown.
        boolean showOldWalletsButton = oldWalletsBalance > 5_000_000_00L;
        if (showOldWalletsButton) {
            oldWalletsButtonText.setText(formatWalletNoticeBalance(oldWalletsBalance, R.string.WalletOldWalletsBalance));
        }
        walletTopPanel.setViewVisible(oldWalletsButton, showOldWalletsButton, wasVisible);

        long gramEarnings = StarsController.getTonInstance(currentAccount).getBalance().amount;
        // The same threshold is used as for old wallets.
        boolean showGramEarningsButton = gramEarnings > 5_000_000_00L;
        if (showGramEarningsButton) {
            gramEarningsButtonText.setText(formatWalletNoticeBalance(gramEarnings, R.string.WalletGramEarningsBalance));
        }
        walletTopPanel.setViewVisible(gramEarningsButton, showGramEarningsButton, wasVisible);
    }

    @Override
    protected void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        GramWallet gramWallet = GramWallet.getInstance(currentAccount);
        updateWalletTopPanel();
        items.add(UItem.asCustomShadow(walletTopPanelContainer));
        // cardItemPosition is recorded as the index of the card item added next.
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
                // The protection prompt needs three things: the password state has loaded, no
                // password is set, and the balance is above the same threshold as the notices.
                if (loadedPassword && !hasPassword && gramWallet.getBalance() > 5_000_000_00L) {
                    items.add(UItem.asCustom(protectAccountContainer));
                }
                items.add(UItem.asFullscreenCustom(historyLayout, 0, true));
            }
        }
        // Each rebuild hides the terms text and resets termsVisible, so it starts from invisible
        // before any later fade-in.
        if (tosText != null) {
            termsVisible = false;
            tosText.animate().cancel();
            tosText.setAlpha(0);
            tosText.setVisibility(View.INVISIBLE);
        }
    }

    private void requestPassword() {
        // The response is delivered on the UI thread. On an error nothing changes, so
        // loadedPassword stays false and the protection prompt stays hidden.
        getConnectionsManager().sendRequestTyped(new TL_account.getPassword(), AndroidUtilities::runOnUIThread, (res, err) -> {
            if (res != null) {
                updatePasswordState(res);
            }
        });
    }

    private void updatePasswordState(TL_account.Password password) {
        loadedPassword = true;
        hasPassword = password.has_password;
        if (listView != null && listView.adapter != null) {
            listView.adapter.update(true);
        }
    }

    private void fillCollectibles(ArrayList<UItem> items, UniversalAdapter adapter) {
        if (nftsList != null) {
            for (TL_wallet.nftItem nft : nftsList.collectibles) {
                // An empty query matches everything. Otherwise, names are lowercased with
                // Locale.ROOT before the contains check, so collectibleQuery must already be
                // lowercase. Unnamed items never match a non-empty query.
                if (collectibleQuery.isEmpty() || (nft.name != null && nft.name.toLowerCase(Locale.ROOT).contains(collectibleQuery))) {
                    if (nft.gift != null) {
                        items.add(WalletGiftCell.Factory.of(nft, giftStickers));
                    } else {
                        items.add(CollectibleCell.Factory.of(nft).setSpanCount(1));
                    }
                }
            }

            // "No result" appears only when nothing was added, a query is set, and loading has
            // reached the end. This keeps it from showing while more pages may still match.
            if (items.isEmpty() && !TextUtils.isEmpty(collectibleQuery) && !nftsList.isLoading() && nftsList.isEndReached()) {
                items.add(UItem.asGraySection(LocaleController.getString(R.string.NoResult)));
            }

            if (nftsList.isLoading()) {
                for (int i = 0; i < 3; i++) {
                    // Negative ids -1 to -3 keep the three placeholders distinct.
                    items.add(UItem.asFlicker(-1 - i, 35).setSpanCount(1));
                }
            } else if (nftsList.getError() != null) {
                items.add(UItem.asButton(-10001, LocaleController.getString(R.string.Retry)));
            }
        }
    }

    private void fillTransactions(ArrayList<UItem> items, UniversalAdapter adapter) {
        adapter.whiteSectionStart();
        final boolean hasTransactions = this.transactionsList != null && !this.transactionsList.allTransactions.isEmpty();
        if (hasTransactions) {
            for (int i = 0; i < this.transactionsList.allTransactions.size(); ++i) {
                items.add(TransactionCell.Factory.of(this.transactionsList.allTransactions.get(i), this.transactionsList.addressFormatter));
            }
        }
        // Placeholders are shown while loading or while more pages remain. They sit inside the
        // same white section as the transactions.
        if (this.transactionsList != null && (this.transactionsList.isLoading() || !this.transactionsList.hasEndReached())) {
            items.add(UItem.asFlicker(-1, 37));
            items.add(UItem.asFlicker(-2, 37));
            items.add(UItem.asFlicker(-3, 37));
        }
        adapter.whiteSectionEnd();
        if (hasTransactions) {
            // The note about hidden transactions appears only when there are transactions and a
            // positive minimum is configured.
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
            // This is posted so it runs after the action bar has been laid out.
            actionBar.post(this::attachBalanceOverlay);
        }
        // The wallet state is invalidated before update() reads it.
        GramWallet.getInstance(currentAccount).invalidateState();
        if (nftsList != null && GramWallet.getInstance(currentAccount).isReady()) {
            nftsList.invalidate();
        }
        update();
        if (listView != null) {
            updateHistory(true);
        }
    }

    @Override
    public boolean onFragmentCreate() {
        WalletCard2DMaterial.prewarm(ApplicationLoader.applicationContext);
        // Weak observers are registered. Each handler checks the account itself.
        getNotificationCenter().addWeakObserver(this, NotificationCenter.walletUpdate);
        getNotificationCenter().addWeakObserver(this, NotificationCenter.starBalanceUpdated);
        getNotificationCenter().addWeakObserver(this, NotificationCenter.walletTransactionsUpdate);
        getNotificationCenter().addWeakObserver(this, NotificationCenter.didSetOrRemoveTwoStepPassword);

        final GramWallet gramWallet = GramWallet.getInstance(currentAccount);
        nftsList = gramWallet.getCollectibles();
        nftsList.subscribe(onNftsChanged);
        // Any previous listener is cancelled first, so only one stays active for this screen.
        if (cancelListen != null) cancelListen.run();
        cancelListen = gramWallet.listen();

        requestPassword();

        return super.onFragmentCreate();
    }
}
