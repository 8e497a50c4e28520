/*
 * Runs the on-chain actions for unique gifts: buying, listing, changing the price and delisting,
 * plus paying for a star-priced resale lot with TON from the wallet. Each action builds a TL
 * request and sends it to the server, which replies with a payload. The reply becomes a
 * GramWallet.PreparedMessage tagged with a pending wallet action, and an OnchainGiftConfirmSheet
 * shows it with price, fee and attribute rows. The sheet reports back through three callbacks:
 * sent, final result and error code. Every failure goes through showError, which words it for a
 * regular, fixed or unknown sale kind. After a listing or ownership change, the sync methods poll
 * the server on fixed back-off schedules and replace cached copies, while a static map blocks
 * repeat star-lot payments for ten minutes.
 */
package org.telegram.ui.Gifts;

import android.content.Context;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.AppGlobalConfig;
import org.telegram.messenger.BillingController;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.Emoji;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.utils.tlutils.AmountUtils;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.Bulletin;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.ButtonSpan;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.Stars.StarGiftSheet;
import org.telegram.ui.Stars.StarsController;
import org.telegram.ui.Stars.StarsIntroActivity;
import org.telegram.ui.TON.GramEarningsWithdraw;
import org.telegram.ui.Wallet.GramWallet;
import org.telegram.ui.Wallet.WalletActivity;

public class OnchainGiftSale {

    /**
     * True only for a TL_starGiftUnique that has onchain_sale or fixed_sale set; any other
     * StarGift subtype returns false, even with those fields set.
     */
    public static boolean usesOnchainMarket(TL_stars.StarGift gift) {
        return gift instanceof TL_stars.TL_starGiftUnique u && (u.onchain_sale || u.fixed_sale);
    }

    /**
     * A gift counts as currently listed only when it uses the on-chain market and also has a
     * non-null, non-empty resell_amount. syncGiftState relies on this to tell listed from
     * unlisted.
     */
    public static boolean isOnchainLot(TL_stars.StarGift gift) {
        return usesOnchainMarket(gift) && gift.resell_amount != null && !gift.resell_amount.isEmpty();
    }

    /**
     * Returns the TON resale price in nano units, and 0 for a null gift. buy sends this value as
     * expected_amount and compares it with the amount the server prepared.
     */
    public static long price(TL_stars.StarGift gift) {
        return gift == null ? 0 : gift.getResellAmount(AmountUtils.Currency.TON).asNano();
    }

    /**
     * Returns fee_bps only when flag bit 20 is set and the value is non-negative, and -1
     * otherwise. addSellerRows treats -1 as "show no seller rows" and 0 as "no fee, show only the
     * receive row".
     */
    public static int feeBps(TL_stars.TL_starGiftUnique gift) {
        return gift != null && (gift.flags & 1 << 20) != 0 && gift.fee_bps >= 0 ? gift.fee_bps : -1;
    }

    /**
     * Computes floor(gross * feeBps / 10000) without forming the full product. The quotient and
     * remainder of gross by 10000 are scaled separately, so large nano amounts don't overflow
     * long. Example: gross 1_234_567, feeBps 250 gives 123*250 = 30750 plus 4567*250/10000 = 114,
     * so the fee is 30864. Non-positive gross or fee gives 0.
     */
    public static long platformFee(long gross, int feeBps) {
        return gross <= 0 || feeBps <= 0 ? 0 : gross / 10000 * feeBps + gross % 10000 * feeBps / 10000;
    }

    /**
     * The seller gets gross minus the rounded-down fee, so any rounding remainder stays with the
     * seller. Example: 1_234_567 - 30864 = 1_203_703.
     */
    public static long sellerAmount(long gross, int feeBps) {
        return gross - platformFee(gross, feeBps);
    }

    /**
     * Shifts the value two decimal places and strips trailing zeros. So 250 becomes "2.5%", 100
     * becomes "1%" and 1234 becomes "12.34%".
     */
    public static String feePercent(int feeBps) {
        return new BigDecimal(feeBps).movePointLeft(2).stripTrailingZeros().toPlainString() + "%";
    }

    /**
     * Adds the seller-side rows to a listing or price-change sheet. The fee row pairs the absolute
     * fee with a percent chip; the receive row always shows gross minus fee.
     */
    static void addSellerRows(OnchainGiftConfirmSheet sheet, long gross, int feeBps, Theme.ResourcesProvider resourcesProvider) {
        // A negative value means the fee is unknown (see feeBps), so nothing is shown rather than
        // a misleading zero fee.
        if (feeBps < 0) {
            return;
        }
        // With a zero fee the fee row is skipped, and "you receive" equals the full gross.
        if (feeBps > 0) {
            sheet.tableView.addRow(LocaleController.getString(R.string.GiftOnchainOfferRowPlatformFee), TextUtils.concat(gramPlain(platformFee(gross, feeBps)), " ", ButtonSpan.make(feePercent(feeBps), null, resourcesProvider)));
        }
        sheet.tableView.addRow(LocaleController.getString(R.string.GiftOnchainRowYouReceive), gramPlain(sellerAmount(gross, feeBps)));
    }

