/*
 * Runs the on-chain offer lifecycle for unique star gifts: whether an offer may be made, the text
 * and status shown for an offer message, and the buyer's send and withdraw flows and the seller's
 * accept and decline flows. Each flow sends a server request, parses the returned wallet message
 * with prepared, shows a confirmation sheet or alert, and hands the message to GramWallet for
 * signing. Static maps keyed by offer id, and by account plus offer id, keep elapsedRealtime
 * deadlines that block repeated taps. Withdraw and accept open with begin, are held while their
 * dialog is up, switch to holdSent once the wallet reports a send, and call end when cancelled or
 * failed; begin, hold and end post onchainOfferBusyChanged so views can re-read isBusy and isSent.
 */
package org.telegram.ui.Gifts;

import android.content.Context;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.browser.Browser;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.ButtonSpan;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.Wallet.GramWallet;

/**
 * All state and methods are static, so the busy bookkeeping is shared by every screen and every
 * account in the process.
 */
public class OnchainGiftOffers {

    /**
     * Six offer lifetimes in seconds, from 6 * 3600 = 21600 up to 72 * 3600 = 259200; the largest
     * gives a countdown of 72:00:00 in formatCountdown.
     */
    public static final int[] DURATIONS = new int[]{
            6 * 3600,  12 * 3600, 24 * 3600,
            36 * 3600, 48 * 3600, 72 * 3600,
    };
    // Bounds of an offer amount.
    public static final long MIN_AMOUNT = 1_000_000_000L;
    /**
     * Upper bound of an offer amount, a million times MIN_AMOUNT, in the same units as the amount
     * fields.
     */
    public static final long MAX_AMOUNT = 1_000_000L * 1_000_000_000L;

    /**
     * Returns the fixed MAX_AMOUNT; the gift argument has no effect on the result.
     */
    public static long maxAmount(TL_stars.TL_starGiftUnique gift) {
        return MAX_AMOUNT;
    }

    // Offer id → suppressed until (elapsedRealtime); BUSY_REQUEST suppresses the wallet-confirm
    // window, replaced after a confirmed send: BUSY_QUEUED (server queue) for buyers,
    // BUSY_SENT (chain catch-up) for the seller.
    private static final long BUSY_REQUEST_MS = 30_000L;
    /**
     * Hold applied after a buyer's wallet send is reported: five minutes, the same length as the
     * literal 5 * 60_000L used when the withdrawal is first handed to the wallet.
     */
    private static final long BUSY_QUEUED_MS = 5 * 60_000L;
    /**
     * Hold applied to the seller once the accept is handed to the wallet, and the longer window a
     * decline keeps after the server confirms it.
     */
    private static final long BUSY_SENT_MS = 60_000L;
    /**
     * Offer id to the elapsedRealtime deadline until which that offer is busy; Long.MAX_VALUE
     * means busy until the dialog closes and end runs. Keyed by offer id alone, unlike acceptSent
     * and declineSent, so a busy offer reads as busy for every account. The shown request
     * callbacks all run on the UI thread.
     */
    private static final HashMap<Long, Long> busy = new HashMap<>();
    // This process already sent the action for the offer (cleared on end).
    private static final HashSet<Long> sentOps = new HashSet<>();
    // The seller's accept was sent, per account and offer.
    private static final HashMap<String, Long> acceptSent = new HashMap<>();
    /**
     * How long a seller's accept blocks further accept and decline attempts for the same account
     * and offer: ten minutes from the moment the sheet reports the send.
     */
    private static final long ACCEPT_SENT_MS = 10 * 60_000L;
    // Seconds before the chain deadline after which accepting is no longer offered.
    private static final int ACCEPT_SETTLE_MARGIN_S = 10;
    // The seller's decline was requested or sent, per account and offer.
    private static final HashMap<String, Long> declineSent = new HashMap<>();

    /**
     * Builds the per-account key used by both acceptSent and declineSent, for example account 1
     * and offer 42 give "1:42", so the same offer seen from two accounts is tracked separately.
     */
    private static String acceptKey(int currentAccount, long offerId) {
        return currentAccount + ":" + offerId;
    }

    // Lifetime of a stored offer intent.
    private static final long INTENT_TTL_MS = 30 * 60_000L;

    // Resolves the random id of the offer intent asynchronously; nowId is the fresh candidate.
    public static void intentRandomId(int currentAccount, String slug, long msgId, int kind,
                                      Utilities.Callback<Long> whenReady) {
        // A new random id is drawn on every call, even when storage may hand back an id it already
        // holds for this slug, message id and kind within INTENT_TTL_MS.
        final long nowId = SendMessagesHelper.getInstance(currentAccount).getNextRandomId();
        // The resolved id reaches whenReady through storage; send then puts it into random_id, and
        // a STARGIFT_ONCHAIN_OFFER_INTENT_CONFLICT reply clears the stored intents through
        // forgetIntents.
        MessagesStorage.getInstance(currentAccount).getOnchainOfferIntent(slug, msgId, kind, INTENT_TTL_MS, nowId, whenReady);
    }

    /**
     * Drops every stored intent for the gift slug, so the next intentRandomId call cannot reuse an
     * id the server has rejected.
     */
    public static void forgetIntents(int currentAccount, String slug) {
        MessagesStorage.getInstance(currentAccount).removeOnchainOfferIntents(slug);
    }

    /**
     * Uses the gift's own minimum when it is positive; a null gift, or a zero or negative
     * offer_min_amount, falls back to MIN_AMOUNT.
     */
    public static long minAmount(TL_stars.TL_starGiftUnique gift) {
        return gift != null && gift.offer_min_amount > 0 ? gift.offer_min_amount : MIN_AMOUNT;
    }

