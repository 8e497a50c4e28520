/*
 * STAND-IN part of the messenger's server (see ServerStandIn): the user requests it answers from
 * its in-memory users.
 */
package org.telegram.tgnet;

import org.json.JSONObject;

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
        answer.users.add(server.user(user));
        return answer;
    }
}
