/*
 * Shows a bottom sheet for a bot's wallet request and answers the bot exactly once. open waits up
 * to ten seconds for the wallet to be ready, then show checks the wallet and the request JSON and
 * sends it to either the transaction sheet or the sign-data sheet. Each sheet keeps its state in a
 * Window, which blocks taps for the first 700 ms and blocks dismissal while a request is running.
 * The secret phrase is copied and closed after use, with the slow crypto work run on the global
 * queue. Every way out goes through Window.finish or Window.close, and the once wrapper adds a
 * second guard against a double reply.
 */
package org.telegram.ui.Wallet;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_update;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.IconBackgroundColors;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LoadingSpan;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;

/**
 * Bot-initiated TonConnect requests shown as a bottom sheet: a transaction or a
 * data signature.
 *
 * <p>The request runs through {@link GramWalletTonConnect#validateTransaction} /
 * {@code validateSignData} before anything is shown. The user reviews the transaction —
 * every message, the total, the network fee and the bot it came from — then signs with
 * the wallet's secret phrase.
 *
 * <p>State lives in one {@link Window} object: the tap guard, the in-flight flag
 * and the request's single reply move together, and every path out finishes it.
 */
public final class GramWalletWidget {

    /**
     * How the bot's request ended; exactly one of these is delivered per request.
     */
    public interface Delegate {
        /**
         * Carries a finished result to the bot, either a sent-transaction outcome with its message
         * hash or a sign-data outcome, each with a description of the user's wallet.
         */
        void sendOutcome(TLRPC.WidgetQueryType outcome);

        /** The user declined or dismissed the sheet. */
        void rejected();

        /** The request could not be served; a Bulletin has already said so. */
        void badRequest();

        /** Sending failed; a Bulletin has already said so. */
        void failed();
    }

    /** Time after the sheet opens during which taps are ignored. */
    private static final long TAP_GUARD_MS = 700;

    /**
     * Ceiling on the wait for the wallet to become ready; after it the bot gets
     * an answer instead of a spinner.
     */
    private static final long READY_WAIT_MS = 10_000;

    /** Requests parked until the wallet is ready or the wait times out. */
    private static final ArrayList<Runnable> waiting = new ArrayList<>();

    /**
     * Only static methods are used, so no instance is ever made.
     */
    private GramWalletWidget() {}

    /**
     * Shows the request once the wallet is ready; if it does not become ready in time
     * the bot is answered with a bad request.
     */
    public static void open(Context context, int account, TLRPC.User bot, JSONObject request, Theme.ResourcesProvider resourcesProvider, Delegate delegate) {
        // The ready callback and the timeout below can both reach the delegate, so the wrapper
        // makes sure only the first of them replies.
        final Delegate single = once(delegate);
        GramWallet wallet = GramWallet.getInstance(account);
        // Flag shared by the ready path and the timeout path: whichever runs first sets it, and
        // the other then does nothing.
        boolean[] done = {false};
        // One-element holder so the exact Runnable passed to whenReady can also be removed from
        // the waiting list inside the timeout lambda.
        Runnable[] proceed = new Runnable[1];
        proceed[0] = () -> {
            if (done[0]) return;
            done[0] = true;
            show(context, account, bot, request, resourcesProvider, single);
        };
        // If the wallet is already ready, the sheet opens at once with no list entry and no timer.
        if (wallet.isReady()) {
            proceed[0].run();
            return;
        }
        // The static list holds the pending Runnable, and the timeout below removes it. Example:
        // if the wallet is ready after 3 s, proceed shows the sheet; at 10 s the timer removes the
        // entry, sees done set and returns.
        waiting.add(proceed[0]);
        wallet.whenReady(proceed[0]);
        // Runs on the UI thread after READY_WAIT_MS. If proceed has not run by then, the bot gets
        // badRequest instead of waiting on a sheet that never opens.
        AndroidUtilities.runOnUIThread(() -> {
            waiting.remove(proceed[0]);
            if (done[0]) return;
            done[0] = true;
            BulletinFactory.showError(LocaleController.getString(R.string.WalletWidgetNoWallet));
            single.badRequest();
        }, READY_WAIT_MS);

    }