    /**
     * Buys an on-chain listed gift for the current user or for another peer. If the wallet balance
     * is short but earnings can be withdrawn, it first offers to use them and then restarts
     * itself. Otherwise it prepares the payload, checks the price is unchanged and opens the
     * confirmation sheet. whileLoading is switched on and off around each network step.
     */
    public static void buy(Context context, int currentAccount, TL_stars.TL_starGiftUnique gift, long recipientId, TLRPC.TL_textWithEntities message, boolean showMyName, Theme.ResourcesProvider resourcesProvider, Utilities.Callback<Boolean> whileLoading, BulletinFactory bulletinFactory, Runnable onShow, Runnable onClose) {
        // Without a slug no request can be built, so the call does nothing.
        if (gift == null || TextUtils.isEmpty(gift.slug)) {
            return;
        }
        long myPeerId = UserConfig.getInstance(currentAccount).getClientUserId();
        // A recipient of 0 or equal to the current user means buying for oneself, encoded as peer
        // 0 and a null InputPeer in the request.
        long buyForPeerId = recipientId != 0 && recipientId != myPeerId ? recipientId : 0;
        TLRPC.InputPeer buyForInputPeer = buyForPeerId != 0 ? MessagesController.getInstance(currentAccount).getInputPeer(buyForPeerId) : null;
        // A recipient that can't be resolved to an InputPeer aborts silently, rather than silently
        // buying the gift for oneself.
        if (buyForPeerId != 0 && buyForInputPeer == null) {
            return;
        }
        long price = price(gift);
        long balance = GramWallet.getInstance(currentAccount).getBalance();
        // This branch is taken only when the balance is short and earnings withdrawal is
        // available; the withdrawable amount is loaded asynchronously.
        if (balance < price && GramEarningsWithdraw.isAvailable(currentAccount)) {
            if (whileLoading != null) whileLoading.run(true);
            GramEarningsWithdraw.loadForPurchase(currentAccount, (withdrawable, loadError) -> {
                if (whileLoading != null) whileLoading.run(false);
                // Earnings are offered only if they cover the price plus EARNINGS_FEE_RESERVE.
                // Example: price 5_000_000_000, balance 2_000_000_000, withdrawable 3_050_000_000
                // gives 5_050_000_000, which is less than 5_100_000_000. So the user sees the
                // not-enough message instead.
                if (withdrawable > 0 && balance + withdrawable >= price + EARNINGS_FEE_RESERVE) {
                    // After the user agrees to use earnings, buy runs again from the top with the
                    // same arguments, so the balance is checked again.
                    GramEarningsWithdraw.showUseForPurchase(context, currentAccount, withdrawable, price, resourcesProvider, whileLoading, () -> buy(context, currentAccount, gift, recipientId, message, showMyName, resourcesProvider, whileLoading, bulletinFactory, onShow, onClose));
                    return;
                }
                // The result is ignored here. This call is made only for its effect of showing the
                // shortfall message, since the balance was already known to be short.
                OnchainGiftConfirmSheet.checkBalance(context, currentAccount, resourcesProvider, bulletinFactory, price, R.string.GiftOnchainNotEnoughToBuy);
            });
            return;
        }
        // checkBalance returns false when the wallet can't cover the price; the sheet's own UI has
        // then already handled it.
        if (!OnchainGiftConfirmSheet.checkBalance(context, currentAccount, resourcesProvider, bulletinFactory, price, R.string.GiftOnchainNotEnoughToBuy)) {
            return;
        }

        TL_stars.buyStarGiftOnchain req = new TL_stars.buyStarGiftOnchain();
        req.slug = gift.slug;
        // expected_amount pins the price seen by the user, so the server can reject the request if
        // the listing price has moved.
        req.expected_amount = price;
        req.peer = buyForInputPeer;
        req.message = message;
        req.show_name = showMyName;

        String giftName = giftName(gift);
        // gift.fixed_sale is only the hint used to word errors before a payload arrives. The
        // fixedSale value passed to the callback comes from the payload type the server actually
        // returned.
        prepare(context, currentAccount, req, gift.fixed_sale, resourcesProvider, whileLoading, bulletinFactory, (prepared, fixedSale) -> {
            // For a regular sale the prepared amount must equal the displayed price; otherwise the
            // user gets a price-changed alert and no sheet. Fixed-sale payloads skip this check
            // because their amount can exceed the price.
            if (!fixedSale && prepared.amount != price) {
                showAlert(context, resourcesProvider, LocaleController.getString(byKind(fixedSale, R.string.GiftOnchainErrorPriceChanged, R.string.GiftOnchainErrorPriceChangedFixed, R.string.GiftOnchainErrorPriceChangedFixed)), fixedSale);
                return;
            }

            // Tags the prepared message with a pending buy action for this gift before it is
            // handed to the sheet.
            prepared.withPending(new TL_wallet.walletOnchainGiftActionBuy(), gift);

            OnchainGiftConfirmSheet confirm = new OnchainGiftConfirmSheet(context, currentAccount, gift, resourcesProvider);
            confirm.setTexts(LocaleController.getString(R.string.GiftOnchainBuyConfirmTitle), AndroidUtilities.replaceTags(LocaleController.formatString(
                    fixedSale ? R.string.GiftOnchainBuyConfirmTextFixed : R.string.GiftOnchainBuyConfirmText,
                    giftName, LocaleController.formatString(R.string.GiftOnchainGramAmount, AmountUtils.Amount.fromNano(price, AmountUtils.Currency.TON).asFormatString()))));
            confirm.tableView.addRow(LocaleController.getString(R.string.GiftOnchainRowPrice), gramWithUsd(price));
            // Regular sales returned above unless the amount equalled the price, so this row only
            // appears for fixed-sale payloads. Example: price 10_000_000_000 and amount
            // 10_050_000_000 show a 50_000_000 contract fee.
            if (prepared.amount > price) {
                confirm.tableView.addRow(LocaleController.getString(R.string.GiftOnchainRowContractFee), gramPlain(prepared.amount - price));
            }
            // Gifting to another peer shows the recipient and, if present, the attached message,
            // with its entities and emoji rendered. Buying for oneself shows the gift name as what
            // is received.
            if (buyForPeerId != 0) {
                confirm.tableView.addRow(LocaleController.getString(R.string.WalletRecipient), DialogObject.getName(currentAccount, buyForPeerId));
                if (message != null && !TextUtils.isEmpty(message.text)) {
                    SpannableStringBuilder sb = new SpannableStringBuilder(message.text);
                    MessageObject.addEntitiesToText(sb, message.entities, false, false, false, false);
                    confirm.tableView.addRow(LocaleController.getString(R.string.Message), Emoji.replaceEmoji(sb, null, false));
                }
            } else {
                confirm.tableView.addRow(LocaleController.getString(R.string.GiftOnchainRowYouReceive), giftName);
            }
            addAttributeRows(confirm, gift);
            confirm.setConfirmText(LocaleController.getString(R.string.GiftOnchainBuyConfirmButton));
            confirm.setNotEnoughText(R.string.GiftOnchainNotEnoughToBuy);
            confirm.setMessage(prepared);
            // The first callback announces the send; the second gets the final outcome; the third
            // turns an error code into UI using the sheet's own bulletin factory.
            confirm.setCallbacks(() -> {
                if (onShow != null) onShow.run();
                showGlobalBulletin(gift, buyForPeerId != 0
                    ? LocaleController.formatString(R.string.GiftOnchainBuySentTo, giftName, DialogObject.getShortName(currentAccount, buyForPeerId))
                    : LocaleController.formatString(R.string.GiftOnchainBuySent, giftName));
            }, success -> {
                if (!success) {
                    showGlobalBulletin(gift, LocaleController.formatString(R.string.GiftOnchainFailed, giftName));
                    return;
                }
                // On success, cached profile gift lists that contain this slug are invalidated,
                // along with those of the new owner.
                if (onClose != null) onClose.run();
                StarsController.getInstance(currentAccount).invalidateProfileGiftsWith(gift.slug);
                if (buyForPeerId != 0) {
                    StarsController.getInstance(currentAccount).invalidateProfileGifts(buyForPeerId);
                    showGlobalBulletin(gift, LocaleController.formatString(R.string.GiftOnchainBoughtTo, giftName, DialogObject.getShortName(currentAccount, buyForPeerId)));
                } else {
                    StarsController.getInstance(currentAccount).invalidateProfileGifts(myPeerId);
                    // Only a purchase for oneself reports the gift address to the wallet as a
                    // newly received collectible.
                    GramWallet.getInstance(currentAccount).onCollectibleReceived(gift.gift_address);
                    showGlobalBulletin(gift, LocaleController.formatString(R.string.GiftOnchainBought, giftName));
                }
            }, errorCode -> showError(context, currentAccount, resourcesProvider, confirm.getBulletinFactory(), errorCode, fixedSale));
            confirm.show();
        });
    }

    /**
     * Decides whether a star-priced resale lot can be paid with TON. Gifts already on the on-chain
     * market or marked resale_ton_only are excluded. Both config switches must be on, and the star
     * price must be positive. availableTon is only checked for being non-negative.
     */
    public static boolean canPayStarsLotFromWallet(int currentAccount, TL_stars.TL_starGiftUnique gift, long availableTon) {
        if (gift == null || TextUtils.isEmpty(gift.slug) || gift.resale_ton_only || isOnchainLot(gift) ||
            gift.onchain_sale || gift.fixed_sale) {
            return false;
        }
        if (availableTon < 0) return false;
        AppGlobalConfig config = MessagesController.getInstance(currentAccount).config;
        return config.starsResaleTonTopupEnabled.get() && config.walletAvailable.get() &&
            gift.getResellAmount(AmountUtils.Currency.STARS).asDecimal() > 0;
    }

