package org.telegram.ui.Stars;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

import java.util.HashMap;

/** Revenue of the account's own peer and its bots: the TON revenue stats per peer, as loaded last. */
public class BotStarsController {

    private static final BotStarsController[] instances = new BotStarsController[UserConfig.MAX_ACCOUNT_COUNT];

    public final int currentAccount;
    private final HashMap<Long, TLRPC.TL_payments_starsRevenueStats> tonStats = new HashMap<>();

    private BotStarsController(int account) {
        currentAccount = account;
    }

    public static BotStarsController getInstance(int account) {
        synchronized (instances) {
            if (instances[account] == null) {
                instances[account] = new BotStarsController(account);
            }
            return instances[account];
        }
    }

    /** The peer's TON revenue stats loaded so far; loads them when there are none or on reload (botStarsUpdated follows). */
    public TLRPC.TL_payments_starsRevenueStats getTONRevenueStats(long dialogId, boolean reload) {
        if (reload || !tonStats.containsKey(dialogId)) {
            TLRPC.TL_payments_getStarsRevenueStats req = new TLRPC.TL_payments_getStarsRevenueStats();
            req.ton = true;
            req.peer = MessagesController.getInstance(currentAccount).getInputPeer(dialogId);
            ConnectionsManager.getInstance(currentAccount).sendRequest(req, (res, err) -> AndroidUtilities.runOnUIThread(() -> {
                if (res instanceof TLRPC.TL_payments_starsRevenueStats) {
                    tonStats.put(dialogId, (TLRPC.TL_payments_starsRevenueStats) res);
                    NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.botStarsUpdated, dialogId);
                }
            }));
        }
        return tonStats.get(dialogId);
    }

    /** Drops the peer's loaded revenue history; the account's own is the TON history. */
    public void invalidateTransactions(long dialogId, boolean reload) {
        if (dialogId == UserConfig.getInstance(currentAccount).getClientUserId()) {
            StarsController.getTonInstance(currentAccount).invalidateTransactions(reload);
        }
    }
}
