/*
 * Moves the current account's TON revenue into the in-app gram wallet after a two-step password
 * check, then shows the withdrawal in transaction history until the server settles it. The entry
 * points load the revenue status, show a confirmation dialog and open the password screen. The
 * submitted password is then exchanged for a temporary password, which is used for the withdrawal
 * request. A successful withdrawal is followed either by a wait for the wallet balance (purchase
 * flow) or by polling TON transactions (plain flow). Three per-account static arrays hold the
 * in-flight flag, the tracked withdrawal and the remembered ids, and every network callback is
 * reposted to the UI thread before it touches them. fillHistory reads that state to add a pending
 * row and to restyle matched rows.
 */
package org.telegram.ui.TON;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_account;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.ColoredImageSpan;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.Stars.BotStarsController;
import org.telegram.ui.Stars.StarsController;
import org.telegram.ui.Stars.StarsIntroActivity;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;
import org.telegram.ui.TwoStepVerificationActivity;
import org.telegram.ui.TwoStepVerificationSetupActivity;
import org.telegram.ui.Wallet.GramWallet;
import org.telegram.ui.Wallet.TransactionCell;
import org.telegram.ui.Wallet.WalletActivity;

// Withdraws the account's TON revenue to the in-app wallet. The pending
// withdrawal is tracked through the TON stars history and shown in the
// wallet history as a wallet transaction row; ids of matched withdrawals are
// remembered in the settings so later rows are shown the same way.
public class GramEarningsWithdraw {

    /**
     * Prefix for the ids of wallet rows built in fillHistory; the suffix is either a tracked
     * withdrawal's random key or the server transaction id.
     */
    private static final String ID_PREFIX = "earnings:";
    /**
     * Key in the account's main settings under which matched withdrawal ids persist across
     * restarts; remembered reads it lazily and remember rewrites it.
     */
    private static final String PREF_WALLET_WITHDRAWS = "gram_earnings_wallet_withdraws";

    // Replaces the gear and gem characters with inline icons.
    public static CharSequence withIcons(CharSequence text) {
        // Works on a copy, so the spans never touch the caller's text.
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        replaceIcon(ssb, "⚙", R.drawable.msg_settings, -1);
        replaceIcon(ssb, "💎", R.drawable.mini_gram_16, Theme.key_windowBackgroundWhiteBlueIcon);
        return ssb;
    }

