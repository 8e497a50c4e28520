/*
 * STAND-IN part of the messenger's server (see ServerStandIn): the feed requests it answers from
 * the seed's channel posts ("posts", "interest_categories") and what the user did since (likes,
 * dislikes, chosen categories, the read position, the reported events and read metrics).
 */
package org.telegram.tgnet;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.tgnet.tl.TL_feed;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * Keeps one user's feed state and answers the feed requests from the seed's "posts" and
 * "interest_categories" lists, rebuilding each message from its JSON on every call. getForYou
 * ranks posts that were neither sent nor disliked: chosen categories first, then more views, then
 * fewer seconds ago. It records every post it returns in sent, so repeated calls page through the
 * list, and a new query, saving categories, newSession or an empty page clears sent and starts
 * over. getFeed instead pages by position: it returns the joined or created channels' posts below
 * offset_position, newest first by date, channel id and id, with the last as min_position.
 * readFeed only moves the read position forward, a like removes a dislike and the reverse, and
 * checked events and metrics are appended for callers to read.
 */
public final class FeedHandlers {

    private final ServerStandIn server;
    public final HashSet<String> likes = new HashSet<>();
    public final HashSet<String> dislikes = new HashSet<>();
    public final ArrayList<Integer> selectedCategories = new ArrayList<>();
    public final ArrayList<TLRPC.TL_inputFeedEvent> events = new ArrayList<>();
    public final ArrayList<TLRPC.TL_inputMessageReadMetric> metrics = new ArrayList<>();
    private TL_feed.FeedPosition readPosition;
    /** For You and search have no cursor: the posts sent since the list began, and what it was for. */
    private final HashSet<String> sent = new HashSet<>();
    private String sentFor;
    private long recommendationId;

    FeedHandlers(ServerStandIn server) {
        this.server = server;
    }

    /** Forgets what For You and search sent, as for a client starting a new session (each test's screen does). */
    public void newSession() {
        synchronized (server) {
            sent.clear();
            sentFor = null;
        }
    }

    private static String key(long channelId, int id) {
        return channelId + ":" + id;
    }

    private List<JSONObject> posts() {
        ArrayList<JSONObject> posts = new ArrayList<>();
        JSONArray list = server.seed.optJSONArray("posts");
        for (int i = 0; list != null && i < list.length(); i++) {
            posts.add(list.optJSONObject(i));
        }
        return posts;
    }

    private JSONObject post(long channelId, int id) {
        for (JSONObject post : posts()) {
            if (post.optLong("chat") == channelId && post.optInt("id") == id) {
                return post;
            }
        }
        return null;
    }

    private TLRPC.Message message(JSONObject post) {
        TLRPC.Message message = new TLRPC.TL_message();
        message.id = post.optInt("id");
        message.peer_id = new TLRPC.TL_peerChannel();
        message.peer_id.channel_id = post.optLong("chat");
        message.date = server.startTime - post.optInt("ago");
        message.message = post.optString("message", "");
        message.views = post.optInt("views");
        message.grouped_id = post.optLong("grouped_id");
        JSONObject photo = post.optJSONObject("photo");
        if (photo != null) {
            // the photo's full size, and its tiny blurred preview inline
            message.media = new TLRPC.TL_messageMediaPhoto();
            message.media.photo = new TLRPC.Photo();
            message.media.photo.id = post.optLong("chat") * 1000 + message.id;
            TLRPC.PhotoSize size = new TLRPC.PhotoSize();
            size.type = "y";
            size.w = photo.optInt("w");
            size.h = photo.optInt("h");
            TLRPC.PhotoSize stripped = new TLRPC.TL_photoStrippedSize();
            stripped.type = "i";
            stripped.bytes = Base64.decode(photo.optString("stripped"), Base64.DEFAULT);
            stripped.w = 40;
            stripped.h = 40;
            message.media.photo.sizes.add(stripped);
            message.media.photo.sizes.add(size);
        }
        return message;
    }

    private boolean inCategories(JSONObject post, List<Integer> categories) {
        JSONArray list = post.optJSONArray("categories");
        for (int i = 0; list != null && i < list.length(); i++) {
            if (categories.contains(list.optInt(i))) {
                return true;
            }
        }
        return false;
    }