    /**
     * Pays for a star-priced lot by sending TON as a top-up. It first refuses if a payment for the
     * same slug is still in flight. It then gets a quote, checks the balance against the quoted
     * TON amount, and re-quotes just before sending. Negative recipient ids return at once.
     */
    public static void buyStarsLot(Context context, int currentAccount, TL_stars.TL_starGiftUnique gift, long recipientId, TLRPC.TL_textWithEntities message, boolean showMyName, Theme.ResourcesProvider resourcesProvider, Utilities.Callback<Boolean> whileLoading, BulletinFactory bulletinFactory, Runnable onShow, Runnable onClose) {
        if (gift == null || TextUtils.isEmpty(gift.slug) || recipientId < 0) {
            return;
        }
        long myPeerId = UserConfig.getInstance(currentAccount).getClientUserId();
        long buyForPeerId = recipientId != 0 && recipientId != myPeerId ? recipientId : 0;
        TLRPC.InputPeer buyForInputPeer = buyForPeerId != 0 ? MessagesController.getInstance(currentAccount).getInputPeer(buyForPeerId) : null;
        if (buyForPeerId != 0 && buyForInputPeer == null) {
            return;
        }
        // Blocks a second payment for the same account and slug for up to
        // STARS_LOT_PAYMENT_HOLD_MS after a send, or after an uncertain send.
        if (isStarsLotPaymentInFlight(currentAccount, gift.slug)) {
            showAlert(context, resourcesProvider, LocaleController.getString(R.string.GiftStarsLotErrorInProgress));
            return;
        }

        long stars = gift.getResellAmount(AmountUtils.Currency.STARS).asDecimal();
        String giftName = giftName(gift);
        // An expected amount of 0 asks for a fresh quote; quotedAmount is then sent as the
        // expectation on the pre-send re-quote.
        quoteStarsLot(currentAccount, gift, buyForInputPeer, message, showMyName, 0, whileLoading, (quote, error) -> {
            if (quote == null) {
                showStarsLotError(context, currentAccount, resourcesProvider, bulletinFactory, error, buyForPeerId);
                return;
            }
            // The balance is checked against the quoted TON amount, not the star price.
            if (!OnchainGiftConfirmSheet.checkBalance(context, currentAccount, resourcesProvider, bulletinFactory, quote.amount, R.string.GiftOnchainNotEnoughToBuy)) {
                return;
            }
            long quotedAmount = quote.amount;

            OnchainGiftConfirmSheet confirm = new OnchainGiftConfirmSheet(context, currentAccount, gift, resourcesProvider);
            // The star price is narrowed to int for the plural form; the price row below formats
            // the full long value.
            String starsText = LocaleController.formatPluralStringComma("Stars", (int) stars);
            String tonText = LocaleController.formatString(R.string.GiftOnchainGramAmount, AmountUtils.Amount.fromNano(quotedAmount, AmountUtils.Currency.TON).asFormatString());
            confirm.setTexts(LocaleController.getString(R.string.GiftStarsLotConfirmTitle), AndroidUtilities.replaceTags(buyForPeerId != 0
                ? LocaleController.formatString(R.string.GiftStarsLotConfirmTextTo, giftName, starsText, tonText, DialogObject.getShortName(currentAccount, buyForPeerId))
                : LocaleController.formatString(R.string.GiftStarsLotConfirmText, giftName, starsText, tonText)));
            confirm.tableView.addRow(LocaleController.getString(R.string.GiftOnchainRowPrice), StarsIntroActivity.replaceStarsWithPlain("⭐️ " + LocaleController.formatNumber(stars, ','), .8f));
            confirm.tableView.addRow(LocaleController.getString(R.string.GiftStarsLotRowPay), gramWithUsd(quotedAmount));
            if (buyForPeerId != 0) {
                confirm.tableView.addRow(LocaleController.getString(R.string.WalletRecipient), DialogObject.getName(currentAccount, buyForPeerId));
                if (message != null && !TextUtils.isEmpty(message.text)) {
                    SpannableStringBuilder sb = new SpannableStringBuilder(message.text);
                    MessageObject.addEntitiesToText(sb, message.entities, false, false, false, false);
                    confirm.tableView.addRow(LocaleController.getString(R.string.Message), Emoji.replaceEmoji(sb, null, false));
                }
            } else {
                confirm.tableView.addRow(LocaleController.getString(R.string.GiftOnchainRowYouReceive), giftName);
            }
            addAttributeRows(confirm, gift);
            confirm.setNote(LocaleController.formatString(R.string.GiftStarsLotNote, starsText));
            confirm.setConfirmText(LocaleController.formatString(R.string.GiftStarsLotPayButton, tonText));
            confirm.setNotEnoughText(R.string.GiftOnchainNotEnoughToBuy);
            confirm.setMessage(quote);
            // Re-quotes right before sending; a changed amount restarts the purchase
            confirm.setBeforeSend(send -> quoteStarsLot(currentAccount, gift, buyForInputPeer, message, showMyName, quotedAmount, null, (freshQuote, freshError) -> {
                // The quote is accepted only when the fresh amount equals the amount the user
                // confirmed. Any other quote, or an error, passes null to send.
                if (freshQuote != null && freshQuote.amount == quotedAmount) {
                    send.run(freshQuote);
                    return;
                }
                send.run(null);
                // Both a changed quote and an explicit price-changed error dismiss the sheet and
                // restart the purchase from scratch with a new quote. Other errors leave the sheet
                // open and report through its bulletin factory.
                if (freshQuote != null || freshError != null && "STARGIFT_ONCHAIN_PRICE_CHANGED".equals(freshError.text)) {
                    confirm.dismiss();
                    showGlobalBulletin(gift, LocaleController.getString(R.string.GiftStarsLotErrorPriceChanged));
                    buyStarsLot(context, currentAccount, gift, recipientId, message, showMyName, resourcesProvider, whileLoading, bulletinFactory, onShow, onClose);
                    return;
                }
                showStarsLotError(context, currentAccount, resourcesProvider, confirm.getBulletinFactory(), freshError, buyForPeerId);
            }));
            confirm.setCallbacks(() -> {
                // Marking before watching means a repeat tap on this lot is refused while the
                // new-message watcher waits for the gift to arrive.
                markStarsLotPayment(currentAccount, gift.slug, true);
                watchStarsLotPurchase(currentAccount, gift.slug, buyForPeerId != 0 ? buyForPeerId : myPeerId);
                if (onShow != null) onShow.run();
                showGlobalBulletin(gift, LocaleController.formatString(R.string.GiftStarsLotSent, giftName));
            }, success -> {
                if (!success) {
                    // A failed result clears the in-flight mark, so the user can try again at
                    // once.
                    markStarsLotPayment(currentAccount, gift.slug, false);
                    showGlobalBulletin(gift, LocaleController.formatString(R.string.GiftOnchainFailed, giftName));
                    return;
                }
                StarsController.getInstance(currentAccount).invalidateProfileGiftsWith(gift.slug);
                if (onClose != null) onClose.run();
                showGlobalBulletin(gift, LocaleController.formatString(R.string.GiftStarsLotPaid, giftName));
            }, errText -> {
                // An uncertain send may still have gone through, so it is treated like a sent
                // payment: marked in flight and watched, before the error is shown.
                if ("WALLET_SEND_UNCERTAIN".equals(errText)) {
                    markStarsLotPayment(currentAccount, gift.slug, true);
                    watchStarsLotPurchase(currentAccount, gift.slug, buyForPeerId != 0 ? buyForPeerId : myPeerId);
                }
                showStarsLotError(context, currentAccount, resourcesProvider, confirm.getBulletinFactory(), errText, buyForPeerId);
            });
            confirm.show();
        });
    }

    /**
     * Maps "account_slug" keys to the SystemClock.elapsedRealtime() time a star-lot payment
     * started. Entries are removed on failure or lazily once expired.
     */
    private static final HashMap<String, Long> starsLotPayments = new HashMap<>();
    /**
     * 10 * 60 * 1000 ms is 600_000 ms. The same value limits both the in-flight block and how long
     * the arrival watcher stays registered.
     */
    private static final long STARS_LOT_PAYMENT_HOLD_MS = 10 * 60 * 1000;

    private static boolean isStarsLotPaymentInFlight(int currentAccount, String slug) {
        Long startedAt = starsLotPayments.get(currentAccount + "_" + slug);
        if (startedAt == null) return false;
        // Expiry is checked only on lookup. Example: marked at 1_000_000 ms, a check at 1_600_001
        // ms finds 600_001 > 600_000, so the entry is removed and false is returned.
        if (SystemClock.elapsedRealtime() - startedAt > STARS_LOT_PAYMENT_HOLD_MS) {
            starsLotPayments.remove(currentAccount + "_" + slug);
            return false;
        }
        return true;
    }

    /**
     * The key format must match isStarsLotPaymentInFlight exactly; a fresh mark overwrites the old
     * start time.
     */
    private static void markStarsLotPayment(int currentAccount, String slug, boolean inFlight) {
        if (inFlight) {
            starsLotPayments.put(currentAccount + "_" + slug, SystemClock.elapsedRealtime());
        } else {
            starsLotPayments.remove(currentAccount + "_" + slug);
        }
    }

    // Refreshes the profile gifts once the gift's service message arrives,
    // or stops watching after the hold time

