package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

/** Dialog ids: a user's id, or minus a group's or channel's id. */
public class DialogObject {

    public static boolean isUserDialog(long dialogId) {
        return dialogId > 0;
    }

    /** A secret chat: bit 62 of the dialog id carries it. */
    public static boolean isEncryptedDialog(long dialogId) {
        return (dialogId & 0x4000000000000000L) != 0 && (dialogId & 0x8000000000000000L) == 0;
    }

    public static boolean isChatDialog(long dialogId) {
        return dialogId < 0;
    }

    public static long getPeerDialogId(TLRPC.Peer peer) {
        if (peer == null) {
            return 0;
        }
        if (peer.user_id != 0) {
            return peer.user_id;
        }
        return -(peer.chat_id != 0 ? peer.chat_id : peer.channel_id);
    }

    /** The user's full name or the chat's title. */
    public static String getName(int account, long dialogId) {
        if (isUserDialog(dialogId)) {
            return UserObject.getUserName(MessagesController.getInstance(account).getUser(dialogId));
        }
        TLRPC.Chat chat = MessagesController.getInstance(account).getChat(-dialogId);
        return chat == null || chat.title == null ? "" : chat.title;
    }

    /** The user's first name or the chat's title. */
    public static String getShortName(int account, long dialogId) {
        if (isUserDialog(dialogId)) {
            return UserObject.getFirstName(MessagesController.getInstance(account).getUser(dialogId));
        }
        return getName(account, dialogId);
    }
}
