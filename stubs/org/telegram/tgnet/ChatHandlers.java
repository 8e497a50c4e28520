/*
 * STAND-IN part of the messenger's server (see ServerStandIn): the chat requests it answers from
 * its in-memory chats.
 */
package org.telegram.tgnet;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;

final class ChatHandlers {

    private static final SecureRandom random = new SecureRandom();

    /** A new invite link to a group or channel, for its creator or an admin who may invite. */
    static TLObject exportChatInvite(ServerStandIn server, TLRPC.TL_messages_exportChatInvite req) throws Exception {
        long dialogId = server.dialogId(req.peer);
        if (dialogId >= 0) {
            return ServerStandIn.error(400, "PEER_ID_INVALID");
        }
        JSONObject chat = server.chats.get(-dialogId);
        if (!ServerStandIn.hasRight(chat, server.selfId, "invite_users")) {
            return ServerStandIn.error(400, "CHAT_ADMIN_REQUIRED");
        }
        byte[] hash = new byte[12];
        random.nextBytes(hash);
        TLRPC.TL_chatInviteExported invite = new TLRPC.TL_chatInviteExported();
        invite.link = "https://" + server.seed.optString("link_prefix", "t.me") + "/+" + Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        invite.admin_id = server.selfId;
        invite.date = server.now();
        invite.permanent = req.title == null && req.expire_date == 0 && req.usage_limit == 0;
        JSONArray invites = chat.optJSONArray("invites");
        if (invites == null) {
            chat.put("invites", invites = new JSONArray());
        }
        invites.put(new JSONObject().put("link", invite.link).put("admin_id", invite.admin_id).put("date", invite.date).put("permanent", invite.permanent));
        return invite;
    }
}
