package org.telegram.ui.Stars;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.NotificationCenter;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stars;

import java.util.ArrayList;

/**
 * The account's balances in the messenger's own currencies; the TON instance holds its TON earnings:
 * the balance and the first page of the history, as all (0), incoming (1) and outgoing (2) lists.
 */
public class StarsController {

    private static final StarsController[] tonInstances = new StarsController[org.telegram.messenger.UserConfig.MAX_ACCOUNT_COUNT];
    private static final StarsController[] instances = new StarsController[org.telegram.messenger.UserConfig.MAX_ACCOUNT_COUNT];
    private static final int HISTORY_PAGE = 20;
    /** Unique gifts known to the account by slug, as last fetched or replaced. */
    private final java.util.HashMap<String, TL_stars.TL_starGiftUnique> uniqueGifts = new java.util.HashMap<>();

    public final int currentAccount;
    private final TL_stars.StarsAmount balance = new TL_stars.StarsAmount();
    private boolean balanceLoaded, balanceLoading;
    @SuppressWarnings("unchecked")
    public final ArrayList<TL_stars.StarsTransaction>[] transactions = new ArrayList[]{new ArrayList<>(), new ArrayList<>(), new ArrayList<>()};

    private StarsController(int account) {
        currentAccount = account;
    }

    /** The stars instance, which also keeps the account's unique gifts. */
    public static StarsController getInstance(int account) {
        synchronized (instances) {
            if (instances[account] == null) {
                instances[account] = new StarsController(account);
            }
            return instances[account];
        }
    }

    public TL_stars.TL_starGiftUnique getUniqueGift(String slug) {
        return uniqueGifts.get(slug);
    }

    /** Keeps the fresh copy of a unique gift in place of the one known before. */
    public void replaceUniqueGiftLocally(TL_stars.TL_starGiftUnique gift) {
        if (gift != null && gift.slug != null) {
            uniqueGifts.put(gift.slug, gift);
        }
    }

    /** Drops the copy of the gift with the slug, so that it is fetched again when shown. */
    public void invalidateProfileGiftsWith(String slug) {
        uniqueGifts.remove(slug);
    }

    /** Drops the known gifts of the peer's profile: they are fetched again when shown. */
    public void invalidateProfileGifts(long dialogId) {
        uniqueGifts.values().removeIf(gift -> gift.owner_id != null && org.telegram.messenger.DialogObject.getPeerDialogId(gift.owner_id) == dialogId);
    }

    /** The first attribute of the class in the list, or null. */
    public static <T> T findAttribute(ArrayList<TL_stars.StarGiftAttribute> attributes, Class<T> type) {
        for (int i = 0; attributes != null && i < attributes.size(); i++) {
            if (type.isInstance(attributes.get(i))) {
                return type.cast(attributes.get(i));
            }
        }
        return null;
    }

    public static StarsController getTonInstance(int account) {
        synchronized (tonInstances) {
            if (tonInstances[account] == null) {
                tonInstances[account] = new StarsController(account);
            }
            return tonInstances[account];
        }
    }

    /** The balance known so far, in nanotons for the TON instance; the first read loads it. */
    public TL_stars.StarsAmount getBalance() {
        if (!balanceLoaded && !balanceLoading) {
            load(false);
        }
        return balance;
    }

    /** Reloads the balance, which comes with the history's first page. */
    public void invalidateBalance() {
        load(false);
    }

    /** Drops the loaded history; with reload, loads its first page again. */
    public void invalidateTransactions(boolean reload) {
        for (ArrayList<TL_stars.StarsTransaction> list : transactions) {
            list.clear();
        }
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.starTransactionsLoaded);
        if (reload) {
            load(true);
        }
    }

    private void load(boolean history) {
        balanceLoading = true;
        TL_stars.TL_payments_getStarsTransactions req = new TL_stars.TL_payments_getStarsTransactions();
        req.ton = tonInstances[currentAccount] == this;
        req.peer = new TLRPC.TL_inputPeerSelf();
        req.offset = "";
        req.limit = HISTORY_PAGE;
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (res, err) -> AndroidUtilities.runOnUIThread(() -> {
            balanceLoading = false;
            if (!(res instanceof TL_stars.StarsStatus)) {
                return;
            }
            TL_stars.StarsStatus status = (TL_stars.StarsStatus) res;
            balanceLoaded = true;
            balance.amount = status.balance != null ? status.balance.amount : 0;
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.starBalanceUpdated);
            if (history) {
                for (ArrayList<TL_stars.StarsTransaction> list : transactions) {
                    list.clear();
                }
                for (TL_stars.StarsTransaction transaction : status.history) {
                    transactions[0].add(transaction);
                    transactions[transaction.amount != null && transaction.amount.amount < 0 ? 2 : 1].add(transaction);
                }
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.starTransactionsLoaded);
            }
        }));
    }
}
