package org.telegram.messenger;

import android.os.Looper;
import android.util.SparseArray;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Event bus: one instance per account and a global one. Observers are called on the UI thread,
 * in the order they were added; weak observers are dropped once collected.
 */
public class NotificationCenter {

    private static int totalEvents = 1;

    public static final int didSetNewTheme = totalEvents++;
    public static final int needCheckSystemBarColors = totalEvents++;
    public static final int updateInterfaces = totalEvents++;
    public static final int userInfoDidLoad = totalEvents++;
    public static final int dialogsNeedReload = totalEvents++;
    /** args: dialog id, user, chat, whether only its history is cleared. */
    public static final int needDeleteDialog = totalEvents++;
    public static final int chatInfoDidLoad = totalEvents++;
    public static final int privacyRulesUpdated = totalEvents++;
    public static final int walletUpdate = totalEvents++;
    public static final int walletTransactionsUpdate = totalEvents++;
    public static final int starBalanceUpdated = totalEvents++;
    public static final int didSetOrRemoveTwoStepPassword = totalEvents++;
    /** The stars (TON) history lists changed: redraw them. */
    public static final int starTransactionsLoaded = totalEvents++;
    /** args: Long dialog id whose revenue stats were loaded. */
    public static final int botStarsUpdated = totalEvents++;
    public static final int groupCallUpdated = totalEvents++;
    public static final int applyGroupCallVisibleParticipants = totalEvents++;
    public static final int groupCallVisibilityChanged = totalEvents++;
    /** args: Integer type (6: joining a group call failed), String error. */
    public static final int needShowAlert = totalEvents++;
    /** Global: a call ended. */
    public static final int didEndCall = totalEvents++;
    /** Global: a call started. */
    public static final int didStartedCall = totalEvents++;
    /** Global, args: Integer layer. Heavy animations pause while a layer asks for it. */
    public static final int stopAllHeavyOperations = totalEvents++;
    public static final int startAllHeavyOperations = totalEvents++;
    /** The followed channels' feed changed: reload it. */
    public static final int channelNewsUpdated = totalEvents++;
    /** args: Long dialogId, ArrayList of MessageObject, Boolean scheduled, Integer mode. */
    public static final int didReceiveNewMessages = totalEvents++;
    /** Global: an on-chain offer's busy state changed. */
    public static final int onchainOfferBusyChanged = totalEvents++;
    /** Global: emoji images finished loading; texts that show them redraw. */
    public static final int emojiLoaded = totalEvents++;
    /** args: Integer type, Boolean loaded. The installed sets of the type were loaded. */
    public static final int stickersDidLoad = totalEvents++;
    /** args: Long set id, TL_messages_stickerSet set. One sticker set was loaded. */
    public static final int groupStickersDidLoad = totalEvents++;
    /** args: Long chat id whose forum topics (or top icons) were loaded. */
    public static final int topicsDidLoaded = totalEvents++;
    /** The Saved Messages dialogs changed. */
    public static final int savedMessagesDialogsUpdate = totalEvents++;

    public interface NotificationCenterDelegate {
        void didReceivedNotification(int id, int account, Object... args);
    }

    private static final int ACCOUNTS = UserConfig.MAX_ACCOUNT_COUNT;
    private static final NotificationCenter[] instances = new NotificationCenter[ACCOUNTS];
    private static volatile NotificationCenter globalInstance;

    private final int currentAccount;
    private final SparseArray<ArrayList<Object>> observers = new SparseArray<>();

    public static NotificationCenter getInstance(int account) {
        NotificationCenter local = instances[account];
        if (local == null) {
            synchronized (NotificationCenter.class) {
                local = instances[account];
                if (local == null) {
                    instances[account] = local = new NotificationCenter(account);
                }
            }
        }
        return local;
    }

    public static NotificationCenter getGlobalInstance() {
        NotificationCenter local = globalInstance;
        if (local == null) {
            synchronized (NotificationCenter.class) {
                local = globalInstance;
                if (local == null) {
                    globalInstance = local = new NotificationCenter(-1);
                }
            }
        }
        return local;
    }

    public NotificationCenter(int account) {
        currentAccount = account;
    }

    /** Redraws the view on emojiLoaded while it is attached. */
    public static void listenEmojiLoading(View view) {
        NotificationCenterDelegate delegate = (id, account, args) -> view.invalidate();
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                getGlobalInstance().addObserver(delegate, emojiLoaded);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                getGlobalInstance().removeObserver(delegate, emojiLoaded);
            }
        });
    }

    public void addObserver(NotificationCenterDelegate observer, int id) {
        add(observer, id);
    }

    public void addWeakObserver(NotificationCenterDelegate observer, int id) {
        add(new WeakReference<>(observer), id);
    }

    private synchronized void add(Object entry, int id) {
        ArrayList<Object> list = observers.get(id);
        if (list == null) {
            observers.put(id, list = new ArrayList<>());
        }
        if (indexOf(list, unwrap(entry)) < 0) {
            list.add(entry);
        }
    }

    public synchronized void removeObserver(NotificationCenterDelegate observer, int id) {
        ArrayList<Object> list = observers.get(id);
        if (list == null) {
            return;
        }
        int index = indexOf(list, observer);
        if (index >= 0) {
            list.remove(index);
        }
    }

    public synchronized boolean hasObservers(int id) {
        ArrayList<Object> list = observers.get(id);
        return list != null && !list.isEmpty();
    }

    private static Object unwrap(Object entry) {
        return entry instanceof WeakReference ? ((WeakReference<?>) entry).get() : entry;
    }

    private static int indexOf(ArrayList<Object> list, Object observer) {
        for (int i = 0; i < list.size(); i++) {
            if (unwrap(list.get(i)) == observer) {
                return i;
            }
        }
        return -1;
    }

    /** Delivers at once on the UI thread, or posts there from any other thread. */
    public void postNotificationName(int id, Object... args) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            AndroidUtilities.runOnUIThread(() -> postNotificationName(id, args));
            return;
        }
        ArrayList<Object> copy;
        synchronized (this) {
            ArrayList<Object> list = observers.get(id);
            if (list == null || list.isEmpty()) {
                return;
            }
            copy = new ArrayList<>(list);
        }
        for (Object entry : copy) {
            Object observer = unwrap(entry);
            if (observer == null) {
                synchronized (this) {
                    ArrayList<Object> list = observers.get(id);
                    if (list != null) {
                        list.remove(entry);
                    }
                }
                continue;
            }
            synchronized (this) {
                ArrayList<Object> list = observers.get(id);
                if (list == null || !list.contains(entry)) {
                    continue;
                }
            }
            ((NotificationCenterDelegate) observer).didReceivedNotification(id, currentAccount, args);
        }
    }
}
