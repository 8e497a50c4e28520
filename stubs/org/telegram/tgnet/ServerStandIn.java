/*
 * STAND-IN for the messenger's server (and the sign-in that precedes it), which can't be had
 * here. It keeps its state in memory, seeded from the JSON file named by the system property
 * "server.seed" (default: server-seed.json beside this file), and answers each request with the
 * handler registered for the request's class, computing the reply from the state and the request.
 * Sign-in is not rebuilt: the seed's "self" user is signed in on account 0; other accounts have
 * no session and get AUTH_KEY_UNREGISTERED.
 */
package org.telegram.tgnet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.FileLog;
import org.telegram.tgnet.tl.TL_account;
import org.telegram.tgnet.tl.TL_bots;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.tgnet.tl.TL_toncenter;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.tgnet.tl.TL_feed;
import org.telegram.tgnet.tl.TL_phone;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;

public final class ServerStandIn {

    public interface Handler<T extends TLObject> {
        /** Returns the answer, or a {@link TLRPC.TL_error} made by {@link #error}. */
        TLObject answer(ServerStandIn server, T request) throws Exception;
    }

    /** The account whose session is signed in. */
    public static final int SIGNED_IN_ACCOUNT = 0;

    private static volatile ServerStandIn instance;

    private final HashMap<Class<?>, Handler<?>> handlers = new HashMap<>();
    public final long selfId;
    public final LinkedHashMap<Long, JSONObject> users = new LinkedHashMap<>();
    public final LinkedHashMap<Long, JSONObject> chats = new LinkedHashMap<>();
    /** The TON network behind the wallet requests. */
    public WalletHandlers wallet;
    /** The on-chain gift market. */
    public GiftHandlers gifts;
    /** The two-step password check and its temporary passwords. */
    PasswordHandlers password;
    /** The whole seed, for sections that feature handlers read. */
    public final JSONObject seed;
    public final int startTime = (int) (System.currentTimeMillis() / 1000);
    /** What the feed requests changed. */
    public final FeedHandlers feed = new FeedHandlers(this);
    /** The group calls' live stream. */
    public final StreamHandlers stream = new StreamHandlers();
    /** The QR share requests' tokens and themes. */
    final ShareHandlers share = new ShareHandlers(this);
    /** The bots behind the seed's widgets. */
    public final WidgetHandlers widgets = new WidgetHandlers(this);
    /** The user's sent messages and reports. */
    public final MessageHandlers messages = new MessageHandlers();
    /** While set (only tests set it), every request fails as if the server were down. */
    public volatile boolean down;

    public static ServerStandIn getInstance() {
        ServerStandIn local = instance;
        if (local == null) {
            synchronized (ServerStandIn.class) {
                local = instance;
                if (local == null) {
                    instance = local = new ServerStandIn(readSeed());
                }
            }
        }
        return local;
    }

    public synchronized <T extends TLObject> void handle(Class<T> type, Handler<T> handler) {
        handlers.put(type, handler);
    }

