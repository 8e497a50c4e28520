/*
 * Holds one instance per account that decides whether a message's media downloads without the user
 * asking. It reads a main-settings flag each time.
 */
package org.telegram.messenger;

/** Which media an account downloads by itself. */
public class DownloadController {

    private static final DownloadController[] Instance = new DownloadController[UserConfig.MAX_ACCOUNT_COUNT];

    private final int currentAccount;

    public static DownloadController getInstance(int account) {
        DownloadController local = Instance[account];
        if (local == null) {
            synchronized (DownloadController.class) {
                local = Instance[account];
                if (local == null) {
                    // The second check under the lock keeps two threads from creating separate
                    // instances for one account.
                    Instance[account] = local = new DownloadController(account);
                }
            }
        }
        return local;
    }

    public DownloadController(int account) {
        currentAccount = account;
    }

    /** Photos, videos and GIFs download by themselves unless the user turned automatic download off. */
    public boolean canDownloadMedia(MessageObject message) {
        // True when the key was never stored.
        boolean enabled = MessagesController.getMainSettings(currentAccount).getBoolean("auto_download_media", true);
        // Any message that is not a photo, video or GIF returns false.
        return enabled && (message.isPhoto() || message.isVideo() || message.isGif());
    }
}