    /**
     * Being ready is not enough; the sheet also needs an address, a public key and a TonConnect
     * engine. These values are read once here and passed down as the request's reference wallet.
     */
    private static void show(Context context, int account, TLRPC.User bot, JSONObject data, Theme.ResourcesProvider resourcesProvider, Delegate delegate) {
        final GramWallet wallet = GramWallet.getInstance(account);
        final String address = wallet.getAddress();
        final byte[] publicKey = wallet.getPublicKey();
        // If any of the three is missing, the bot gets badRequest and no sheet is built.
        if (address == null || publicKey == null || wallet.tonConnectEngine() == null) {
            BulletinFactory.showError(LocaleController.getString(R.string.WalletWidgetNoWallet));
            delegate.badRequest();
            return;
        }
        // Server time, not the device clock, is used so validUntil is compared against the same
        // time the server uses.
        final int now = ConnectionsManager.getInstance(account).getCurrentTime();
        try {
            // optString returns an empty string when the key is missing, so any method other than
            // "signData", including none, is handled as a transaction.
            final String method = data.optString("method");
            if ("signData".equals(method)) {
                JSONObject payload = data.getJSONObject("payload");
                GramWalletTonConnect.validateSignData(payload, address);
                // The key is cloned so the later sameWallet check compares against the key
                // captured here, not against a shared array.
                showSignData(context, account, bot, payload, address, publicKey.clone(), resourcesProvider, delegate);
            } else {
                // getJSONObject throws when the key is missing or not an object. That, and any
                // exception from validation, ends in the catch below as badRequest.
                JSONObject transaction = data.getJSONObject("transaction");
                GramWalletTonConnect.validateTransaction(transaction, address, now);
                showTransaction(context, account, bot, new GramWalletTonConnect.Transaction(transaction), address, publicKey.clone(), resourcesProvider, delegate);
            }
        } catch (Exception e) {
            // Any parse or validation failure shows an error and answers badRequest; no sheet is
            // shown.
            BulletinFactory.showError(GramWalletTonConnect.exception("widget call", e));
            delegate.badRequest();
        }
    }

    // region transaction