    // An on-chain owner accepts offers, the gift isn't listed for resale and it isn't ours.
    public static boolean canOffer(int currentAccount, TL_stars.TL_starGiftUnique gift, boolean own) {
        // Needs the gift contract address, an owner address and a slug; without any of them no
        // on-chain offer can be addressed. Because owner_address must be non-empty here, canOffer
        // and canOfferOffchain can never both be true for one gift.
        if (gift == null || TextUtils.isEmpty(gift.gift_address) || TextUtils.isEmpty(gift.owner_address) || TextUtils.isEmpty(gift.slug)) {
            return false;
        }
        if (own) {
            return false;
        }
        // A non-positive offer_min_amount means the owner accepts no on-chain offers, so the offer
        // button stays hidden even though minAmount would fall back to MIN_AMOUNT.
        if (gift.offer_min_amount <= 0) {
            return false;
        }
        // Any resale price at all blocks offers; an empty list is treated the same as null.
        if (gift.resell_amount != null && !gift.resell_amount.isEmpty()) {
            return false;
        }
        if (!MessagesController.getInstance(currentAccount).config.walletAvailable.get()) {
            return false;
        }
        // Ownership is checked two ways: by the owner peer matching the logged-in user, and below
        // by the owner address matching this account's wallet address. A zero dialog id skips the
        // first check.
        long ownerId = DialogObject.getPeerDialogId(gift.owner_id);
        if (ownerId != 0 && ownerId == UserConfig.getInstance(currentAccount).getClientUserId()) {
            return false; // own gift
        }
        if (!TextUtils.isEmpty(gift.owner_address)) {
            String ownAddress = GramWallet.getInstance(currentAccount).getAddress();
            if (ownAddress != null && GramWallet.addressEquals(gift.owner_address, ownAddress)) {
                return false; // own gift
            }
        }
        return true;
    }

    // Off-chain owner that takes offers in Stars.
    public static boolean canOfferOffchain(TL_stars.TL_starGiftUnique gift) {
        // Stars offers apply only when there is no on-chain owner address, a positive Stars
        // minimum and a known owner peer.
        return gift != null && TextUtils.isEmpty(gift.owner_address) && gift.offer_min_stars > 0 && gift.owner_id != null;
    }

    // Still pending, also checked against the current server time.
    public static boolean isPending(int currentAccount, TLRPC.TL_messageActionStarGiftOnchainOffer offer) {
        // Any final or in-progress flag makes the offer non-pending, and the expiry is compared
        // with the server clock, so an offer past expires_at reads as not pending even before the
        // expired flag arrives.
        return !offer.accepted && !offer.declined && !offer.cancelled && !offer.expired && !offer.settled && !offer.cancelling
                && offer.expires_at > ConnectionsManager.getInstance(currentAccount).getCurrentTime();
    }

    /**
     * Unlike isPending, expires_at is not compared with the clock, so a buyer can still withdraw
     * an offer whose time has run out while no final flag has been set.
     */
    public static boolean canWithdraw(TLRPC.TL_messageActionStarGiftOnchainOffer offer) {
        // Buyers withdraw in any non-final state.
        return offer.buyer && !offer.accepted && !offer.declined && !offer.cancelled
                && !offer.expired && !offer.settled && !offer.cancelling;
    }

    // Buyers can withdraw; sellers can act while the offer is pending.
    public static boolean hasAction(int currentAccount, TLRPC.TL_messageActionStarGiftOnchainOffer offer) {
        // Chooses the side by offer.buyer: the buyer's check ignores the clock, the seller's check
        // includes it.
        return offer.buyer ? canWithdraw(offer) : isPending(currentAccount, offer);
    }

    // Per-offer busy lifecycle. begin/end guard repeated taps while a wallet flow is open
    // and the server cycle is in progress.
    private static boolean begin(long offerId) {
        // Refuses a new flow while an earlier deadline for this offer is still in the future,
        // including the Long.MAX_VALUE hold set while a dialog is open; otherwise opens a
        // BUSY_REQUEST_MS window that covers the server round trip.
        long now = SystemClock.elapsedRealtime();
        Long until = busy.get(offerId);
        if (until != null && until > now) {
            return false;
        }
        busy.put(offerId, now + BUSY_REQUEST_MS);
        busyChanged();
        return true;
    }

    private static void hold(long offerId, long durationMs) {
        // Long.MAX_VALUE is stored as is, because adding it to elapsedRealtime would wrap to a
        // negative number that is always in the past and the offer would wrongly read as free.
        busy.put(offerId, durationMs == Long.MAX_VALUE
                ? Long.MAX_VALUE
                : SystemClock.elapsedRealtime() + durationMs);
        busyChanged();
    }

    private static void end(long offerId) {
        // Clears both the deadline and the sent marker so isBusy and isSent drop back at once;
        // acceptSent and declineSent are left alone and expire on their own or are removed by
        // their callers.
        busy.remove(offerId);
        sentOps.remove(offerId);
        busyChanged();
    }

    private static void holdSent(long offerId, long durationMs) {
        // Marks the offer as sent before the hold is posted, so listeners woken by busyChanged
        // already see isSent return true.
        sentOps.add(offerId);
        hold(offerId, durationMs);
    }

