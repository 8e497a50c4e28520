package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

/** A message as the program shows it: the server's message and what is derived from it. */
public class MessageObject {

    public int currentAccount;
    public TLRPC.Message messageOwner;
    public CharSequence messageText;
    /** Playback progress of the message's media, 0..1. */
    public float audioProgress;

    public MessageObject(int accountNum, TLRPC.Message message, boolean generateLayout, boolean checkMediaExists) {
        currentAccount = accountNum;
        messageOwner = message;
        messageText = message.message;
        getDialogId(message);
    }

    /** The dialog a message belongs to; stored in the message on first use. */
    public static long getDialogId(TLRPC.Message message) {
        if (message.dialog_id == 0 && message.peer_id != null) {
            message.dialog_id = DialogObject.getPeerDialogId(message.peer_id);
        }
        return message.dialog_id;
    }

    public long getDialogId() {
        return getDialogId(messageOwner);
    }

    public int getId() {
        return messageOwner.id;
    }

    public boolean isOut() {
        return messageOwner.out;
    }

    /** Sent by the signed-in user in its own name; a channel's posts are shown as the channel's. */
    public boolean isOutOwner() {
        return messageOwner.out && !messageOwner.post;
    }

    /** The sender: a user, or (negative) the chat that posted it. */
    public static long getFromChatId(TLRPC.Message message) {
        return DialogObject.getPeerDialogId(message.from_id != null ? message.from_id : message.peer_id);
    }

    public long getFromChatId() {
        return getFromChatId(messageOwner);
    }

    public static long getPeerId(TLRPC.Peer peer) {
        return DialogObject.getPeerDialogId(peer);
    }

    private TLRPC.TL_documentAttributeVideo getVideoAttribute() {
        TLRPC.MessageMedia media = messageOwner.media;
        if (media == null || media.document == null) {
            return null;
        }
        for (TLRPC.DocumentAttribute attribute : media.document.attributes) {
            if (attribute instanceof TLRPC.TL_documentAttributeVideo) {
                return (TLRPC.TL_documentAttributeVideo) attribute;
            }
        }
        return null;
    }

    public boolean isRoundVideo() {
        TLRPC.TL_documentAttributeVideo video = getVideoAttribute();
        return video != null && video.round_message;
    }

    /** A round video sent to be viewed once. */
    public boolean isRoundOnce() {
        return isRoundVideo() && messageOwner.media.ttl_seconds == Integer.MAX_VALUE;
    }

    /** In seconds. */
    public double getDuration() {
        TLRPC.TL_documentAttributeVideo video = getVideoAttribute();
        return video != null ? video.duration : 0;
    }
}
