package org.telegram.ui.Wallet;
import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.browser.Browser;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.tl.TL_toncenter;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.AnimatedTextView;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.ColoredImageSpan;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LinkSpanDrawable;
import org.telegram.ui.Components.ScaleStateListAnimator;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;

public class WalletActivity extends UniversalFragment implements NotificationCenter.NotificationCenterDelegate {
    private ColoredImageSpan balanceGramIconSpan;
    private BalanceLabelSpan balanceGramLabelSpan;

    /**
     * UpdateAppearance makes the text re-run updateDrawState on each draw. That lets one instance
     * be recolored through setColor without rebuilding the spannable.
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
     * t runs from 0, the white-on-card look, to 1, the normal themed look. The USD line ends at
     * 56% alpha: round(255 * .56) = 143. The label fades out as t grows; at t = 0.5 its alpha is
     * round(127.5) = 128.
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
        // The spans are recolored in place without changing the text, so a redraw is needed for
        // the new colors to appear.
        balanceView.invalidate();
    }

    /**
     * Reports its outcome through whenDone on the UI thread: null means a session URL was
     * obtained, and a non-empty string is an error code. Nothing is requested until the wallet
     * reports ready.
     */
    public static void openOnramp(int currentAccount, long amount, Utilities.Callback<String> whenDone) {
        final GramWallet wallet = GramWallet.getInstance(currentAccount);
        wallet.whenReady(() -> {
            final ConnectionsManager cm = ConnectionsManager.getInstance(currentAccount);
            cm.sendRequestTyped(new TL_toncenter.getOnrampProviders(), AndroidUtilities::runOnUIThread, (res, error) -> {
                // A missing error or error text collapses to "NULL_ERROR", so whenDone never
                // receives null on failure.
                if (res == null) {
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
                    // Picks the first provider in server order that supports base currencies and
                    // lists GRAM in either case. Later matches are ignored.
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
                // The session always asks for lowercase "gram", whichever case the provider
                // listed.
                session.crypto_currency = "gram";
                session.base_currency = wallet.currencies.getCurrency();
                session.provider = provider.id;
                cm.sendRequestTyped(session, AndroidUtilities::runOnUIThread, (sess, err) -> {
                    // An empty URL counts as failure, just like a missing session. This path does
                    // not show a bulletin, so the caller must surface the code.
                    if (sess == null || TextUtils.isEmpty(sess.url)) {
                        whenDone.run(err == null || err.text == null ? "NO_SESSION": err.text);
                        return;
                    }

                    // Success is reported before the browser opens. With no current fragment, the
                    // caller has already seen success but no URL is opened.
                    whenDone.run(null);
                    BaseFragment fragment = LaunchActivity.getSafeLastFragment();
                    if (fragment == null) return;
                    Browser.openUrl(fragment.getContext(), sess.url);
                });
            });
        });
    }

    /**
     * Shows nothing if the wallet is not ready or has no address. The alert always opens in
     * deposit mode.
     */
    public static void openWalletQRAlert(Context context, int account, Theme.ResourcesProvider resourcesProvider) {
        final GramWallet wallet = GramWallet.getInstance(account);
        if (!wallet.isReady()) return;
        final String address = wallet.getAddress();
        if (TextUtils.isEmpty(address)) return;
        openWalletQRAlert(context, account, address, true, null, resourcesProvider);
    }

    /**
     * deposit selects the buy-with-cash button and the info text. Otherwise the QR button is
     * relabelled, the info text is hidden, and the send button shows only when sendGramsRun is
     * non-null.
     */
    public static void openWalletQRAlert(Context context, int currentAccount, String address, boolean deposit, Runnable sendGramsRun, Theme.ResourcesProvider resourcesProvider) {
        BottomSheet.Builder builder = new BottomSheet.Builder(context, false, resourcesProvider, 0xff45b8f7);

        FrameLayout layout = new FrameLayout(context);
        layout.setBackground(new WalletSheetGradientDrawable());

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        // These margins are raw pixels, hence dp(). The bottom adds the navigation bar height
        // because the sheet draws under the bar (occupyNavigationBar below).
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
        if (deposit) {
            sendLabel.append("$");
            // The "$" is only a placeholder char; the image span draws over it.
            sendLabel.setSpan(new ColoredImageSpan(R.drawable.wallet_buy), 0, sendLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sendLabel.append(" ").append(LocaleController.getString(R.string.WalletBuyWithCashOrCrypto));
        } else {
            ColoredImageSpan star = new ColoredImageSpan(R.drawable.mini_gram_24);
            star.setSize(dp(20));
            // append returns the builder, so the span covers exactly the one-char "G" placeholder
            // present at that moment.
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
        // The sheet draws behind the navigation bar, so its own top and bottom padding are turned
        // off and the layout supplies the inset itself.
        sheet.occupyNavigationBar = true;
        sheet.setApplyTopPadding(false);
        sheet.setApplyBottomPadding(false);
        sheet.fixNavigationBar(0xff45b8f7);

        closeView.setOnClickListener(v -> sheet.dismiss());
        qrView.setOnCopyAddressListener(() -> AndroidUtilities.addToClipboard(address));

        sheet.show();
        // The navigation bar is given the same blue as the builder and fixNavigationBar, so it
        // blends with the sheet. It is set dark-icon-free and with contrast enforcement off.
        sheet.setOverlayNavBarColor(0xff45b8f7);
        AndroidUtilities.setNavigationBarColor(sheet, 0xff45b8f7, false);
        AndroidUtilities.setLightNavigationBar(sheet, false);
        if (sheet.getWindow() != null) {
            sheet.getWindow().setNavigationBarContrastEnforced(false);
        }

        sendButton.setOnClickListener(v -> {
            // Reached only when sendGramsRun was non-null, because the button is hidden otherwise.
            // The sheet is dismissed before the action runs.
            if (!deposit) {
                sheet.dismiss();
                sendGramsRun.run();
                return;
            }

            // The loading state blocks a second onramp request while one is in flight.
            if (sendButton.isLoading()) return;
            sendButton.setLoading(true);
            // The amount passed is always 0 here.
            openOnramp(currentAccount, 0L, (s) -> {
                sendButton.setLoading(false);
                // On error the sheet stays open and the code is shown in its own top bulletin
                // container. On success the sheet closes.
                if (!TextUtils.isEmpty(s)) {
                    BulletinFactory.of(sheet.topBulletinContainer, resourcesProvider).showForError(s);
                    return;
                }
                sheet.dismiss();
            });
        });
    }

    public static void openWalletHowItWorksAlert(Context context, Theme.ResourcesProvider resourcesProvider) {
        BottomSheet.Builder builder = new BottomSheet.Builder(context, false, resourcesProvider);
        // A one-element holder, so the button lambda can reach the sheet created after the layout
        // is built.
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
        // Negative top and bottom margins pull the diamond closer to the sheet edge and the title.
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
     * Returns the shown sheet so the caller can keep or dismiss it.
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

        // The rate sentence is used only for a positive, finite rate. Zero, negative, NaN or
        // infinite values fall back to the generic actions text.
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
        ColoredImageSpan sendInfo_attachment = new ColoredImageSpan(R.drawable.mini_attach, 2);
        sendInfo_attachment.setSize(dp(14));
        // The localized WalletFirstGramsSendInfo string must contain this surrogate-pair marker.
        // If it is missing, indexOf returns -1 and setSpan throws. The span covers both UTF-16
        // units, so the icon replaces the whole character.
        sendInfo.setSpan(sendInfo_attachment, sendInfo.toString().indexOf("\uD83D\uDCCE"), sendInfo.toString().indexOf("\uD83D\uDCCE") + "\uD83D\uDCCE".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sendInfo.setSpan(new ColoredImageSpan(R.drawable.wallet_intro_arrow, 2), sendInfo.toString().indexOf("\u2192"), sendInfo.toString().indexOf("\u2192") + "\u2192".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        learnSend.setPadding(0, dp(8), 0, dp(8));
        learnSend.set(R.drawable.wallet_intro_telegram, LocaleController.getString(R.string.WalletSend), sendInfo);
        // SRC_IN tints the icon with the themed blue while keeping the drawable's shape.
        ThemeBind.colorFilter(learnSend.icon, Theme.key_windowBackgroundWhiteBlueText, resourcesProvider, PorterDuff.Mode.SRC_IN);
        linearLayout.addView(learnSend, LayoutHelper.createLinear(-1, -2, 0, 0, 0, 0));

        LearnCell learnTrade = new LearnCell(context, resourcesProvider);
        learnTrade.setPadding(0, dp(8), 0, dp(8));
        learnTrade.set(R.drawable.wallet_intro_trade, LocaleController.getString(R.string.WalletTrade), LocaleController.getString(R.string.WalletFirstGramsTradeInfo));
        ThemeBind.colorFilter(learnTrade.icon, Theme.key_windowBackgroundWhiteBlueText, resourcesProvider, PorterDuff.Mode.SRC_IN);
        linearLayout.addView(learnTrade, LayoutHelper.createLinear(-1, -2, 0, 0, 0, 0));

        LearnCell learnStore = new LearnCell(context, resourcesProvider);
        SpannableStringBuilder storeInfo = new SpannableStringBuilder(LocaleController.getString(R.string.WalletFirstGramsStoreInfo));
        // Like the send text, WalletFirstGramsStoreInfo must contain both markers, or setSpan gets
        // a -1 start and throws.
        storeInfo.setSpan(new ColoredImageSpan(R.drawable.wallet_intro_chats, 2), storeInfo.toString().indexOf("\uD83D\uDCAC"), storeInfo.toString().indexOf("\uD83D\uDCAC") + "\uD83D\uDCAC".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        storeInfo.setSpan(new ColoredImageSpan(R.drawable.wallet_intro_options, 2), storeInfo.toString().indexOf("\u22EE"), storeInfo.toString().indexOf("\u22EE") + "\u22EE".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        for (int i = TextUtils.indexOf(storeInfo, "\u2192"); i >= 0; i = TextUtils.indexOf(storeInfo, "\u2192", i + 1)) {
            storeInfo.setSpan(new ColoredImageSpan(R.drawable.wallet_intro_arrow, 2), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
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

    private AnimatedTextView balanceView;
    private WalletCardComponent card;
    private AnimatedTextView usdBalanceView;

}