    /** The channel an input peer names, or 0: directly by its access hash, or through a message it was seen in. */
    private long channelId(TLRPC.InputPeer peer) {
        if (peer instanceof TLRPC.TL_inputPeerChannelFromMessage) {
            JSONObject chat = server.chats.get(peer.channel_id);
            return server.dialogId(((TLRPC.TL_inputPeerChannelFromMessage) peer).peer) != 0 && chat != null && chat.optString("type").equals("channel") ? peer.channel_id : 0;
        }
        long dialogId = server.dialogId(peer);
        return dialogId < 0 && server.chats.get(-dialogId).optString("type").equals("channel") ? -dialogId : 0;
    }

    private static boolean badLimit(int limit) {
        return limit <= 0 || limit > 100;
    }

    /**
     * Recommended posts, or those matching the query: posts of the chosen categories first, then
     * by views and date, without disliked ones. Each call gives the next posts of the list; the one
     * after an empty page, or after the list changed (another query, categories saved), starts over.
     */
    TLObject getForYou(TL_feed.TL_feed_getForYou req) {
        if (badLimit(req.limit)) {
            return ServerStandIn.error(400, "LIMIT_INVALID");
        }
        String query = req.query == null ? "" : req.query.trim().toLowerCase();
        if (!query.equals(sentFor)) {
            sent.clear();
            sentFor = query;
        }
        boolean first = sent.isEmpty();
        if (first) {
            recommendationId = server.now() * 1000L + query.hashCode() % 1000;
        }
        ArrayList<JSONObject> ranked = new ArrayList<>();
        for (JSONObject post : posts()) {
            JSONObject chat = server.chats.get(post.optLong("chat"));
            String k = key(post.optLong("chat"), post.optInt("id"));
            if (sent.contains(k) || dislikes.contains(k) || chat == null) {
                continue;
            }
            if (query.isEmpty() || post.optString("message").toLowerCase().contains(query) || chat.optString("title").toLowerCase().contains(query)) {
                ranked.add(post);
            }
        }
        ranked.sort(Comparator.<JSONObject>comparingInt(p -> inCategories(p, selectedCategories) ? 0 : 1)
                .thenComparing(p -> -p.optInt("views"))
                .thenComparing(p -> p.optInt("ago")));
        TL_feed.ForYouFeed feed = new TL_feed.ForYouFeed();
        feed.flags |= 1;
        feed.recommendation_id = recommendationId;
        HashSet<Long> chats = new HashSet<>();
        for (JSONObject post : ranked.subList(0, Math.min(req.limit, ranked.size()))) {
            TL_feed.TL_feedItemMessage item = new TL_feed.TL_feedItemMessage();
            item.message = message(post);
            feed.items.add(item);
            sent.add(key(post.optLong("chat"), post.optInt("id")));
            if (chats.add(post.optLong("chat"))) {
                feed.chats.add(server.chat(server.chats.get(post.optLong("chat"))));
            }
        }
        // The categories are offered once, on the first page of recommendations, until some are chosen.
        if (first && query.isEmpty() && selectedCategories.isEmpty() && !feed.items.isEmpty()) {
            feed.items.add(Math.min(3, feed.items.size()), new TL_feed.TL_feedItemInterestCategories());
        }
        if (feed.items.isEmpty()) {
            sent.clear();
        }
        return feed;
    }

    private static int compare(int date, long channelId, int id, TL_feed.FeedPosition position) {
        int c = Integer.compare(date, position.date);
        if (c == 0 && position.peer != null) {
            c = Long.compare(channelId, position.peer.channel_id);
        }
        return c != 0 ? c : Integer.compare(id, position.id);
    }

    /** Posts of the channels the user joined, newest first, those before offset_position. */
    TLObject getFeed(TL_feed.TL_feed_getFeed req) {
        if (badLimit(req.limit)) {
            return ServerStandIn.error(400, "LIMIT_INVALID");
        }
        ArrayList<TLRPC.Message> messages = new ArrayList<>();
        for (JSONObject post : posts()) {
            JSONObject chat = server.chats.get(post.optLong("chat"));
            if (chat != null && chat.optString("type").equals("channel") && (ServerStandIn.isMember(chat, server.selfId) || chat.optLong("creator") == server.selfId)) {
                TLRPC.Message message = message(post);
                if (req.offset_position == null || compare(message.date, message.peer_id.channel_id, message.id, req.offset_position) < 0) {
                    messages.add(message);
                }
            }
        }
        messages.sort((a, b) -> -compare(a.date, a.peer_id.channel_id, a.id, position(b)));
        TL_feed.TL_feedMessages feed = new TL_feed.TL_feedMessages();
        HashSet<Long> chats = new HashSet<>();
        for (TLRPC.Message message : messages.subList(0, Math.min(req.limit, messages.size()))) {
            feed.messages.add(message);
            if (chats.add(message.peer_id.channel_id)) {
                feed.chats.add(server.chat(server.chats.get(message.peer_id.channel_id)));
            }
        }
        if (!feed.messages.isEmpty()) {
            feed.min_position = position(feed.messages.get(feed.messages.size() - 1));
        }
        feed.read_max_position = readPosition;
        return feed;
    }

