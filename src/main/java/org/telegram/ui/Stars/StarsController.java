package org.telegram.ui.Stars;

import org.telegram.tgnet.tl.TL_stars;

/** The account's balances in Telegram's own currencies; the TON instance holds its TON earnings. */
public class StarsController {

    private static final StarsController[] tonInstances = new StarsController[org.telegram.messenger.UserConfig.MAX_ACCOUNT_COUNT];

    public final int currentAccount;
    private final TL_stars.StarsAmount balance = new TL_stars.StarsAmount();

    private StarsController(int account) {
        currentAccount = account;
    }

    public static StarsController getTonInstance(int account) {
        synchronized (tonInstances) {
            if (tonInstances[account] == null) {
                tonInstances[account] = new StarsController(account);
            }
            return tonInstances[account];
        }
    }

    /** The balance known so far, in nanotons for the TON instance. */
    public TL_stars.StarsAmount getBalance() {
        return balance;
    }
}
