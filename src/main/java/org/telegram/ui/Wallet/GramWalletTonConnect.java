package org.telegram.ui.Wallet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_wallet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The wallet's TON Connect side: the apps connected to it, and the transfer requests apps send. */
public class GramWalletTonConnect {

    private final GramWallet wallet;
    public final ArrayList<TL_wallet.tonConnectSession> sessions = new ArrayList<>();
    private boolean loadingSessions;

    GramWalletTonConnect(GramWallet wallet) {
        this.wallet = wallet;
    }

    public boolean isLoadingSessions() {
        return loadingSessions;
    }

    void loadSessions() {
        if (loadingSessions) {
            return;
        }
        loadingSessions = true;
        wallet.connections().sendRequest(new TL_wallet.getTonConnectSessions(), (res, err) -> AndroidUtilities.runOnUIThread(() -> {
            loadingSessions = false;
            if (res instanceof TL_wallet.tonConnectSessions) {
                sessions.clear();
                sessions.addAll(((TL_wallet.tonConnectSessions) res).sessions);
            }
            wallet.notifyUpdate();
        }));
    }

    /** Ends the app's session; done gets null once it is gone, or the error. */
    public void disconnectSession(TL_wallet.tonConnectSession session, Utilities.Callback<String> done) {
        TL_wallet.disconnectTonConnectSession req = new TL_wallet.disconnectTonConnectSession();
        req.dapp_client_id = session.dapp_client_id;
        wallet.connections().sendRequest(req, (res, err) -> AndroidUtilities.runOnUIThread(() -> {
            if (res instanceof TLRPC.TL_boolTrue) {
                for (int i = sessions.size() - 1; i >= 0; i--) {
                    if (sessions.get(i).dapp_client_id.equals(session.dapp_client_id)) {
                        sessions.remove(i);
                    }
                }
                wallet.notifyUpdate();
                done.run(null);
            } else {
                done.run(err != null ? err.text : "SESSION_NOT_FOUND");
            }
        }));
    }

    /** The network id of the TON main net, the only one this wallet is on. */
    private static final String MAINNET = "-239";

    /**
     * Refuses, by throwing, a sendTransaction request this wallet must not sign: expired, from
     * another wallet or network, without messages, or with a message lacking its address or a
     * sound amount.
     */
    public static void validateTransaction(JSONObject transaction, String address, int now) throws JSONException {
        long validUntil = transaction.optLong("valid_until", 0);
        if (validUntil != 0 && validUntil <= now) {
            throw new IllegalArgumentException("request expired");
        }
        checkFrom(transaction, address);
        JSONArray messages = transaction.optJSONArray("messages");
        if (messages == null || messages.length() == 0) {
            throw new IllegalArgumentException("no messages");
        }
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (message.optString("address").isEmpty()) {
                throw new IllegalArgumentException("message " + i + " has no address");
            }
            if (Long.parseLong(message.getString("amount")) < 0) {
                throw new IllegalArgumentException("message " + i + " has a negative amount");
            }
        }
    }

    /** Refuses a signData payload of an unknown type, without its data, or for another wallet. */
    public static void validateSignData(JSONObject payload, String address) throws JSONException {
        checkFrom(payload, address);
        String type = payload.getString("type");
        String field = "text".equals(type) ? "text" : "binary".equals(type) ? "bytes" : "cell".equals(type) ? "cell" : null;
        if (field == null || payload.optString(field).isEmpty()) {
            throw new IllegalArgumentException("bad " + type + " payload");
        }
    }

    private static void checkFrom(JSONObject request, String address) {
        String from = request.optString("from");
        if (!from.isEmpty() && !GramWallet.addressEquals(from, address)) {
            throw new IllegalArgumentException("request is from another wallet");
        }
        String network = request.optString("network");
        if (!network.isEmpty() && !MAINNET.equals(network)) {
            throw new IllegalArgumentException("request is for another network");
        }
    }

    /** Logs a failure and gives the text to show for it. */
    public static String exception(String where, Exception e) {
        log(where, e.toString());
        return e.getMessage() != null ? e.getMessage() : LocaleController.getString(R.string.ErrorOccurred);
    }

    /** Logs a failed request and gives the text to show for it. */
    public static String rpc(String where, TLRPC.TL_error error) {
        String text = error != null && error.text != null ? error.text : null;
        log(where, text != null ? error.code + " " + text : "no answer");
        return text != null ? text : LocaleController.getString(R.string.ErrorOccurred);
    }

    public static void log(String where, String message) {
        FileLog.e("tonconnect " + where + ": " + message);
    }

    /** The total a request takes from the wallet, as the card shows it: "\u22121.5". */
    public static CharSequence formatCardDebit(long total) {
        return "\u2212" + GramWallet.formatGrams(total);
    }

    /** An amount of one action: "\u22121.5 GRAM" out, "+1.5 GRAM" in. */
    public static CharSequence actionPrice(long amount) {
        return (amount < 0 ? "\u2212" : "+") + GramWallet.formatGramsWithUnit(Math.abs(amount));
    }

    /** The address by its two ends: "UQDN\u2026ZPB". */
    public static String shortAddress(String address) {
        if (address == null || address.length() <= 11) {
            return address;
        }
        return address.substring(0, 4) + "\u2026" + address.substring(address.length() - 4);
    }

    /** A TON Connect sendTransaction request: its messages, their total and its expiry (0: none). */
    public static class Transaction {
        public final List<Message> messages;
        public final long total;
        public final long validUntil;

        public Transaction(JSONObject json) throws JSONException {
            ArrayList<Message> list = new ArrayList<>();
            long sum = 0;
            JSONArray array = json.getJSONArray("messages");
            for (int i = 0; i < array.length(); i++) {
                Message message = new Message(array.getJSONObject(i));
                sum += message.amount;
                list.add(message);
            }
            messages = Collections.unmodifiableList(list);
            total = sum;
            validUntil = json.optLong("valid_until", 0);
        }

        public static class Message {
            public final String address;
            public final long amount;
            public final String payload;
            public final String comment;

            Message(JSONObject json) throws JSONException {
                address = json.getString("address");
                amount = Long.parseLong(json.getString("amount"));
                payload = json.isNull("payload") ? null : json.optString("payload", null);
                comment = json.isNull("comment") ? null : json.optString("comment", null);
            }
        }
    }
}