    private static TL_feed.FeedPosition position(TLRPC.Message message) {
        TL_feed.FeedPosition position = new TL_feed.FeedPosition();
        position.date = message.date;
        position.peer = message.peer_id;
        position.id = message.id;
        return position;
    }

    TLObject readFeed(TL_feed.TL_feed_readFeed req) {
        if (req.max_position == null || req.max_position.peer == null) {
            return ServerStandIn.error(400, "POSITION_INVALID");
        }
        if (readPosition == null || compare(req.max_position.date, req.max_position.peer.channel_id, req.max_position.id, readPosition) > 0) {
            readPosition = req.max_position;
        }
        TLRPC.TL_updates updates = new TLRPC.TL_updates();
        updates.date = server.now();
        return updates;
    }

    TLObject getInterestCategories(TL_feed.TL_feed_getInterestCategories req) {
        TL_feed.TL_interestCategories answer = new TL_feed.TL_interestCategories();
        JSONArray list = server.seed.optJSONArray("interest_categories");
        for (int i = 0; list != null && i < list.length(); i++) {
            TL_feed.InterestCategory category = new TL_feed.InterestCategory();
            category.id = list.optJSONObject(i).optInt("id");
            category.title = list.optJSONObject(i).optString("title");
            category.emoji = list.optJSONObject(i).optString("emoji", null);
            answer.categories.add(category);
        }
        answer.selected.addAll(selectedCategories);
        return answer;
    }

    TLObject setInterestCategories(TL_feed.TL_feed_setInterestCategories req) {
        JSONArray list = server.seed.optJSONArray("interest_categories");
        HashSet<Integer> known = new HashSet<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            known.add(list.optJSONObject(i).optInt("id"));
        }
        if (!known.containsAll(req.category_ids)) {
            return ServerStandIn.error(400, "CATEGORY_INVALID");
        }
        selectedCategories.clear();
        selectedCategories.addAll(new HashSet<>(req.category_ids));
        sent.clear();
        return new TLRPC.TL_boolTrue();
    }

    /** The post's key, or null when the peer or post is unknown. */
    private String postKey(TLRPC.InputPeer peer, int msgId) {
        long channelId = channelId(peer);
        return channelId != 0 && post(channelId, msgId) != null ? key(channelId, msgId) : null;
    }

    /** True when the like is new; false when the post was liked already. */
    TLObject likePost(TL_feed.TL_feed_likePost req) {
        String k = postKey(req.peer, req.msg_id);
        if (k == null) {
            return ServerStandIn.error(400, "MSG_ID_INVALID");
        }
        dislikes.remove(k);
        return likes.add(k) ? new TLRPC.TL_boolTrue() : new TLRPC.TL_boolFalse();
    }

    TLObject dislikePost(TL_feed.TL_feed_dislikePost req) {
        String k = postKey(req.peer, req.msg_id);
        if (k == null) {
            return ServerStandIn.error(400, "MSG_ID_INVALID");
        }
        likes.remove(k);
        return dislikes.add(k) ? new TLRPC.TL_boolTrue() : new TLRPC.TL_boolFalse();
    }

    /** Keeps the events if each names a known post; otherwise none. */
    TLObject reportFeedEvents(TLRPC.TL_messages_reportFeedEvents req) {
        if (req.events.isEmpty() || req.events.size() > 100) {
            return ServerStandIn.error(400, "LIMIT_INVALID");
        }
        for (TLRPC.TL_inputFeedEvent event : req.events) {
            if (postKey(event.peer, event.msg_id) == null || event.action == null) {
                return ServerStandIn.error(400, "MSG_ID_INVALID");
            }
        }
        events.addAll(req.events);
        return new TLRPC.TL_boolTrue();
    }

    TLObject reportReadMetrics(TLRPC.TL_messages_reportReadMetrics req) {
        if (channelId(req.peer) == 0) {
            return ServerStandIn.error(400, "CHANNEL_INVALID");
        }
        if (req.metrics.size() > 100) {
            return ServerStandIn.error(400, "LIMIT_INVALID");
        }
        metrics.addAll(req.metrics);
        return new TLRPC.TL_boolTrue();
    }
}