    /** One line per request class; each feature adds its handlers here. */
    private void registerHandlers() {
        wallet = new WalletHandlers(this);
        handle(TL_wallet.getWalletState.class, wallet::getWalletState);
        handle(TL_wallet.getTransactions.class, wallet::getTransactions);
        handle(TL_wallet.getTransaction.class, wallet::getTransaction);
        handle(TL_wallet.getCollectibles.class, wallet::getCollectibles);
        handle(TL_wallet.getCurrencyRates.class, wallet::getCurrencyRates);
        handle(TL_wallet.emulateTransfer.class, wallet::emulateTransfer);
        handle(TL_wallet.sendTransfer.class, wallet::sendTransfer);
        handle(TL_wallet.getTonConnectSessions.class, wallet::getTonConnectSessions);
        handle(TL_wallet.disconnectTonConnectSession.class, wallet::disconnectTonConnectSession);
        handle(TL_toncenter.getOnrampProviders.class, wallet::getOnrampProviders);
        handle(TL_toncenter.createOnrampSession.class, wallet::createOnrampSession);
        gifts = new GiftHandlers(this);
        handle(TL_stars.buyStarGiftOnchain.class, gifts::buyStarGiftOnchain);
        handle(TL_stars.updateStarGiftOnchainPrice.class, gifts::updateStarGiftOnchainPrice);
        handle(TL_stars.cancelStarGiftOnchainSale.class, gifts::cancelStarGiftOnchainSale);
        handle(TL_stars.getUniqueStarGift.class, gifts::getUniqueStarGift);
        handle(TL_stars.sendStarGiftOnchainOffer.class, gifts::sendStarGiftOnchainOffer);
        handle(TL_stars.acceptStarGiftOnchainOffer.class, gifts::acceptStarGiftOnchainOffer);
        handle(TL_stars.cancelStarGiftOnchainOffer.class, gifts::cancelStarGiftOnchainOffer);
        handle(TL_stars.declineStarGiftOnchainOffer.class, gifts::declineStarGiftOnchainOffer);
        password = new PasswordHandlers();
        handle(TL_account.getPassword.class, password::getPassword);
        handle(TL_account.getTmpPassword.class, password::getTmpPassword);
        RevenueHandlers revenue = new RevenueHandlers(this);
        handle(TLRPC.TL_payments_getStarsRevenueStats.class, revenue::getStarsRevenueStats);
        handle(TLRPC.TL_payments_withdrawStarsRevenueToWallet.class, revenue::withdrawStarsRevenueToWallet);
        handle(TL_stars.TL_payments_getStarsTransactions.class, revenue::getStarsTransactions);
        handle(TL_account.updatePasswordSettings.class, UserHandlers::updatePasswordSettings);
        handle(TLRPC.TL_messages_exportChatInvite.class, ChatHandlers::exportChatInvite);
        handle(TLRPC.TL_messages_getFullChat.class, ChatHandlers::getFullChat);
        handle(TLRPC.TL_channels_getFullChannel.class, ChatHandlers::getFullChannel);
        handle(TLRPC.TL_users_getFullUser.class, UserHandlers::getFullUser);
        handle(TLRPC.TL_contacts_resolveUsername.class, UserHandlers::resolveUsername);
        handle(TLRPC.TL_help_getAppConfig.class, HelpHandlers::getAppConfig);
        handle(TLRPC.TL_messages_getTranscriptionLangs.class, HelpHandlers::getTranscriptionLangs);
        handle(TL_feed.TL_feed_getForYou.class, (server, req) -> feed.getForYou(req));
        handle(TL_feed.TL_feed_getFeed.class, (server, req) -> feed.getFeed(req));
        handle(TL_feed.TL_feed_readFeed.class, (server, req) -> feed.readFeed(req));
        handle(TL_feed.TL_feed_getInterestCategories.class, (server, req) -> feed.getInterestCategories(req));
        handle(TL_feed.TL_feed_setInterestCategories.class, (server, req) -> feed.setInterestCategories(req));
        handle(TL_feed.TL_feed_likePost.class, (server, req) -> feed.likePost(req));
        handle(TL_feed.TL_feed_dislikePost.class, (server, req) -> feed.dislikePost(req));
        handle(TLRPC.TL_messages_reportFeedEvents.class, (server, req) -> feed.reportFeedEvents(req));
        handle(TLRPC.TL_messages_reportReadMetrics.class, (server, req) -> feed.reportReadMetrics(req));
        handle(TL_phone.getGroupCallStreamChannels.class, stream::getGroupCallStreamChannels);
        handle(TLRPC.TL_upload_getFile.class, stream::getFile);
        handle(TLRPC.TL_messages_sendMessage.class, messages::sendMessage);
        handle(TLRPC.TL_contacts_unblock.class, messages::unblock);
        handle(TLRPC.TL_account_reportPeer.class, messages::reportPeer);
        handle(TLRPC.TL_messages_requestMainWebView.class, messages::requestMainWebView);
        handle(TLRPC.TL_contacts_exportNoPaidMessagesToken.class, share::exportNoPaidMessagesToken);
        handle(TLRPC.TL_contacts_exportContactToken.class, share::exportContactToken);
        handle(TLRPC.TL_messages_setShareTheme.class, share::setShareTheme);
        handle(TL_account.getGlobalPrivacySettings.class, share::getGlobalPrivacySettings);
        handle(TL_account.getPrivacy.class, share::getPrivacy);
        handle(TLRPC.TL_messages_getBotWidgetQueryAnswer.class, widgets::getBotWidgetQueryAnswer);
        handle(TLRPC.TL_messages_getWidgetPublicData.class, widgets::getWidgetPublicData);
        handle(TL_bots.getProfileWidgetQueryAnswer.class, widgets::getProfileWidgetQueryAnswer);
        handle(TL_bots.getProfileWidgetPublicData.class, widgets::getProfileWidgetPublicData);
        handle(TLRPC.TL_messages_getStickerSet.class, StickerHandlers::getStickerSet);
        handle(TLRPC.TL_messages_getEmojiStickers.class, StickerHandlers::getEmojiStickers);
        handle(TLRPC.TL_messages_getCustomEmojiDocuments.class, StickerHandlers::getCustomEmojiDocuments);
        handle(TLRPC.TL_channels_getForumTopics.class, ForumHandlers::getForumTopics);
        handle(TLRPC.TL_channels_getForumTopIcons.class, ForumHandlers::getForumTopIcons);
        handle(TLRPC.TL_messages_getSavedDialogs.class, ForumHandlers::getSavedDialogs);
    }

