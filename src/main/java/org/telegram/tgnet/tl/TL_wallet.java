/*
 * Holds plain data for the wallet's requests and answers; each request class extends TLMethod and
 * names its answer type. Every list field starts as an empty list rather than null. The history
 * and collectibles are read in pages: a request gives offset and limit, and the answer's
 * next_offset feeds the next request. A transfer is a list of transferMessage entries:
 * emulateTransfer previews their outcome, and sendTransfer carries the signed message. The
 * WalletOnchainGiftAction subclasses record what a prepared message does to an on-chain gift, and
 * their flags say which optional fields hold values.
 */
package org.telegram.tgnet.tl;

import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;

/** The wallet's TL types: its state, history, collectibles, rates, TON Connect sessions and transfers. */
public class TL_wallet {

    /** Amounts are in nanograms; a transfer out has a negative amount. */
    public static class walletTransaction extends TLObject {
        public String id;
        public String tx_hash;
        public long amount;
        /**
         * The network fee of the transaction, in the same nanogram unit as amount.
         */
        public long fee;
        public int date;
        public boolean incoming;
        public boolean pending;
        public boolean failed;
        public boolean key_change;
        public boolean preview;
        public boolean gasless;
        public boolean comment_encrypted;
        public boolean comment_encrypted_preparing;
        public String comment;
        /**
         * The collectible the transaction moved, when it moved one.
         */
        public nftItem nft;
        public WalletTransactionPeer peer;
    }

    /**
     * The subclasses add no fields, so the subclass itself tells which of these shared fields the
     * peer fills in.
     */
    public static abstract class WalletTransactionPeer extends TLObject {
        public String address;
        public String domain;
        public long user_id;
        public long channel_id;
    }

    public static class walletTransactionPeerUser extends WalletTransactionPeer {
    }

    public static class walletTransactionPeerChannel extends WalletTransactionPeer {
    }

    public static class walletTransactionPeerAddress extends WalletTransactionPeer {
    }

    public static class walletTransactionPeerTelegramGift extends WalletTransactionPeer {
    }

    public static class nftItem extends TLObject {
        public String address;
        public String name;
        public String description;
        public TLRPC.WebDocument image;
        public ArrayList<nftAttribute> attributes = new ArrayList<>();
        /**
         * The star gift this collectible stands for, linking an on-chain item to the TL_stars gift
         * types.
         */
        public TL_stars.StarGift gift;
    }

    public static class nftAttribute extends TLObject {
        public String trait_type;
        public String value;
    }

    public static class currencyRates extends TLObject {
        public ArrayList<currencyRate> rates = new ArrayList<>();
    }

    /** rate: units of the currency one gram buys. */
    public static class currencyRate extends TLObject {
        public String currency;
        public String title;
        public String translatedTitle;
        /**
         * A double, so converting a balance multiplies it by this rate. For example, 2.5 grams at
         * rate 3.0 gives 7.5 units of the currency.
         */
        public double rate;
    }

    public static class tonConnectManifest extends TLObject {
        public String name;
        public String url;
        public TLRPC.WebDocument icon;
    }

    public static class tonConnectSession extends TLObject {
        public String dapp_client_id;
        public byte[] nonce;
        public tonConnectManifest manifest;
    }

    public static class tonConnectSessions extends TLObject {
        public ArrayList<tonConnectSession> sessions = new ArrayList<>();
    }

    public static class walletState extends TLObject {
        public String address;
        public byte[] public_key;
        public long balance;
        /**
         * The wallet's sequence number as last reported with this state.
         */
        public int seqno;
        public String last_transaction_id;
        /**
         * A balance kept apart from balance, for wallets other than the one at address.
         */
        public long previous_wallets_balance;
        public String walt_url;
    }

    public static class transactions extends TLObject {
        public ArrayList<walletTransaction> transactions = new ArrayList<>();
        /** The users the page's transactions name. */
        public ArrayList<TLRPC.User> users = new ArrayList<>();
        /** Where the next page starts; null at the end of the history. */
        public String next_offset;
    }

    public static class collectibles extends TLObject {
        public ArrayList<nftItem> collectibles = new ArrayList<>();
        /**
         * Has the same role as transactions.next_offset, for the collectibles list.
         */
        public String next_offset;
    }

    /** One message of a transfer: grams to an address, or a collectible when nft_address is set. */
    public static class transferMessage extends TLObject {
        public String address;
        public long amount;
        public String comment;
        public boolean comment_encrypted;
        public String nft_address;
        /**
         * A string payload, unlike the byte[] payload of TL_stars' sale payload.
         */
        public String payload;
    }

    public static class getWalletState extends TLMethod<walletState> {
    }

    public static class getTransactions extends TLMethod<transactions> {
        /**
         * The next_offset of the page before, which continues the history from where that page
         * ended.
         */
        public String offset;
        public int limit;
    }

    public static class getTransaction extends TLMethod<walletTransaction> {
        public String id;
    }

    public static class getCollectibles extends TLMethod<collectibles> {
        public String offset;
        public int limit;
    }

    public static class getCurrencyRates extends TLMethod<currencyRates> {
    }

    /** Runs the transfer without sending it: the answer is the transaction it would make, with its fee. */
    public static class emulateTransfer extends TLMethod<walletTransaction> {
        /**
         * More than one message can go in one transfer. The answer describes them as a single
         * walletTransaction.
         */
        public ArrayList<transferMessage> messages = new ArrayList<>();
    }

    /** data_normal: the signed external message, Base64. */
    public static class sendTransfer extends TLMethod<TLRPC.Updates> {
        public String data_normal;
    }

    public static class getTonConnectSessions extends TLMethod<tonConnectSessions> {
    }

    public static class disconnectTonConnectSession extends TLMethod<TLRPC.Bool> {
        /**
         * Has the same value as tonConnectSession.dapp_client_id for the session to end. The
         * answer is a TL Bool.
         */
        public String dapp_client_id;
    }

    /** What a prepared message does to a gift on chain, kept with the pending transfer. */
    public static abstract class WalletOnchainGiftAction extends TLObject {
    }

    public static class walletOnchainGiftActionBuy extends WalletOnchainGiftAction {
    }

    public static class walletOnchainGiftActionDelist extends WalletOnchainGiftAction {
    }

    /** Bit 0 of flags: old_price is set. */
    public static class walletOnchainGiftActionChangePrice extends WalletOnchainGiftAction {
        public int flags;
        /**
         * Meaningful only when flags has bit 0 set. For example, flags = 1 means old_price holds a
         * value, and flags = 0 means only new_price does.
         */
        public long old_price;
        public long new_price;
    }

    /** Flags: 1 counterparty_address, 2 expires_at. */
    public static class walletOnchainGiftActionOfferCreate extends WalletOnchainGiftAction {
        /**
         * Bit values are added together. For example, flags = 3 means both counterparty_address
         * and expires_at are set, and flags = 2 means only expires_at is set.
         */
        public int flags;
        public String offer_address;
        public String counterparty_address;
        public long price;
        public long amount;
        public long service_fee;
        public int expires_at;
    }

    public static class walletOnchainGiftActionOfferAccept extends WalletOnchainGiftAction {
        public String offer_address;
        public long price;
    }

    /** Flags: 2 price and refund_amount, 4 fine. */
    public static class walletOnchainGiftActionOfferCancel extends WalletOnchainGiftAction {
        /**
         * For example, flags = 6 means price, refund_amount and fine are all set. flags = 4 means
         * only fine is set.
         */
        public int flags;
        public String offer_address;
        public long price;
        public long refund_amount;
        public long fine;
    }
}
