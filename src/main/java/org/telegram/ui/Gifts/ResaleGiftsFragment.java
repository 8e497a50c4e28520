package org.telegram.ui.Gifts;

import org.telegram.tgnet.tl.TL_stars;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The resale market's gift lots, as far as the on-chain sale reaches them: the lots shown per
 * account, by slug, and the hook that puts a freshly synced copy in place of a shown lot.
 */
public class ResaleGiftsFragment {

    private static final HashMap<String, TL_stars.TL_starGiftUnique>[] lots = new HashMap[org.telegram.messenger.UserConfig.MAX_ACCOUNT_COUNT];

    /** Keeps the lots the market shows for the account. */
    public static void setLots(int currentAccount, ArrayList<TL_stars.TL_starGiftUnique> shown) {
        HashMap<String, TL_stars.TL_starGiftUnique> map = new HashMap<>();
        for (TL_stars.TL_starGiftUnique gift : shown) {
            map.put(gift.slug, gift);
        }
        lots[currentAccount] = map;
    }

    /** A lot's state was read again after a listing change: a shown lot takes the fresh copy. */
    public static void onLotSynced(int currentAccount, TL_stars.TL_starGiftUnique gift) {
        if (lots[currentAccount] != null && lots[currentAccount].containsKey(gift.slug)) {
            lots[currentAccount].put(gift.slug, gift);
        }
    }
}