    private static void watchStarsLotPurchase(int currentAccount, String slug, long recipientPeerId) {
        NotificationCenter notificationCenter = NotificationCenter.getInstance(currentAccount);
        // One-element arrays let the observer lambda and the stop runnable refer to the observer,
        // which isn't yet assigned when they are created.
        NotificationCenter.NotificationCenterDelegate[] holder = new NotificationCenter.NotificationCenterDelegate[1];
        final Runnable[] stop = new Runnable[1];
        // Removes the observer if it is still registered, and clears the holder so neither path
        // removes it twice.
        stop[0] = () -> {
            if (holder[0] != null) {
                notificationCenter.removeObserver(holder[0], NotificationCenter.didReceiveNewMessages);
                holder[0] = null;
            }
        };
        holder[0] = (id, account, args) -> {
            // Only didReceiveNewMessages events whose second argument is a list are examined;
            // anything else is ignored.
            if (id != NotificationCenter.didReceiveNewMessages || args.length < 2 || !(args[1] instanceof ArrayList)) {
                return;
            }
            for (Object obj : (ArrayList<?>) args[1]) {
                if (!(obj instanceof MessageObject)) continue;
                TLRPC.Message tlMessage = ((MessageObject) obj).messageOwner;
                // Only service messages carrying TL_messageActionStarGiftUnique can announce the
                // purchased gift.
                if (tlMessage == null || !(tlMessage.action instanceof TLRPC.TL_messageActionStarGiftUnique)) continue;
                TL_stars.StarGift receivedGift = ((TLRPC.TL_messageActionStarGiftUnique) tlMessage.action).gift;
                // A match on slug refreshes gift lists for the slug and the recipient, then
                // unregisters. Later messages are ignored, and the scheduled stop finds a null
                // holder.
                if (receivedGift instanceof TL_stars.TL_starGiftUnique && TextUtils.equals(slug, ((TL_stars.TL_starGiftUnique) receivedGift).slug)) {
                    StarsController starsController = StarsController.getInstance(currentAccount);
                    starsController.invalidateProfileGiftsWith(slug);
                    starsController.invalidateProfileGifts(recipientPeerId);
                    notificationCenter.removeObserver(holder[0], NotificationCenter.didReceiveNewMessages);
                    holder[0] = null;
                    return;
                }
            }
        };
        notificationCenter.addObserver(holder[0], NotificationCenter.didReceiveNewMessages);
        // If the gift message never comes, this delayed stop unregisters the observer after the
        // hold time.
        AndroidUtilities.runOnUIThread(stop[0], STARS_LOT_PAYMENT_HOLD_MS);
    }

    /**
     * Asks the server for a star-lot payment quote using the same buy request as on-chain
     * purchases. Only a non-gasless sale payload with an address, a positive amount and a
     * non-empty payload is usable. Everything else, including fixed-sale payloads, is reported as
     * an error.
     */
    private static void quoteStarsLot(int currentAccount, TL_stars.TL_starGiftUnique gift, TLRPC.InputPeer buyForInputPeer, TLRPC.TL_textWithEntities message, boolean showMyName, long expectedAmount, Utilities.Callback<Boolean> whileLoading, Utilities.Callback2<GramWallet.PreparedMessage, TLRPC.TL_error> callback) {
        TL_stars.buyStarGiftOnchain req = new TL_stars.buyStarGiftOnchain();
        req.slug = gift.slug;
        req.expected_amount = expectedAmount;
        req.peer = buyForInputPeer;
        req.message = message;
        req.show_name = showMyName;
        if (whileLoading != null) whileLoading.run(true);
        // Replies are delivered on the UI thread, and server errors fail the request instead of
        // being retried.
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, err) -> {
            if (whileLoading != null) whileLoading.run(false);
            GramWallet.PreparedMessage prepared = null;
            if (res instanceof TL_stars.TL_payments_starGiftOnchainSalePayload) {
                TL_stars.TL_payments_starGiftOnchainSalePayload r = (TL_stars.TL_payments_starGiftOnchainSalePayload) res;
                if (!TextUtils.isEmpty(r.nft_address) && r.amount > 0 && r.payload != null && r.payload.length > 0 && !r.gasless_available) {
                    prepared = GramWallet.PreparedMessage.of(r);
                }
            }
            if (prepared == null) {
                // A reply that isn't usable but has no server error gets a synthetic
                // WALLET_UNSUPPORTED_SEND_MODE error, so callers always get a non-null error with
                // a null quote.
                if (err == null) {
                    err = new TLRPC.TL_error();
                    err.text = "WALLET_UNSUPPORTED_SEND_MODE";
                }
                callback.run(null, err);
                return;
            }
            // The quote is tagged as a pending buy for this gift and marked as a top-up before it
            // is returned.
            prepared.withPending(new TL_wallet.walletOnchainGiftActionBuy(), gift).asTopUp();
            callback.run(prepared, null);
        }, ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    /**
     * Accepts a TL_error, a plain error string or anything else, and extracts the text. Known
     * star-lot codes get lot-specific wording; the rest fall back to the shared showError mapping.
     */
    private static void showStarsLotError(Context context, int currentAccount, Theme.ResourcesProvider resourcesProvider, BulletinFactory bulletinFactory, Object errCause, long peerId) {
        final String errText;
        if (errCause instanceof TLRPC.TL_error) {
            errText = ((TLRPC.TL_error) errCause).text;
        } else if (errCause instanceof String) {
            errText = (String) errCause;
        } else {
            errText = null;
        }
        if (errText == null) {
            // Passing a null TL_error makes showError use "NULL_ERROR", which reaches its default
            // branch.
            showError(context, currentAccount, resourcesProvider, bulletinFactory, (TLRPC.TL_error) null);
            return;
        }
        switch (errText) {
            case "STARGIFT_ONCHAIN_PRICE_CHANGED":
                showAlert(context, resourcesProvider, LocaleController.getString(R.string.GiftStarsLotErrorPriceChanged));
                break;
            case "PEER_INVALID":
                showAlert(context, resourcesProvider, LocaleController.getString(R.string.GiftStarsLotErrorRecipient));
                break;
            case "USER_DISALLOWED_STARGIFTS":
                // When no peer is known, the name argument is an empty string.
                showAlert(context, resourcesProvider, LocaleController.formatString(R.string.GiftStarsLotErrorDisallowed, peerId != 0 ? DialogObject.getShortName(currentAccount, peerId) : ""));
                break;
            case "STARGIFT_MESSAGE_INVALID":
                showAlert(context, resourcesProvider, LocaleController.getString(R.string.GiftStarsLotErrorMessage));
                break;
            case "STARGIFT_ONCHAIN_SALE_DISABLED":
                showAlert(context, resourcesProvider, LocaleController.getString(R.string.GiftStarsLotErrorDisabled));
                break;
            case "STARGIFT_NOT_FOUND":
            case "STARGIFT_RESELL_NOT_ALLOWED":
                // A gift that is gone uses a non-blocking bulletin when one is available, and
                // otherwise falls back to an alert.
                if (bulletinFactory != null) {
                    bulletinFactory.createErrorBulletin(LocaleController.getString(R.string.GiftStarsLotErrorGone), resourcesProvider).show();
                } else {
                    showAlert(context, resourcesProvider, LocaleController.getString(R.string.GiftStarsLotErrorGone));
                }
                break;
            default:
                // Passing fixedSale as null selects the wording for an unknown sale kind in
                // showError.
                showError(context, currentAccount, resourcesProvider, bulletinFactory, errText, null);
                break;
        }
    }