    ServerStandIn(JSONObject seed) {
        this.seed = seed;
        selfId = seed.optLong("self");
        JSONArray list = seed.optJSONArray("users");
        for (int i = 0; list != null && i < list.length(); i++) {
            users.put(list.optJSONObject(i).optLong("id"), list.optJSONObject(i));
        }
        list = seed.optJSONArray("chats");
        for (int i = 0; list != null && i < list.length(); i++) {
            chats.put(list.optJSONObject(i).optLong("id"), list.optJSONObject(i));
        }
        registerHandlers();
    }

    private static JSONObject readSeed() {
        String path = System.getProperty("server.seed");
        try (InputStream in = path != null ? new FileInputStream(path) : ServerStandIn.class.getResourceAsStream("server-seed.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("server seed " + (path != null ? path : "server-seed.json") + " unreadable", e);
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized TLObject answer(int account, TLObject request) {
        if (account != SIGNED_IN_ACCOUNT) {
            return error(401, "AUTH_KEY_UNREGISTERED");
        }
        if (down) {
            return error(500, "SERVER_UNAVAILABLE");
        }
        Handler<TLObject> handler = (Handler<TLObject>) handlers.get(request.getClass());
        if (handler == null) {
            return error(400, "INPUT_METHOD_INVALID");
        }
        try {
            return handler.answer(this, request);
        } catch (Exception e) {
            FileLog.e(e);
            return error(500, "INTERNAL_SERVER_ERROR");
        }
    }

    /** The signed-in user of the account, or null when it has no session. */
    public synchronized TLRPC.User signedInUser(int account) {
        return account == SIGNED_IN_ACCOUNT ? user(users.get(selfId)) : null;
    }

    public static TLRPC.TL_error error(int code, String text) {
        TLRPC.TL_error error = new TLRPC.TL_error();
        error.code = code;
        error.text = text;
        return error;
    }

    public int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /** The dialog id (user id, or minus the chat id) an input peer names, or 0 when the server knows no such peer. */
    public long dialogId(TLRPC.InputPeer peer) {
        if (peer instanceof TLRPC.TL_inputPeerSelf) {
            return selfId;
        }
        if (peer instanceof TLRPC.TL_inputPeerUser) {
            JSONObject u = users.get(peer.user_id);
            return u != null && u.optLong("access_hash") == peer.access_hash ? peer.user_id : 0;
        }
        if (peer instanceof TLRPC.TL_inputPeerChat) {
            JSONObject c = chats.get(peer.chat_id);
            return c != null && c.optString("type").equals("chat") ? -peer.chat_id : 0;
        }
        if (peer instanceof TLRPC.TL_inputPeerChannel) {
            JSONObject c = chats.get(peer.channel_id);
            return c != null && !c.optString("type").equals("chat") && c.optLong("access_hash") == peer.access_hash ? -peer.channel_id : 0;
        }
        // Only the self, user, chat and channel input peers are resolved here. The Telegram API
        // also accepts peers named through a message they appear in (inputPeerUserFromMessage,
        // inputPeerChannelFromMessage), and those get 0 here, so they read as unknown.
        return 0;
    }

    /** The user id an input user names, or 0 when the server knows no such user. */
    public long userId(TLRPC.InputUser input) {
        if (input instanceof TLRPC.TL_inputUserSelf) {
            return selfId;
        }
        JSONObject u = input != null ? users.get(input.user_id) : null;
        // Any input that is not self is matched only by its user id and access hash. The Telegram
        // API's inputUserFromMessage is not resolved here.
        return u != null && u.optLong("access_hash") == input.access_hash ? input.user_id : 0;
    }

    /** A fresh copy of a user record as the signed-in user sees it. */
    public TLRPC.User user(JSONObject u) {
        if (u == null) {
            return null;
        }
        TLRPC.User user = new TLRPC.TL_user();
        user.id = u.optLong("id");
        user.access_hash = u.optLong("access_hash");
        user.first_name = u.optString("first_name", null);
        user.last_name = u.optString("last_name", null);
        user.username = u.optString("username", null);
        // Only the signed-in user's copy gets a phone here, whereas the Telegram API also sends
        // other users' numbers where their privacy settings allow. Photo, status and the contact
        // flags are never set on these copies.
        user.phone = user.id == selfId ? u.optString("phone", null) : null;
        user.self = user.id == selfId;
        user.bot = u.optBoolean("bot");
        user.bot_has_main_app = u.optBoolean("bot_has_main_app");
        user.premium = u.optBoolean("premium");
        user.verified = u.optBoolean("verified");
        return user;
    }

    /** A fresh copy of a chat record as the signed-in user sees it. */
    public TLRPC.Chat chat(JSONObject c) {
        if (c == null) {
            return null;
        }
        String type = c.optString("type");
        TLRPC.Chat chat = type.equals("chat") ? new TLRPC.TL_chat() : new TLRPC.TL_channel();
        chat.id = c.optLong("id");
        chat.access_hash = type.equals("chat") ? 0 : c.optLong("access_hash");
        chat.title = c.optString("title", null);
        chat.username = c.optString("username", null);
        chat.broadcast = type.equals("channel");
        chat.megagroup = type.equals("megagroup");
        chat.gigagroup = c.optBoolean("gigagroup");
        chat.forum = c.optBoolean("forum");
        chat.participants_count = c.optJSONArray("members") != null ? c.optJSONArray("members").length() : c.optInt("participants_count");
        chat.creator = c.optLong("creator") == selfId;
        chat.left = !chat.creator && !isMember(c, selfId);
        JSONArray admins = c.optJSONArray("admins");
        for (int i = 0; admins != null && i < admins.length(); i++) {
            JSONObject admin = admins.optJSONObject(i);
            if (admin.optLong("user_id") == selfId) {
                // Only five admin rights are copied from the seed. The Telegram API's
                // chatAdminRights has more, such as delete_messages, ban_users and pin_messages,
                // and those are not set here.
                chat.admin_rights = new TLRPC.TL_chatAdminRights();
                chat.admin_rights.change_info = admin.optBoolean("change_info");
                chat.admin_rights.post_messages = admin.optBoolean("post_messages");
                chat.admin_rights.invite_users = admin.optBoolean("invite_users");
                chat.admin_rights.manage_call = admin.optBoolean("manage_call");
                chat.admin_rights.manage_topics = admin.optBoolean("manage_topics");
            }
        }
        return chat;
    }

    public static boolean isMember(JSONObject chat, long userId) {
        return contains(chat.optJSONArray("members"), userId) || chat.optLong("creator") == userId;
    }

    public static boolean contains(JSONArray ids, long id) {
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (ids.optLong(i) == id) {
                return true;
            }
        }
        return false;
    }

    /** Whether the user created the chat or administers it with the named right. */
    public static boolean hasRight(JSONObject chat, long userId, String right) {
        if (chat.optLong("creator") == userId) {
            return true;
        }
        JSONArray admins = chat.optJSONArray("admins");
        for (int i = 0; admins != null && i < admins.length(); i++) {
            JSONObject admin = admins.optJSONObject(i);
            if (admin.optLong("user_id") == userId && admin.optBoolean(right)) {
                return true;
            }
        }
        return false;
    }
}