    private static void busyChanged() {
        NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.onchainOfferBusyChanged);
    }

    private static boolean isDeclineSent(int currentAccount, long offerId) {
        // Expired entries are removed lazily on read; that removal posts no busyChanged.
        Long until = declineSent.get(acceptKey(currentAccount, offerId));
        if (until == null) {
            return false;
        }
        if (until > SystemClock.elapsedRealtime()) {
            return true;
        }
        declineSent.remove(acceptKey(currentAccount, offerId));
        return false;
    }

    /**
     * True while the offer's busy deadline is in the future, or while this account has a live
     * accept or decline marker; the busy part is shared across accounts because busy is keyed by
     * offer id.
     */
    public static boolean isBusy(int currentAccount, long offerId) {
        Long until = busy.get(offerId);
        if (until != null && until > SystemClock.elapsedRealtime()) {
            return true;
        }
        // An accept or decline was already sent for this account.
        return isAcceptSent(currentAccount, offerId) || isDeclineSent(currentAccount, offerId);
    }

    // An action for the offer was already sent.
    public static boolean isSent(int currentAccount, long offerId) {
        // Narrower than isBusy: the begin window and the dialog hold do not count, only a hold
        // made by holdSent, or a live accept or decline marker for this account.
        Long until = busy.get(offerId);
        return (until != null && until > SystemClock.elapsedRealtime() && sentOps.contains(offerId))
                || isAcceptSent(currentAccount, offerId) || isDeclineSent(currentAccount, offerId);
    }

    /**
     * Same lazy expiry as isDeclineSent: a stale entry is removed here and reported as not sent.
     */
    public static boolean isAcceptSent(int currentAccount, long offerId) {
        Long until = acceptSent.get(acceptKey(currentAccount, offerId));
        if (until == null) {
            return false;
        }
        if (until > SystemClock.elapsedRealtime()) {
            return true;
        }
        acceptSent.remove(acceptKey(currentAccount, offerId));
        return false;
    }

    // One-line outcome of the offer; falls back to the card text while nothing is resolved.
    public static CharSequence summaryText(TLRPC.TL_messageActionStarGiftOnchainOffer offer) {
        // An offer without a gift formats with an empty name rather than failing.
        String gift = nbsp(offer.gift != null ? OnchainGiftSale.giftName(offer.gift) : "");
        String price = nbsp(OnchainGiftSale.gramText(offer.amount));
        boolean sold = offer.accepted || offer.settled;
        int format = 0;
        // The buyer's sold, declined and withdrawn cases return here, so for a buyer only the
        // expired branch below can still be reached. A seller's sale returns with gift before
        // price, the reverse of the buyer's argument order.
        if (offer.buyer) {
            if (sold) {
                return AndroidUtilities.replaceTags(LocaleController.formatString(
                        R.string.GiftOnchainOfferNoteAccepted, price, gift));
            }
            if (offer.declined) {
                return AndroidUtilities.replaceTags(LocaleController.formatString(
                        R.string.GiftOnchainOfferNoteDeclined, price, gift));
            }
            if (offer.cancelled) {
                return AndroidUtilities.replaceTags(LocaleController.formatString(
                        R.string.GiftOnchainOfferNoteWithdrawn, price, gift));
            }
        } else if (sold) {
            return AndroidUtilities.replaceTags(LocaleController.formatString(
                    R.string.GiftOnchainOfferNoteYouSold, gift, price));
        }
        // Reached by the seller for declined, withdrawn and expired offers and by the buyer only
        // for expired ones; a pending offer leaves format at 0 and falls through to cardText.
        if (offer.declined) {
            format = R.string.GiftOnchainOfferSummaryYouDeclined;
        } else if (offer.cancelled) {
            format = R.string.GiftOnchainOfferSummaryWithdrawn;
        } else if (offer.expired) {
            format = offer.buyer ? R.string.GiftOnchainOfferSummaryYourExpired : R.string.GiftOnchainOfferSummaryExpired;
        }
        return format == 0 ? cardText(offer)
                : AndroidUtilities.replaceTags(LocaleController.formatString(format, price, gift));
    }

    public static CharSequence cardText(TLRPC.TL_messageActionStarGiftOnchainOffer offer) {
        String gift = nbsp(offer.gift != null ? OnchainGiftSale.giftName(offer.gift) : "");
        String price = nbsp(OnchainGiftSale.gramText(offer.amount));
        if (offer.buyer) {
            return AndroidUtilities.replaceTags(LocaleController.formatString(R.string.GiftOnchainOfferOut, price, gift));
        }
        // nbsp passes null through, so the null test still tells whether a dollar value exists and
        // picks the variant with or without it; the buyer's text never shows one.
        String usd = nbsp(OnchainGiftSale.usd(offer.amount));
        return AndroidUtilities.replaceTags(usd != null
                ? LocaleController.formatString(R.string.GiftOnchainOfferIn, price, usd, gift)
                : LocaleController.formatString(R.string.GiftOnchainOfferInNoUsd, price, gift));
    }

    // Non-breaking spaces keep names and amounts on one line.
    private static String nbsp(String s) {
        // Every ordinary space becomes U+00A0, so a name split by a space stays together on one
        // line; null is returned as null.
        return s == null ? null : s.replace(' ', '\u00A0');
    }

    // Status line of the offer card; null once the offer is accepted or declined.
    public static CharSequence cardStatus(int currentAccount, TLRPC.TL_messageActionStarGiftOnchainOffer offer) {
        // A settled but not accepted offer gets its own status, checked before the accepted and
        // declined cases that hide the status line.
        if (offer.settled && !offer.accepted) {
            return LocaleController.getString(R.string.GiftOnchainOfferStatusSettled);
        }
        if (offer.accepted || offer.declined) {
            return null;
        }
        if (offer.cancelled) {
            return LocaleController.getString(R.string.GiftOnchainOfferStatusWithdrawn);
        }
        if (offer.cancelling) {
            return LocaleController.getString(R.string.GiftOnchainOfferStatusCancelling);
        }
        // Computed before the expired check; when the server clock has reached expires_at but the
        // expired flag is not yet set, remainingSeconds is clamped to 0 and the card shows the
        // expiring status.
        int seconds = remainingSeconds(currentAccount, offer);
        if (offer.expired) {
            return LocaleController.getString(R.string.GiftOnchainOfferStatusExpired);
        }
        if (seconds == 0) {
            return LocaleController.getString(R.string.GiftOnchainOfferStatusExpiring);
        }
        return AndroidUtilities.replaceTags(LocaleController.formatString(
                R.string.GiftOnchainOfferExpiresIn, formatCountdown(seconds)));
    }

    // Offer service message that replies to an earlier offer message.
    public static boolean isResolution(TLRPC.Message message) {
        // Needs a non-zero reply_to_msg_id; an offer message without a reply header is the
        // original card, not a resolution.
        return message != null && message.action instanceof TLRPC.TL_messageActionStarGiftOnchainOffer
                && message.reply_to != null && message.reply_to.reply_to_msg_id != 0;
    }

    // The outcome notes one per line; falls back to the one-liner.
    public static CharSequence resolutionText(TLRPC.TL_messageActionStarGiftOnchainOffer offer) {
        ArrayList<CharSequence> lines = outcomeNotes(offer);
        // Empty notes, for example a pending buyer offer with no refund flag or a seller's expired
        // offer, fall back to summaryText, which may fall back again to cardText.
        if (lines.isEmpty()) {
            return summaryText(offer);
        }
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                builder.append('\n');
            }
            builder.append(lines.get(i));
        }
        return builder;
    }

    // Outcome lines: the disposition, plus refund and fine for the buyer.
    private static ArrayList<CharSequence> outcomeNotes(TLRPC.TL_messageActionStarGiftOnchainOffer offer) {
        ArrayList<CharSequence> lines = new ArrayList<>();
        String gift = nbsp(offer.gift != null ? OnchainGiftSale.giftName(offer.gift) : "");
        String price = nbsp(OnchainGiftSale.gramText(offer.amount));
        boolean sold = offer.accepted || offer.settled;
        // Lists the buyer's disposition first, then a refund line and a fine line when they apply;
        // a buyer's expired offer has no disposition line but can still carry the refund line
        // alone.
        if (offer.buyer) {
            if (sold) {
                lines.add(AndroidUtilities.replaceTags(LocaleController.formatString(
                        R.string.GiftOnchainOfferNoteAccepted, price, gift)));
            } else if (offer.declined) {
                lines.add(AndroidUtilities.replaceTags(LocaleController.formatString(
                        R.string.GiftOnchainOfferNoteDeclined, price, gift)));
            } else if (offer.cancelled) {
                lines.add(AndroidUtilities.replaceTags(LocaleController.formatString(
                        R.string.GiftOnchainOfferNoteWithdrawn, price, gift)));
            }
            // Flag bit 16 marks that buyer_refund is present; a sold offer never shows a refund
            // even when the bit is set.
            if (!sold && (offer.flags & 16) != 0) { // buyer_refund
                lines.add(AndroidUtilities.replaceTags(LocaleController.formatString(
                        R.string.GiftOnchainOfferNoteRefunded, nbsp(OnchainGiftSale.gramText(offer.buyer_refund)))));
            }
            // The fine line needs a withdrawn offer, flag bit 32 and a positive fine, so a zero
            // fine is not shown.
            if (offer.cancelled && (offer.flags & 32) != 0 && offer.fine > 0) {
                lines.add(AndroidUtilities.replaceTags(LocaleController.formatString(
                        R.string.GiftOnchainOfferNoteFine, nbsp(OnchainGiftSale.gramText(offer.fine)))));
            }
        } else if (sold) {
            lines.add(LocaleController.getString(R.string.GiftOnchainOfferNoteYouAccepted));
            lines.add(AndroidUtilities.replaceTags(LocaleController.formatString(
                    R.string.GiftOnchainOfferNoteYouSold, gift, price)));
        } else if (offer.declined) {
            lines.add(LocaleController.getString(R.string.GiftOnchainOfferNoteYouDeclined));
        }
        return lines;
    }

    public static int remainingSeconds(int currentAccount, TLRPC.TL_messageActionStarGiftOnchainOffer offer) {
        // Clamped at zero so a past expires_at never yields a negative countdown.
        return Math.max(0, offer.expires_at - ConnectionsManager.getInstance(currentAccount).getCurrentTime());
    }

    private static String formatCountdown(int seconds) {
        // Example: 3725 seconds gives 3725 / 3600 = 1, (3725 / 60) % 60 = 2 and 3725 % 60 = 5,
        // printed as 01:02:05; Locale.US keeps ASCII digits whatever the device locale.
        return String.format(Locale.US, "%02d:%02d:%02d",
                seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    // The seller's side of an accepted or settled offer.
    public static boolean isSold(TLRPC.TL_messageActionStarGiftOnchainOffer offer) {
        return !offer.buyer && (offer.accepted || offer.settled);
    }

    // ---------------------------------------------------------------------------------
    // Buyer: send an on-chain offer.
    // ---------------------------------------------------------------------------------

    public static void send(Context context,
                            int currentAccount,
                            TL_stars.TL_starGiftUnique gift,
                            long fromId,
                            long amount,
                            int durationSeconds,
                            long offerRandomId,
                            Theme.ResourcesProvider resourcesProvider,
                            Utilities.Callback<Boolean> progress,
                            BulletinFactory bulletinFactory,
                            Runnable whenPurchased,
                            Runnable whenSent) {
        // Asks the server for the offer transaction; the reply carries the wallet message to sign,
        // the offer address and the expiry used on the confirm sheet. This flow does not use
        // begin, so the busy maps are untouched.
        TL_stars.sendStarGiftOnchainOffer req = new TL_stars.sendStarGiftOnchainOffer();
        req.slug = gift.slug;
        req.amount = amount;
        req.duration = durationSeconds;
        req.random_id = offerRandomId;
        OnchainGiftSale.giftName(gift);
        // progress is switched on before the request and off first thing in the callback, on both
        // success and failure.
        if (progress != null) progress.run(true);
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, error) -> {
            if (progress != null) progress.run(false);
            // A missing reply or missing message is an error. An intent conflict also clears the
            // stored intents so the next send draws a fresh random id; the error is shown either
            // way.
            if (res == null || res.message == null) {
                if (error != null && "STARGIFT_ONCHAIN_OFFER_INTENT_CONFLICT".equals(error.text)) {
                    forgetIntents(currentAccount, gift.slug); // stale: the next send uses a fresh id
                }
                OnchainGiftSale.showError(context, currentAccount, resourcesProvider, bulletinFactory, error);
                return;
            }
            // prepared has already shown an error when it returns null, so the flow just stops.
            GramWallet.PreparedMessage message = prepared(context, resourcesProvider, bulletinFactory, currentAccount, res);
            if (message == null) {
                return;
            }
            showOfferConfirm(context, currentAccount, gift, fromId, amount, res, message, resourcesProvider, bulletinFactory, whenPurchased, whenSent);
        });
    }

    private static void showOfferConfirm(Context context,
                                         int currentAccount,
                                         TL_stars.TL_starGiftUnique gift,
                                         long fromId,
                                         long amount,
                                         TL_stars.TL_payments_starGiftOnchainOfferTx res,
                                         GramWallet.PreparedMessage message,
                                         Theme.ResourcesProvider resourcesProvider,
                                         BulletinFactory bulletinFactory,
                                         Runnable whenPurchased,
                                         Runnable whenSent) {
        String giftName = OnchainGiftSale.giftName(gift);
        OnchainGiftConfirmSheet confirm = new OnchainGiftConfirmSheet(context, currentAccount, gift, resourcesProvider);
        String from = fromId != 0 ? DialogObject.getShortName(currentAccount, fromId) : null;
        confirm.setTexts(
                LocaleController.getString(R.string.GiftOnchainOfferConfirmTitle),
                AndroidUtilities.replaceTags(!TextUtils.isEmpty(from)
                        ? LocaleController.formatString(R.string.GiftOnchainOfferConfirmTextUser, from, giftName)
                        : LocaleController.formatString(R.string.GiftOnchainOfferConfirmText, giftName))
        );
        int feeBps = OnchainGiftSale.feeBps(gift);
        long serviceFee = OnchainGiftSale.platformFee(amount, feeBps);
        // Rounds the wallet amount up to a multiple of 100_000 for display. Example: 1_050_012_345
        // + 99_999 = 1_050_112_344, integer division by 100_000 gives 10501, times 100_000 gives
        // 1_050_100_000.
        long total = (message.amount + 99_999) / 100_000 * 100_000;
        // Contract fee is the rounded total minus the offer, clamped at zero; with the offer row
        // showing amount minus serviceFee, the offer, platform fee and contract fee rows add up to
        // the total row.
        long contractFee = Math.max(0, total - amount);
        confirm.tableView.addRow(LocaleController.getString(R.string.GiftOnchainOfferRowYourOffer), OnchainGiftSale.gramPlain(amount - serviceFee));
        if (serviceFee > 0) {
            confirm.tableView.addRow(LocaleController.getString(R.string.GiftOnchainOfferRowPlatformFee),
                    TextUtils.concat(OnchainGiftSale.gramPlain(serviceFee), " ", ButtonSpan.make(OnchainGiftSale.feePercent(feeBps), null, resourcesProvider)));
        }
        // The contract fee row appears only when the wallet message exceeds the offer itself.
        if (message.amount > amount) {
            confirm.tableView.addRow(LocaleController.getString(R.string.GiftOnchainRowContractFee), OnchainGiftSale.gramPlain(contractFee));
        }
        confirm.tableView.addRow(LocaleController.getString(R.string.GiftOnchainOfferRowYouPay), OnchainGiftSale.gramPlain(total));
        confirm.tableView.addRow(LocaleController.getString(R.string.GiftOnchainRowYouReceive), giftName);
        if (res.expires_at > 0) {
            confirm.tableView.addRow(LocaleController.getString(R.string.GiftOnchainOfferRowExpires),
                    LocaleController.formatDateTime(res.expires_at, true));
        }
        // Action shown in the wallet's approval view.
        TL_wallet.walletOnchainGiftActionOfferCreate action = new TL_wallet.walletOnchainGiftActionOfferCreate();
        action.offer_address = res.offer_address;
        // Flag bit 1 marks counterparty_address as present; bit 2 below marks expires_at. Both are
        // set only when the matching value exists.
        if (!TextUtils.isEmpty(gift.owner_address)) { // counterparty_address is optional
            action.flags |= 1;
            action.counterparty_address = gift.owner_address;
        }
        action.price = amount;
        // price is the offer itself, amount the unrounded wallet amount that is actually sent,
        // which can differ from the total row.
        action.amount = message.amount;
        action.service_fee = serviceFee;
        if (res.expires_at > 0) {
            action.flags |= 2;
            action.expires_at = res.expires_at;
        }
        // Attaches the action to the prepared message before the sheet receives it through
        // setMessage.
        message.withPending(action, gift);
        confirm.setNote(AndroidUtilities.replaceTags(LocaleController.getString(R.string.GiftOnchainOfferRefundNote)))
                .setNotEnoughText(R.string.GiftOnchainNotEnoughToBuy)
                .setMessage(message)
                .setOnBroadcast(() -> {
                    if (whenSent != null) {
                        whenSent.run();
                    }
                    CharSequence body = AndroidUtilities.replaceTags(LocaleController.formatString(
                            R.string.GiftOnchainOfferSentText,
                            OnchainGiftSale.gramText(message.amount),
                            LocaleController.formatDateTime(res.expires_at, true)));
                    AndroidUtilities.runOnUIThread(() -> globalBulletins()
                            .createSimpleBulletin(R.raw.contact_check, LocaleController.getString(R.string.GiftOnchainOfferSentTitle), body)
                            .ignoreDetach().show());
                })
                .setCallbacks(() -> {
                    if (whenPurchased != null) {
                        whenPurchased.run();
                    }
                }, purchased -> {
                    // A false outcome from the wallet shows the offer-failed bulletin; a true
                    // outcome adds nothing here beyond the first callback's whenPurchased.
                    if (!purchased) {
                        showFailed(gift, R.string.GiftOnchainOfferFailed);
                    }
                }, error -> OnchainGiftSale.showError(context, currentAccount, resourcesProvider, confirm.getBulletinFactory(), error))
                .show();
    }

    // ---------------------------------------------------------------------------------
    // Buyer: withdraw a pending offer; the alert shows the refund and any fine.
    // ---------------------------------------------------------------------------------

    public static void withdraw(Context context,
                                int currentAccount,
                                int offerMsgId,
                                TLRPC.TL_messageActionStarGiftOnchainOffer offer,
                                Theme.ResourcesProvider resourcesProvider,
                                BulletinFactory bulletinFactory) {
        long offerId = offer.offer_id;
        // A busy offer ignores the tap; begin opens the 30 s request window when it succeeds.
        if (!begin(offerId)) {
            return; // a flow is already open for this offer
        }
        TL_stars.cancelStarGiftOnchainOffer req = new TL_stars.cancelStarGiftOnchainOffer();
        req.offer_msg_id = offerMsgId;
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, error) -> {
            // Each failure path calls end so the offer is not left busy until the window runs out.
            if (res == null || res.message == null) {
                end(offerId);
                OnchainGiftSale.showError(context, currentAccount, resourcesProvider, bulletinFactory, error);
                return;
            }
            GramWallet.PreparedMessage message = prepared(context, resourcesProvider, bulletinFactory, currentAccount, res);
            if (message == null) {
                end(offerId);
                return;
            }
            // The network fee estimate is fetched first, because the alert's button checks that
            // the balance covers the message amount plus this fee.
            OnchainGiftConfirmSheet.estimateFee(currentAccount, message,
                    fee -> showWithdrawAlert(context, currentAccount, offer, res, message, fee,
                            resourcesProvider, bulletinFactory));
        });
    }

    private static void showWithdrawAlert(Context context,
                                          int currentAccount,
                                          TLRPC.TL_messageActionStarGiftOnchainOffer offer,
                                          TL_stars.TL_payments_starGiftOnchainOfferTx tx,
                                          GramWallet.PreparedMessage message,
                                          long feeReserve,
                                          Theme.ResourcesProvider resourcesProvider,
                                          BulletinFactory bulletinFactory) {
        // Any non-positive fine counts as none. Example: an offer of 5_000_000_000 with a fine of
        // 500_000_000 refunds 4_500_000_000; a fine larger than the offer refunds 0 instead of a
        // negative amount.
        long fine = tx.fine > 0 ? tx.fine : 0;
        long refund = Math.max(0, offer.amount - fine);
        CharSequence body = AndroidUtilities.replaceTags(fine > 0
                ? LocaleController.formatString(R.string.GiftOnchainOfferWithdrawFee,
                        OnchainGiftSale.gramText(fine), OnchainGiftSale.gramText(refund))
                : LocaleController.formatString(R.string.GiftOnchainOfferWithdrawFree,
                        OnchainGiftSale.gramText(refund)));
        String button = fine > 0
                ? LocaleController.formatString(R.string.GiftOnchainOfferWithdrawFor, OnchainGiftSale.gramText(fine))
                : LocaleController.getString(R.string.GiftOnchainOfferWithdraw);
        TL_wallet.walletOnchainGiftActionOfferCancel action = new TL_wallet.walletOnchainGiftActionOfferCancel();
        action.offer_address = offer.offer_address;
        // Flag bit 2 is always set because price and refund are always filled; bit 4 is added only
        // with a positive fine.
        action.flags |= 2;
        action.price = offer.amount;
        action.refund_amount = refund;
        if (tx.fine > 0) {
            action.flags |= 4;
            action.fine = tx.fine;
        }
        message.withPending(action, offer.gift);
        long offerId = offer.offer_id;
        // Set once the user confirms, so dismissing the dialog afterwards, which requiredDone
        // does, no longer ends the flow.
        boolean[] dismissed = new boolean[1];
        // Replaces the 30 s request window with an open-ended hold for as long as the alert is on
        // screen.
        hold(offerId, Long.MAX_VALUE); // until the dialog closes
        new AlertDialog.Builder(context, resourcesProvider)
                .setOnDismissListener(d -> {
                    if (!dismissed[0]) { // cancel: the flow ends (sending re-enters the hold)
                        end(offerId);
                    }
                })
                .setTitle(LocaleController.getString(R.string.GiftOnchainOfferWithdrawTitle))
                .setMessage(body)
                .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                .setPositiveButton(button, (dialog, w) -> {
                    // Require the amount plus the network fee before opening the wallet.
                    if (!OnchainGiftConfirmSheet.checkBalance(context, currentAccount, resourcesProvider, bulletinFactory,
                            message.amount + feeReserve, R.string.GiftOnchainNotEnoughForFee)) {
                        return;
                    }
                    Browser.Progress progress = dialog.makeButtonLoading(w);
                    progress.init();
                    // requiredDone can be reached from more than one wallet callback; the flag
                    // lets it stop the button spinner and dismiss the dialog only once.
                    boolean[] required = new boolean[1];
                    Runnable requiredDone = () -> {
                        if (required[0]) {
                            return;
                        }
                        required[0] = true;
                        progress.end();
                        dialog.dismiss();
                    };
                    // The flag is set and the offer held as sent before the wallet call, so a
                    // dismissal triggered by any of the callbacks cannot release the hold.
                    dismissed[0] = true; // sending: closing the dialog no longer ends the flow
                    holdSent(offerId, 5 * 60_000L); // queued withdrawal
                    GramWallet.getInstance(currentAccount).sendPreparedMessage(message, error -> {
                        // A wallet error ends the flow and reports the error after the dialog
                        // closes; with no error this callback changes nothing.
                        if (error != null) {
                            end(offerId); // flow ends
                            requiredDone.run();
                            OnchainGiftSale.showError(context, currentAccount, resourcesProvider, bulletinFactory, error);
                        }
                    }, purchased -> {
                        requiredDone.run();
                        // A negative outcome ends the flow and shows the withdraw-failed bulletin;
                        // a positive one leaves the hold in place.
                        if (!purchased) {
                            end(offerId); // declined signing: flow ends
                            showFailed(offer.gift, R.string.GiftOnchainOfferWithdrawFailed);
                        }
                    }, () -> {
                        // The third callback restarts the hold at BUSY_QUEUED_MS from now before
                        // showing the withdrawal-sent bulletin.
                        holdSent(offerId, BUSY_QUEUED_MS);
                        requiredDone.run();
                        globalBulletins()
                                .createSimpleBulletin(R.raw.contact_check, LocaleController.getString(R.string.GiftOnchainOfferWithdrawSent))
                                .ignoreDetach().show();
                    });
                })
                .show();
    }

    // ---------------------------------------------------------------------------------
    // Seller: accept a buy offer.
    // ---------------------------------------------------------------------------------

    public static void accept(Context context,
                              int currentAccount,
                              int offerMsgId,
                              TLRPC.TL_messageActionStarGiftOnchainOffer offer,
                              Theme.ResourcesProvider resourcesProvider,
                              BulletinFactory bulletinFactory) {
        long offerId = offer.offer_id;
        // A live accept marker for this account shows the already-sent bulletin instead of
        // starting a second accept; it is checked before begin so the tap is not silently
        // swallowed.
        if (isAcceptSent(currentAccount, offerId)) { // already sent for this account
            showAcceptSent(bulletinFactory);
            return;
        }
        if (!begin(offerId)) {
            return;
        }
        TL_stars.acceptStarGiftOnchainOffer req = new TL_stars.acceptStarGiftOnchainOffer();
        req.offer_msg_id = offerMsgId;
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, error) -> {
            if (res == null || res.message == null) {
                end(offerId);
                // STARGIFT_ONCHAIN_SALE_ACTIVE gets a dedicated alert asking to unlist the gift
                // first; every other failure goes through the generic error display.
                if (error != null && "STARGIFT_ONCHAIN_SALE_ACTIVE".equals(error.text)) {
                    OnchainGiftSale.showAlert(context, resourcesProvider,
                            LocaleController.getString(R.string.GiftOnchainOfferUnlistFirst));
                    return;
                }
                OnchainGiftSale.showError(context, currentAccount, resourcesProvider, bulletinFactory, error);
                return;
            }
            GramWallet.PreparedMessage message = prepared(context, resourcesProvider, bulletinFactory, currentAccount, res);
            if (message == null) {
                end(offerId);
                return;
            }
            // A gasless message that fails to parse is only logged; the sale continues with the
            // regular message alone.
            if (res.gasless_message != null) {
                // Optional gasless variant of the same message.
                try {
                    message.withGasless(GramWallet.PreparedMessage.of(res.gasless_message));
                } catch (Exception e) {
                    FileLog.e(e);
                }
            }
            showSaleConfirm(context, currentAccount, offerMsgId, offer, message, resourcesProvider, bulletinFactory);
        });
    }

    private static void showSaleConfirm(Context context,
                                        int currentAccount,
                                        int offerMsgId,
                                        TLRPC.TL_messageActionStarGiftOnchainOffer offer,
                                        GramWallet.PreparedMessage message,
                                        Theme.ResourcesProvider resourcesProvider,
                                        BulletinFactory bulletinFactory) {
        String giftName = offer.gift != null ? OnchainGiftSale.giftName(offer.gift) : "";
        OnchainGiftConfirmSheet confirm = new OnchainGiftConfirmSheet(context, currentAccount, offer.gift, resourcesProvider);
        confirm.setTexts(
                LocaleController.getString(R.string.GiftOnchainOfferSellTitle),
                AndroidUtilities.replaceTags(LocaleController.formatString(R.string.GiftOnchainOfferSellText,
                        giftName, OnchainGiftSale.gramText(offer.amount)))
        );
        confirm.tableView.addRow(LocaleController.getString(R.string.GiftOnchainRowPrice), OnchainGiftSale.gramWithUsd(offer.amount));
        // Flag bit 64 marks fee_bps as present; -1 is passed when it is absent.
        OnchainGiftSale.addSellerRows(confirm, offer.amount, (offer.flags & 64) != 0 ? offer.fee_bps : -1, resourcesProvider);
        if (offer.gift != null) {
            OnchainGiftSale.addAttributeRows(confirm, offer.gift);
            // The availability row appears only when the gift has a positive total issued count.
            if (offer.gift.availability_total > 0) {
                confirm.tableView.addRow(LocaleController.getString(R.string.Gift2Availability),
                        LocaleController.formatPluralStringComma("Gift2QuantityIssued1", offer.gift.availability_issued)
                                + LocaleController.formatPluralStringComma("Gift2QuantityIssued2", offer.gift.availability_total));
            }
        }
        // Action shown in the wallet's approval view.
        TL_wallet.walletOnchainGiftActionOfferAccept action = new TL_wallet.walletOnchainGiftActionOfferAccept();
        action.offer_address = offer.offer_address;
        action.price = offer.amount;
        message.withPending(action, offer.gift);
        long offerId = offer.offer_id;
        boolean[] dismissed = new boolean[1];
        // The sheet holds the offer for as long as it is open; closing it without a send ends the
        // flow through the listener below.
        hold(offerId, Long.MAX_VALUE); // until the sheet closes
        confirm.setOnDismissListener(d -> {
            if (!dismissed[0]) { // cancel: the flow ends (sending re-enters the hold)
                end(offerId);
            }
        });
        confirm.showCloseButton()
                .setNegativeAction(LocaleController.getString(R.string.GiftOnchainOfferDecline),
                        () -> decline(context, currentAccount, offerMsgId, offer, resourcesProvider, confirm.getBulletinFactory(), confirm::dismiss));
        // Accepting stops a margin before the chain deadline.
        confirm.setDeadline(offer.expires_at - ACCEPT_SETTLE_MARGIN_S, () -> globalBulletins()
                .createErrorBulletin(LocaleController.getString(R.string.GiftOnchainOfferStatusExpired))
                .ignoreDetach().show());
        confirm.setConfirmText(LocaleController.getString(R.string.GiftOnchainOfferSellButton))
                .setNotEnoughText(R.string.GiftOnchainNotEnoughForFee)
                .setMessage(message)
                .setCallbacks(() -> {
                    dismissed[0] = true; // sending: closing the sheet no longer ends the flow
                    // holdSent already posts busyChanged before acceptSent is filled, so a second
                    // post follows the put to let listeners see the per-account accept marker.
                    holdSent(offerId, BUSY_SENT_MS);
                    acceptSent.put(acceptKey(currentAccount, offerId), SystemClock.elapsedRealtime() + ACCEPT_SENT_MS);
                    busyChanged();
                    globalBulletins()
                            .createSimpleBulletin(R.raw.contact_check,
                                    LocaleController.formatString(R.string.GiftOnchainOfferSellSent, giftName))
                            .ignoreDetach().show();
                }, status -> {
                    // On a failed sale the hold, the sent marker and the accept marker are all
                    // cleared so the seller can try again, and the sell-failed bulletin is shown.
                    if (status) {
                        globalBulletins()
                                .createSimpleBulletin(R.raw.contact_check,
                                        LocaleController.formatString(R.string.GiftOnchainOfferAcceptedToast, giftName), 3)
                                .ignoreDetach().show();
                    } else {
                        end(offerId);
                        acceptSent.remove(acceptKey(currentAccount, offerId));
                        busyChanged();
                        showFailed(offer.gift, R.string.GiftOnchainOfferSellFailed);
                    }
                }, error -> OnchainGiftSale.showError(context, currentAccount, resourcesProvider, confirm.getBulletinFactory(), error))
                .show();
    }

    // ---------------------------------------------------------------------------------
    // Seller: decline a buy offer.
    // ---------------------------------------------------------------------------------

    public static void decline(Context context,
                               int currentAccount,
                               int offerMsgId,
                               TLRPC.TL_messageActionStarGiftOnchainOffer offer,
                               Theme.ResourcesProvider resourcesProvider,
                               BulletinFactory bulletinFactory) {
        // Same flow with no callback after the server confirms.
        decline(context, currentAccount, offerMsgId, offer, resourcesProvider, bulletinFactory, null);
    }

    // whenSent runs once the server has confirmed the decline.
    public static void decline(Context context,
                               int currentAccount,
                               int offerMsgId,
                               TLRPC.TL_messageActionStarGiftOnchainOffer offer,
                               Theme.ResourcesProvider resourcesProvider,
                               BulletinFactory bulletinFactory,
                               Runnable whenSent) {
        // An accept already sent for this account blocks the decline with a bulletin; a decline
        // already in flight is ignored without a message.
        if (isAcceptSent(currentAccount, offer.offer_id)) { // already accepted for this account
            showAcceptSent(bulletinFactory);
            return;
        }
        if (isDeclineSent(currentAccount, offer.offer_id)) {
            return;
        }
        String giftName = offer.gift != null ? OnchainGiftSale.giftName(offer.gift) : "";
        new AlertDialog.Builder(context, resourcesProvider)
                .setTitle(LocaleController.getString(R.string.GiftOnchainOfferDeclineTitle))
                .setMessage(AndroidUtilities.replaceTags(LocaleController.formatString(R.string.GiftOnchainOfferDeclineText,
                        OnchainGiftSale.gramText(offer.amount), giftName)))
                .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                .setPositiveButton(LocaleController.getString(R.string.GiftOnchainOfferDecline), (dialog, w) -> {
                    // Both markers are checked again on confirm because either can be set while
                    // the alert is open, for example by accepting from another sheet.
                    if (isAcceptSent(currentAccount, offer.offer_id)) { // raced an accept between dialog and confirm
                        showAcceptSent(bulletinFactory);
                        return;
                    }
                    if (isDeclineSent(currentAccount, offer.offer_id)) { // already declining
                        return;
                    }
                    String key = acceptKey(currentAccount, offer.offer_id);
                    // Marks the decline for BUSY_REQUEST_MS while the request is in flight; this
                    // path uses declineSent rather than begin, so it does not touch the busy map
                    // keyed by offer id.
                    declineSent.put(key, SystemClock.elapsedRealtime() + BUSY_REQUEST_MS);
                    busyChanged();
                    TL_stars.declineStarGiftOnchainOffer req = new TL_stars.declineStarGiftOnchainOffer();
                    req.offer_msg_id = offerMsgId;
                    ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, error) -> {
                        // On success the marker is extended to BUSY_SENT_MS from now, the returned
                        // updates are applied, and whenSent runs before the declined bulletin.
                        if (res != null) {
                            declineSent.put(key, SystemClock.elapsedRealtime() + BUSY_SENT_MS);
                            busyChanged();
                            MessagesController.getInstance(currentAccount).processUpdates(res, false);
                            if (whenSent != null) {
                                whenSent.run();
                            }
                            globalBulletins()
                                    .createSimpleBulletin(R.raw.contact_check, LocaleController.getString(R.string.GiftOnchainOfferDeclined))
                                    .ignoreDetach().show();
                            return;
                        }
                        // On failure the marker is removed at once so the seller can retry, and
                        // the error is shown.
                        declineSent.remove(key);
                        busyChanged();
                        OnchainGiftSale.showError(context, currentAccount, resourcesProvider, bulletinFactory, error);
                    });
                })
                .makeRed(AlertDialog.BUTTON_POSITIVE)
                .show();
    }

    /**
     * Falls back to the global bulletin target when the caller passed no factory.
     */
    private static void showAcceptSent(BulletinFactory bulletinFactory) {
        (bulletinFactory != null ? bulletinFactory : globalBulletins())
                .createSimpleBulletin(R.raw.error, LocaleController.getString(R.string.GiftOnchainOfferAcceptSent)).show();
    }

    private static GramWallet.PreparedMessage prepared(Context context,
                                                       Theme.ResourcesProvider resourcesProvider,
                                                       BulletinFactory bulletinFactory,
                                                       int currentAccount,
                                                       TL_stars.TL_payments_starGiftOnchainOfferTx res) {
        // A message the wallet code cannot parse is logged and reported as
        // WALLET_UNSUPPORTED_SEND_MODE; the null return tells the caller to end its flow.
        try {
            return GramWallet.PreparedMessage.of(res.message);
        } catch (Exception e) {
            FileLog.e(e);
            OnchainGiftSale.showError(context, currentAccount, resourcesProvider, bulletinFactory, "WALLET_UNSUPPORTED_SEND_MODE");
            return null;
        }
    }

    private static void showFailed(TL_stars.StarGift gift, int resId) {
        String giftName = gift != null ? OnchainGiftSale.giftName(gift) : "";
        // Posted to the UI thread because it is called from wallet callbacks as well as from UI
        // code.
        AndroidUtilities.runOnUIThread(() -> globalBulletins()
                .createErrorBulletin(LocaleController.formatString(resId, giftName))
                .ignoreDetach().show());
    }

    private static BulletinFactory globalBulletins() {
        // Shows bulletins on the last visible fragment when there is one, otherwise through the
        // global factory, so messages still appear after the sheet or dialog that started the flow
        // has closed.
        BaseFragment last = LaunchActivity.getSafeLastFragment();
        return last != null ? BulletinFactory.of(last) : BulletinFactory.global();
    }
}
