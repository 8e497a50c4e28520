/*
 * STAND-IN part of the messenger's server (see ServerStandIn): the chat requests it answers from
 * its in-memory chats.
 */
package org.telegram.tgnet;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;

/**
 * Answers chat requests from the ServerStandIn's in-memory JSON chats. exportChatInvite checks the
 * invite_users right, builds a link from 12 random bytes under the seed's link prefix, and appends
 * it to the chat's "invites" array. chatFull later returns the newest permanent entry of that
 * array to callers with the same right, so a link must be exported before it can appear. Errors
 * are returned as error objects, not thrown.
 */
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

    static TLObject getFullChat(ServerStandIn server, TLRPC.TL_messages_getFullChat req) {
        JSONObject chat = server.chats.get(req.chat_id);
        if (chat == null || !chat.optString("type").equals("chat") || !ServerStandIn.isMember(chat, server.selfId)) {
            return ServerStandIn.error(400, "CHAT_ID_INVALID");
        }
        return chatFull(server, chat, new TLRPC.TL_chatFull());
    }

    static TLObject getFullChannel(ServerStandIn server, TLRPC.TL_channels_getFullChannel req) {
        JSONObject chat = req.channel == null ? null : server.chats.get(req.channel.channel_id);
        if (chat == null || chat.optString("type").equals("chat") || chat.optLong("access_hash") != req.channel.access_hash) {
            return ServerStandIn.error(400, "CHANNEL_INVALID");
        }
        // A private channel shows itself to its members only.
        if (chat.optString("username").isEmpty() && !ServerStandIn.isMember(chat, server.selfId)) {
            return ServerStandIn.error(406, "CHANNEL_PRIVATE");
        }
        return chatFull(server, chat, new TLRPC.TL_channelFull());
    }

    private static TLRPC.TL_messages_chatFull chatFull(ServerStandIn server, JSONObject chat, TLRPC.ChatFull full) {
        full.id = chat.optLong("id");
        full.about = chat.optString("about", "");
        full.share_theme = server.share.themes.get(-full.id);
        TLRPC.TL_messages_chatFull answer = new TLRPC.TL_messages_chatFull();
        answer.full_chat = full;
        TLRPC.Chat c = server.chat(chat);
        full.participants_count = c.participants_count;
        answer.chats.add(c);
        // Those who may invite see the chat's latest permanent link.
        JSONArray invites = chat.optJSONArray("invites");
        if (ServerStandIn.hasRight(chat, server.selfId, "invite_users") && invites != null) {
            for (int i = invites.length() - 1; i >= 0 && full.exported_invite == null; i--) {
                JSONObject invite = invites.optJSONObject(i);
                if (invite.optBoolean("permanent")) {
                    full.exported_invite = new TLRPC.TL_chatInviteExported();
                    full.exported_invite.link = invite.optString("link");
                    full.exported_invite.admin_id = invite.optLong("admin_id");
                    full.exported_invite.date = invite.optInt("date");
                    full.exported_invite.permanent = true;
                }
            }
        }
        return answer;
    }
}
