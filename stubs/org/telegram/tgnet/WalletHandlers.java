/*
 * STAND-IN for the TON network and the wallet backend behind the messenger's server (see
 * ServerStandIn), which can't be had here. It keeps wallet accounts in memory, seeded from the
 * seed's "wallet" section: addresses, public keys, balances, histories, collectibles and TON
 * Connect sessions, plus currency rates, fees and on-ramp providers. It checks the signature of
 * each transfer against the sender's key (message form: see ui/Wallet/WalletEngine2), applies it
 * at once with its fee to both sides, and answers history and collectibles in pages.
 */
package org.telegram.tgnet;

import android.util.Base64;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.tgnet.tl.TL_toncenter;
import org.telegram.tgnet.tl.TL_update;
import org.telegram.tgnet.tl.TL_wallet;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Builds an in-memory ledger of Account records keyed by address in seed order: the constructor
 * first reads every seeded account's fields, collectibles and sessions, then in a second pass
 * turns each account's seeded transactions into Transfer records dated back from the server's
 * start time and sorted newest first. Most request handlers find the signed-in user's account
 * through self, the first account whose owner is the user's id, and answer WALLET_NOT_FOUND when
 * there is none. sendTransfer splits the payload into a JSON body and a trailing 64-byte
 * signature, checks the signature, seqno, expiry, amounts and named collectibles, then debits the
 * total plus the fee and records one Transfer per message, crediting a known recipient or handing
 * a gift address to server.gifts. History pages continue after the transfer whose id is the offset
 * and reject an unknown one, while collectible pages start again from the first item when the
 * offset address is not found.
 */
public final class WalletHandlers {

    /** One transfer of grams (or of a collectible) from one address to another. */
    private static final class Transfer {
        String id;
        String from;
        String to;
        long amount;
        long fee;
        int date;
        String comment;
        boolean encrypted;
        JSONObject nft;
    }

    private static final class Account {
        String address;
        byte[] publicKey;
        long owner;
        String domain;
        long balance;
        int seqno;
        JSONObject seed;
        /** Newest first. */
        final ArrayList<Transfer> history = new ArrayList<>();
        final ArrayList<JSONObject> collectibles = new ArrayList<>();
        final ArrayList<JSONObject> sessions = new ArrayList<>();
    }

    private final JSONObject wallet;
    private final LinkedHashMap<String, Account> accounts = new LinkedHashMap<>();
    private int lastTransfer;

