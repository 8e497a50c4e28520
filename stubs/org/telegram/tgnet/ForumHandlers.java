/*
 * STAND-IN part of the messenger's server (see ServerStandIn): the forum topic requests it
 * answers from the seed's forums (a chat's "topics", each with its newest message) and the
 * Saved Messages dialogs from the seed's "saved_dialogs".
 */
package org.telegram.tgnet;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;

final class ForumHandlers {

    /** The forum's topics (filtered as asked) from the one after offset_topic, pinned first, then newest first. */
    static TLObject getForumTopics(ServerStandIn server, TLRPC.TL_channels_getForumTopics req) {
        JSONObject chat = forum(server, req.channel);
        if (chat == null) {
            return ServerStandIn.error(400, "CHANNEL_INVALID");
        }
        String q = req.q == null ? "" : req.q.toLowerCase();
        ArrayList<JSONObject> matching = new ArrayList<>();
        for (JSONObject topic : topics(chat)) {
            if (topic.optString("title").toLowerCase().contains(q)
                    && ((req.flags & 2) == 0 || topic.optLong("icon_emoji_id") == req.icon_emoji_id)
                    && ((req.flags & 4) == 0 || topic.optBoolean("closed") == req.closed)) {
                matching.add(topic);
            }
        }
        matching.sort(Comparator.comparing((JSONObject t) -> !t.optBoolean("pinned")).thenComparing(t -> t.optInt("ago")));
        int start = 0;
        for (int i = 0; i < matching.size() && req.offset_topic != 0; i++) {
            if (matching.get(i).optInt("id") == req.offset_topic) {
                start = i + 1;
            }
        }
        TLRPC.TL_messages_forumTopics answer = new TLRPC.TL_messages_forumTopics();
        answer.count = matching.size();
        answer.chats.add(server.chat(chat));
        LinkedHashMap<Long, TLRPC.User> users = new LinkedHashMap<>();
        for (JSONObject t : matching.subList(Math.min(start, matching.size()), Math.min(start + req.limit, matching.size()))) {
            TLRPC.TL_forumTopic topic = new TLRPC.TL_forumTopic();
            topic.id = t.optInt("id");
            topic.title = t.optString("title");
            topic.icon_emoji_id = t.optLong("icon_emoji_id");
            topic.closed = t.optBoolean("closed");
            topic.pinned = t.optBoolean("pinned");
            topic.unread_count = t.optInt("unread_count");
            topic.top_message = t.optInt("msg_id");
            answer.topics.add(topic);
            TLRPC.Message message = message(server, t, peer(-chat.optLong("id")));
            message.from_id = peer(t.optLong("from"));
            message.out = t.optLong("from") == server.selfId;
            answer.messages.add(message);
            TLRPC.User user = server.user(server.users.get(t.optLong("from")));
            if (user != null) {
                users.put(user.id, user);
            }
        }
        answer.users.addAll(users.values());
        return answer;
    }

    /** The custom emoji of the forum's topics, most used first. */
    static TLObject getForumTopIcons(ServerStandIn server, TLRPC.TL_channels_getForumTopIcons req) {
        JSONObject chat = forum(server, req.channel);
        if (chat == null) {
            return ServerStandIn.error(400, "CHANNEL_INVALID");
        }
        LinkedHashMap<Long, Integer> uses = new LinkedHashMap<>();
        for (JSONObject topic : topics(chat)) {
            if (topic.optLong("icon_emoji_id") != 0) {
                uses.merge(topic.optLong("icon_emoji_id"), 1, Integer::sum);
            }
        }
        TLRPC.TL_forumTopIcons answer = new TLRPC.TL_forumTopIcons();
        answer.emoji_ids.addAll(uses.keySet());
        answer.emoji_ids.sort(Comparator.comparing(id -> -uses.get(id)));
        return answer;
    }

    /** The user's saved dialogs from offset on: pinned first, then newest first. */
    static TLObject getSavedDialogs(ServerStandIn server, TLRPC.TL_messages_getSavedDialogs req) {
        ArrayList<JSONObject> dialogs = new ArrayList<>();
        JSONArray list = server.seed.optJSONArray("saved_dialogs");
        for (int i = 0; list != null && i < list.length(); i++) {
            dialogs.add(list.optJSONObject(i));
        }
        dialogs.sort(Comparator.comparing((JSONObject d) -> !d.optBoolean("pinned")).thenComparing(d -> d.optInt("ago")));
        TLRPC.TL_messages_savedDialogs answer = new TLRPC.TL_messages_savedDialogs();
        answer.count = dialogs.size();
        // The page starts at a plain list index, req.offset. The public messages.getSavedDialogs
        // method pages by offset_date, offset_id and offset_peer instead.
        for (JSONObject d : dialogs.subList(Math.min(req.offset, dialogs.size()), Math.min(req.offset + req.limit, dialogs.size()))) {
            TLRPC.TL_savedDialog dialog = new TLRPC.TL_savedDialog();
            dialog.peer = peer(d.optLong("peer"));
            dialog.pinned = d.optBoolean("pinned");
            dialog.top_message = d.optInt("msg_id");
            answer.dialogs.add(dialog);
            answer.messages.add(message(server, d, peer(server.selfId)));
            if (d.optLong("peer") > 0) {
                answer.users.add(server.user(server.users.get(d.optLong("peer"))));
            } else {
                answer.chats.add(server.chat(server.chats.get(-d.optLong("peer"))));
            }
        }
        return answer;
    }

    /** The forum the input channel names, or null when there is none. */
    private static JSONObject forum(ServerStandIn server, TLRPC.InputChannel channel) {
        JSONObject chat = channel == null ? null : server.chats.get(channel.channel_id);
        return chat != null && chat.optBoolean("forum") && chat.optLong("access_hash") == channel.access_hash ? chat : null;
    }

    private static ArrayList<JSONObject> topics(JSONObject chat) {
        ArrayList<JSONObject> topics = new ArrayList<>();
        JSONArray list = chat.optJSONArray("topics");
        for (int i = 0; list != null && i < list.length(); i++) {
            topics.add(list.optJSONObject(i));
        }
        return topics;
    }

    /** A message of the record's msg_id, message text and age in seconds ("ago"). */
    private static TLRPC.Message message(ServerStandIn server, JSONObject record, TLRPC.Peer peer) {
        TLRPC.Message message = new TLRPC.TL_message();
        message.id = record.optInt("msg_id");
        message.peer_id = peer;
        message.date = server.startTime - record.optInt("ago");
        message.message = record.optString("message", "");
        return message;
    }

    private static TLRPC.Peer peer(long dialogId) {
        TLRPC.Peer peer = dialogId > 0 ? new TLRPC.TL_peerUser() : new TLRPC.TL_peerChannel();
        peer.user_id = Math.max(dialogId, 0);
        peer.channel_id = Math.max(-dialogId, 0);
        return peer;
    }
}
