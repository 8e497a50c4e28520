package org.telegram.messenger;

/** The account's notification settings. */
public class NotificationsController {

    private static final NotificationsController[] Instance = new NotificationsController[UserConfig.MAX_ACCOUNT_COUNT];

    private final int currentAccount;

    public static synchronized NotificationsController getInstance(int account) {
        if (Instance[account] == null) {
            Instance[account] = new NotificationsController(account);
        }
        return Instance[account];
    }

    public NotificationsController(int account) {
        currentAccount = account;
    }

    /** Mutes the dialog's (with a topic id, the topic's) notifications for good, or turns them on again. */
    public void muteDialog(long dialogId, long topicId, boolean mute) {
        MessagesController.getNotificationsSettings(currentAccount).edit().putInt("notify2_" + dialogId + (topicId != 0 ? "_" + topicId : ""), mute ? 2 : 0).apply();
    }
}
