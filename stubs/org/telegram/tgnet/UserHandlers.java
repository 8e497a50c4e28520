/*
 * STAND-IN part of the messenger's server (see ServerStandIn): the user requests it answers from
 * its in-memory users.
 */
package org.telegram.tgnet;

import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.tl.TL_account;

final class UserHandlers {

    static TLObject getFullUser(ServerStandIn server, TLRPC.TL_users_getFullUser req) {
        long userId = server.userId(req.id);
        if (userId == 0) {
            return ServerStandIn.error(400, "USER_ID_INVALID");
        }
        JSONObject user = server.users.get(userId);
        TLRPC.TL_users_userFull answer = new TLRPC.TL_users_userFull();
        answer.full_user = new TLRPC.TL_userFull();
        answer.full_user.id = userId;
        answer.full_user.about = user.optString("about", "");
        answer.full_user.blocked = ServerStandIn.contains(server.users.get(server.selfId).optJSONArray("blocked"), userId);
        answer.full_user.share_theme = server.share.themes.get(userId);
        server.widgets.fillProfile(answer.full_user);
        answer.users.add(server.user(user));
        return answer;
    }

    /** The user or chat holding a public username, matched without regard to case. */
    static TLObject resolveUsername(ServerStandIn server, TLRPC.TL_contacts_resolveUsername req) {
        if (req.username == null || !req.username.matches("[a-zA-Z][a-zA-Z0-9_]{3,31}")) {
            return ServerStandIn.error(400, "USERNAME_INVALID");
        }
        TLRPC.TL_contacts_resolvedPeer answer = new TLRPC.TL_contacts_resolvedPeer();
        for (JSONObject user : server.users.values()) {
            if (req.username.equalsIgnoreCase(user.optString("username"))) {
                answer.peer = new TLRPC.TL_peerUser();
                answer.peer.user_id = user.optLong("id");
                answer.users.add(server.user(user));
                return answer;
            }
        }
        for (JSONObject chat : server.chats.values()) {
            if (req.username.equalsIgnoreCase(chat.optString("username"))) {
                answer.peer = new TLRPC.TL_peerChannel();
                answer.peer.channel_id = chat.optLong("id");
                answer.chats.add(server.chat(chat));
                return answer;
            }
        }
        return ServerStandIn.error(400, "USERNAME_NOT_OCCUPIED");
    }

    /** Sets the signed-in user's two-step password (kept as the hash and salt the client sends), or removes it when empty. */
    static TLObject updatePasswordSettings(ServerStandIn server, TL_account.updatePasswordSettings req) throws JSONException {
        // The request carries no proof of the current password, and none is checked before the
        // password is set or removed, unlike Telegram's server, which changes two-step settings
        // only after the request proves the current password.
        JSONObject self = server.users.get(server.selfId);
        if (req.new_password_hash == null || req.new_password_hash.isEmpty()) {
            self.remove("password");
            self.remove("password_salt");
        } else {
            self.put("password", req.new_password_hash);
            self.put("password_salt", req.new_salt != null ? Utilities.bytesToHex(req.new_salt) : "");
        }
        return new TLRPC.TL_boolTrue();
    }
}
