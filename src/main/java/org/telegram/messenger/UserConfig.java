/*
 * Keeps one UserConfig per account slot, created on first use by getInstance, each holding the
 * signed-in user that its constructor fetches through ServerStandIn's signedInUser for that
 * account. setCurrentUser stores the user and its id together under the instance lock, and the
 * getters take the same lock. A null user makes the id 0, the account not activated and not
 * premium.
 */
package org.telegram.messenger;

import org.telegram.tgnet.ServerStandIn;
import org.telegram.tgnet.TLRPC;

/** The signed-in user of each account. */
public class UserConfig {
    public static final int MAX_ACCOUNT_COUNT = 4;
    public static int selectedAccount;

    private static final UserConfig[] Instance = new UserConfig[MAX_ACCOUNT_COUNT];

    public final int currentAccount;
    private TLRPC.User currentUser;
    private long clientUserId;

    public static UserConfig getInstance(int account) {
        // An account index outside 0 to MAX_ACCOUNT_COUNT - 1 throws
        // ArrayIndexOutOfBoundsException.
        UserConfig local = Instance[account];
        if (local == null) {
            synchronized (UserConfig.class) {
                // Re-read under the lock so a thread that waited returns the instance the first
                // thread stored instead of making a second one.
                local = Instance[account];
                if (local == null) {
                    Instance[account] = local = new UserConfig(account);
                }
            }
        }
        return local;
    }

    public UserConfig(int account) {
        currentAccount = account;
        loadConfig();
    }

    /** Sign-in is not part of this program: the account's session, and its user, come from the server stand-in. */
    public void loadConfig() {
        setCurrentUser(ServerStandIn.getInstance().signedInUser(currentAccount));
    }

    public synchronized void setCurrentUser(TLRPC.User user) {
        currentUser = user;
        clientUserId = user != null ? user.id : 0;
    }

    public synchronized TLRPC.User getCurrentUser() {
        return currentUser;
    }

    public synchronized long getClientUserId() {
        return clientUserId;
    }

    public synchronized boolean isClientActivated() {
        return currentUser != null;
    }

    public synchronized boolean isPremium() {
        return currentUser != null && currentUser.premium;
    }
}
