package org.telegram.messenger;

import android.util.LongSparseArray;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The topics of the account's forums, by chat id: loaded from the server page by page in the
 * forum's order, searched there, and the custom emoji the topics use most. topicsDidLoaded tells
 * when a forum's topics or icons came.
 */
public class TopicsController {

    private static final int PAGE_SIZE = 20;

    /** Where a search's next page starts: after the topic the last page ended with. */
    public static class TopicsSearchOffset {
        public int topicId;
    }

    private final int currentAccount;
    private final LongSparseArray<ArrayList<TLRPC.TL_forumTopic>> topics = new LongSparseArray<>();
    private final LongSparseArray<ArrayList<Long>> topIcons = new LongSparseArray<>();
    private final HashSet<Long> loading = new HashSet<>();
    private final HashSet<Long> loadingIcons = new HashSet<>();
    private final HashSet<Long> endReached = new HashSet<>();

    public TopicsController(int account) {
        currentAccount = account;
    }

    /** The forum's topics loaded so far, in its order; null before the first page. */
    public ArrayList<TLRPC.TL_forumTopic> getTopics(long chatId) {
        return topics.get(chatId);
    }

    public boolean endIsReached(long chatId) {
        return endReached.contains(chatId);
    }

    /** Loads the forum's next page of topics, unless one is on its way or all are here. */
    public void loadTopics(long chatId) {
        if (loading.contains(chatId) || endReached.contains(chatId)) {
            return;
        }
        loading.add(chatId);
        ArrayList<TLRPC.TL_forumTopic> loaded = topics.get(chatId);
        TLRPC.TL_channels_getForumTopics req = request(chatId, "", 0, null, PAGE_SIZE);
        req.offset_topic = loaded == null || loaded.isEmpty() ? 0 : loaded.get(loaded.size() - 1).id;
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, err) -> {
            loading.remove(chatId);
            if (res == null) {
                return;
            }
            ArrayList<TLRPC.TL_forumTopic> list = topics.get(chatId);
            if (list == null) {
                topics.put(chatId, list = new ArrayList<>());
            }
            for (TLRPC.TL_forumTopic topic : process(res)) {
                if (find(list, topic.id) == null) {
                    list.add(topic);
                }
            }
            if (res.topics.isEmpty() || list.size() >= res.count) {
                endReached.add(chatId);
            }
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.topicsDidLoaded, chatId);
        });
    }

    /** The emoji ids the forum's topics use most, most used first; null until loadTopIcons's answer is here. */
    public ArrayList<Long> getTopIcons(long chatId) {
        return topIcons.get(chatId);
    }

    public void loadTopIcons(long chatId) {
        if (topIcons.get(chatId) != null || loadingIcons.contains(chatId)) {
            return;
        }
        loadingIcons.add(chatId);
        TLRPC.TL_channels_getForumTopIcons req = new TLRPC.TL_channels_getForumTopIcons();
        req.channel = inputChannel(chatId);
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, err) -> {
            loadingIcons.remove(chatId);
            if (res != null) {
                topIcons.put(chatId, res.emoji_ids);
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.topicsDidLoaded, chatId);
            }
        });
    }

    /**
     * Asks the server for one page of the forum's topics whose title holds query, with the icon
     * iconId (0: any) and closed or open (null: either). onDone gets the page, where the next one
     * starts (null after the last) and how many match in all. Returns the request's token.
     */
    public int searchTopics(long chatId, String query, long iconId, Boolean closed, TopicsSearchOffset offset, int limit, Utilities.Callback3<ArrayList<TLRPC.TL_forumTopic>, TopicsSearchOffset, Integer> onDone) {
        TLRPC.TL_channels_getForumTopics req = request(chatId, query, iconId, closed, limit);
        req.offset_topic = offset != null ? offset.topicId : 0;
        return ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, err) -> {
            if (res == null) {
                onDone.run(new ArrayList<>(), null, 0);
                return;
            }
            ArrayList<TLRPC.TL_forumTopic> page = process(res);
            TopicsSearchOffset next = null;
            if (page.size() >= limit) {
                next = new TopicsSearchOffset();
                next.topicId = page.get(page.size() - 1).id;
            }
            onDone.run(page, next, res.count);
        });
    }

    private TLRPC.TL_channels_getForumTopics request(long chatId, String query, long iconId, Boolean closed, int limit) {
        TLRPC.TL_channels_getForumTopics req = new TLRPC.TL_channels_getForumTopics();
        req.channel = inputChannel(chatId);
        req.q = query;
        if (query != null && !query.isEmpty()) {
            req.flags |= 1;
        }
        if (iconId != 0) {
            req.flags |= 2;
            req.icon_emoji_id = iconId;
        }
        if (closed != null) {
            req.flags |= 4;
            req.closed = closed;
        }
        req.limit = limit;
        return req;
    }

    /** The forum's channel; a chat this account doesn't know goes as none, which the server refuses. */
    private TLRPC.InputChannel inputChannel(long chatId) {
        TLRPC.Chat chat = MessagesController.getInstance(currentAccount).getChat(chatId);
        return chat != null ? MessagesController.getInputChannel(chat) : null;
    }

    /** Keeps the answer's users and chats and gives each topic its newest message. */
    private ArrayList<TLRPC.TL_forumTopic> process(TLRPC.TL_messages_forumTopics res) {
        MessagesController.getInstance(currentAccount).putUsers(res.users, false);
        MessagesController.getInstance(currentAccount).putChats(res.chats, false);
        for (TLRPC.TL_forumTopic topic : res.topics) {
            for (TLRPC.Message message : res.messages) {
                if (message.id == topic.top_message) {
                    topic.topMessage = message;
                }
            }
        }
        return res.topics;
    }

    private static TLRPC.TL_forumTopic find(ArrayList<TLRPC.TL_forumTopic> list, int id) {
        for (TLRPC.TL_forumTopic topic : list) {
            if (topic.id == id) {
                return topic;
            }
        }
        return null;
    }
}
