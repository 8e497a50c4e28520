/*
 * STAND-IN for the signed-in user's TON revenue on the messenger's server (see ServerStandIn),
 * from the seed user's "ton_revenue": the balance held, the part that can be withdrawn, and
 * whether withdrawal is enabled. A withdrawal, authorised by a temporary password
 * (PasswordHandlers), moves the available part from Fragment's address into the user's wallet
 * (WalletHandlers) at once and adds it to the TON history, which is answered in pages.
 */
package org.telegram.tgnet;

import org.json.JSONObject;
import org.telegram.tgnet.tl.TL_stars;

import java.util.ArrayList;

final class RevenueHandlers {

    private long currentBalance;
    private long availableBalance;
    private final boolean withdrawalEnabled;
    private final String fragmentAddress;
    /** Newest first. */
    private final ArrayList<TL_stars.StarsTransaction> history = new ArrayList<>();
    private int lastId;

    RevenueHandlers(ServerStandIn server) {
        JSONObject self = server.users.get(server.selfId);
        JSONObject revenue = self != null && self.optJSONObject("ton_revenue") != null ? self.optJSONObject("ton_revenue") : new JSONObject();
        currentBalance = revenue.optLong("current_balance");
        availableBalance = revenue.optLong("available_balance");
        withdrawalEnabled = revenue.optBoolean("withdrawal_enabled");
        fragmentAddress = revenue.optString("fragment_address");
    }

    private static TL_stars.StarsAmount amount(long nanotons) {
        TL_stars.StarsAmount amount = new TL_stars.StarsAmount();
        amount.amount = nanotons;
        return amount;
    }

    TLObject getStarsRevenueStats(ServerStandIn server, TLRPC.TL_payments_getStarsRevenueStats req) {
        if (server.dialogId(req.peer) != server.selfId) {
            return ServerStandIn.error(400, "PEER_ID_INVALID");
        }
        // Only the status is filled. The server's revenue stats also carry a revenue graph and a
        // USD rate, which stay unset here.
        TLRPC.TL_payments_starsRevenueStats stats = new TLRPC.TL_payments_starsRevenueStats();
        stats.status = new TLRPC.TL_starsRevenueStatus();
        stats.status.withdrawal_enabled = req.ton && withdrawalEnabled;
        stats.status.current_balance = amount(req.ton ? currentBalance : 0);
        stats.status.available_balance = amount(req.ton ? availableBalance : 0);
        return stats;
    }

    TLObject withdrawStarsRevenueToWallet(ServerStandIn server, TLRPC.TL_payments_withdrawStarsRevenueToWallet req) {
        if (server.dialogId(req.peer) != server.selfId) {
            return ServerStandIn.error(400, "PEER_ID_INVALID");
        }
        if (!server.password.spendTmpPassword(server, req.tmp_password)) {
            return ServerStandIn.error(400, "TMP_PASSWORD_INVALID");
        }
        if (!req.ton) {
            return ServerStandIn.error(400, "STARS_REVENUE_ONLY_TON");
        }
        if (!withdrawalEnabled) {
            return ServerStandIn.error(400, "FEATURE_DISABLED");
        }
        if (availableBalance <= 0) {
            return ServerStandIn.error(400, "AVAILABLE_BALANCE_TOO_SMALL");
        }
        if (!server.wallet.receive(server, fragmentAddress, availableBalance)) {
            return ServerStandIn.error(400, "WALLET_UNAVAILABLE");
        }
        TL_stars.StarsTransaction transaction = new TL_stars.StarsTransaction();
        transaction.id = "ton" + (++lastId);
        transaction.peer = new TL_stars.TL_starsTransactionPeerFragment();
        transaction.amount = amount(-availableBalance);
        transaction.date = server.now();
        history.add(0, transaction);
        currentBalance -= availableBalance;
        availableBalance = 0;
        return new TLRPC.TL_boolTrue();
    }

    TLObject getStarsTransactions(ServerStandIn server, TL_stars.TL_payments_getStarsTransactions req) {
        if (server.dialogId(req.peer) != server.selfId) {
            return ServerStandIn.error(400, "PEER_ID_INVALID");
        }
        if (req.limit <= 0 || req.limit > 100) {
            return ServerStandIn.error(400, "LIMIT_INVALID");
        }
        ArrayList<TL_stars.StarsTransaction> list = req.ton ? history : new ArrayList<>();
        int start = 0;
        if (req.offset != null && !req.offset.isEmpty()) {
            start = -1;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).id.equals(req.offset)) {
                    start = i + 1;
                }
            }
            if (start < 0) {
                return ServerStandIn.error(400, "OFFSET_INVALID");
            }
        }
        TL_stars.StarsStatus status = new TL_stars.StarsStatus();
        status.balance = amount(req.ton ? currentBalance : 0);
        int end = Math.min(list.size(), start + req.limit);
        status.history.addAll(list.subList(start, end));
        status.next_offset = end < list.size() ? list.get(end - 1).id : null;
        return status;
    }
}