    WalletHandlers(ServerStandIn server) {
        wallet = server.seed.optJSONObject("wallet") != null ? server.seed.optJSONObject("wallet") : new JSONObject();
        JSONArray list = wallet.optJSONArray("accounts");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject a = list.optJSONObject(i);
            Account account = new Account();
            account.seed = a;
            account.address = a.optString("address");
            account.publicKey = Utilities.hexToBytes(a.optString("public_key", null));
            account.owner = a.optLong("owner");
            account.domain = a.optString("domain", null);
            account.balance = a.optLong("balance");
            JSONArray items = a.optJSONArray("collectibles");
            for (int j = 0; items != null && j < items.length(); j++) {
                account.collectibles.add(items.optJSONObject(j));
            }
            items = a.optJSONArray("sessions");
            for (int j = 0; items != null && j < items.length(); j++) {
                account.sessions.add(items.optJSONObject(j));
            }
            accounts.put(account.address, account);
        }
        for (Account account : accounts.values()) {
            JSONArray items = account.seed.optJSONArray("transactions");
            for (int j = 0; items != null && j < items.length(); j++) {
                JSONObject t = items.optJSONObject(j);
                Transfer transfer = new Transfer();
                long amount = t.optLong("amount");
                transfer.from = amount < 0 ? account.address : t.optString("peer");
                transfer.to = amount < 0 ? t.optString("peer") : account.address;
                transfer.amount = Math.abs(amount);
                transfer.fee = amount < 0 ? t.optLong("fee") : 0;
                transfer.date = server.startTime - t.optInt("ago");
                transfer.comment = t.optString("comment", null);
                transfer.encrypted = t.optBoolean("comment_encrypted");
                transfer.id = transferId(transfer);
                account.history.add(transfer);
            }
            account.history.sort((a, b) -> Integer.compare(b.date, a.date));
        }
    }

    private String transferId(Transfer transfer) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update((++lastTransfer + ":" + transfer.from + ":" + transfer.to + ":" + transfer.amount + ":" + transfer.date).getBytes(StandardCharsets.UTF_8));
            return Utilities.bytesToHex(digest.digest()).toLowerCase();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The balance the network holds for the address, in nanograms. */
    public synchronized long balance(String address) {
        Account account = accounts.get(address);
        return account != null ? account.balance : 0;
    }

    private Account self(ServerStandIn server) {
        for (Account account : accounts.values()) {
            if (account.owner == server.selfId) {
                return account;
            }
        }
        return null;
    }

    private static TLObject noWallet() {
        return ServerStandIn.error(400, "WALLET_NOT_FOUND");
    }

    private static boolean badLimit(int limit) {
        return limit <= 0 || limit > 100;
    }

    TLObject getWalletState(ServerStandIn server, TL_wallet.getWalletState req) {
        Account self = self(server);
        if (self == null) {
            return noWallet();
        }
        TL_wallet.walletState state = new TL_wallet.walletState();
        state.address = self.address;
        state.public_key = self.publicKey;
        state.balance = self.balance;
        state.seqno = self.seqno;
        state.last_transaction_id = self.history.isEmpty() ? null : self.history.get(0).id;
        state.previous_wallets_balance = self.seed.optLong("previous_wallets_balance");
        state.walt_url = self.seed.optString("walt_url", null);
        return state;
    }

    /** The transfer as the account sees it: its direction, sign and the other side. */
    private TL_wallet.walletTransaction view(ServerStandIn server, Account account, Transfer transfer) {
        TL_wallet.walletTransaction tx = new TL_wallet.walletTransaction();
        tx.id = transfer.id;
        tx.tx_hash = transfer.id;
        tx.incoming = transfer.to.equals(account.address);
        tx.amount = tx.incoming ? transfer.amount : -transfer.amount;
        tx.fee = tx.incoming ? 0 : transfer.fee;
        tx.date = transfer.date;
        tx.comment = transfer.comment;
        tx.comment_encrypted = transfer.encrypted;
        tx.nft = transfer.nft != null ? nft(transfer.nft) : null;
        String other = tx.incoming ? transfer.from : transfer.to;
        Account peer = accounts.get(other);
        if (peer != null && peer.owner > 0 && server.users.containsKey(peer.owner)) {
            tx.peer = new TL_wallet.walletTransactionPeerUser();
            tx.peer.user_id = peer.owner;
        } else if (peer != null && peer.owner < 0) {
            tx.peer = new TL_wallet.walletTransactionPeerChannel();
            tx.peer.channel_id = -peer.owner;
        } else {
            tx.peer = new TL_wallet.walletTransactionPeerAddress();
            tx.peer.domain = peer != null ? peer.domain : null;
        }
        tx.peer.address = other;
        return tx;
    }

    TLObject getTransactions(ServerStandIn server, TL_wallet.getTransactions req) {
        Account self = self(server);
        if (self == null) {
            return noWallet();
        }
        if (badLimit(req.limit)) {
            return ServerStandIn.error(400, "LIMIT_INVALID");
        }
        int start = 0;
        if (req.offset != null) {
            start = -1;
            for (int i = 0; i < self.history.size(); i++) {
                if (self.history.get(i).id.equals(req.offset)) {
                    start = i + 1;
                }
            }
            if (start < 0) {
                return ServerStandIn.error(400, "OFFSET_INVALID");
            }
        }
        TL_wallet.transactions page = new TL_wallet.transactions();
        int end = Math.min(self.history.size(), start + req.limit);
        for (int i = start; i < end; i++) {
            TL_wallet.walletTransaction tx = view(server, self, self.history.get(i));
            page.transactions.add(tx);
            if (tx.peer instanceof TL_wallet.walletTransactionPeerUser) {
                page.users.add(server.user(server.users.get(tx.peer.user_id)));
            }
        }
        page.next_offset = end < self.history.size() ? self.history.get(end - 1).id : null;
        return page;
    }

    TLObject getTransaction(ServerStandIn server, TL_wallet.getTransaction req) {
        Account self = self(server);
        if (self == null) {
            return noWallet();
        }
        for (Transfer transfer : self.history) {
            if (transfer.id.equals(req.id)) {
                return view(server, self, transfer);
            }
        }
        return ServerStandIn.error(400, "TRANSACTION_NOT_FOUND");
    }

    private static TL_wallet.nftItem nft(JSONObject n) {
        TL_wallet.nftItem item = new TL_wallet.nftItem();
        item.address = n.optString("address");
        item.name = n.optString("name", null);
        item.description = n.optString("description", null);
        if (n.has("image")) {
            item.image = new TLRPC.TL_webDocumentNoProxy();
            item.image.url = n.optString("image");
            item.image.mime_type = "image/png";
        }
        JSONObject attributes = n.optJSONObject("attributes");
        for (Iterator<String> it = attributes != null ? attributes.keys() : null; it != null && it.hasNext(); ) {
            TL_wallet.nftAttribute attribute = new TL_wallet.nftAttribute();
            attribute.trait_type = it.next();
            attribute.value = attributes.optString(attribute.trait_type);
            item.attributes.add(attribute);
        }
        if (n.has("gift_slug")) {
            TL_stars.TL_starGiftUnique gift = new TL_stars.TL_starGiftUnique();
            gift.slug = n.optString("gift_slug");
            gift.title = item.name;
            gift.num = n.optInt("gift_num");
            gift.backdrop_color = (int) Long.parseLong(n.optString("gift_backdrop", "FF808080"), 16);
            item.gift = gift;
        }
        return item;
    }

    TLObject getCollectibles(ServerStandIn server, TL_wallet.getCollectibles req) {
        Account self = self(server);
        if (self == null) {
            return noWallet();
        }
        if (badLimit(req.limit)) {
            return ServerStandIn.error(400, "LIMIT_INVALID");
        }
        int start = 0;
        for (int i = 0; req.offset != null && i < self.collectibles.size(); i++) {
            if (self.collectibles.get(i).optString("address").equals(req.offset)) {
                start = i + 1;
            }
        }
        TL_wallet.collectibles page = new TL_wallet.collectibles();
        int end = Math.min(self.collectibles.size(), start + req.limit);
        for (int i = start; i < end; i++) {
            page.collectibles.add(nft(self.collectibles.get(i)));
        }
        page.next_offset = end < self.collectibles.size() ? self.collectibles.get(end - 1).optString("address") : null;
        return page;
    }

    TLObject getCurrencyRates(ServerStandIn server, TL_wallet.getCurrencyRates req) {
        TL_wallet.currencyRates rates = new TL_wallet.currencyRates();
        JSONArray list = wallet.optJSONArray("rates");
        for (int i = 0; list != null && i < list.length(); i++) {
            TL_wallet.currencyRate rate = new TL_wallet.currencyRate();
            rate.currency = list.optJSONObject(i).optString("currency");
            rate.title = list.optJSONObject(i).optString("title");
            rate.rate = list.optJSONObject(i).optDouble("rate");
            rates.rates.add(rate);
        }
        return rates;
    }

    /** The network's fee: a base per message, plus a price per byte of comment and per collectible moved. */
    private long fee(JSONArray messages) {
        JSONObject fees = wallet.optJSONObject("fees") != null ? wallet.optJSONObject("fees") : new JSONObject();
        long fee = 0;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.optJSONObject(i);
            fee += fees.optLong("message");
            fee += fees.optLong("comment_byte") * m.optString("comment").getBytes(StandardCharsets.UTF_8).length;
            fee += m.has("nft_address") ? fees.optLong("nft") : 0;
        }
        return fee;
    }

    TLObject emulateTransfer(ServerStandIn server, TL_wallet.emulateTransfer req) throws Exception {
        Account self = self(server);
        if (self == null) {
            return noWallet();
        }
        if (req.messages.isEmpty()) {
            return ServerStandIn.error(400, "MESSAGES_EMPTY");
        }
        JSONArray messages = new JSONArray();
        long total = 0;
        for (TL_wallet.transferMessage m : req.messages) {
            messages.put(new JSONObject().put("address", m.address).putOpt("comment", m.comment).putOpt("nft_address", m.nft_address));
            total += m.amount;
        }
        TL_wallet.walletTransaction tx = new TL_wallet.walletTransaction();
        tx.preview = true;
        tx.amount = -total;
        tx.fee = fee(messages);
        tx.failed = total + tx.fee > self.balance;
        tx.date = server.now();
        tx.comment = req.messages.get(0).comment;
        tx.comment_encrypted = req.messages.get(0).comment_encrypted;
        tx.peer = new TL_wallet.walletTransactionPeerAddress();
        tx.peer.address = req.messages.get(0).address;
        return tx;
    }

    TLObject sendTransfer(ServerStandIn server, TL_wallet.sendTransfer req) throws Exception {
        byte[] data = req.data_normal != null ? Base64.decode(req.data_normal, Base64.NO_WRAP) : new byte[0];
        if (data.length <= 64) {
            return ServerStandIn.error(400, "MESSAGE_INVALID");
        }
        byte[] body = Arrays.copyOf(data, data.length - 64);
        JSONObject message = new JSONObject(new String(body, StandardCharsets.UTF_8));
        Account sender = accounts.get(message.optString("wallet"));
        if (sender == null) {
            return noWallet();
        }
        Ed25519Signer verifier = new Ed25519Signer();
        verifier.init(false, new Ed25519PublicKeyParameters(sender.publicKey, 0));
        verifier.update(body, 0, body.length);
        if (!verifier.verifySignature(Arrays.copyOfRange(data, body.length, data.length))) {
            return ServerStandIn.error(400, "WALLET_KEY_MISMATCH");
        }
        if (message.optInt("seqno") != sender.seqno) {
            return ServerStandIn.error(400, "WALLET_SEQNO_INVALID");
        }
        long validUntil = message.optLong("valid_until");
        if (validUntil != 0 && validUntil < server.now()) {
            return ServerStandIn.error(400, "MESSAGE_EXPIRED");
        }
        JSONArray messages = message.getJSONArray("messages");
        long total = 0;
        for (int i = 0; i < messages.length(); i++) {
            long amount = messages.getJSONObject(i).getLong("amount");
            if (amount < 0) {
                return ServerStandIn.error(400, "AMOUNT_INVALID");
            }
            String nftAddress = messages.getJSONObject(i).optString("nft_address", null);
            if (nftAddress != null && collectible(sender, nftAddress) == null) {
                return ServerStandIn.error(400, "NFT_INVALID");
            }
            total += amount;
        }
        long fee = fee(messages);
        if (total + fee > sender.balance) {
            return ServerStandIn.error(400, "BALANCE_TOO_LOW");
        }
        sender.seqno++;
        sender.balance -= total + fee;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            Transfer transfer = new Transfer();
            transfer.from = sender.address;
            transfer.to = m.getString("address");
            transfer.amount = m.getLong("amount");
            transfer.fee = i == 0 ? fee : 0;
            transfer.date = server.now();
            transfer.comment = m.optString("comment", null);
            // a collectible changes hands with the message that names it
            transfer.nft = m.has("nft_address") ? collectible(sender, m.getString("nft_address")) : null;
            transfer.id = transferId(transfer);
            sender.history.add(0, transfer);
            sender.collectibles.remove(transfer.nft);
            Account recipient = accounts.get(transfer.to);
            if (server.gifts.isGift(transfer.to)) {
                // a gift's contract takes the payment and sends back what it doesn't keep
                sender.balance += server.gifts.apply(sender.address, transfer.to, transfer.amount, m.optString("payload", null));
            } else if (recipient != null) {
                recipient.balance += transfer.amount;
                recipient.history.add(0, transfer);
                if (transfer.nft != null) {
                    recipient.collectibles.add(0, transfer.nft);
                }
            }
        }
        TL_update.TL_updateSentWalletTransaction update = new TL_update.TL_updateSentWalletTransaction();
        update.msg_hash = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(data), Base64.NO_WRAP);
        TLRPC.TL_updates updates = new TLRPC.TL_updates();
        updates.updates.add(update);
        updates.date = server.now();
        return updates;
    }

    TLObject getTonConnectSessions(ServerStandIn server, TL_wallet.getTonConnectSessions req) {
        Account self = self(server);
        if (self == null) {
            return noWallet();
        }
        TL_wallet.tonConnectSessions answer = new TL_wallet.tonConnectSessions();
        for (JSONObject s : self.sessions) {
            TL_wallet.tonConnectSession session = new TL_wallet.tonConnectSession();
            session.dapp_client_id = s.optString("client_id");
            session.manifest = new TL_wallet.tonConnectManifest();
            session.manifest.name = s.optString("name");
            session.manifest.url = s.optString("url");
            if (s.has("icon")) {
                session.manifest.icon = new TLRPC.TL_webDocumentNoProxy();
                session.manifest.icon.url = s.optString("icon");
                session.manifest.icon.mime_type = "image/png";
            }
            answer.sessions.add(session);
        }
        return answer;
    }

    TLObject disconnectTonConnectSession(ServerStandIn server, TL_wallet.disconnectTonConnectSession req) {
        Account self = self(server);
        if (self == null) {
            return noWallet();
        }
        for (int i = 0; i < self.sessions.size(); i++) {
            if (self.sessions.get(i).optString("client_id").equals(req.dapp_client_id)) {
                self.sessions.remove(i);
                return new TLRPC.TL_boolTrue();
            }
        }
        return ServerStandIn.error(400, "SESSION_NOT_FOUND");
    }

    TLObject getOnrampProviders(ServerStandIn server, TL_toncenter.getOnrampProviders req) {
        TL_toncenter.onrampProviders answer = new TL_toncenter.onrampProviders();
        JSONArray list = wallet.optJSONArray("onramp_providers");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject p = list.optJSONObject(i);
            TL_toncenter.onrampProviderInfo info = new TL_toncenter.onrampProviderInfo();
            info.id = p.optString("id");
            info.supports_base_currencies = p.optBoolean("supports_base_currencies");
            JSONArray crypto = p.optJSONArray("crypto_currencies");
            for (int j = 0; crypto != null && j < crypto.length(); j++) {
                info.crypto_currencies.add(crypto.optString(j));
            }
            answer.objects.add(info);
        }
        return answer;
    }

    TLObject createOnrampSession(ServerStandIn server, TL_toncenter.createOnrampSession req) {
        JSONArray list = wallet.optJSONArray("onramp_providers");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject p = list.optJSONObject(i);
            if (p.optString("id").equals(req.provider)) {
                if (!accounts.containsKey(req.address)) {
                    return ServerStandIn.error(400, "ADDRESS_INVALID");
                }
                TL_toncenter.onrampSession session = new TL_toncenter.onrampSession();
                session.url = p.optString("url") + "?address=" + req.address + "&crypto=" + req.crypto_currency + "&fiat=" + req.base_currency;
                return session;
            }
        }
        return ServerStandIn.error(400, "PROVIDER_INVALID");
    }

    /** Credits the signed-in user's wallet with a transfer from the address; false when the user has no wallet. */
    synchronized boolean receive(ServerStandIn server, String from, long amount) {
        Account self = self(server);
        if (self == null) {
            return false;
        }
        Transfer transfer = new Transfer();
        transfer.from = from;
        transfer.to = self.address;
        transfer.amount = amount;
        transfer.date = server.now();
        transfer.id = transferId(transfer);
        self.balance += amount;
        self.history.add(0, transfer);
        return true;
    }

    /** The address of the user's wallet, or null when the user has none. */
    synchronized String addressOf(long owner) {
        for (Account account : accounts.values()) {
            if (account.owner == owner) {
                return account.address;
            }
        }
        return null;
    }

    /** Pays the address the nanotons (a contract's payout). */
    synchronized void credit(String address, long amount) {
        Account account = accounts.get(address);
        if (account != null) {
            account.balance += amount;
        }
    }

    private static JSONObject collectible(Account account, String address) {
        for (JSONObject item : account.collectibles) {
            if (address.equals(item.optString("address"))) {
                return item;
            }
        }
        return null;
    }
}
