package org.telegram.messenger;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.LongSparseArray;

import org.telegram.messenger.browser.Browser;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_update;
import org.telegram.ui.Wallet.GramWallet;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ChatActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

/** The users and chats one account knows, and its settings. */
public class MessagesController {

    private static final MessagesController[] Instance = new MessagesController[UserConfig.MAX_ACCOUNT_COUNT];

    public final int currentAccount;
    public String linkPrefix = "t.me";
    /** The server's app config for this account. */
    public final AppGlobalConfig config;
    /** The name colours beyond the seven built-in ones, from the server's config; none is sent here. */
    public PeerColors peerColors;

    /** The server's palette of peer name colours by colour id. */
    public static class PeerColors {
        public final ArrayList<PeerColor> colors = new ArrayList<>();

        public PeerColor getColor(int colorId) {
            for (PeerColor color : colors) {
                if (color.id == colorId) {
                    return color;
                }
            }
            return null;
        }
    }

    /** One colour id's colours, light and dark. */
    public static class PeerColor {
        public int id;
        public int[] colors = new int[0];
        public int[] darkColors = new int[0];

        public int getColor(int index, Theme.ResourcesProvider resourcesProvider) {
            int[] set = (resourcesProvider != null ? resourcesProvider.isDark() : Theme.isCurrentThemeDark()) && darkColors.length > 0 ? darkColors : colors;
            return index >= 0 && index < set.length ? set[index] : 0;
        }
    }
    /** The TON explorer that transaction links open; empty for the default one. */
    public String tonBlockchainExplorerUrl = "";

    private final ConcurrentHashMap<Long, TLRPC.User> users = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TLRPC.Chat> chats = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TLRPC.UserFull> fullUsers = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TLRPC.ChatFull> fullChats = new ConcurrentHashMap<>();
    private final UserNameResolver userNameResolver = new UserNameResolver();
    private TopicsController topicsController;
    private SavedMessagesController savedMessagesController;
    private final HashSet<Long> loadingFullUsers = new HashSet<>();
    private final HashSet<Long> loadingFullChats = new HashSet<>();

    public static MessagesController getInstance(int account) {
        MessagesController local = Instance[account];
        if (local == null) {
            synchronized (MessagesController.class) {
                local = Instance[account];
                if (local == null) {
                    Instance[account] = local = new MessagesController(account);
                }
            }
        }
        return local;
    }

    public MessagesController(int account) {
        currentAccount = account;
        config = AppGlobalConfig.getInstance(account);
        putUser(UserConfig.getInstance(account).getCurrentUser(), true);
        if (UserConfig.getInstance(account).isClientActivated()) {
            loadAppConfig();
        }
    }

    /** The account is frozen (the app config's freeze_since_date is set): it can't act until appealed. */
    public boolean isFrozen() {
        return config.freezeSinceDate.get() > 0;
    }

    /** Asks the server for its app config and applies it on the UI thread. */
    public void loadAppConfig() {
        ConnectionsManager.getInstance(currentAccount).sendRequest(new TLRPC.TL_help_getAppConfig(), (response, error) -> {
            if (response instanceof TLRPC.TL_help_appConfig) {
                AndroidUtilities.runOnUIThread(() -> config.apply(((TLRPC.TL_help_appConfig) response).config));
            }
        });
    }

    public static SharedPreferences getMainSettings(int account) {
        return ApplicationLoader.applicationContext.getSharedPreferences(account == 0 ? "mainconfig" : "mainconfig" + account, Activity.MODE_PRIVATE);
    }

    public static SharedPreferences getGlobalMainSettings() {
        return ApplicationLoader.applicationContext.getSharedPreferences("mainconfig", Activity.MODE_PRIVATE);
    }

    public TLRPC.User getUser(Long id) {
        return id == null ? null : users.get(id);
    }

    public TLRPC.Chat getChat(Long id) {
        return id == null ? null : chats.get(id);
    }