    /**
     * Replaces each occurrence of token with one placeholder character that carries a 16dp image
     * span; a negative colorKey keeps the span's default colour. The text is rescanned after every
     * replacement because the gem is a two-char surrogate pair that shrinks to one char, which
     * shifts later indices. Example: "a💎b💎" becomes "axb💎" on the first pass and "axbx" on the
     * second.
     */
    private static void replaceIcon(SpannableStringBuilder ssb, String token, int resId, int colorKey) {
        int i;
        while ((i = ssb.toString().indexOf(token)) >= 0) {
            ColoredImageSpan span = new ColoredImageSpan(resId);
            span.setSize(AndroidUtilities.dp(16));
            if (colorKey >= 0) span.setColorKey(colorKey);
            ssb.replace(i, i + token.length(), "x");
            ssb.setSpan(span, i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Reads a server config flag only; it sends no request.
     */
    public static boolean isAvailable(int currentAccount) {
        return MessagesController.getInstance(currentAccount).config.walletAvailable.get();
    }

    /**
     * Button entry point. The loading check drops repeated taps while the status request is in
     * flight, and the spinner is cleared before anything else in the callback.
     */
    public static void showAvailable(BaseFragment fragment, ButtonWithCounterView button) {
        if (fragment == null || button == null || button.isLoading()) {
            return;
        }
        button.setLoading(true);
        loadStatus(fragment.getCurrentAccount(), (status, error) -> {
            button.setLoading(false);
            // The fragment may have been closed while the request ran, so nothing is shown then.
            if (fragment.getContext() == null || fragment.getParentActivity() == null) {
                return;
            }
            if (error != null) {
                BulletinFactory.showError(error);
                return;
            }
            // The disabled message is shown only when the flag is explicitly false; a null status
            // with no error falls through to an amount of 0 and the nothing-to-withdraw bulletin.
            if (status != null && !status.withdrawal_enabled) {
                BulletinFactory.of(fragment).createSimpleBulletin(R.raw.error, LocaleController.getString(R.string.GramEarningsWithdrawDisabled)).show();
                return;
            }
            // Negative or missing balances clamp to 0, so only a positive amount reaches the
            // dialog.
            final long available = status != null && status.available_balance != null ? Math.max(0, status.available_balance.amount) : 0;
            if (available <= 0) {
                BulletinFactory.of(fragment).createSimpleBulletin(R.raw.error, LocaleController.getString(R.string.GramEarningsWithdrawNothing)).show();
                return;
            }
            // A null doneCallback means feature-disabled errors from the withdrawal go through the
            // normal error bulletins.
            show(fragment, available, null);
        });
    }

    // On the test backend of private debug builds the current revenue balance
    // is used; otherwise the withdrawable amount.
    public static void loadForPurchase(int currentAccount, Utilities.Callback2<Long, TLRPC.TL_error> callback) {
        if (BuildVars.DEBUG_PRIVATE_VERSION && ConnectionsManager.getInstance(currentAccount).isTestBackend()) {
            loadBalance(currentAccount, callback);
        } else {
            loadAvailable(currentAccount, callback);
        }
    }

    public static void loadAvailable(int currentAccount, Utilities.Callback2<Long, TLRPC.TL_error> callback) {
        // A disabled withdrawal reports 0 instead of an error. For example, available 500 with
        // withdrawal_enabled false yields 0, and the request error is passed through unchanged.
        loadStatus(currentAccount, (status, error) -> callback.run(Math.max(0, status != null && status.available_balance != null && status.withdrawal_enabled ? status.available_balance.amount : 0), error));
    }

    public static void loadBalance(int currentAccount, Utilities.Callback2<Long, TLRPC.TL_error> callback) {
        // Same as loadAvailable but reads current_balance, which is the figure used on the debug
        // test backend.
        loadStatus(currentAccount, (status, error) -> callback.run(Math.max(0, status != null && status.current_balance != null && status.withdrawal_enabled ? status.current_balance.amount : 0), error));
    }

    /**
     * Requests TON revenue stats for the own peer. Any other response type maps to a null status,
     * and the callback always runs on the UI thread.
     */
    private static void loadStatus(int currentAccount, Utilities.Callback2<TLRPC.TL_starsRevenueStatus, TLRPC.TL_error> callback) {
        final TLRPC.TL_payments_getStarsRevenueStats req = new TLRPC.TL_payments_getStarsRevenueStats();
        req.ton = true;
        req.peer = new TLRPC.TL_inputPeerSelf();
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (res, error) -> AndroidUtilities.runOnUIThread(() -> callback.run(res instanceof TLRPC.TL_payments_starsRevenueStats ? ((TLRPC.TL_payments_starsRevenueStats) res).status : null, error)));
    }

    // How long to wait for the withdrawn amount to reach the wallet.
    private static final long PURCHASE_WAIT_MS = 3 * 60 * 1000;

    // Explains, asks for the account password, then withdraws the amount to
    // the wallet. onFiat is told when waiting for the wallet starts and ends;
    // once the wallet balance reaches requiredBalance, onStarts runs if the
    // same fragment and account are still current.
    public static void showUseForPurchase(Context context, int currentAccount, long amount, long requiredBalance, Theme.ResourcesProvider resourcesProvider, Utilities.Callback<Boolean> onFiat, Runnable onStarts) {
        new AlertDialog.Builder(context, resourcesProvider)
            .setTitle(LocaleController.getString(R.string.GramEarningsUseTitle))
            .setMessage(AndroidUtilities.replaceTags(LocaleController.formatString(R.string.GramEarningsUseText, LocaleController.formatString(R.string.GiftOnchainGramAmount, GramWallet.formatGrams(amount)))))
            .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
            .setPositiveButton(LocaleController.getString(R.string.Proceed), (d, w) -> {
                // The top fragment at the moment of Proceed is captured; later it is compared with
                // the then-current fragment to decide whether onStarts may run.
                final BaseFragment fragment = LaunchActivity.getSafeLastFragment();
                if (fragment == null) {
                    return;
                }
                final TwoStepVerificationActivity passwordFragment = new TwoStepVerificationActivity();
                // A non-null arrivedInWallet and a null doneCallback make a successful withdrawal
                // skip history tracking and go into the wallet wait below.
                passwordFragment.setDelegate(1, password -> withdraw(fragment, amount, password, passwordFragment, null, () -> {
                    if (onFiat != null) onFiat.run(true);
                    BulletinFactory.global().createSimpleBulletin(R.raw.contact_check,
                        LocaleController.getString(R.string.GramEarningsUseMoving)).show();
                    // The wait checks the wallet balance against requiredBalance, not against the
                    // withdrawn amount, with an absolute deadline three minutes from now.
                    awaitWallet(currentAccount, requiredBalance, System.currentTimeMillis() + PURCHASE_WAIT_MS, 0, arrived -> {
                        if (onFiat != null) onFiat.run(false);
                        if (!arrived) {
                            BulletinFactory.global().createSimpleBulletin(R.raw.error,
                                LocaleController.getString(R.string.GramEarningsUseLate)).setDuration(5000).show();
                            return;
                        }
                        // If the user has navigated away or switched accounts, the purchase is not
                        // resumed; only an arrival notice is shown.
                        if (LaunchActivity.getSafeLastFragment() != fragment || UserConfig.selectedAccount != currentAccount) {
                            BulletinFactory.global().createSimpleBulletin(R.raw.contact_check,
                                LocaleController.getString(R.string.GramEarningsUseArrived)).setDuration(5000).show();
                            return;
                        }
                        // Unlike onFiat, onStarts has no null check, so callers must pass one.
                        onStarts.run();
                    });
                }));
                // The sheet opens only once preload calls back, so the password screen is ready
                // when shown.
                passwordFragment.preload(() -> {
                    BaseFragment.BottomSheetParams params = new BaseFragment.BottomSheetParams();
                    params.transitionFromLeft = true;
                    params.allowNestedScroll = false;
                    fragment.showAsSheet(passwordFragment, params);
                });
            })
            .show();
    }

    /**
     * Re-checks every 2 s on the UI thread and refreshes the wallet state on ticks 0, 5, 10 and so
     * on, that is, immediately and then every 10 s. The balance check comes before the timeout
     * check, so a balance that arrives right at the deadline still counts as arrived; three
     * minutes give about 90 ticks.
     */
    private static void awaitWallet(int currentAccount, long amount, long timeoutAt, int ticks, Utilities.Callback<Boolean> callback) {
        final GramWallet wallet = GramWallet.getInstance(currentAccount);
        if (wallet.getBalance() >= amount) {
            callback.run(true);
            return;
        }
        if (System.currentTimeMillis() > timeoutAt) {
            callback.run(false);
            return;
        }
        if (ticks % 5 == 0) wallet.invalidateState();
        AndroidUtilities.runOnUIThread(() -> awaitWallet(currentAccount, amount, timeoutAt, ticks + 1, callback), 2000);
    }

    /**
     * Interval between history polls while a withdrawal is tracked.
     */
    private static final long POLL_MS = 4000;
    private static final long TRACK_MS = 10 * 60 * 1000; // give up polling after this
    /**
     * Upper bound on the persisted matched-id set.
     */
    private static final int MAX_REMEMBERED = 100;
    private static final int MATCH_SLACK_SECONDS = 120; // allowed gap before the start time when matching

    /**
     * Per-account in-flight flag: set by withdraw and cleared on every terminal branch of
     * doWithdraw.
     */
    private static final boolean[] withdrawing = new boolean[UserConfig.MAX_ACCOUNT_COUNT];
    /**
     * At most one tracked withdrawal per account. A new track replaces the old one, and the old
     * poll chain stops at its identity check.
     */
    private static final Tracked[] tracked = new Tracked[UserConfig.MAX_ACCOUNT_COUNT];
    /**
     * Lazily loaded from settings by remembered; indexed by account number like the other arrays.
     */
    private static final HashSet<String>[] remembered = new HashSet[UserConfig.MAX_ACCOUNT_COUNT];

    /**
     * When doneCallback is non-null, feature-disabled errors from the withdrawal are handed to it
     * together with the password and the password screen instead of being shown. On success it
     * also triggers a reload of the TON transaction list.
     */
    public static void show(BaseFragment fragment, long amount, Utilities.Callback2<TLRPC.InputCheckPasswordSRP, TwoStepVerificationActivity> doneCallback) {
        if (fragment == null || fragment.getContext() == null) {
            return;
        }
        new AlertDialog.Builder(fragment.getContext(), fragment.getResourceProvider())
            .setTitle(LocaleController.formatString(R.string.GramEarningsWithdrawTitle, GramWallet.formatGramsWithUnit(amount)))
            .setMessage(withIcons(LocaleController.getString(R.string.GramEarningsWithdrawText)))
            .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
            .setPositiveButton(LocaleController.getString(R.string.GramEarningsWithdrawButton), (d, w) -> {
                final TwoStepVerificationActivity passwordFragment = new TwoStepVerificationActivity();
                passwordFragment.setDelegate(1, password -> withdraw(fragment, amount, password, passwordFragment, doneCallback, null));
                // The plain flow pushes the password screen full-screen, while the purchase flow
                // shows it as a sheet.
                passwordFragment.preload(() -> fragment.presentFragment(passwordFragment));
            })
            .show();
    }

    /**
     * Drops a second password submission while a request chain for the same account is running;
     * the flag is cleared inside doWithdraw.
     */
    private static void withdraw(BaseFragment fragment, long amount, TLRPC.InputCheckPasswordSRP password, TwoStepVerificationActivity passwordFragment, Utilities.Callback2<TLRPC.InputCheckPasswordSRP, TwoStepVerificationActivity> doneCallback, Runnable arrivedInWallet) {
        final int currentAccount = fragment.getCurrentAccount();
        if (withdrawing[currentAccount]) {
            return;
        }
        withdrawing[currentAccount] = true;
        doWithdraw(fragment, amount, password, passwordFragment, doneCallback, arrivedInWallet);
    }

    /**
     * Returns true for the PASSWORD_TOO_FRESH_ and SESSION_TOO_FRESH_ families, meaning the error
     * is handled and the caller must show nothing else. A null error, as on the success path,
     * returns false.
     */
    private static boolean showTooFresh(TLRPC.TL_error error, TwoStepVerificationActivity passwordFragment) {
        if (error == null || error.text == null || !(error.text.startsWith("PASSWORD_TOO_FRESH_") || error.text.startsWith("SESSION_TOO_FRESH_"))) {
            return false;
        }
        // Without a context no dialog can be shown, but the error still counts as handled so that
        // no second message appears.
        if (passwordFragment.getContext() == null) {
            return true;
        }
        final SpannableStringBuilder text = new SpannableStringBuilder();
        text.append(LocaleController.getString(R.string.WithdrawChannelAlertText));
        text.append("\n\n");
        text.append("• ").append(AndroidUtilities.replaceTags(LocaleController.getString(R.string.EditAdminTransferAlertText1)));
        text.append("\n");
        text.append("• ").append(AndroidUtilities.replaceTags(LocaleController.getString(R.string.EditAdminTransferAlertText2)));
        text.append("\n\n");
        text.append(LocaleController.getString(R.string.EditAdminTransferAlertText3));
        passwordFragment.showDialog(new AlertDialog.Builder(passwordFragment.getContext(), passwordFragment.getResourceProvider())
            .setTitle(LocaleController.getString(R.string.EditAdminTransferAlertTitle))
            .setMessage(text)
            .setPositiveButton(LocaleController.getString(R.string.OK), null)
            .create());
        return true;
    }

    /**
     * Exchanges the password for a temporary password, then sends the withdrawal with it. A null
     * password becomes an empty password check. Every error branch hides the password screen's
     * progress; SRP_ID_INVALID instead retries with fresh parameters.
     */
    private static void doWithdraw(BaseFragment fragment, long amount, TLRPC.InputCheckPasswordSRP password, TwoStepVerificationActivity passwordFragment, Utilities.Callback2<TLRPC.InputCheckPasswordSRP, TwoStepVerificationActivity> doneCallback, Runnable arrivedInWallet) {
        final int currentAccount = fragment.getCurrentAccount();
        final ConnectionsManager cm = ConnectionsManager.getInstance(currentAccount);
        final TL_account.getTmpPassword req = new TL_account.getTmpPassword();
        req.password = password != null ? password : new TLRPC.TL_inputCheckPasswordEmpty();
        // The temporary password lasts 60 seconds. The withdrawal is sent right after it arrives,
        // and TMP_PASSWORD errors are mapped to a try-again bulletin below.
        req.period = 60;
        cm.sendRequest(req, (res, err) -> AndroidUtilities.runOnUIThread(() -> {
            if (err != null) {
                // The SRP parameters used to build the password proof are stale, so the current
                // password info is fetched, the proof is rebuilt and the whole step is retried.
                // The in-flight flag stays set during the retry.
                if ("SRP_ID_INVALID".equals(err.text)) {
                    cm.sendRequest(new TL_account.getPassword(), (res2, err2) -> AndroidUtilities.runOnUIThread(() -> {
                        if (err2 == null) {
                            TL_account.Password srpPassword = (TL_account.Password) res2;
                            // Feeds the new SRP data to the password screen so that
                            // getNewSrpPassword can compute a fresh proof.
                            passwordFragment.setCurrentPasswordInfo(null, srpPassword);
                            TwoStepVerificationActivity.initPasswordNewAlgo(srpPassword);
                            doWithdraw(fragment, amount, passwordFragment.getNewSrpPassword(), passwordFragment, doneCallback, arrivedInWallet);
                        } else {
                            withdrawing[currentAccount] = false;
                            passwordFragment.needHideProgress();
                            BulletinFactory.showError(err2);
                        }
                    }), ConnectionsManager.RequestFlagWithoutLogin);
                } else {
                    // Terminal failure of the temporary-password step: clear the flag and the
                    // progress before any message is shown.
                    withdrawing[currentAccount] = false;
                    passwordFragment.needHideProgress();
                    // The too-fresh case is fully handled by showTooFresh, so this branch does
                    // nothing more.
                    if (showTooFresh(err, passwordFragment)) {
                    } else if ("PASSWORD_MISSING".equals(err.text)) {
                        // Without a two-step password no withdrawal is possible; the dialog offers
                        // to set one up.
                        passwordFragment.showDialog(new AlertDialog.Builder(passwordFragment.getContext(), passwordFragment.getResourceProvider())
                            .setTitle(LocaleController.getString(R.string.EditAdminTransferAlertTitle))
                            .setMessage(LocaleController.getString(R.string.GramEarningsWithdrawNoPassword))
                            .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                            .setPositiveButton(LocaleController.getString(R.string.EditAdminTransferSetPassword), (d, w) -> passwordFragment.presentFragment(new TwoStepVerificationSetupActivity(6, null)))
                            .create());
                    } else {
                        // A wrong password keeps the password screen open so the user can retry;
                        // any other error closes it.
                        if (!"PASSWORD_HASH_INVALID".equals(err.text)) {
                            passwordFragment.finishFragment();
                        }
                        BulletinFactory.showError(err);
                    }
                }
                return;
            }
            final TLRPC.TL_payments_withdrawStarsRevenueToWallet withdraw = new TLRPC.TL_payments_withdrawStarsRevenueToWallet();
            withdraw.ton = true;
            withdraw.peer = MessagesController.getInstance(currentAccount).getInputPeer(UserConfig.getInstance(currentAccount).getClientUserId());
            // With no error the response is the temporary password, which authorises this single
            // withdrawal.
            withdraw.tmp_password = ((TL_account.tmpPassword) res).tmp_password;
            cm.sendRequest(withdraw, (res2, err2) -> AndroidUtilities.runOnUIThread(() -> {
                // Cleared first, so every branch below leaves the account free for a new
                // withdrawal.
                withdrawing[currentAccount] = false;
                // Hands control back without hiding progress or closing the password screen; from
                // here the callback owns that screen.
                if (err2 != null && ("API_WITHDRAWAL_FEATURE_DISABLED".equals(err2.text) || "FEATURE_DISABLED".equals(err2.text)) && doneCallback != null) {
                    doneCallback.run(password, passwordFragment);
                    return;
                }
                passwordFragment.needHideProgress();
                if (showTooFresh(err2, passwordFragment)) {
                    return;
                }
                // Closes the password screen on success and on every remaining error.
                passwordFragment.finishFragment();
                if (err2 == null) {
                    // The purchase flow waits for the wallet balance, while the plain flow tracks
                    // the pending row in history.
                    if (arrivedInWallet != null) {
                        arrivedInWallet.run();
                    } else {
                        track(fragment, amount);
                        if (doneCallback != null) {
                            // Only the flow that supplied doneCallback forces the TON transaction
                            // list to reload.
                            StarsController.getTonInstance(currentAccount).invalidateTransactions(true);
                        }
                    }
                    // Refreshes the TON balance, the bot revenue transactions and stats, and the
                    // wallet state on both paths.
                    StarsController.getTonInstance(currentAccount).invalidateBalance();
                    BotStarsController.getInstance(currentAccount).invalidateTransactions(UserConfig.getInstance(currentAccount).getClientUserId(), true);
                    BotStarsController.getInstance(currentAccount).getTONRevenueStats(UserConfig.getInstance(currentAccount).getClientUserId(), true);
                    GramWallet.getInstance(currentAccount).invalidateState();
                } else {
                    if (err2.text != null && err2.text.startsWith("FLOOD_WAIT")) {
                        BulletinFactory.global().createSimpleBulletin(R.raw.error, LocaleController.getString(R.string.FloodWait)).show();
                    } else if (err2.text != null && err2.text.startsWith("TMP_PASSWORD")) {
                        BulletinFactory.global().createSimpleBulletin(R.raw.error, LocaleController.getString(R.string.GramEarningsWithdrawTryAgain)).show();
                    } else {
                        // Maps known server error codes to specific messages; unknown codes fall
                        // back to the generic error bulletin.
                        int errorTextId = err2.text == null ? 0 : switch (err2.text) {
                            case "AMOUNT_TOO_SMALL", "AVAILABLE_BALANCE_TOO_SMALL" -> R.string.GramEarningsWithdrawNothing;
                            case "WALLET_UNAVAILABLE" -> R.string.GiftOnchainErrorWalletUnavailableFixed;
                            case "WALLET_CREATING" -> R.string.GiftOnchainErrorWalletCreating;
                            case "FEATURE_DISABLED", "API_WITHDRAWAL_FEATURE_DISABLED" -> R.string.GramEarningsWithdrawUnavailable;
                            case "STARS_REVENUE_ONLY_TON" -> R.string.GramEarningsWithdrawOnlyTon;
                            default -> 0;
                        };
                        // The purchase flow uses a global bulletin, while the plain flow attaches
                        // it to the originating fragment.
                        if (errorTextId != 0) {
                            (arrivedInWallet != null ? BulletinFactory.global() : BulletinFactory.of(fragment)).createSimpleBulletin(R.raw.error, LocaleController.getString(errorTextId)).show();
                        } else {
                            BulletinFactory.showError(err2);
                        }
                    }
                }
            }));
        }));
    }

    /**
     * Success notice with an Open action that pushes WalletActivity; it is shown only from
     * onConfirmed.
     */
    private static void showSent(BaseFragment fragment, long amount) {
        BulletinFactory.of(fragment).createSimpleBulletin(R.raw.contact_check,
            LocaleController.formatString(R.string.GramEarningsWithdrawSent, GramWallet.formatGramsWithUnit(amount)),
            withIcons(LocaleController.getString(R.string.GramEarningsWithdrawSentText)),
            LocaleController.getString(R.string.Open),
            () -> fragment.presentFragment(new WalletActivity())
        ).setDuration(5000).show();
    }

    /**
     * Starts tracking. The notification makes history views re-render, so fillHistory adds the
     * pending row at once, and the first poll follows after 1 s.
     */
    private static void track(BaseFragment fragment, long amount) {
        final int currentAccount = fragment.getCurrentAccount();
        final Tracked tracked = new Tracked(currentAccount, amount, fragment);
        GramEarningsWithdraw.tracked[currentAccount] = tracked;
        notifyHistory(currentAccount);
        AndroidUtilities.runOnUIThread(() -> poll(tracked), 1000);
    }

    /**
     * Loads the stored set once per account and copies it into a mutable set, so later edits never
     * modify the preference's own instance.
     */
    private static HashSet<String> remembered(int currentAccount) {
        if (remembered[currentAccount] == null) {
            remembered[currentAccount] = new HashSet<>(MessagesController.getMainSettings(currentAccount).getStringSet(PREF_WALLET_WITHDRAWS, Collections.emptySet()));
        }
        return remembered[currentAccount];
    }

    /**
     * Adding an id that is already present returns early, so nothing is written.
     */
    private static void remember(int currentAccount, String id) {
        final HashSet<String> set = remembered(currentAccount);
        if (!set.add(id)) {
            return;
        }
        // Drop entries beyond the cap, keeping the new id.
        if (set.size() > MAX_REMEMBERED) {
            // HashSet order is arbitrary, so the ids dropped are not the oldest ones. With 101
            // entries, one id other than the new one is removed.
            final Iterator<String> it = set.iterator();
            while (set.size() > MAX_REMEMBERED && it.hasNext()) {
                if (!it.next().equals(id)) {
                    it.remove();
                }
            }
        }
        // Stores a fresh copy on every change.
        MessagesController.getMainSettings(currentAccount).edit().putStringSet(PREF_WALLET_WITHDRAWS, new HashSet<>(set)).apply();
    }

    /**
     * An unmatched row qualifies if its id is set, its peer is a Fragment peer, its amount is
     * negative (outgoing), it is not remembered yet and its server date is at most 120 s before
     * the start. With startedAt 1000, a date of 880 passes and 879 fails.
     */
    private static boolean isCandidate(Tracked tracked, TL_stars.StarsTransaction transaction) {
        return transaction != null
            && transaction.id != null
            && transaction.peer instanceof TL_stars.TL_starsTransactionPeerFragment
            && transaction.amount != null
            && transaction.amount.amount < 0
            && transaction.date >= tracked.startedAt - MATCH_SLACK_SECONDS
            && !remembered(tracked.account).contains(transaction.id);
    }

    private static void poll(Tracked tracked) {
        // Stops when a newer track has replaced this one or when this one has already been
        // confirmed.
        if (GramEarningsWithdraw.tracked[tracked.account] != tracked || tracked.confirmed) {
            return; // superseded or finished
        }
        // After ten minutes the track is dropped and views are told, so the pending row
        // disappears.
        if (tracked.expired()) {
            GramEarningsWithdraw.tracked[tracked.account] = null;
            notifyHistory(tracked.account);
            return;
        }
        final TL_stars.TL_payments_getStarsTransactions req = new TL_stars.TL_payments_getStarsTransactions();
        req.ton = true;
        req.peer = new TLRPC.TL_inputPeerSelf();
        // Asks for only the latest ten TON transactions, the first page.
        req.offset = "";
        req.limit = 10;
        ConnectionsManager.getInstance(tracked.account).sendRequest(req, (res, err) -> AndroidUtilities.runOnUIThread(() -> {
            // The track may have been replaced while the request ran; in that case this poll chain
            // ends.
            if (GramEarningsWithdraw.tracked[tracked.account] != tracked) {
                return;
            }
            if (res instanceof TL_stars.StarsStatus) {
                final TL_stars.StarsStatus status = (TL_stars.StarsStatus) res;
                // Stores the users and chats that come with the page so history rows can resolve
                // their peers.
                MessagesController.getInstance(tracked.account).putUsers(status.users, false);
                MessagesController.getInstance(tracked.account).putChats(status.chats, false);
                TL_stars.StarsTransaction found = null;
                for (TL_stars.StarsTransaction t : status.history) {
                    // Once bound, only the stored server id matches; before that, the first
                    // candidate in list order is taken.
                    if (tracked.serverId != null ? tracked.serverId.equals(t.id) : isCandidate(tracked, t)) {
                        found = t;
                        break;
                    }
                }
                if (found != null) {
                    if (tracked.serverId == null) {
                        // Binds the track to the server row and persists its id, so fillHistory
                        // keeps showing it as a wallet row after tracking ends and across
                        // restarts.
                        tracked.serverId = found.id;
                        remember(tracked.account, found.id);
                    }
                    putRow(tracked.account, found);
                    // A pending row keeps the poll going; a settled row, whether completed or
                    // failed, ends it.
                    if (!found.pending) {
                        tracked.confirmed = true;
                        onConfirmed(tracked);
                        return;
                    }
                }
            }
            // Request errors, other response types and no match all just retry after the poll
            // interval, and expiry is checked on the next poll.
            AndroidUtilities.runOnUIThread(() -> poll(tracked), POLL_MS);
        }));
    }

    // Replaces the row in the all (0) and outgoing (2) TON transaction lists,
    // or inserts it at the top.
    private static void putRow(int currentAccount, TL_stars.StarsTransaction row) {
        // Writes straight into the controller's cached lists: a row with the same id is replaced
        // in place, otherwise the row is inserted at index 0.
        final StarsController controller = StarsController.getTonInstance(currentAccount);
        for (int t : new int[]{0, 2}) {
            final ArrayList<TL_stars.StarsTransaction> list = controller.transactions[t];
            boolean replaced = false;
            for (int i = 0; i < list.size(); ++i) {
                if (row.id.equals(list.get(i).id)) {
                    list.set(i, row);
                    replaced = true;
                    break;
                }
            }
            if (!replaced) {
                list.add(0, row);
            }
        }
        notifyHistory(currentAccount);
    }

    /**
     * The confirmed track stays in the array, so fillHistory still maps its server id to the
     * tracked key after polling stops.
     */
    private static void onConfirmed(Tracked tracked) {
        final int currentAccount = tracked.account;
        // Refresh the TON balance, the revenue stats and the wallet state.
        StarsController.getTonInstance(currentAccount).invalidateBalance();
        BotStarsController.getInstance(currentAccount).getTONRevenueStats(UserConfig.getInstance(currentAccount).getClientUserId(), true);
        GramWallet.getInstance(currentAccount).invalidateState();
        final BaseFragment fragment = tracked.fragment.get();
        // The fragment is held weakly and may be gone; the bulletin appears only if it is still
        // the top fragment.
        if (fragment != null && fragment.getParentActivity() != null && LaunchActivity.getLastFragment() == fragment) {
            showSent(fragment, tracked.amount);
        }
    }

    /**
     * Reuses the stars transactions notification so existing history listeners re-render.
     */
    private static void notifyHistory(int currentAccount) {
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.starTransactionsLoaded);
    }

    /**
     * Builds the list items. A pending wallet row comes first while the withdrawal is unmatched,
     * then every history row, shown as a wallet row if its id is remembered or bound, or otherwise
     * as a normal stars transaction.
     */
    public static void fillHistory(
        int currentAccount,
        int type,
        List<TL_stars.StarsTransaction> history,
        ArrayList<UItem> items,
        TransactionCell.SmartWalletAddressFormatter formatter
    ) {
        final Tracked tracked = GramEarningsWithdraw.tracked[currentAccount];
        final String ownAddress = GramWallet.getInstance(currentAccount).getAddress();
        // The formatter is reset on every call and seeded with the wallet's own address only.
        formatter.clear();
        formatter.add(ownAddress);
        formatter.done();
        // type 1 is the incoming list
        if (tracked != null && tracked.serverId == null && !tracked.expired() && type != 1) {
            final TL_wallet.walletTransaction row = new TL_wallet.walletTransaction();
            // The random key keeps this row's id the same on every re-render.
            row.id = ID_PREFIX + tracked.key;
            row.pending = true;
            row.amount = tracked.amount;
            row.date = tracked.startedAt;
            row.peer = new TransactionCell.EarningsWithdrawPeer(ownAddress);
            items.add(TransactionCell.Factory.of(row, formatter));
        }
        final HashSet<String> ids = remembered(currentAccount);
        for (TL_stars.StarsTransaction source : history) {
            if (source.id != null && (ids.contains(source.id) || tracked != null && source.id.equals(tracked.serverId)) && source.amount != null) {
                final TL_wallet.walletTransaction row = new TL_wallet.walletTransaction();
                // A bound row reuses the tracked key, so its id stays the same before and after
                // the server row is matched.
                row.id = ID_PREFIX + (tracked != null && source.id.equals(tracked.serverId) ? tracked.key : source.id);
                // A failed row is never shown as pending.
                row.pending = source.pending && !source.failed;
                row.failed = source.failed;
                // Outgoing amounts are stored negative and shown positive, so -500 displays as
                // 500.
                row.amount = Math.abs(source.amount.amount);
                row.date = source.date;
                row.peer = new TransactionCell.EarningsWithdrawPeer(ownAddress);
                items.add(TransactionCell.Factory.of(row, formatter));
            } else {
                items.add(StarsIntroActivity.StarsTransactionView.Factory.asTransaction(source, false));
            }
        }
    }

    /**
     * State of one in-flight withdrawal per account; serverId and confirmed are changed only by
     * poll.
     */
    private static final class Tracked {
        final int account;
        final long amount;
        final WeakReference<BaseFragment> fragment;
        /**
         * The local clock drives expiry, while startedAt holds server seconds for comparison with
         * transaction dates.
         */
        final long startedMs = System.currentTimeMillis();
        final String key;
        final int startedAt;
        String serverId;
        boolean confirmed;

        Tracked(int account, long amount, BaseFragment fragment) {
            this.account = account;
            this.amount = amount;
            // A random 64-bit value in hex, used only to build the pending row's id.
            this.key = Long.toHexString(Utilities.random.nextLong());
            this.startedAt = ConnectionsManager.getInstance(account).getCurrentTime();
            this.fragment = new WeakReference<>(fragment);
        }

        boolean expired() {
            return System.currentTimeMillis() - startedMs > TRACK_MS;
        }
    }
}
