/*
 * STAND-IN part of the messenger's server (see ServerStandIn): messages the signed-in user sends
 * (numbered per chat, kept in memory), unblocking, reports, and bots' main mini apps (the seed
 * user's "main_app_url").
 */
package org.telegram.tgnet;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

public final class MessageHandlers {

    /** What the user sent, in order. */
    public final ArrayList<TLRPC.TL_messages_sendMessage> sent = new ArrayList<>();
    public final ArrayList<TLRPC.TL_account_reportPeer> reports = new ArrayList<>();
    private final HashMap<Long, Integer> lastIds = new HashMap<>();

    TLObject sendMessage(ServerStandIn server, TLRPC.TL_messages_sendMessage req) {
        long dialogId = server.dialogId(req.peer);
        if (dialogId == 0) {
            return ServerStandIn.error(400, "PEER_ID_INVALID");
        }
        if (req.message == null || req.message.trim().isEmpty()) {
            return ServerStandIn.error(400, "MESSAGE_EMPTY");
        }
        sent.add(req);
        // Ids here count from 1 in each dialog. The messenger's server instead numbers messages of
        // private chats and basic groups from one counter per account, and only channels per
        // channel.
        int id = lastIds.getOrDefault(dialogId, 0) + 1;
        lastIds.put(dialogId, id);
        // Only id and date are set, so pts and pts_count stay zero. The server's
        // updateShortSentMessage carries real values in both.
        TLRPC.TL_updateShortSentMessage answer = new TLRPC.TL_updateShortSentMessage();
        answer.id = id;
        answer.date = server.now();
        return answer;
    }

    TLObject unblock(ServerStandIn server, TLRPC.TL_contacts_unblock req) throws Exception {
        long dialogId = server.dialogId(req.id);
        if (dialogId == 0) {
            return ServerStandIn.error(400, "PEER_ID_INVALID");
        }
        JSONObject self = server.users.get(server.selfId);
        JSONArray blocked = self.optJSONArray("blocked");
        JSONArray left = new JSONArray();
        for (int i = 0; blocked != null && i < blocked.length(); i++) {
            if (blocked.optLong(i) != dialogId) {
                left.put(blocked.optLong(i));
            }
        }
        self.put("blocked", left);
        return new TLRPC.TL_boolTrue();
    }

    TLObject reportPeer(ServerStandIn server, TLRPC.TL_account_reportPeer req) {
        if (server.dialogId(req.peer) == 0) {
            return ServerStandIn.error(400, "PEER_ID_INVALID");
        }
        reports.add(req);
        return new TLRPC.TL_boolTrue();
    }

    TLObject requestMainWebView(ServerStandIn server, TLRPC.TL_messages_requestMainWebView req) {
        JSONObject bot = server.users.get(server.userId(req.bot));
        if (bot == null || !bot.optBoolean("bot") || bot.optString("main_app_url", "").isEmpty()) {
            return ServerStandIn.error(400, "BOT_APP_INVALID");
        }
        TLRPC.TL_webViewResultUrl answer = new TLRPC.TL_webViewResultUrl();
        answer.url = bot.optString("main_app_url") + (req.start_param != null ? "#tgWebAppStartParam=" + req.start_param : "");
        return answer;
    }
}
