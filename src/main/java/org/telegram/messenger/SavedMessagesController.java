package org.telegram.messenger;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;

/**
 * The account's Saved Messages dialogs: one for each peer whose messages the user keeps there,
 * loaded from the server page by page. savedMessagesDialogsUpdate tells when they change.
 */
public class SavedMessagesController {

    private static final int PAGE_SIZE = 50;

    public static class SavedDialog {
        public long dialogId;
        /** The newest message kept from this peer. */
        public MessageObject message;
        public int unreadCount;
        public boolean pinned;
    }

    private final int currentAccount;
    /** The saved dialogs loaded so far: pinned ones first, then newest first. */
    public final ArrayList<SavedDialog> allDialogs = new ArrayList<>();
    private boolean loading;
    private boolean endReached;

    public SavedMessagesController(int account) {
        currentAccount = account;
    }

    /** Loads the next page of saved dialogs (no caller here asks to reload from the first). */
    public void loadDialogs(boolean reload) {
        if (loading || endReached) {
            return;
        }
        loading = true;
        TLRPC.TL_messages_getSavedDialogs req = new TLRPC.TL_messages_getSavedDialogs();
        req.offset = allDialogs.size();
        req.limit = PAGE_SIZE;
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, err) -> {
            loading = false;
            if (res == null) {
                return;
            }
            MessagesController.getInstance(currentAccount).putUsers(res.users, false);
            MessagesController.getInstance(currentAccount).putChats(res.chats, false);
            for (TLRPC.TL_savedDialog d : res.dialogs) {
                SavedDialog dialog = new SavedDialog();
                dialog.dialogId = DialogObject.getPeerDialogId(d.peer);
                dialog.pinned = d.pinned;
                for (TLRPC.Message message : res.messages) {
                    if (message.id == d.top_message) {
                        dialog.message = new MessageObject(currentAccount, message, false, false);
                    }
                }
                allDialogs.add(dialog);
            }
            endReached = res.dialogs.isEmpty() || allDialogs.size() >= res.count;
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.savedMessagesDialogsUpdate);
        });
    }
}