    /**
     * Lists an owned gift on the on-chain market at priceNano. The server prepares a transaction
     * that costs only a contract fee, and the sheet shows price, fee split and that fee. After the
     * send, the gift is polled until it appears as listed at that price.
     */
    public static void list(Context context, int currentAccount, TL_stars.TL_starGiftUnique gift, long priceNano, Theme.ResourcesProvider resourcesProvider, Utilities.Callback<Boolean> whileLoading, BulletinFactory bulletinFactory, Runnable onShow) {
        if (gift == null || TextUtils.isEmpty(gift.slug)) {
            return;
        }

        TL_stars.updateStarGiftOnchainPrice req = new TL_stars.updateStarGiftOnchainPrice();
        req.slug = gift.slug;
        req.amount = priceNano;

        String giftName = giftName(gift);
        // Before a payload arrives, the sale kind is only known for gifts already marked
        // onchain_sale. Otherwise null selects the neutral wording in early errors.
        Boolean fixedSale = gift.onchain_sale ? gift.fixed_sale : null;
        prepare(context, currentAccount, req, fixedSale, resourcesProvider, whileLoading, bulletinFactory, (prepared, isFixed) -> {
            boolean fixed = isFixed;
            TL_wallet.walletOnchainGiftActionChangePrice action = new TL_wallet.walletOnchainGiftActionChangePrice();
            action.new_price = priceNano;
            prepared.withPending(action, gift);
            OnchainGiftConfirmSheet confirm = new OnchainGiftConfirmSheet(context, currentAccount, gift, resourcesProvider);
            confirm.setTexts(LocaleController.getString(fixed ? R.string.GiftOnchainSellFixed : R.string.GiftOnchainSellTitle), AndroidUtilities.replaceTags(LocaleController.formatString(
                    fixed ? R.string.GiftOnchainSellFixedConfirmText : R.string.GiftOnchainSellConfirmText,
                    giftName, gramText(priceNano))));
            confirm.tableView.addRow(LocaleController.getString(R.string.GiftOnchainRowPrice), gramWithUsd(priceNano));
            addSellerRows(confirm, priceNano, feeBps(gift), resourcesProvider);
            // For a listing, the whole prepared amount is the contract fee; the price itself isn't
            // paid by the seller.
            confirm.tableView.addRow(LocaleController.getString(R.string.GiftOnchainRowContractFee), gramPlain(prepared.amount));
            addAttributeRows(confirm, gift);
            confirm.setNote(LocaleController.getString(fixed ? R.string.GiftOnchainSellNoteFixed : R.string.GiftOnchainSellHint));
            confirm.setConfirmText(LocaleController.getString(R.string.GiftOnchainSellButton));
            confirm.setNotEnoughText(R.string.GiftOnchainNotEnoughForFee);
            confirm.setMessage(prepared);
            confirm.setCallbacks(() -> {
                if (onShow != null) onShow.run();
                showGlobalBulletin(gift, LocaleController.formatString(fixed ? R.string.GiftOnchainSellSentFixed : R.string.GiftOnchainSellSent, giftName));
                // Polling starts on send rather than on result, expecting the gift to be listed at
                // exactly priceNano.
                syncGiftState(currentAccount, gift.slug, true, priceNano);
            }, success -> showGlobalBulletin(gift, LocaleController.formatString(!success ? R.string.GiftOnchainFailed : fixed ? R.string.GiftOnchainListedFixed : R.string.GiftOnchainListed, giftName)),
            errorCode -> showError(context, currentAccount, resourcesProvider, confirm.getBulletinFactory(), errorCode, fixed));
            confirm.show();
        });
    }

    /**
     * Changes the price of a gift already on the on-chain market. The error hint is fixed-sale
     * wording, until the payload type reports the real kind.
     */
    public static void changePrice(Context context, int currentAccount, TL_stars.TL_starGiftUnique gift, long priceNano, Theme.ResourcesProvider resourcesProvider, Utilities.Callback<Boolean> whileLoading, BulletinFactory bulletinFactory, Runnable onShow) {
        if (gift == null || TextUtils.isEmpty(gift.slug)) {
            return;
        }

        TL_stars.updateStarGiftOnchainPrice req = new TL_stars.updateStarGiftOnchainPrice();
        req.slug = gift.slug;
        req.amount = priceNano;

        String giftName = giftName(gift);
        prepare(context, currentAccount, req, true, resourcesProvider, whileLoading, bulletinFactory, (prepared, fixed) -> {
            TL_wallet.walletOnchainGiftActionChangePrice action = new TL_wallet.walletOnchainGiftActionChangePrice();
            // The old price is read from the gift before the change and recorded only when
            // positive. Bit 0 in the action's flags marks old_price as present.
            long oldPrice = gift.getResellAmount(AmountUtils.Currency.TON).asNano();
            if (oldPrice > 0) {
                action.flags |= 1;
                action.old_price = oldPrice;
            }
            action.new_price = priceNano;
            prepared.withPending(action, gift);
            OnchainGiftConfirmSheet confirm = new OnchainGiftConfirmSheet(context, currentAccount, gift, resourcesProvider);
            confirm.setTexts(LocaleController.getString(R.string.Gift2ChangePrice), AndroidUtilities.replaceTags(LocaleController.formatString(
                R.string.GiftOnchainChangePriceConfirmText, giftName, gramText(priceNano))));
            confirm.tableView.addRow(LocaleController.getString(R.string.GiftOnchainRowPrice), gramWithUsd(priceNano));
            addSellerRows(confirm, priceNano, feeBps(gift), resourcesProvider);
            confirm.tableView.addRow(LocaleController.getString(R.string.GiftOnchainRowContractFee), gramPlain(prepared.amount));
            confirm.setConfirmText(LocaleController.getString(R.string.Gift2ChangePrice));
            confirm.setNotEnoughText(R.string.GiftOnchainNotEnoughForFee);
            confirm.setMessage(prepared);
            confirm.setCallbacks(() -> {
                if (onShow != null) onShow.run();
                showGlobalBulletin(gift, LocaleController.formatString(R.string.GiftOnchainChangePriceSent, giftName));
                // Polling waits until the server reports the new price, not just a listed state.
                syncGiftState(currentAccount, gift.slug, true, priceNano);
            }, success -> showGlobalBulletin(gift, success
                ? LocaleController.formatString(R.string.GiftOnchainPriceChanged, giftName, gramText(priceNano))
                : LocaleController.formatString(R.string.GiftOnchainFailed, giftName)),
            errorCode -> showError(context, currentAccount, resourcesProvider, confirm.getBulletinFactory(), errorCode, fixed));
            confirm.show();
        });
    }

    /**
     * Removes the gift from the on-chain market. The sheet shows only the contract fee, and after
     * sending it polls until the gift is no longer listed.
     */
    public static void cancel(Context context, int currentAccount, TL_stars.TL_starGiftUnique gift, Theme.ResourcesProvider resourcesProvider, Utilities.Callback<Boolean> whileLoading, BulletinFactory bulletinFactory, Runnable onShow) {
        if (gift == null || TextUtils.isEmpty(gift.slug)) {
            return;
        }

        TL_stars.cancelStarGiftOnchainSale req = new TL_stars.cancelStarGiftOnchainSale();
        req.slug = gift.slug;

        String giftName = giftName(gift);
        prepare(context, currentAccount, req, gift.fixed_sale, resourcesProvider, whileLoading, bulletinFactory, (prepared, fixed) -> {
            prepared.withPending(new TL_wallet.walletOnchainGiftActionDelist(), gift);
            OnchainGiftConfirmSheet confirm = new OnchainGiftConfirmSheet(context, currentAccount, gift, resourcesProvider);
            confirm.setTexts(LocaleController.formatString(R.string.Gift2UnlistTitle, giftName), LocaleController.getString(
                fixed ? R.string.GiftOnchainUnlistConfirmTextFixed : R.string.GiftOnchainUnlistConfirmText));
            confirm.tableView.addRow(LocaleController.getString(R.string.GiftOnchainRowContractFee), gramPlain(prepared.amount));
            confirm.setConfirmText(LocaleController.getString(R.string.Gift2ActionUnlist));
            confirm.setNotEnoughText(R.string.GiftOnchainNotEnoughForFee);
            confirm.setMessage(prepared);
            confirm.setCallbacks(() -> {
                if (onShow != null) onShow.run();
                showGlobalBulletin(gift, LocaleController.formatString(R.string.GiftOnchainUnlistSent, giftName));
                // The expected price is 0 because an unlisted state is checked without any price.
                syncGiftState(currentAccount, gift.slug, false, 0);
            }, success -> showGlobalBulletin(gift, LocaleController.formatString(
                success ? R.string.GiftOnchainUnlisted : R.string.GiftOnchainFailed, giftName)),
            errorCode -> showError(context, currentAccount, resourcesProvider, confirm.getBulletinFactory(), errorCode, fixed));
            confirm.show();
        });
    }

