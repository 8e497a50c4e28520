/*
 * Builds and sends the account's plain text messages and hands out random ids. A caller packs the
 * text, target dialog, entities and notify flag with SendMessageParams.of, then passes them to
 * sendMessage. sendMessage posts a messages.sendMessage request. When the server answers with a
 * short sent-message update, the dialog's top message moves to the new id on the UI thread.
 */
package org.telegram.messenger;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;
import java.util.HashMap;

/** Sends the account's messages. */
public class SendMessagesHelper {

    private static final SendMessagesHelper[] Instance = new SendMessagesHelper[UserConfig.MAX_ACCOUNT_COUNT];

    private final int currentAccount;

    /**
     * Creates one helper per account slot on first use, and is synchronized so that concurrent
     * first calls share one instance. The account must be below MAX_ACCOUNT_COUNT or the array
     * access throws.
     */
    public static synchronized SendMessagesHelper getInstance(int account) {
        if (Instance[account] == null) {
            Instance[account] = new SendMessagesHelper(account);
        }
        return Instance[account];
    }

    public SendMessagesHelper(int account) {
        currentAccount = account;
    }

    /** A random id for a message (or an offer) to send, never 0. */
    public long getNextRandomId() {
        long id = 0;
        // Draws again whenever the random long is 0, so 0 is never handed out.
        while (id == 0) {
            id = Utilities.random.nextLong();
        }
        return id;
    }

    /** A text message to send, and how. */
    public static class SendMessageParams {
        public String message;
        public long peer;
        public boolean notify;
        public ArrayList<TLRPC.MessageEntity> entities;

        public static SendMessageParams of(String string, long dialogId, MessageObject replyToMsg, MessageObject replyToTopMsg, TLRPC.WebPage webPage, boolean searchLinks,
                                           ArrayList<TLRPC.MessageEntity> entities, Object replyMarkup, HashMap<String, String> params, boolean notify,
                                           int scheduleDate, int stars, Object sendAnimationData, boolean updateStickersOrder) {
            SendMessageParams result = new SendMessageParams();
            result.message = string;
            result.peer = dialogId;
            result.entities = entities;
            result.notify = notify;
            return result;
        }
    }

    /** Sends the text; once the server took it, it is the dialog's newest message. */
    public void sendMessage(SendMessageParams params) {
        TLRPC.TL_messages_sendMessage req = new TLRPC.TL_messages_sendMessage();
        req.peer = MessagesController.getInstance(currentAccount).getInputPeer(params.peer);
        req.message = params.message;
        req.random_id = Utilities.random.nextLong();
        req.silent = !params.notify;
        // Entities are attached only when the list has any, and bit 8 of flags marks that the
        // request carries them.
        if (params.entities != null && !params.entities.isEmpty()) {
            req.entities = params.entities;
            req.flags |= 8;
        }
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> {
            // Only a short sent-message reply is read here, and its id is handed to the dialog on
            // the UI thread.
            if (response instanceof TLRPC.TL_updateShortSentMessage) {
                int id = ((TLRPC.TL_updateShortSentMessage) response).id;
                AndroidUtilities.runOnUIThread(() -> MessagesController.getInstance(currentAccount).updateDialogTopMessage(params.peer, id));
            }
        });
    }
}
