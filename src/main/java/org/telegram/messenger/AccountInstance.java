/*
 * Gives one lazily created object per account index that hands out that account's controllers,
 * each fetched by passing the stored index to its own getInstance, so callers carry one object
 * instead of an account number.
 */
package org.telegram.messenger;

import org.telegram.tgnet.ConnectionsManager;

/** The per-account controllers, reached through one object. */
public class AccountInstance {

    /**
     * One slot per account; an index outside 0 to MAX_ACCOUNT_COUNT - 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final AccountInstance[] Instance = new AccountInstance[UserConfig.MAX_ACCOUNT_COUNT];

    private final int currentAccount;

    public static AccountInstance getInstance(int account) {
        AccountInstance local = Instance[account];
        if (local == null) {
            synchronized (AccountInstance.class) {
                // Rereads under the lock so two threads racing past the first null check still
                // create only one instance.
                local = Instance[account];
                if (local == null) {
                    Instance[account] = local = new AccountInstance(account);
                }
            }
        }
        return local;
    }

    public AccountInstance(int account) {
        currentAccount = account;
    }

    public int getCurrentAccount() {
        return currentAccount;
    }

    public ConnectionsManager getConnectionsManager() {
        return ConnectionsManager.getInstance(currentAccount);
    }

    public MessagesController getMessagesController() {
        return MessagesController.getInstance(currentAccount);
    }

    public MessagesStorage getMessagesStorage() {
        return MessagesStorage.getInstance(currentAccount);
    }

    public NotificationCenter getNotificationCenter() {
        return NotificationCenter.getInstance(currentAccount);
    }

    public UserConfig getUserConfig() {
        return UserConfig.getInstance(currentAccount);
    }
}
