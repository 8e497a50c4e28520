package org.telegram.tgnet.tl;

import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;

/** The feed's TL types: recommended and followed channel posts, interest categories, likes. */
public class TL_feed {

    /** A place in the followed feed: a post by its date, channel and id. */
    public static class FeedPosition extends TLObject {
        public int date;
        public TLRPC.Peer peer;
        public int id;
    }

    public static class InterestCategory extends TLObject {
        public int id;
        public String title;
        public String emoji;
    }

    public static class TL_interestCategories extends TLObject {
        public ArrayList<InterestCategory> categories = new ArrayList<>();
        public ArrayList<Integer> selected = new ArrayList<>();
    }

    public static abstract class FeedItem extends TLObject {
    }

    public static class TL_feedItemMessage extends FeedItem {
        public TLRPC.Message message;
    }

    /** An album: posts of one channel sharing a grouped_id. */
    public static class TL_feedItemMessageGroup extends FeedItem {
        public ArrayList<TLRPC.Message> messages = new ArrayList<>();
    }

    /** Where the list offers the interest categories to pick. */
    public static class TL_feedItemInterestCategories extends FeedItem {
    }

    public static class ForYouFeed extends TLObject {
        public int flags;
        public long recommendation_id;
        public ArrayList<TLRPC.User> users = new ArrayList<>();
        public ArrayList<TLRPC.Chat> chats = new ArrayList<>();
        public ArrayList<FeedItem> items = new ArrayList<>();
    }

    public static abstract class FeedMessages extends TLObject {
    }

    public static class TL_feedMessages extends FeedMessages {
        public ArrayList<TLRPC.Message> messages = new ArrayList<>();
        public ArrayList<TLRPC.User> users = new ArrayList<>();
        public ArrayList<TLRPC.Chat> chats = new ArrayList<>();
        public FeedPosition read_max_position;
        public FeedPosition min_position;
    }

    public static class TL_feedMessagesNotModified extends FeedMessages {
    }

    /** Recommended posts; with a query, a search among them. */
    public static class TL_feed_getForYou extends TLMethod<ForYouFeed> {
        public int limit;
        public String query;
    }

    /** Posts of the channels the user joined, newest first, older than offset_position. */
    public static class TL_feed_getFeed extends TLMethod<FeedMessages> {
        public int limit;
        public FeedPosition offset_position;
    }

    public static class TL_feed_readFeed extends TLMethod<TLRPC.Updates> {
        public FeedPosition max_position;
    }

    public static class TL_feed_getInterestCategories extends TLMethod<TL_interestCategories> {
    }

    public static class TL_feed_setInterestCategories extends TLMethod<TLRPC.Bool> {
        public ArrayList<Integer> category_ids = new ArrayList<>();
    }

    public static class TL_feed_likePost extends TLMethod<TLRPC.Bool> {
        public TLRPC.InputPeer peer;
        public int msg_id;
    }

    public static class TL_feed_dislikePost extends TLMethod<TLRPC.Bool> {
        public TLRPC.InputPeer peer;
        public int msg_id;
    }
}
