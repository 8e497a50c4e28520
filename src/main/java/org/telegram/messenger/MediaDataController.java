package org.telegram.messenger;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.AnimatedEmojiDrawable;
import org.telegram.ui.Components.BackupImageView;

import java.util.ArrayList;
import java.util.HashMap;

/** Stickers, emoji sets and other media data of an account. */
public class MediaDataController {

    public static final int TYPE_EMOJIPACKS = 5;

    private static final MediaDataController[] Instance = new MediaDataController[UserConfig.MAX_ACCOUNT_COUNT];

    private final int currentAccount;
    /** The installed emoji packs with their documents, in the server's order; read and changed on the UI thread. */
    private final ArrayList<TLRPC.TL_messages_stickerSet> emojiPacks = new ArrayList<>();
    private boolean emojiPacksLoading;
    private boolean emojiPacksLoaded;
    /** Sets loaded, by lower-case short name. */
    private final HashMap<String, TLRPC.TL_messages_stickerSet> stickerSetsByName = new HashMap<>();

    public static MediaDataController getInstance(int account) {
        MediaDataController local = Instance[account];
        if (local == null) {
            synchronized (MediaDataController.class) {
                local = Instance[account];
                if (local == null) {
                    Instance[account] = local = new MediaDataController(account);
                }
            }
        }
        return local;
    }

    public MediaDataController(int account) {
        currentAccount = account;
    }

    /**
     * Shows the sticker for emoji from the named sticker set in the view. Sticker sets come from
     * the server's file storage, which isn't part of this build, so the view is left empty.
     */
    public void setPlaceholderImage(BackupImageView imageView, String setName, String emoji, String filter) {
        imageView.clearImage();
    }

    /**
     * The installed sets of the type (only emoji packs are kept here). The first call loads them
     * from the server; stickersDidLoad tells when they are in.
     */
    public ArrayList<TLRPC.TL_messages_stickerSet> getStickerSets(int type) {
        if (type != TYPE_EMOJIPACKS) {
            return new ArrayList<>();
        }
        if (!emojiPacksLoaded && !emojiPacksLoading) {
            loadEmojiPacks();
        }
        return emojiPacks;
    }

    /** The list of installed packs, then each pack with its documents; a pack that fails is left out. */
    private void loadEmojiPacks() {
        emojiPacksLoading = true;
        ConnectionsManager.getInstance(currentAccount).sendRequest(new TLRPC.TL_messages_getEmojiStickers(), (response, error) -> {
            if (!(response instanceof TLRPC.TL_messages_allStickers)) {
                AndroidUtilities.runOnUIThread(() -> emojiPacksLoading = false);
                return;
            }
            ArrayList<TLRPC.StickerSet> sets = ((TLRPC.TL_messages_allStickers) response).sets;
            TLRPC.TL_messages_stickerSet[] loaded = new TLRPC.TL_messages_stickerSet[sets.size()];
            int[] left = {sets.size()};
            Runnable done = () -> {
                emojiPacks.clear();
                for (TLRPC.TL_messages_stickerSet set : loaded) {
                    if (set != null) {
                        emojiPacks.add(set);
                        putStickerSet(set);
                    }
                }
                emojiPacksLoading = false;
                emojiPacksLoaded = true;
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.stickersDidLoad, TYPE_EMOJIPACKS, true);
            };
            if (sets.isEmpty()) {
                AndroidUtilities.runOnUIThread(done);
            }
            for (int i = 0; i < sets.size(); i++) {
                int index = i;
                TLRPC.TL_messages_getStickerSet req = new TLRPC.TL_messages_getStickerSet();
                req.stickerset = new TLRPC.TL_inputStickerSetID();
                req.stickerset.id = sets.get(i).id;
                req.stickerset.access_hash = sets.get(i).access_hash;
                ConnectionsManager.getInstance(currentAccount).sendRequest(req, (set, setError) -> AndroidUtilities.runOnUIThread(() -> {
                    loaded[index] = set instanceof TLRPC.TL_messages_stickerSet ? (TLRPC.TL_messages_stickerSet) set : null;
                    if (--left[0] == 0) {
                        done.run();
                    }
                }));
            }
        });
    }

    /**
     * The set the input names by short name, if it was loaded before. Otherwise (unless cacheOnly)
     * it is asked of the server: onResponse gets it on the UI thread, or null when it can't be had,
     * and with notify groupStickersDidLoad announces it. Sets aren't kept on disk here, so there is
     * no held version for hash to name.
     */
    public TLRPC.TL_messages_stickerSet getStickerSet(TLRPC.InputStickerSet input, Integer hash, boolean cacheOnly, boolean notify, Utilities.Callback<TLRPC.TL_messages_stickerSet> onResponse) {
        TLRPC.TL_messages_stickerSet cached = input instanceof TLRPC.TL_inputStickerSetShortName
                ? stickerSetsByName.get(input.short_name.toLowerCase()) : null;
        if (cached != null || cacheOnly) {
            return cached;
        }
        TLRPC.TL_messages_getStickerSet req = new TLRPC.TL_messages_getStickerSet();
        req.stickerset = input;
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            TLRPC.TL_messages_stickerSet set = response instanceof TLRPC.TL_messages_stickerSet ? (TLRPC.TL_messages_stickerSet) response : null;
            if (set != null) {
                putStickerSet(set);
            }
            if (onResponse != null) {
                onResponse.run(set);
            }
            if (set != null && notify) {
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.groupStickersDidLoad, set.set.id, set);
            }
        }));
        return null;
    }

    /** Keeps the set, and its documents where custom emoji are looked up by id. */
    private void putStickerSet(TLRPC.TL_messages_stickerSet set) {
        if (set.set.short_name != null) {
            stickerSetsByName.put(set.set.short_name.toLowerCase(), set);
        }
        AnimatedEmojiDrawable.getDocumentFetcher(currentAccount).putDocuments(set.documents);
    }
}
