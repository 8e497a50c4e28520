package org.telegram.tgnet.tl;

import org.telegram.messenger.utils.tlutils.AmountUtils;
import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;

public class TL_stars {

    /** An amount of stars, or of TON in nanotons. */
    public static class StarsAmount extends TLObject {
        public long amount;
        public int nanos;
    }

    /** An amount of TON in nanotons, where a list of prices holds both currencies. */
    public static class TL_starsTonAmount extends StarsAmount {
    }

    public static abstract class StarGift extends TLObject {
        public long id;
        public String title;
        public int num;
        /** Resale prices: stars as StarsAmount, TON as TL_starsTonAmount. */
        public ArrayList<StarsAmount> resell_amount;
        public ArrayList<StarGiftAttribute> attributes = new ArrayList<>();
        public int availability_total;
        public int availability_issued;

        /** The resale price in the currency, zero when the gift has none in it. */
        public AmountUtils.Amount getResellAmount(AmountUtils.Currency currency) {
            for (int i = 0; resell_amount != null && i < resell_amount.size(); i++) {
                StarsAmount amount = resell_amount.get(i);
                if ((amount instanceof TL_starsTonAmount) == (currency == AmountUtils.Currency.TON)) {
                    return currency == AmountUtils.Currency.TON ? AmountUtils.Amount.fromNano(amount.amount, currency) : AmountUtils.Amount.fromDecimal(amount.amount, currency);
                }
            }
            return AmountUtils.Amount.fromNano(0, currency);
        }

        /** The sticker of the gift's model. */
        public TLRPC.Document getDocument() {
            for (int i = 0; i < attributes.size(); i++) {
                if (attributes.get(i) instanceof starGiftAttributeModel) {
                    return ((starGiftAttributeModel) attributes.get(i)).document;
                }
            }
            return null;
        }
    }

    /** A unique gift; as a wallet collectible it is addressed by its slug. */
    public static class TL_starGiftUnique extends StarGift {
        /** Bit 20: fee_bps is set. */
        public int flags;
        public String slug;
        /** The centre colour of the gift's backdrop. */
        public int backdrop_color;
        /** Sold through the on-chain market; fixed_sale: at a fixed price through a sale contract. */
        public boolean onchain_sale;
        public boolean fixed_sale;
        public boolean resale_ton_only;
        public String gift_address;
        /** The wallet holding the gift on chain; empty while it is held off chain. */
        public String owner_address;
        public TLRPC.Peer owner_id;
        /** The platform's share of a sale, in basis points. */
        public int fee_bps;
        public long offer_min_amount;
        public long offer_min_stars;
    }

    public static abstract class StarGiftAttribute extends TLObject {
        public String name;
        /** How often the attribute occurs, in permille. */
        public int rarity;
    }

    public static class starGiftAttributeModel extends StarGiftAttribute {
        public TLRPC.Document document;
    }

    public static class starGiftAttributePattern extends StarGiftAttribute {
    }

    public static class starGiftAttributeBackdrop extends StarGiftAttribute {
    }

    public static abstract class StarGiftOnchainSalePayload extends TLObject {
    }

    /** A message to the sale contract at nft_address: amount nanotons with the payload. */
    public static class TL_payments_starGiftOnchainSalePayload extends StarGiftOnchainSalePayload {
        public String nft_address;
        public long amount;
        public byte[] payload;
        public boolean gasless_available;
    }

    /** The messages of a fixed-price sale, each to its own address. */
    public static class TL_payments_starGiftOnchainFixedSalePayload extends StarGiftOnchainSalePayload {
        public ArrayList<TL_wallet.transferMessage> messages = new ArrayList<>();
    }

    /** expected_amount: the price the buyer saw, 0 for a fresh quote; peer: the recipient, null for oneself. */
    public static class buyStarGiftOnchain extends TLMethod<StarGiftOnchainSalePayload> {
        public String slug;
        public long expected_amount;
        public TLRPC.InputPeer peer;
        public TLRPC.TL_textWithEntities message;
        public boolean show_name;
    }

    public static class updateStarGiftOnchainPrice extends TLMethod<StarGiftOnchainSalePayload> {
        public String slug;
        public long amount;
    }

    public static class cancelStarGiftOnchainSale extends TLMethod<StarGiftOnchainSalePayload> {
        public String slug;
    }

    public static class TL_payments_uniqueStarGift extends TLObject {
        public StarGift gift;
        public ArrayList<TLRPC.User> users = new ArrayList<>();
        public ArrayList<TLRPC.Chat> chats = new ArrayList<>();
    }

    public static class getUniqueStarGift extends TLMethod<TL_payments_uniqueStarGift> {
        public String slug;
    }

    public static abstract class StarsTransactionPeer extends TLObject {
    }

    /** Fragment, where revenue is withdrawn to. */
    public static class TL_starsTransactionPeerFragment extends StarsTransactionPeer {
    }

    /** One entry of a stars (or TON) history; an outgoing amount is negative. */
    public static class StarsTransaction extends TLObject {
        public String id;
        public StarsTransactionPeer peer;
        public StarsAmount amount;
        public int date;
        public boolean pending;
        public boolean failed;
    }

    /** A page of the stars (or TON) balance's history. */
    public static class StarsStatus extends TLObject {
        public StarsAmount balance;
        public ArrayList<StarsTransaction> history = new ArrayList<>();
        public String next_offset;
        public ArrayList<TLRPC.Chat> chats = new ArrayList<>();
        public ArrayList<TLRPC.User> users = new ArrayList<>();
    }

    public static class TL_payments_getStarsTransactions extends TLMethod<StarsStatus> {
        public boolean ton;
        public TLRPC.InputPeer peer;
        public String offset;
        public int limit;
    }

    /** The wallet message of an offer's step: message (and an optional gasless variant), the offer's contract, its expiry, a withdrawal's fine. */
    public static class TL_payments_starGiftOnchainOfferTx extends TLObject {
        public TL_wallet.transferMessage message;
        public TL_wallet.transferMessage gasless_message;
        public String offer_address;
        public int expires_at;
        public long fine;
    }

    /** amount: the offered price in nanotons; duration in seconds; random_id: the offer intent's id. */
    public static class sendStarGiftOnchainOffer extends TLMethod<TL_payments_starGiftOnchainOfferTx> {
        public String slug;
        public long amount;
        public int duration;
        public long random_id;
    }

    public static class acceptStarGiftOnchainOffer extends TLMethod<TL_payments_starGiftOnchainOfferTx> {
        public int offer_msg_id;
    }

    public static class cancelStarGiftOnchainOffer extends TLMethod<TL_payments_starGiftOnchainOfferTx> {
        public int offer_msg_id;
    }

    public static class declineStarGiftOnchainOffer extends TLMethod<TLRPC.Updates> {
        public int offer_msg_id;
    }

    /** A saved gift by reference: by its slug, or by its saved id in a chat. */
    public static abstract class InputSavedStarGift extends TLObject {
    }

    public static class TL_inputSavedStarGiftSlug extends InputSavedStarGift {
        public String slug;
    }

    public static class TL_inputSavedStarGiftChat extends InputSavedStarGift {
        public TLRPC.InputPeer peer;
        public long saved_id;
    }
}