    private static void showTransaction(Context context, int account, TLRPC.User bot, GramWalletTonConnect.Transaction transaction, String address, byte[] publicKey, Theme.ResourcesProvider resourcesProvider, Delegate delegate) {
        // Builds the transaction sheet, starts a fee simulation and wires the buttons. Confirm
        // either sends the transfer or opens top-up, depending on the simulation result.
        final GramWallet wallet = GramWallet.getInstance(account);

        NavBottomSheet sheet = new NavBottomSheet(context, resourcesProvider);
        sheet.setBackgroundOverride(Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider));

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);

        addBotHeader(context, content, bot, LocaleController.formatSpannable(R.string.WalletAppRequestsTransfer, UserObject.getUserName(bot)), resourcesProvider);

        // The card shows only the first message's recipient, while the balance lines show the
        // total of all messages.
        WalletCardComponent card = new WalletCardComponent(context, false, R.drawable.wallet_card_info, 24);
        card.getCardHolderView().setMaxLines(2);
        card.getCardHolderView().setSingleLine(false);
        card.setCardHolder(WalletImportFragment.formatAddressTwoLines(transaction.messages.get(0).address));
        card.getBalanceView().setText(GramWalletTonConnect.formatCardDebit(transaction.total));
        card.getUsdBalanceView().setText(wallet.formatCurrency(transaction.total));
        content.addView(card, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout actions = GramWalletTonConnect.transactionBlock(context, LocaleController.getString(R.string.WalletActions), resourcesProvider);
        // One row per message. A message with a payload and no comment is labelled a contract
        // call; anything else is labelled a transfer.
        for (GramWalletTonConnect.Transaction.Message message : transaction.messages) {
            actions.addView(GramWalletTonConnect.block(
                    context,
                    IconBackgroundColors.BLUE,
                    R.drawable.mini_gram_24,
                    LocaleController.getString(message.payload != null && message.comment == null ? R.string.WalletContractCall : R.string.WalletTransfer),
                    LocaleController.formatSpannable(R.string.WalletTransferTo, GramWalletTonConnect.shortAddress(message.address)),
                    GramWalletTonConnect.actionPrice(-message.amount),
                    message.comment,
                    resourcesProvider
            ), LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Caps the list at 240 dp so a request with many messages scrolls instead of pushing the
        // footer off screen.
        ScrollView actionsScroll = limited(context, 240);
        actionsScroll.addView(actions);

        content.addView(actionsScroll, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 12, 6, 12, 0));

        NavBottomSheet.Page page = new NavBottomSheet.Page(context);
        page.getContent().addView(content, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        sheet.addPage(page);

        LinearLayout footer = new LinearLayout(context);
        footer.setOrientation(LinearLayout.VERTICAL);

        // Starts empty; simulate fills it with a loading span and then the fee or a failure text.
        final TextView fee = GramWalletTonConnect.requestText(context, null, 14, resourcesProvider);
        ThemeBind.textColor(fee, Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider);
        footer.addView(fee, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 20, 16, 20, 16));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setPadding(dp(16), 0, dp(16), dp(16));
        ButtonWithCounterView decline = new ButtonWithCounterView(context, resourcesProvider).setRound().setNeutral();
        decline.setText(LocaleController.getString(R.string.WalletDecline));
        buttons.addView(decline, LayoutHelper.createLinear(0, 44, 1f, 0, 0, 6, 0));
        ButtonWithCounterView confirm = new ButtonWithCounterView(context, resourcesProvider).setRound();
        confirm.setText(LocaleController.getString(R.string.WalletConfirm));
        buttons.addView(confirm, LayoutHelper.createLinear(0, 44, 1f, 6, 0, 0, 0));
        footer.addView(buttons);
        sheet.setFixedFooter(footer);

        // One Window per sheet; its opened time starts the tap guard.
        Window window = new Window(sheet, delegate);

        // 0 = simulating, 1 = enough, 2 = short, 3 = emulation failure.
        final int[] fundedState = {0};
        // One-element holders let refresh and simulate refer to each other and be reused by the
        // balance observer and the guard callback.
        Runnable[] refresh = {null};
        Runnable[] simulate = {null};
        // Confirm is enabled only in state 1 (send) or state 2 (top-up), after the guard and while
        // not busy. States 0 and 3 leave only Decline usable. Example: at 300 ms in state 1 both
        // buttons stay disabled, and the guard callback enables them at 700 ms.
        refresh[0] = () -> {
            boolean guarded = window.guarded();
            confirm.setText(LocaleController.getString(fundedState[0] == 2 ? R.string.WalletTopUp : R.string.WalletConfirm));
            confirm.setEnabled(!guarded && !window.busy && (fundedState[0] == 1 || fundedState[0] == 2));
            decline.setEnabled(!guarded && !window.busy);
        };
        // Does nothing once the sheet is closed or a send is running, so a late re-simulation
        // never overwrites the state used by an in-flight confirm.
        simulate[0] = () -> {
            if (window.closed || window.busy) return;
            fundedState[0] = 0;
            SpannableStringBuilder loading = new SpannableStringBuilder(" ");
            // A one-character span drawn as an 80 dp loading bar stands in for the fee amount
            // until the preview comes back.
            loading.setSpan(new LoadingSpan(fee, dp(80)), 0, loading.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            fee.setText(LocaleController.formatSpannable(R.string.WalletFeeAmount, loading));
            refresh[0].run();
            WalletEngine2 engine = wallet.tonConnectEngine();
            // Without an engine, the state goes straight to failure (3), which keeps Confirm
            // disabled.
            if (engine == null) {
                fundedState[0] = 3;
                fee.setText(LocaleController.getString(R.string.WalletTransactionSimulationFailed));
                refresh[0].run();
                return;
            }
            // The callback checks closed and busy again, because the sheet may have been dismissed
            // or confirmed while the preview ran.
            engine.previewTonConnect(transaction, (preview, error) -> {
                if (window.closed || window.busy) return;
                // The preview counts as success only if the trace succeeded and is complete; the
                // fee is then shown, with a currency value only when formatCurrency returns one.
                if (preview != null && preview.traceSucceeded && !preview.traceIncomplete) {
                    fundedState[0] = 1;
                    CharSequence gram = GramWallet.formatGramCapital(preview.fee, true);
                    CharSequence usd = wallet.formatCurrency(preview.fee, true);
                    fee.setText(TextUtils.isEmpty(usd)
                            ? LocaleController.formatSpannable(R.string.WalletFeeAmount, gram)
                            : LocaleController.formatSpannable(R.string.WalletFeeAmountWithCurrency, gram, usd)
                    );
                } else if (wallet.getBalance() < transaction.total) {
                    fundedState[0] = 2;
                    fee.setText(LocaleController.getString(R.string.WalletNotEnoughGram));
                } else {
                    fundedState[0] = 3;
                    fee.setText(LocaleController.getString(R.string.WalletTransactionSimulationFailed));
                    if (error != null) GramWalletTonConnect.log("widget preview", error);
                }
                refresh[0].run();
            });
        };

        // When the wallet is short and a wallet update shows the balance now covers the total, the
        // simulation runs again, so after a top-up Confirm becomes a real send.
        NotificationCenter.NotificationCenterDelegate observer = (id, account2, args) -> {
            if (fundedState[0] == 2 && wallet.getBalance() >= transaction.total) simulate[0].run();
        };
        NotificationCenter.getInstance(account).addObserver(observer, NotificationCenter.walletUpdate);
        // Unregisters the observer on close so a dismissed sheet stops reacting to wallet updates.
        window.onClose = () -> NotificationCenter.getInstance(account).removeObserver(observer, NotificationCenter.walletUpdate);
        // The first refresh runs inside the guard and leaves the buttons disabled; this re-runs it
        // once the guard has passed.
        window.onGuardPassed = refresh[0];

        // Taps during the guard or while sending are ignored; otherwise the bot gets rejected and
        // the sheet closes.
        decline.setOnClickListener(v -> {
            if (window.guarded() || window.busy) return;
            window.finish(Delegate::rejected);
        });
        confirm.setOnClickListener(v -> {
            if (window.guarded() || window.busy) return;
            // In the short state Confirm opens the top-up QR and leaves the sheet open, so the
            // observer can re-simulate once funds arrive.
            if (fundedState[0] == 2) {
                WalletActivity.openWalletQRAlert(context, account, resourcesProvider);
            } else if (fundedState[0] == 1) {
                ConnectionsManager connection = ConnectionsManager.getInstance(account);
                // validUntil is checked again at tap time because the user may have kept the sheet
                // open past it; 0 means the request has no expiry.
                if (transaction.validUntil != 0 && transaction.validUntil <= connection.getCurrentTime()) {
                    BulletinFactory.showError(LocaleController.getString(R.string.WalletWidgetRequestExpired));
                    window.finish(Delegate::badRequest);
                    return;
                }
                // busy disables both buttons, blocks dismissal through canDismiss and stops
                // simulate from running.
                window.busy = true;
                confirm.setLoading(true);
                refresh[0].run();
                // Returns the sheet to its ready state after a failure. A null error, such as when
                // no phrase came back without an error, changes the buttons but shows no bulletin.
                Utilities.Callback<String> failed = error -> {
                    window.busy = false;
                    confirm.setLoading(false);
                    if (error != null) BulletinFactory.showError(error, sheet.topBulletinContainer, resourcesProvider);
                    refresh[0].run();
                };
                wallet.getSecretPhrase(true, false, (phrase, error) -> {
                    // If the sheet closed while the phrase was being fetched, nothing more is
                    // done.
                    if (window.closed) return;
                    if (phrase == null || error != null) {
                        failed.run(error);
                        return;
                    }
                    // The wallet may have changed while the sheet was open. Signing with a
                    // different address or key than the one validated would not match the request,
                    // so the bot gets badRequest.
                    if (!sameWallet(wallet, address, publicKey)) {
                        BulletinFactory.showError(LocaleController.getString(R.string.WalletWidgetNoWallet));
                        window.finish(Delegate::badRequest);
                        return;
                    }
                    WalletEngine2 engine = wallet.tonConnectEngine();
                    if (engine == null) {
                        failed.run(LocaleController.getString(R.string.WalletWidgetNoWallet));
                        return;
                    }
                    // Works on a copy of the phrase, which the finally block below closes once
                    // prepareTonConnectTransfer returns.
                    GramWallet.SecretPhrase secret = phrase.copy();
                    // The state init is built on the global queue; the transfer is then prepared
                    // back on the UI thread.
                    Utilities.globalQueue.postRunnable(() -> {
                        byte[] stateInit = stateInit(secret, address, publicKey);
                        AndroidUtilities.runOnUIThread(() -> {
                            try {
                                if (window.closed) return;
                                // The request id is "widget:", the bot id, a colon and a random
                                // long, so repeated requests from one bot get different ids.
                                engine.prepareTonConnectTransfer(secret, transaction, "widget:" + bot.id + ':' + Utilities.random.nextLong(), (send, failure) ->
                                        GramWalletWidget.send(account, wallet, sheet, window, send, failure, address, publicKey, stateInit, resourcesProvider)
                                );
                            } finally {
                                secret.close();
                            }
                        });
                    });
                });
            }
        });

        showGuarded(sheet, window);
        simulate[0].run();
    }

    private static void send(int account, GramWallet wallet, BottomSheet sheet, Window window, TL_wallet.sendTransfer tlAction, String failure, String address, byte[] publicKey, byte[] stateInit, Theme.ResourcesProvider resourcesProvider) {
        // Returns early only when the sheet is closed and nothing is in flight; a busy window
        // still delivers its result.
        if (window.closed && !window.busy) return;
        // A null action means preparation failed; the bot gets badRequest with the given failure
        // text, or the generic simulation failure text.
        if (tlAction == null) {
            BulletinFactory.showError(failure != null ? failure : LocaleController.getString(R.string.WalletTransactionSimulationFailed));
            window.finish(Delegate::badRequest);
            return;
        }
        // The reply is handled on the UI thread, where Window state and bulletins are touched.
        ConnectionsManager.getInstance(account).sendRequestTyped(tlAction, AndroidUtilities::runOnUIThread, (response, error) -> {
            TL_update.TL_updateSentWalletTransaction update = null;
            // The sent-transaction update may sit in the single update or in the update list; when
            // several match, the last one found is used.
            if (response != null) {
                if (response.update instanceof TL_update.TL_updateSentWalletTransaction) update = (TL_update.TL_updateSentWalletTransaction) response.update;
                for (TLRPC.Update nested : response.updates) {
                    if (nested instanceof TL_update.TL_updateSentWalletTransaction) update = (TL_update.TL_updateSentWalletTransaction) nested;
                }
                // The full response is still passed to the messages controller on the stage queue
                // so its other updates are applied.
                Utilities.stageQueue.postRunnable(() -> MessagesController.getInstance(account).processUpdates(response, false));
            }
            // A key-mismatch error marks the local wallet state invalid before the failure is
            // reported.
            if (error != null && "WALLET_KEY_MISMATCH".equals(error.text)) wallet.invalidateState();
            // Success requires an update with a non-empty msg_hash. Without one, a 400 error is
            // treated as a bad request and anything else, including no error, as a send failure.
            if (update == null || TextUtils.isEmpty(update.msg_hash)) {
                BulletinFactory.showError(GramWalletTonConnect.rpc("widget sendTransfer", error));
                window.finish(error != null && error.code == 400 ? Delegate::badRequest : Delegate::failed);
                return;
            }
            TLRPC.TL_widgetQueryTypeSentTransaction outcome = new TLRPC.TL_widgetQueryTypeSentTransaction();
            // Built with the reference address and key, not by re-reading the wallet, so it
            // describes the wallet that signed.
            outcome.wallet = userWallet(wallet, address, publicKey, stateInit);
            // The bot gets a hash derived from the request itself when one can be computed, and
            // otherwise the server's msg_hash.
            outcome.msg_hash = botMessageHash(tlAction, update.msg_hash);
            window.finish(delegate -> delegate.sendOutcome(outcome));
        });
    }

    // endregion

    // region sign data

    private static void showSignData(Context context, int account, TLRPC.User bot, JSONObject payload, String address, byte[] publicKey, Theme.ResourcesProvider resourcesProvider, Delegate delegate) {
        // Builds the sign-data sheet. Text payloads show the text itself, while any other type
        // shows only a warning.
        final GramWallet wallet = GramWallet.getInstance(account);
        // Only the exact type "text" counts as text; a missing or other type is shown as binary
        // data.
        final boolean text = "text".equals(payload.optString("type"));

        NavBottomSheet sheet = new NavBottomSheet(context, resourcesProvider);
        sheet.setBackgroundOverride(Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider));

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        addBotHeader(context, content, bot, LocaleController.formatSpannable(R.string.WalletAppRequestsSignature, UserObject.getUserName(bot)), resourcesProvider);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(16), dp(20), dp(16));
        ThemeBind.fillBackground(box, Theme.createRoundRectDrawable(dp(16), Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider)), ThemeBind.of(Theme.key_windowBackgroundWhite), resourcesProvider);

        // Binary data gets a red header and a bottom margin of 4 instead of 12 above the warning
        // body.
        TextView header = GramWalletTonConnect.requestText(context, LocaleController.getString(text ? R.string.WalletSigningData : R.string.WalletBinaryData), 14, resourcesProvider);
        header.setGravity(Gravity.LEFT);
        header.setTypeface(AndroidUtilities.bold());
        ThemeBind.textColor(header, text ? Theme.key_windowBackgroundWhiteBlueHeader : Theme.key_text_RedBold, resourcesProvider);
        box.addView(header, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, text ? 12 : 4));

        // Text is shown at 14 sp in monospace so the exact characters can be reviewed; binary
        // shows a 16 sp warning instead of its content.
        TextView body = GramWalletTonConnect.requestText(context,
                text ? payload.optString("text") : LocaleController.getString(R.string.WalletBinaryDataWarning),
                text ? 14 : 16,
                resourcesProvider
        );
        body.setGravity(Gravity.LEFT);
        if (text) body.setTypeface(Typeface.MONOSPACE);
        box.addView(body, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Caps the data box at 320 dp so long text scrolls inside the sheet.
        ScrollView boxScroll = limited(context, 320);
        boxScroll.addView(box);
        content.addView(boxScroll, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 12, 4, 12, 0));

        NavBottomSheet.Page page = new NavBottomSheet.Page(context);
        page.getContent().addView(content, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        sheet.addPage(page);

        LinearLayout footer = new LinearLayout(context);
        footer.setOrientation(LinearLayout.VERTICAL);
        // The review notice is added only for text payloads.
        if (text) {
            TextView notice = GramWalletTonConnect.requestText(context, LocaleController.getString(R.string.WalletReviewSigningData), 14, resourcesProvider);
            notice.setGravity(Gravity.LEFT);
            ThemeBind.textColor(notice, Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider);
            footer.addView(notice, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 36, 12, 36, 0));
        }
        LinearLayout buttons = new LinearLayout(context);
        buttons.setPadding(dp(16), dp(16), dp(16), dp(16));
        ButtonWithCounterView cancel = new ButtonWithCounterView(context, resourcesProvider).setRound().setNeutral();
        cancel.setText(LocaleController.getString(R.string.Cancel));
        ButtonWithCounterView sign = new ButtonWithCounterView(context, resourcesProvider).setRound();
        sign.setText(LocaleController.getString(R.string.WalletSign));
        buttons.addView(cancel, LayoutHelper.createLinear(0, 44, 1f, 0, 0, 6, 0));
        buttons.addView(sign, LayoutHelper.createLinear(0, 44, 1f, 6, 0, 0, 0));
        footer.addView(buttons);
        sheet.setFixedFooter(footer);

        Window window = new Window(sheet, delegate);
        // The single-element array matches the transaction sheet; both buttons follow the guard
        // and the busy flag only.
        Runnable[] refresh = {() -> {
            boolean guarded = window.guarded();
            sign.setEnabled(!guarded && !window.busy);
            cancel.setEnabled(!guarded && !window.busy);
        }};
        window.onGuardPassed = refresh[0];

        cancel.setOnClickListener(v -> {
            if (window.guarded() || window.busy) return;
            window.finish(Delegate::rejected);
        });
        // Starts signing: marks busy, shows the spinner and asks for the secret phrase.
        sign.setOnClickListener(v -> {
            if (window.guarded() || window.busy) return;
            window.busy = true;
            sign.setLoading(true);
            refresh[0].run();
            wallet.getSecretPhrase(true, false, (phrase, error) -> {
                if (window.closed) return;
                // Resets busy and the spinner so the user can try again; a bulletin appears only
                // when there is an error text.
                if (phrase == null || error != null) {
                    window.busy = false;
                    sign.setLoading(false);
                    if (error != null) BulletinFactory.showError(error, sheet.topBulletinContainer, resourcesProvider);
                    refresh[0].run();
                    return;
                }
                // As with transactions, a wallet that changed since the sheet opened means the bot
                // gets badRequest.
                if (!sameWallet(wallet, address, publicKey)) {
                    BulletinFactory.showError(LocaleController.getString(R.string.WalletWidgetNoWallet));
                    window.finish(Delegate::badRequest);
                    return;
                }
                GramWallet.SecretPhrase secret = phrase.copy();
                // Time and the "bot" + id string are captured on the UI thread before the
                // background work and passed to signData.
                final int time = ConnectionsManager.getInstance(account).getCurrentTime();
                final String domain = "bot" + bot.id;
                // Signing and building the state init run on the global queue, and the phrase copy
                // is closed in finally whether they succeed or not.
                Utilities.globalQueue.postRunnable(() -> {
                    JSONObject result = null;
                    String failure = null;
                    byte[] stateInit = null;
                    try {
                        // Each call gets a fresh random session from signingSession, as does the
                        // stateInit call below.
                        result = WalletEngine2.signData(secret, signingSession(), address, publicKey, payload, domain, time);
                        stateInit = stateInit(secret, address, publicKey);
                    } catch (Exception e) {
                        failure = GramWalletTonConnect.exception("widget sign data", e);
                    } finally {
                        secret.close();
                    }
                    // Effectively-final copies so the UI-thread lambda can capture the results.
                    String errorString = failure;
                    byte[] stateInitCopy = stateInit;
                    final JSONObject signed = result;
                    AndroidUtilities.runOnUIThread(() -> {
                        // No signed result means signing threw, so the bot gets badRequest with
                        // the exception text.
                        if (signed == null) {
                            BulletinFactory.showError(errorString);
                            window.finish(Delegate::badRequest);
                            return;
                        }
                        TLRPC.TL_widgetQueryTypeSignData data = new TLRPC.TL_widgetQueryTypeSignData();
                        // If the state init could not be built it is null, and userWallet then
                        // leaves out both the key and the state init.
                        data.wallet = userWallet(wallet, address, publicKey, stateInitCopy);
                        data.sign_data = new TLRPC.TL_dataJSON();
                        data.sign_data.data = signed.toString();
                        // finish passes the outcome only if nothing has answered the bot yet; if
                        // the sheet already closed, close has sent the decline.
                        window.finish(delegate2 -> delegate2.sendOutcome(data));
                    });
                });
            });
        });

        showGuarded(sheet, window);
        refresh[0].run();
    }

    // endregion

    // region wallet

    /**
     * A throwaway session for signing: a random 32-byte client id, hex-encoded and
     * lowercased, and a random 32-byte nonce.
     */
    private static TL_wallet.tonConnectSession signingSession() {
        // Fresh on every call. The client id is 32 random bytes as 64 lowercase hex characters,
        // with Locale.ROOT so the case change does not depend on the device locale.
        TL_wallet.tonConnectSession session = new TL_wallet.tonConnectSession();
        byte[] key = new byte[32];
        Utilities.random.nextBytes(key);
        session.dapp_client_id = Utilities.bytesToHex(key).toLowerCase(Locale.ROOT);

        // A separate 32-byte random nonce, unrelated to the client id.
        session.nonce = new byte[32];
        Utilities.random.nextBytes(session.nonce);
        return session;
    }

    /**
     * Describes the wallet for the bot: the address and current balance always, and the public key
     * and state init only when both are present.
     */
    private static TLRPC.TL_userWallet userWallet(GramWallet wallet, String address, byte[] publicKey, byte[] stateInit) {
        TLRPC.TL_userWallet self = new TLRPC.TL_userWallet();
        self.address = address;
        // The balance is read when the reply is built, so it reflects the wallet at that moment.
        self.balance = wallet.getBalance();
        if (publicKey != null && stateInit != null) {
            self.public_key = publicKey;
            self.state_init = stateInit;
        }
        return self;
    }

    /**
     * Asks the crypto helper for the account section only and decodes its Base64 walletStateInit.
     * Any failure, including a missing key, is logged and gives null.
     */
    private static byte[] stateInit(GramWallet.SecretPhrase secret, String address, byte[] publicKey) {
        try {
            JSONObject accounts = new JSONObject().put("account", true);
            JSONObject context = WalletEngine2.tonConnectCrypto(secret, signingSession(), address, publicKey, accounts);

            return Base64.decode(context.getJSONObject("account").getString("walletStateInit"), Base64.NO_WRAP);
        } catch (Exception e) {
            FileLog.e(e);
        }
        return null;
    }

    /**
     * Compares the captured address and key with the wallet's current ones. Arrays.equals treats
     * two null arrays as equal and one null array as different.
     */
    private static boolean sameWallet(GramWallet wallet, String address, byte[] publicKey) {
        return Objects.equals(address, wallet.getAddress()) && Arrays.equals(publicKey, wallet.getPublicKey());
    }

    /**
     * Uses the normalized value computed from the request's data_normal, as hex turned into Base64
     * without line breaks; when that yields null, the server-provided hash is passed through.
     */
    private static String botMessageHash(TL_wallet.sendTransfer request, String hash) {
        String address = WalletMessageHash.normalized(request.data_normal);
        return address != null ? Base64.encodeToString(Utilities.hexToBytes(address), Base64.NO_WRAP) : hash;
    }

    // endregion

    // region ui

    private static void addBotHeader(Context context, LinearLayout content, TLRPC.User bot, CharSequence title, Theme.ResourcesProvider resourcesProvider) {
        // A 76 dp avatar with a 38 dp radius, which makes it a full circle.
        BackupImageView avatar = new BackupImageView(context);
        avatar.setRoundRadius(dp(38));
        AvatarDrawable drawable = new AvatarDrawable();
        drawable.setInfo(bot);
        avatar.setForUserOrChat(bot, drawable);
        content.addView(avatar, LayoutHelper.createLinear(76, 76, Gravity.CENTER_HORIZONTAL, 0, 24, 0, 0));

        TextView header = GramWalletTonConnect.requestText(context, title, 20, resourcesProvider);
        header.setTypeface(AndroidUtilities.bold());
        content.addView(header, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 24, 12, 24, 0));

        // With a public username a centered "@name" chip is added; without one, a 12 dp spacer
        // keeps the gap before the next block the same.
        String username = UserObject.getPublicUsername(bot);
        if (!TextUtils.isEmpty(username)) {
            content.addView(GramWalletTonConnect.domainView(context, '@' + username, resourcesProvider), LayoutHelper.createLinear(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 36, 6, 36, 12));
        } else {
            content.addView(new View(context), LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, 12));
        }
    }

    /**
     * A scroll view whose height is capped at the given number of dp, so only content
     * taller than that scrolls.
     */
    private static ScrollView limited(Context context, int maximumDp) {
        // Measuring with AT_MOST and the smaller of the parent's size and the cap lets short
        // content stay short and long content scroll.
        return new ScrollView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Example: the parent offers 500 dp and the cap is 240, so the height is at most
                // 240 dp; with 100 dp of content the view is 100 dp tall.
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getSize(heightMeasureSpec), dp(maximumDp)), MeasureSpec.AT_MOST));
            }
        };
    }

    /**
     * Shows the sheet; it cannot be dismissed while a request is in flight, and outside
     * taps only dismiss it once the tap guard has passed.
     */
    private static void showGuarded(BottomSheet sheet, Window window) {
        // Outside taps are off at first so a tap that opened the sheet cannot dismiss it at once.
        sheet.setCanDismissWithTouchOutside(false);
        sheet.setDelegate(new BottomSheet.BottomSheetDelegate() {
            @Override
            public boolean canDismiss() {
                // Blocks every dismissal while busy, so a send or signing in progress always
                // reaches finish.
                return !window.busy;
            }
        });
        // Every dismissal, whether by back, swipe or finish, goes through close, which declines
        // the request if nothing has answered yet.
        sheet.setOnDismissListener(d -> window.close());
        sheet.show();
        // After the guard time, if the window is still open, outside taps are turned on and the
        // buttons are refreshed.
        AndroidUtilities.runOnUIThread(() -> {
            if (!window.closed) {
                sheet.setCanDismissWithTouchOutside(true);
                if (window.onGuardPassed != null) window.onGuardPassed.run();
            }
        }, TAP_GUARD_MS);
    }

    // endregion

    // region state

    /**
     * Living state for one request, created once per sheet shown by {@link #show}. The tap
     * guard, the in-flight flag and the request's single reply live together, and every
     * path out finishes the window.
     */
    private static final class Window {
        /**
         * Kept so finish can dismiss the sheet it belongs to.
         */
        final BottomSheet sheet;
        final Delegate delegate;

        /** Run once the tap guard has passed, if the window is still open. */
        Runnable onGuardPassed;
        /** Teardown run when the window closes. */
        Runnable onClose;
        /**
         * Uptime does not change when the wall clock is set, so the guard is always measured from
         * when the window was made.
         */
        final long opened = SystemClock.uptimeMillis();
        /**
         * busy means a send or signing is in flight; closed means the sheet was dismissed; settled
         * means the delegate has been answered.
         */
        boolean busy, closed, settled;

        Window(BottomSheet sheet, Delegate delegate) {
            this.sheet = sheet;
            this.delegate = delegate;
        }

        /**
         * Example: opened at 1000 ms uptime and tapped at 1500 ms gives 500, below 700, so the tap
         * is ignored.
         */
        boolean guarded() {
            return SystemClock.uptimeMillis() - opened < TAP_GUARD_MS;
        }

        /** Settles the bot unless already settled, then dismisses the sheet unless already closed. */
        void finish(Utilities.Callback<Delegate> settle) {
            // busy is cleared first so canDismiss allows the dismiss below.
            busy = false;
            if (!settled) {
                settled = true;
                settle.run(delegate);
            }
            // dismiss leads to close through the dismiss listener; since settled is already true
            // there, no decline follows.
            if (!closed) sheet.dismiss();
        }

        /** A dismissal that nothing has settled yet is a decline. */
        void close() {
            // Runs at most once, so onClose and the decline happen once even if dismiss is
            // reported again.
            if (closed) return;
            closed = true;
            if (onClose != null) onClose.run();
            // Reached when the user dismissed without choosing, or finish never ran; the bot then
            // gets a decline.
            if (!settled) {
                settled = true;
                delegate.rejected();
            }
        }
    }

    // endregion

    /** Wraps a delegate so only the first reply sticks. */
    private static Delegate once(Delegate inner) {
        // One flag shared by all four methods, so after any reply every later call of any kind is
        // dropped.
        boolean[] fired = {false};
        return new Delegate() {
            @Override
            public void sendOutcome(TLRPC.WidgetQueryType outcome) {
                if (fired[0]) return;
                fired[0] = true;
                inner.sendOutcome(outcome);
            }

            @Override
            public void rejected() {
                if (fired[0]) return;
                fired[0] = true;
                inner.rejected();
            }

            @Override
            public void badRequest() {
                if (fired[0]) return;
                fired[0] = true;
                inner.badRequest();
            }

            @Override
            public void failed() {
                if (fired[0]) return;
                fired[0] = true;
                inner.failed();
            }
        };
    }

}