    /** Whether the peer forbids forwarding and saving its content. */
    public boolean isPeerNoForwards(long dialogId) {
        if (dialogId >= 0) {
            return false;
        }
        TLRPC.Chat chat = getChat(-dialogId);
        return chat != null && chat.noforwards;
    }

    /** The account's chats that got a message here, by dialog id. */
    public final ConcurrentHashMap<Long, TLRPC.Dialog> dialogs_dict = new ConcurrentHashMap<>();
    /** The newest messages of the dialogs, by dialog id, newest first. */
    public final ConcurrentHashMap<Long, ArrayList<MessageObject>> dialogMessage = new ConcurrentHashMap<>();
    /** Peers this account has blocked. */
    public final LongSparseArray<Boolean> blockePeers = new LongSparseArray<>();

    public TLRPC.Dialog getDialog(long dialogId) {
        return dialogs_dict.get(dialogId);
    }

    /** A message the account sent became the dialog's newest. */
    public void updateDialogTopMessage(long dialogId, int messageId) {
        TLRPC.Dialog dialog = dialogs_dict.get(dialogId);
        if (dialog == null) {
            dialog = new TLRPC.TL_dialog();
            dialog.id = dialogId;
            if (dialogId >= 0) {
                dialog.peer = new TLRPC.TL_peerUser();
                dialog.peer.user_id = dialogId;
            } else {
                TLRPC.Chat chat = getChat(-dialogId);
                if (chat == null || ChatObject.isChannel(chat)) {
                    dialog.peer = new TLRPC.TL_peerChannel();
                    dialog.peer.channel_id = -dialogId;
                } else {
                    dialog.peer = new TLRPC.TL_peerChat();
                    dialog.peer.chat_id = -dialogId;
                }
            }
            dialogs_dict.put(dialogId, dialog);
        }
        dialog.top_message = Math.max(dialog.top_message, messageId);
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
    }

    public static SharedPreferences getNotificationsSettings(int account) {
        return ApplicationLoader.applicationContext.getSharedPreferences(account == 0 ? "Notifications" : "Notifications" + account, Activity.MODE_PRIVATE);
    }

    /** Whether the dialog's notifications are muted (NotificationsController.muteDialog); a topic without a setting of its own follows its dialog. */
    public boolean isDialogMuted(long dialogId, long topicId) {
        int dialogSetting = getNotificationsSettings(currentAccount).getInt("notify2_" + dialogId, 0);
        return (topicId != 0 ? getNotificationsSettings(currentAccount).getInt("notify2_" + dialogId + "_" + topicId, dialogSetting) : dialogSetting) == 2;
    }