    // Polls the gift until its listing state matches the expected one,
    // then updates the cached copies

    public static void syncGiftState(int currentAccount, String slug, boolean expectListed, long expectTonNano) {
        // An empty slug would request nothing useful, so polling never starts.
        if (TextUtils.isEmpty(slug)) {
            return;
        }
        syncGiftState(currentAccount, slug, expectListed, expectTonNano, 0);
    }

    /**
     * Back-off before each poll attempt. Eight attempts span at most 3+3+4+5+10+15+30+60 = 130
     * seconds after the send.
     */
    private static final int[] SYNC_DELAYS_MS = {3_000, 3_000, 4_000, 5_000, 10_000, 15_000, 30_000, 60_000};

    /**
     * Each attempt waits its delay, fetches the gift, and either schedules the next attempt or
     * stops. Users and chats from the reply are stored before the gift is checked.
     */
    private static void syncGiftState(int currentAccount, String slug, boolean expectListed, long expectTonNano, int attempt) {
        AndroidUtilities.runOnUIThread(() -> {
            TL_stars.getUniqueStarGift req = new TL_stars.getUniqueStarGift();
            req.slug = slug;
            ConnectionsManager.getInstance(currentAccount).sendRequest(req, (res, err) -> AndroidUtilities.runOnUIThread(() -> {
                TL_stars.TL_starGiftUnique g = null;
                if (res instanceof TL_stars.TL_payments_uniqueStarGift) {
                    TL_stars.TL_payments_uniqueStarGift unique = (TL_stars.TL_payments_uniqueStarGift) res;
                    MessagesController.getInstance(currentAccount).putUsers(unique.users, false);
                    MessagesController.getInstance(currentAccount).putChats(unique.chats, false);
                    if (unique.gift instanceof TL_stars.TL_starGiftUnique) {
                        g = (TL_stars.TL_starGiftUnique) unique.gift;
                    }
                }
                // Settled means the listed state matches the expectation and, when listed with a
                // non-zero expected price, the TON price matches. Unlisted or price 0 accepts any
                // price.
                boolean settled = g != null && isOnchainLot(g) == expectListed &&
                    (!expectListed || expectTonNano == 0 || g.getResellAmount(AmountUtils.Currency.TON).asNano() == expectTonNano);
                // Attempt indexes run from 0 to 7; at index 7 no retry is left.
                if (!settled && attempt + 1 < SYNC_DELAYS_MS.length) {
                    syncGiftState(currentAccount, slug, expectListed, expectTonNano, attempt + 1);
                    return;
                }
                // Even an unsettled gift from the last attempt replaces the wallet collectible,
                // the locally cached unique gift and the resale list entry. Only a failed fetch
                // leaves the caches as they are.
                if (g != null) {
                    GramWallet.getInstance(currentAccount).getCollectibles().replaceGift(g);
                    StarsController.getInstance(currentAccount).replaceUniqueGiftLocally(g);
                    ResaleGiftsFragment.onLotSynced(currentAccount, g);
                }
            }));
        }, SYNC_DELAYS_MS[attempt]);
    }

    /**
     * Polls until the gift's owner address matches the current wallet (owned) or is empty (not
     * owned). It then refreshes caches and the user's profile gift list.
     */
    public static void syncGiftOwner(int currentAccount, String slug, boolean owned) {
        if (TextUtils.isEmpty(slug)) {
            return;
        }
        syncGiftOwner(currentAccount, slug, owned, 0);
    }

    /**
     * Ownership changes are slower to settle, so the eight attempts span up to
     * 5+10+15+30+60+120+180+300 = 720 seconds.
     */
    private static final int[] OWNER_SYNC_DELAYS_MS = {5_000, 10_000, 15_000, 30_000, 60_000, 120_000, 180_000, 300_000};

    private static void syncGiftOwner(int currentAccount, String slug, boolean owned, int attempt) {
        AndroidUtilities.runOnUIThread(() -> {
            TL_stars.getUniqueStarGift req = new TL_stars.getUniqueStarGift();
            req.slug = slug;
            ConnectionsManager.getInstance(currentAccount).sendRequest(req, (res, err) -> AndroidUtilities.runOnUIThread(() -> {
                TL_stars.TL_starGiftUnique g = null;
                if (res instanceof TL_stars.TL_payments_uniqueStarGift) {
                    TL_stars.TL_payments_uniqueStarGift unique = (TL_stars.TL_payments_uniqueStarGift) res;
                    MessagesController.getInstance(currentAccount).putUsers(unique.users, false);
                    MessagesController.getInstance(currentAccount).putChats(unique.chats, false);
                    if (unique.gift instanceof TL_stars.TL_starGiftUnique) {
                        g = (TL_stars.TL_starGiftUnique) unique.gift;
                    }
                }
                // Ownership is judged by on-chain address: compared with GramWallet's address when
                // owned, or required to be empty otherwise.
                boolean settled = g != null && (owned ?
                    GramWallet.addressEquals(g.owner_address, GramWallet.getInstance(currentAccount).getAddress()) :
                    TextUtils.isEmpty(g.owner_address));
                if (settled) {
                    // Only a gift now owned by this wallet goes into the wallet's collectibles;
                    // the unique-gift cache is updated either way.
                    if (owned) GramWallet.getInstance(currentAccount).getCollectibles().replaceGift(g);
                    StarsController.getInstance(currentAccount).replaceUniqueGiftLocally(g);
                    StarsController.getInstance(currentAccount).invalidateProfileGifts(UserConfig.getInstance(currentAccount).getClientUserId());
                    return;
                }
                // Unlike syncGiftState, the caches are left untouched when the state never
                // settles.
                if (attempt + 1 < OWNER_SYNC_DELAYS_MS.length) {
                    syncGiftOwner(currentAccount, slug, owned, attempt + 1);
                }
            }));
        }, OWNER_SYNC_DELAYS_MS[attempt]);
    }

    /**
     * Adds model, symbol and backdrop rows in that fixed order. The symbol row comes from the
     * pattern attribute, and absent attributes produce no row.
     */
    public static void addAttributeRows(OnchainGiftConfirmSheet confirm, TL_stars.StarGift gift) {
        TL_stars.starGiftAttributeModel model = StarsController.findAttribute(gift.attributes, TL_stars.starGiftAttributeModel.class);
        TL_stars.starGiftAttributePattern pattern = StarsController.findAttribute(gift.attributes, TL_stars.starGiftAttributePattern.class);
        TL_stars.starGiftAttributeBackdrop backdrop = StarsController.findAttribute(gift.attributes, TL_stars.starGiftAttributeBackdrop.class);
        addAttributeRow(confirm, LocaleController.getString(R.string.Gift2AttributeModel), model);
        addAttributeRow(confirm, LocaleController.getString(R.string.Gift2AttributeSymbol), pattern);
        addAttributeRow(confirm, LocaleController.getString(R.string.Gift2AttributeBackdrop), backdrop);
    }

    private static void addAttributeRow(OnchainGiftConfirmSheet confirm, CharSequence key, TL_stars.StarGiftAttribute attribute) {
        if (attribute == null) {
            return;
        }
        // A one-slot array receives the rarity color that getRarityName reports alongside the
        // name; it stays null if none is set.
        Integer[] rarityColor = new Integer[1];
        CharSequence rarity = StarGiftSheet.getRarityName(attribute.rarity, rarityColor);
        // An empty rarity name is passed as null, so the row shows the attribute name with no
        // rarity text.
        confirm.tableView.addRow(key, attribute.name, TextUtils.isEmpty(rarity) ? null : rarity, null, rarityColor[0]);
    }

    /**
     * Formats nano grams with GramWallet.formatGrams inside the localized amount template used in
     * sentences and bulletins.
     */
    public static String gramText(long amount) {
        return LocaleController.formatString(R.string.GiftOnchainGramAmount, GramWallet.formatGrams(amount));
    }

