package org.telegram.messenger;

import org.telegram.ui.Components.BackupImageView;

/** Stickers, emoji sets and other media data of an account. */
public class MediaDataController {

    private static final MediaDataController[] Instance = new MediaDataController[UserConfig.MAX_ACCOUNT_COUNT];

    public static MediaDataController getInstance(int account) {
        MediaDataController local = Instance[account];
        if (local == null) {
            synchronized (MediaDataController.class) {
                local = Instance[account];
                if (local == null) {
                    Instance[account] = local = new MediaDataController();
                }
            }
        }
        return local;
    }

    /**
     * Shows the sticker for emoji from the named sticker set in the view. Sticker sets come from
     * the server's file storage, which isn't part of this build, so the view is left empty.
     */
    public void setPlaceholderImage(BackupImageView imageView, String setName, String emoji, String filter) {
        imageView.clearImage();
    }
}