    /** Asks the server to unblock the peer; afterwards runs callback, if any, on the UI thread. */
    public void unblockPeer(long id, Runnable callback) {
        TLRPC.TL_contacts_unblock req = new TLRPC.TL_contacts_unblock();
        req.id = getInputPeer(id);
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (error != null) {
                return;
            }
            blockePeers.remove(id);
            TLRPC.UserFull full = fullUsers.get(id);
            if (full != null) {
                full.blocked = false;
            }
            if (callback != null) {
                callback.run();
            }
        }));
    }

    /** Opens the bot's main mini app: the server gives its address, which opens in the browser. */
    public void openApp(BaseFragment fragment, TLRPC.User bot, String startParam, int classGuid, Runnable onOpened) {
        if (bot == null || fragment == null) {
            return;
        }
        TLRPC.TL_messages_requestMainWebView req = new TLRPC.TL_messages_requestMainWebView();
        req.peer = getInputPeer(bot.id);
        req.bot = getInputUser(bot.id);
        req.start_param = startParam;
        req.platform = "android";
        int reqId = ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (response instanceof TLRPC.TL_webViewResultUrl && fragment.getParentActivity() != null) {
                Browser.openUrl(fragment.getParentActivity(), ((TLRPC.TL_webViewResultUrl) response).url);
                if (onOpened != null) {
                    onOpened.run();
                }
            }
        }));
        ConnectionsManager.getInstance(currentAccount).bindRequestToGuid(reqId, classGuid);
    }

    public TLRPC.UserFull getUserFull(long id) {
        return fullUsers.get(id);
    }

    public TLRPC.ChatFull getChatFull(long id) {
        return fullChats.get(id);
    }

    /** A min object (partial, seen through another peer) does not replace a full one. */
    public boolean putUser(TLRPC.User user, boolean fromCache) {
        if (user == null) {
            return false;
        }
        TLRPC.User old = users.get(user.id);
        if (user.min && old != null && !old.min) {
            return false;
        }
        users.put(user.id, user);
        if (user.id == UserConfig.getInstance(currentAccount).getClientUserId() && user != UserConfig.getInstance(currentAccount).getCurrentUser()) {
            UserConfig.getInstance(currentAccount).setCurrentUser(user);
        }
        return old == null;
    }

    public void putUsers(ArrayList<TLRPC.User> users, boolean fromCache) {
        if (users != null) {
            for (TLRPC.User user : users) {
                putUser(user, fromCache);
            }
        }
    }

    public void putChat(TLRPC.Chat chat, boolean fromCache) {
        if (chat == null) {
            return;
        }
        TLRPC.Chat old = chats.get(chat.id);
        if (chat.min && old != null && !old.min) {
            return;
        }
        chats.put(chat.id, chat);
    }

    public void putChats(ArrayList<TLRPC.Chat> chats, boolean fromCache) {
        if (chats != null) {
            for (TLRPC.Chat chat : chats) {
                putChat(chat, fromCache);
            }
        }
    }

    /** The user (positive id) or chat (negative id) of a dialog. */
    public TLObject getUserOrChat(long dialogId) {
        return dialogId > 0 ? getUser(dialogId) : getChat(-dialogId);
    }

    /** A known user or chat by its public username, without the leading @. */
    public TLObject getUserOrChat(String username) {
        if (TextUtils.isEmpty(username)) {
            return null;
        }
        if (username.startsWith("@")) {
            username = username.substring(1);
        }
        for (TLRPC.User user : users.values()) {
            if (username.equalsIgnoreCase(UserObject.getPublicUsername(user))) {
                return user;
            }
        }
        for (TLRPC.Chat chat : chats.values()) {
            if (username.equalsIgnoreCase(ChatObject.getPublicUsername(chat))) {
                return chat;
            }
        }
        return null;
    }

    public TLRPC.InputPeer getInputPeer(long id) {
        if (id < 0) {
            TLRPC.Chat chat = getChat(-id);
            if (chat == null) {
                // An unknown chat is addressed as a channel; the server refuses it if there is none.
                TLRPC.InputPeer peer = new TLRPC.TL_inputPeerChannel();
                peer.channel_id = -id;
                return peer;
            }
            return getInputPeer(chat);
        }
        if (id == UserConfig.getInstance(currentAccount).getClientUserId()) {
            return new TLRPC.TL_inputPeerSelf();
        }
        TLRPC.InputPeer peer = new TLRPC.TL_inputPeerUser();
        peer.user_id = id;
        TLRPC.User user = getUser(id);
        if (user != null) {
            peer.access_hash = user.access_hash;
        }
        return peer;
    }

    public static TLRPC.InputPeer getInputPeer(TLRPC.Chat chat) {
        TLRPC.InputPeer peer;
        if (ChatObject.isChannel(chat)) {
            peer = new TLRPC.TL_inputPeerChannel();
            peer.channel_id = chat.id;
            peer.access_hash = chat.access_hash;
        } else {
            peer = new TLRPC.TL_inputPeerChat();
            peer.chat_id = chat.id;
        }
        return peer;
    }

    public TLRPC.InputUser getInputUser(long id) {
        if (id == UserConfig.getInstance(currentAccount).getClientUserId()) {
            return new TLRPC.TL_inputUserSelf();
        }
        TLRPC.InputUser input = new TLRPC.TL_inputUser();
        input.user_id = id;
        TLRPC.User user = getUser(id);
        if (user != null) {
            input.access_hash = user.access_hash;
        }
        return input;
    }

    public synchronized TopicsController getTopicsController() {
        if (topicsController == null) {
            topicsController = new TopicsController(currentAccount);
        }
        return topicsController;
    }

    public synchronized SavedMessagesController getSavedMessagesController() {
        if (savedMessagesController == null) {
            savedMessagesController = new SavedMessagesController(currentAccount);
        }
        return savedMessagesController;
    }

    public UserNameResolver getUserNameResolver() {
        return userNameResolver;
    }

    /** Finds who holds a public username: a known one at once, else through the server. */
    public class UserNameResolver {

        /** Gives the user's id or minus the chat's id, or null when nobody holds the name; on the UI thread. */
        public void resolve(String username, Utilities.Callback<Long> resolveConsumer) {
            TLObject known = getUserOrChat(username);
            if (known != null) {
                resolveConsumer.run(known instanceof TLRPC.User ? ((TLRPC.User) known).id : -((TLRPC.Chat) known).id);
                return;
            }
            TLRPC.TL_contacts_resolveUsername req = new TLRPC.TL_contacts_resolveUsername();
            req.username = username.startsWith("@") ? username.substring(1) : username;
            ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                if (response instanceof TLRPC.TL_contacts_resolvedPeer) {
                    TLRPC.TL_contacts_resolvedPeer res = (TLRPC.TL_contacts_resolvedPeer) response;
                    putUsers(res.users, false);
                    putChats(res.chats, false);
                    resolveConsumer.run(DialogObject.getPeerDialogId(res.peer));
                } else {
                    resolveConsumer.run(null);
                }
            }));
        }
    }

    public static TLRPC.InputChannel getInputChannel(TLRPC.Chat chat) {
        TLRPC.InputChannel channel = new TLRPC.TL_inputChannel();
        channel.channel_id = chat.id;
        channel.access_hash = chat.access_hash;
        return channel;
    }

    /** Asks the server for the user's full info (unless known and not forced); userInfoDidLoad tells when it is here. */
    public void loadFullUser(TLRPC.User user, int classGuid, boolean force) {
        if (user == null || loadingFullUsers.contains(user.id) || !force && fullUsers.containsKey(user.id)) {
            return;
        }
        long userId = user.id;
        loadingFullUsers.add(userId);
        TLRPC.TL_users_getFullUser req = new TLRPC.TL_users_getFullUser();
        req.id = getInputUser(userId);
        int reqId = ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            loadingFullUsers.remove(userId);
            if (response instanceof TLRPC.TL_users_userFull) {
                TLRPC.TL_users_userFull res = (TLRPC.TL_users_userFull) response;
                putUsers(res.users, false);
                putChats(res.chats, false);
                MessagesStorage.getInstance(currentAccount).updateUserInfo(res.full_user, false);
                processUserInfo(res.full_user);
            }
        }));
        if (classGuid != 0) {
            ConnectionsManager.getInstance(currentAccount).bindRequestToGuid(reqId, classGuid);
        }
    }

    /** Shows the stored full info at once, then asks the server when forced or when none is stored. */
    public void loadUserInfo(TLRPC.User user, boolean force, int classGuid) {
        if (user == null) {
            return;
        }
        MessagesStorage.getInstance(currentAccount).loadUserInfo(user, force, classGuid);
    }

    /** Asks the server for a group's or channel's full info; chatInfoDidLoad tells when it is here. */
    public void loadFullChat(long chatId, int classGuid, boolean force) {
        TLRPC.Chat chat = getChat(chatId);
        if (chat == null || loadingFullChats.contains(chatId) || !force && fullChats.containsKey(chatId)) {
            return;
        }
        loadingFullChats.add(chatId);
        TLObject req;
        if (ChatObject.isChannel(chat)) {
            TLRPC.TL_channels_getFullChannel getFullChannel = new TLRPC.TL_channels_getFullChannel();
            getFullChannel.channel = getInputChannel(chat);
            req = getFullChannel;
        } else {
            TLRPC.TL_messages_getFullChat getFullChat = new TLRPC.TL_messages_getFullChat();
            getFullChat.chat_id = chatId;
            req = getFullChat;
        }
        int reqId = ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            loadingFullChats.remove(chatId);
            if (response instanceof TLRPC.TL_messages_chatFull) {
                TLRPC.TL_messages_chatFull res = (TLRPC.TL_messages_chatFull) response;
                putUsers(res.users, false);
                putChats(res.chats, false);
                MessagesStorage.getInstance(currentAccount).updateChatInfo(res.full_chat, false);
                processChatInfo(res.full_chat);
            }
        }));
        if (classGuid != 0) {
            ConnectionsManager.getInstance(currentAccount).bindRequestToGuid(reqId, classGuid);
        }
    }

    /** Users and chats that come with updates are kept; each kind of update is applied by the part that owns it. */
    public void processUpdates(TLRPC.Updates updates, boolean fromQueue) {
        putUsers(updates.users, false);
        putChats(updates.chats, false);
        ArrayList<TLRPC.Update> list = new ArrayList<>(updates.updates);
        if (updates.update != null) {
            list.add(updates.update);
        }
        for (TLRPC.Update update : list) {
            // A sent wallet transfer changed the wallet's balance and history.
            if (update instanceof TL_update.TL_updateSentWalletTransaction) {
                AndroidUtilities.runOnUIThread(() -> GramWallet.getInstance(currentAccount).invalidateState());
            }
        }
    }

    /** Full info read from storage or the server: kept, and told to those who wait for it. */
    public void processUserInfo(TLRPC.UserFull userFull) {
        fullUsers.put(userFull.id, userFull);
        if (userFull.blocked) {
            blockePeers.put(userFull.id, true);
        } else {
            blockePeers.remove(userFull.id);
        }
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.userInfoDidLoad, userFull.id, userFull);
    }

    public void processChatInfo(TLRPC.ChatFull chatFull) {
        fullChats.put(chatFull.id, chatFull);
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.chatInfoDidLoad, chatFull, 0, false, false);
    }

    /** Whether the chat or user the arguments name (chat_id or user_id) is known, so its chat can open. */
    public boolean checkCanOpenChat(Bundle bundle, BaseFragment fragment) {
        if (bundle == null) {
            return false;
        }
        long chatId = bundle.getLong("chat_id", 0), userId = bundle.getLong("user_id", 0);
        return chatId != 0 ? getChat(chatId) != null : userId != 0 && getUser(userId) != null;
    }

    /** Opens the chat with the user, or with the chat when no user is given. */
    public void openChatOrProfileWith(TLRPC.User user, TLRPC.Chat chat, BaseFragment fragment, int type, boolean closeLast) {
        if (user == null && chat == null || fragment == null) {
            return;
        }
        Bundle args = new Bundle();
        if (user != null) {
            args.putLong("user_id", user.id);
        } else {
            args.putLong("chat_id", chat.id);
        }
        if (checkCanOpenChat(args, fragment)) {
            fragment.presentFragment(new ChatActivity(args));
        }
    }

    private TLRPC.TL_exportedContactToken contactToken;

    /** The contact link last exported, while it still works. */
    public TLRPC.TL_exportedContactToken getCachedContactToken() {
        TLRPC.TL_exportedContactToken token = contactToken;
        return token != null && token.expires > ConnectionsManager.getInstance(currentAccount).getCurrentTime() ? token : null;
    }

    /** Exports a new contact link; the callback gets it on the UI thread, or null on an error. */
    public void requestContactToken(Utilities.Callback<TLRPC.TL_exportedContactToken> callback) {
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(new TLRPC.TL_contacts_exportContactToken(), AndroidUtilities::runOnUIThread, (res, err) -> {
            if (res != null) {
                contactToken = res;
            }
            callback.run(res);
        });
    }
}