    public static CharSequence gramPlain(long amount) {
        // A star glyph prefix plus the formatted TON amount is passed through
        // replaceStarsWithPlain at scale .8f. The result is used for table rows.
        return StarsIntroActivity.replaceStarsWithPlain(true, "⭐️ " + AmountUtils.Amount.fromNano(amount, AmountUtils.Currency.TON).asFormatString(), .8f);
    }

    public static CharSequence gramStruck(long amount) {
        SpannableStringBuilder sb = new SpannableStringBuilder(gramPlain(amount));
        // The strike starts just after the first space, so the prefix glyph isn't struck. If there
        // is no space, indexOf gives -1 and the whole text is struck.
        sb.setSpan(new StrikethroughSpan(), TextUtils.indexOf(sb, ' ') + 1, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    public static CharSequence gramWithUsd(long amount) {
        SpannableStringBuilder sb = new SpannableStringBuilder(gramPlain(amount));
        String usd = usd(amount);
        if (usd != null) {
            // The approximate USD value is appended only when a conversion exists, for example "
            // (~$12.34)".
            sb.append(" (~").append(usd).append(")");
        }
        return sb;
    }

    public static String usd(long amount) {
        double usd = AmountUtils.Amount.fromNano(amount, AmountUtils.Currency.TON).convertToUsd();
        // Non-positive conversions give null. Dollars are cut to whole cents before formatting, so
        // 12.349 becomes 1234 cents, which prints as 12.34.
        return usd <= 0 ? null : BillingController.getInstance().formatCurrency((long) (usd * 100), "USD", 2);
    }

    /**
     * Slack required on top of the price before buy offers to cover a shortfall with earnings.
     */
    private static final long EARNINGS_FEE_RESERVE = 100_000_000L; // 0.1 TON

    /**
     * Shared first step of buy, list, changePrice and cancel. It sends the request, converts the
     * payload to a PreparedMessage, and checks it can be signed. The callback gets the sale kind
     * from the payload type. Failures are shown here, so the callback only ever runs with a usable
     * message.
     */
    private static void prepare(Context context, int currentAccount, TLMethod<TL_stars.StarGiftOnchainSalePayload> req, Boolean fixedSale, Theme.ResourcesProvider resourcesProvider, Utilities.Callback<Boolean> whileLoading, BulletinFactory bulletinFactory, Utilities.Callback2<GramWallet.PreparedMessage, Boolean> callback) {
        if (whileLoading != null) whileLoading.run(true);
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, err) -> {
            // The loading state is cleared before parsing, so it ends on every path, including
            // errors.
            if (whileLoading != null) whileLoading.run(false);
            GramWallet.PreparedMessage prepared = null;
            boolean fixedPayload = res instanceof TL_stars.TL_payments_starGiftOnchainFixedSalePayload;
            try {
                if (fixedPayload) {
                    TL_stars.TL_payments_starGiftOnchainFixedSalePayload r = (TL_stars.TL_payments_starGiftOnchainFixedSalePayload) res;
                    // A fixed-sale payload is usable only with at least one message; a regular one
                    // needs an nft_address.
                    if (r.messages != null && !r.messages.isEmpty()) {
                        prepared = GramWallet.PreparedMessage.of(r);
                    }
                } else if (res instanceof TL_stars.TL_payments_starGiftOnchainSalePayload) {
                    TL_stars.TL_payments_starGiftOnchainSalePayload r = (TL_stars.TL_payments_starGiftOnchainSalePayload) res;
                    if (!TextUtils.isEmpty(r.nft_address)) {
                        prepared = GramWallet.PreparedMessage.of(r);
                    }
                }
            } catch (Exception e) {
                FileLog.e(e);
                showError(context, currentAccount, resourcesProvider, bulletinFactory, "WALLET_UNSUPPORTED_SEND_MODE", fixedPayload);
                return;
            }
            if (prepared == null) {
                // No usable payload means a server error. The caller's hint is used for wording,
                // and a null error becomes "NULL_ERROR".
                showError(context, currentAccount, resourcesProvider, bulletinFactory, err, fixedSale);
                return;
            }
            // A well-formed payload that the wallet can't sign is rejected before any sheet opens.
            if (!prepared.isSignable()) {
                showError(context, currentAccount, resourcesProvider, bulletinFactory, "WALLET_UNSUPPORTED_SEND_MODE", fixedPayload);
                return;
            }
            callback.run(prepared, fixedPayload);
        });
    }

    /**
     * Shows an insufficient-funds alert whose positive button opens the wallet top-up QR dialog;
     * "not now" simply dismisses it.
     */
    public static void showNotEnough(Context context, int currentAccount, Theme.ResourcesProvider resourcesProvider, BulletinFactory bulletinFactory, CharSequence errorText) {
        new AlertDialog.Builder(context, resourcesProvider)
                .setTitle(LocaleController.getString(R.string.WalletNotEnoughGram))
                .setMessage(errorText)
                .setNegativeButton(LocaleController.getString(R.string.WalletNotNow), null)
                .setPositiveButton(LocaleController.getString(R.string.WalletTopUp), (d, w) -> WalletActivity.openWalletQRAlert(context, currentAccount, resourcesProvider))
                .show();
    }

    public static void showError(Context context, int currentAccount, Theme.ResourcesProvider resourcesProvider, BulletinFactory bulletinFactory, TLRPC.TL_error err) {
        showError(context, currentAccount, resourcesProvider, bulletinFactory, err, null);
    }

    /**
     * Turns a missing error or missing text into "NULL_ERROR", so the string overload always gets
     * a non-null code.
     */
    public static void showError(Context context, int currentAccount, Theme.ResourcesProvider resourcesProvider, BulletinFactory bulletinFactory, TLRPC.TL_error err, Boolean fixedSale) {
        showError(context, currentAccount, resourcesProvider, bulletinFactory, err != null && err.text != null ? err.text : "NULL_ERROR", fixedSale);
    }

    public static void showError(Context context, int currentAccount, Theme.ResourcesProvider resourcesProvider, BulletinFactory bulletinFactory, String errorText) {
        showError(context, currentAccount, resourcesProvider, bulletinFactory, errorText, null);
    }

