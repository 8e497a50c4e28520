/*
 * STAND-IN part of the messenger's server (see ServerStandIn): the bots behind the seed's widgets
 * ("widgets": widget messages a bot sent and bots' profile widgets). Each widget keeps its votes:
 * a query {"vote": option} counts one vote and is answered with the counts, any other query that
 * is a JSON object is answered with the counts as they are; the counts are the widget's public
 * data, whose hash changes with them.
 */
package org.telegram.tgnet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.tgnet.tl.TL_bots;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.zip.DeflaterOutputStream;

public final class WidgetHandlers {

    private final ServerStandIn server;
    /** Votes per widget ("m<dialog>/<msg>" or "b<bot>"). */
    private final HashMap<String, JSONObject> votes = new HashMap<>();

    WidgetHandlers(ServerStandIn server) {
        this.server = server;
    }

    private JSONArray list(String name) {
        JSONObject widgets = server.seed.optJSONObject("widgets");
        JSONArray list = widgets != null ? widgets.optJSONArray(name) : null;
        return list != null ? list : new JSONArray();
    }

    private JSONObject messageWidget(long dialogId, int msgId) {
        JSONArray list = list("messages");
        for (int i = 0; i < list.length(); i++) {
            JSONObject widget = list.optJSONObject(i);
            if (widget.optLong("peer") == dialogId && widget.optInt("id") == msgId) {
                return widget;
            }
        }
        return null;
    }

    private JSONObject profileWidget(long botId) {
        JSONArray list = list("profiles");
        for (int i = 0; i < list.length(); i++) {
            if (list.optJSONObject(i).optLong("bot") == botId) {
                return list.optJSONObject(i);
            }
        }
        return null;
    }

    private static byte[] deflate(String html) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
            deflater.write(html.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private JSONObject votesOf(String key) {
        JSONObject counts = votes.get(key);
        if (counts == null) {
            votes.put(key, counts = new JSONObject());
        }
        return counts;
    }

    private static long hash(JSONObject counts) {
        return counts.length() == 0 ? 0 : counts.toString().hashCode() & 0xffffffffL;
    }

    /** The widget message as the bot sent it, or null when the seed has none there. */
    public synchronized TLRPC.Message message(long dialogId, int msgId) {
        JSONObject widget = messageWidget(dialogId, msgId);
        if (widget == null) {
            return null;
        }
        TLRPC.TL_messageMediaWidget media = new TLRPC.TL_messageMediaWidget();
        media.payload = deflate(widget.optString("html"));
        media.width = widget.optInt("width");
        media.height = widget.optInt("height");
        media.can_query = widget.optBoolean("can_query");
        media.widget_id = widget.optLong("widget_id");
        JSONObject counts = votesOf("m" + dialogId + "/" + msgId);
        media.public_data = counts.length() == 0 ? null : counts.toString();
        media.public_data_hash = hash(counts);
        TLRPC.Message message = new TLRPC.TL_message();
        message.id = msgId;
        message.date = server.startTime;
        message.peer_id = new TLRPC.TL_peerUser();
        message.peer_id.user_id = dialogId;
        message.from_id = new TLRPC.TL_peerUser();
        message.from_id.user_id = dialogId;
        message.dialog_id = dialogId;
        message.message = "";
        message.media = media;
        return message;
    }

    /** Adds a bot's profile widget to its full user, if the seed gives it one. */
    synchronized void fillProfile(TLRPC.UserFull full) {
        JSONObject widget = profileWidget(full.id);
        if (widget == null) {
            return;
        }
        TL_bots.TL_botProfileWidget profile = new TL_bots.TL_botProfileWidget();
        profile.payload = deflate(widget.optString("html"));
        profile.can_query = widget.optBoolean("can_query");
        JSONObject counts = votesOf("b" + full.id);
        profile.public_data = counts.length() == 0 ? null : counts.toString();
        profile.public_data_hash = hash(counts);
        full.bot_profile_widget = profile;
    }

    /** Counts a vote, if the query casts one, and answers with the counts. */
    private TLObject answer(String key, JSONObject widget, byte[] data) {
        if (widget == null) {
            return ServerStandIn.error(400, "WIDGET_INVALID");
        }
        if (!widget.optBoolean("can_query")) {
            return ServerStandIn.error(403, "WIDGET_QUERY_FORBIDDEN");
        }
        JSONObject query;
        try {
            query = new JSONObject(new String(data, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return ServerStandIn.error(400, "WIDGET_QUERY_INVALID");
        }
        JSONObject counts = votesOf(key);
        String option = query.optString("vote", null);
        if (option != null) {
            try {
                counts.put(option, counts.optInt(option) + 1);
            } catch (Exception e) {
                return ServerStandIn.error(400, "WIDGET_QUERY_INVALID");
            }
        }
        TLRPC.TL_messages_botWidgetQueryAnswer answer = new TLRPC.TL_messages_botWidgetQueryAnswer();
        answer.result = counts.toString();
        return answer;
    }

    private TLObject publicData(JSONObject widget, String key, long hash) {
        if (widget == null) {
            return ServerStandIn.error(400, "WIDGET_INVALID");
        }
        JSONObject counts = votesOf(key);
        TLRPC.messages_WidgetPublicData answer;
        if (hash(counts) == hash) {
            answer = new TLRPC.TL_messages_widgetPublicDataNotModified();
        } else {
            TLRPC.TL_messages_widgetPublicData data = new TLRPC.TL_messages_widgetPublicData();
            data.hash = hash(counts);
            data.data = counts.toString();
            answer = data;
        }
        answer.period = widget.optInt("period", 30);
        return answer;
    }

    TLObject getBotWidgetQueryAnswer(ServerStandIn server, TLRPC.TL_messages_getBotWidgetQueryAnswer req) {
        long dialogId = server.dialogId(req.peer);
        return answer("m" + dialogId + "/" + req.msg_id, messageWidget(dialogId, req.msg_id), req.data);
    }

    TLObject getWidgetPublicData(ServerStandIn server, TLRPC.TL_messages_getWidgetPublicData req) {
        long dialogId = server.dialogId(req.peer);
        return publicData(messageWidget(dialogId, req.msg_id), "m" + dialogId + "/" + req.msg_id, req.hash);
    }

    TLObject getProfileWidgetQueryAnswer(ServerStandIn server, TL_bots.getProfileWidgetQueryAnswer req) {
        long botId = server.userId(req.bot);
        return answer("b" + botId, profileWidget(botId), req.data);
    }

    TLObject getProfileWidgetPublicData(ServerStandIn server, TL_bots.getProfileWidgetPublicData req) {
        long botId = server.userId(req.bot);
        return publicData(profileWidget(botId), "b" + botId, req.hash);
    }
}
