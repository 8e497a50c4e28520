package org.telegram.ui.Wallet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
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