    /**
     * Maps an error code to a message. Codes with alert set, or any code when no bulletin factory
     * is given, open a dialog; the rest show an error bulletin. WALLET_UNAVAILABLE opens its own
     * dialog, and unknown codes go to the generic bulletin handlers.
     */
    public static void showError(Context context, int currentAccount, Theme.ResourcesProvider resourcesProvider, BulletinFactory bulletinFactory, String errorText, Boolean fixedSale) {
        final String msg;
        boolean alert = false;
        switch (errorText) {
            case "STARGIFT_ONCHAIN_SALE_DISABLED":
                msg = LocaleController.getString(byKind(fixedSale, R.string.GiftOnchainErrorSaleDisabled, R.string.GiftOnchainErrorSaleDisabledFixed, R.string.GiftOnchainErrorSaleDisabledFixed));
                alert = true;
                break;
            case "STARGIFT_ONCHAIN_NOT_FOR_SALE":
            case "STARGIFT_ONCHAIN_ITEM_NOT_FOUND":
                msg = LocaleController.getString(byKind(fixedSale, R.string.GiftOnchainErrorNotForSale, R.string.GiftOnchainErrorNotForSaleFixed, R.string.GiftOnchainErrorNotForSaleFixed));
                break;
            case "STARGIFT_ONCHAIN_SELF_PURCHASE":
                msg = LocaleController.getString(byKind(fixedSale, R.string.GiftOnchainErrorSelfPurchase, R.string.GiftOnchainErrorSelfPurchaseFixed, R.string.GiftOnchainErrorSelfPurchaseFixed));
                alert = true;
                break;
            case "STARGIFT_ONCHAIN_PRICE_INVALID": {
                // The allowed range is shown only when the config gives a positive minimum below
                // the maximum; otherwise a generic invalid-price text is used.
                AppGlobalConfig config = MessagesController.getInstance(currentAccount).config;
                long min = config.tonStarGiftResaleAmountMin.get();
                long max = config.tonStarGiftResaleAmountMax.get();
                if (min > 0 && max > min) {
                    msg = LocaleController.formatString(R.string.GiftOnchainErrorPriceInvalidRange, gramText(min), gramText(max));
                } else {
                    msg = LocaleController.getString(R.string.GiftOnchainErrorPriceInvalid);
                }
                alert = true;
                break;
            }
            case "STARGIFT_ONCHAIN_PRICE_CHANGED":
                msg = LocaleController.getString(byKind(fixedSale, R.string.GiftOnchainErrorPriceChanged, R.string.GiftOnchainErrorPriceChangedFixed, R.string.GiftOnchainErrorPriceChangedFixed));
                alert = true;
                break;
            case "STARGIFT_ONCHAIN_OFFER_ALREADY_ACTIVE":
                msg = LocaleController.getString(R.string.GiftOnchainOfferErrorAlreadyActive);
                break;
            case "STARGIFT_ONCHAIN_OFFER_NOT_ACTIVE":
                msg = LocaleController.getString(R.string.GiftOnchainErrorOfferNotActive);
                break;
            case "STARGIFT_ONCHAIN_OFFER_INTENT_CONFLICT":
                msg = LocaleController.getString(R.string.GiftOnchainOfferErrorTryAgain);
                break;
            case "STARGIFT_ONCHAIN_SALE_INACTIVE":
                msg = LocaleController.getString(byKind(fixedSale, R.string.GiftOnchainErrorSaleInactive, R.string.GiftOnchainErrorSaleInactiveFixed, R.string.GiftOnchainErrorSaleInactiveFixed));
                break;
            case "STARGIFT_ONCHAIN_SALE_ACTIVE":
                msg = LocaleController.getString(byKind(fixedSale, R.string.GiftOnchainErrorSaleActive, R.string.GiftOnchainErrorSaleActiveFixed, R.string.GiftOnchainErrorSaleActiveFixed));
                break;
            case "STARGIFT_ONCHAIN_NOT_OWNER":
                msg = LocaleController.getString(byKind(fixedSale, R.string.GiftOnchainErrorNotOwner, R.string.GiftOnchainErrorNotOwnerFixed, R.string.GiftOnchainErrorNotOwner));
                alert = true;
                break;
            case "STARGIFT_ONCHAIN_NOT_MINTED":
                msg = LocaleController.getString(byKind(fixedSale, R.string.GiftOnchainErrorNotMinted, R.string.GiftOnchainErrorNotMintedFixed, R.string.GiftOnchainErrorNotMintedFixed));
                alert = true;
                break;
            // Instead of a plain message, this dialog offers to open WalletActivity on top of the
            // current fragment, if one exists.
            case "WALLET_UNAVAILABLE":
                new AlertDialog.Builder(context, resourcesProvider)
                        .setTitle(LocaleController.getString(R.string.GiftOnchainWalletTitle))
                        .setMessage(LocaleController.getString(byKind(fixedSale, R.string.GiftOnchainErrorWalletUnavailable, R.string.GiftOnchainErrorWalletUnavailableFixed, R.string.GiftOnchainErrorWalletUnavailableFixed)))
                        .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                        .setPositiveButton(LocaleController.getString(R.string.GiftOnchainOpenWallet), (d, w) -> {
                            BaseFragment lastFragment = LaunchActivity.getSafeLastFragment();
                            if (lastFragment != null) {
                                lastFragment.presentFragment(new WalletActivity());
                            }
                        })
                        .show();
                return;
            case "WALLET_CREATING":
                msg = LocaleController.getString(R.string.GiftOnchainErrorWalletCreating);
                break;
            case "WALLET_SEND_FAILED":
            case "WALLET_TRANSFER_SEND_FAILED":
                msg = LocaleController.getString(R.string.GiftOnchainErrorSendFailed);
                alert = true;
                break;
            case "WALLET_SEND_UNCERTAIN":
                msg = LocaleController.getString(R.string.GiftOnchainErrorSendUncertain);
                alert = true;
                break;
            case "WALLET_SEND_CANCELLED":
                // Nothing is shown for a cancelled send
                return;
            case "WALLET_UNSUPPORTED_SEND_MODE":
                msg = LocaleController.getString(R.string.GiftOnchainErrorUnsupported);
                alert = true;
                break;
            case "PEER_INVALID":
                // With no known sale kind, or a fixed sale, this reads as a recipient problem;
                // with a regular sale the text says only buying for oneself works.
                msg = LocaleController.getString(byKind(fixedSale, R.string.GiftOnchainErrorBuyForSelfOnly, R.string.GiftOnchainErrorBuyRecipient, R.string.GiftOnchainErrorBuyRecipient));
                alert = true;
                break;
            // A failed passcode check ends silently, with no message.
            case "PASSCODE_FAILED":
                return;
            case "WALLET_UNLOCK_FAILED":
            case "LOCAL_STORAGE_ERROR":
                msg = LocaleController.getString(R.string.WalletErrorUnlockFailed);
                break;
            case "TRANSACTION_CREATION_FAILED":
                msg = LocaleController.getString(R.string.GiftOnchainErrorTransactionFailed);
                break;
            // Unmapped codes, including "NULL_ERROR", are handed to the bulletin factory's generic
            // error display, or to the global one without a factory.
            default:
                if (bulletinFactory != null) {
                    bulletinFactory.showForError(errorText);
                } else {
                    BulletinFactory.showError(errorText);
                }
                return;
        }
        // Without a bulletin factory there is nowhere to attach a bulletin, so even non-alert
        // codes become dialogs.
        if (alert || bulletinFactory == null) {
            showAlert(context, resourcesProvider, msg, fixedSale);
        } else {
            bulletinFactory.createErrorBulletin(msg, resourcesProvider).show();
        }
    }

    /**
     * Picks a string resource by sale kind: null gives noConfirmation, true gives fixed, false
     * gives regular.
     */
    private static int byKind(Boolean fixedSale, int regular, int fixed, int noConfirmation) {
        return fixedSale == null ? noConfirmation : fixedSale ? fixed : regular;
    }

    public static void showAlert(Context context, Theme.ResourcesProvider resourcesProvider, CharSequence message) {
        showAlert(context, resourcesProvider, message, null);
    }

    /**
     * The dialog title also follows the sale kind, with the app name when the kind is unknown.
     */
    public static void showAlert(Context context, Theme.ResourcesProvider resourcesProvider, CharSequence message, Boolean fixedSale) {
        new AlertDialog.Builder(context, resourcesProvider)
                .setTitle(LocaleController.getString(fixedSale == null ? R.string.AppName : fixedSale ? R.string.GiftOnchainErrorTitleFixed : R.string.GiftOnchainErrorTitle))
                .setMessage(message)
                .setPositiveButton(LocaleController.getString(R.string.OK), null)
                .show();
    }

    public static String giftName(TL_stars.StarGift gift) {
        // Joins the title and the number with comma grouping, so title "Cap" and num 1234 give
        // "Cap #1,234".
        return gift.title + " #" + LocaleController.formatNumber(gift.num, ',');
    }

    public static void showGlobalBulletin(TL_stars.StarGift gift, CharSequence text) {
        // Posting to the UI thread lets this be called from network callbacks. The bulletin
        // attaches to the topmost fragment when there is one, and to the global factory otherwise.
        AndroidUtilities.runOnUIThread(() -> {
            BaseFragment lastFragment = LaunchActivity.getSafeLastFragment();
            BulletinFactory bulletinFactory = lastFragment != null ? BulletinFactory.of(lastFragment) : BulletinFactory.global();
            TLRPC.Document sticker = gift.getDocument();
            Bulletin bulletin;
            // The gift's own sticker is used as the bulletin icon when available; otherwise a
            // built-in check animation is shown.
            if (sticker != null) {
                bulletin = bulletinFactory.createEmojiBulletin(sticker, text);
            } else {
                bulletin = bulletinFactory.createSimpleBulletin(R.raw.contact_check, text);
            }
            bulletin.ignoreDetach().show();
        });
    }
}
