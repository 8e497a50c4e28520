package org.telegram.tgnet;

import org.telegram.tgnet.tl.TL_stars;

import org.telegram.tgnet.tl.TL_bots;
import org.telegram.tgnet.tl.TL_stars;

import java.util.ArrayList;

/** The messenger's TL types: plain data classes with the fields the program reads and writes. */
public class TLRPC {

    public static class TL_error extends TLObject {
        public int code;
        public String text;
    }

    public static abstract class Bool extends TLObject {
    }

    public static class TL_boolTrue extends Bool {
    }

    public static class TL_boolFalse extends Bool {
    }

    public static abstract class Peer extends TLObject {
        public long user_id;
        public long chat_id;
        public long channel_id;
    }

    public static class TL_peerUser extends Peer {
    }

    public static class TL_peerChat extends Peer {
    }

    public static class TL_peerChannel extends Peer {
    }

    public static abstract class InputPeer extends TLObject {
        public long user_id;
        public long chat_id;
        public long channel_id;
        public long access_hash;
    }

    public static class TL_inputPeerEmpty extends InputPeer {
    }

    public static class TL_inputPeerSelf extends InputPeer {
    }

    public static class TL_inputPeerUser extends InputPeer {
    }

    public static class TL_inputPeerChat extends InputPeer {
    }

    public static class TL_inputPeerChannel extends InputPeer {
    }

    /** A channel known only from a message in another peer. */
    public static class TL_inputPeerChannelFromMessage extends InputPeer {
        public InputPeer peer;
        public int msg_id;
    }

    public static abstract class InputUser extends TLObject {
        public long user_id;
        public long access_hash;
    }

    public static class TL_inputUserEmpty extends InputUser {
    }

    public static class TL_inputUserSelf extends InputUser {
    }

    public static class TL_inputUser extends InputUser {
    }

    public static abstract class InputChannel extends TLObject {
        public long channel_id;
        public long access_hash;
    }

    public static class TL_inputChannel extends InputChannel {
    }

    public static class TL_inputChannelEmpty extends InputChannel {
    }

    public static abstract class User extends TLObject {
        public long id;
        public long access_hash;
        public String first_name;
        public String last_name;
        public String username;
        public String phone;
        public boolean self;
        public boolean bot;
        public boolean bot_has_main_app;
        public boolean premium;
        public boolean verified;
        public boolean deleted;
        public boolean min;
        /** A bot whose chat is sorted into topics, and whose topics the user may create and edit. */
        public boolean bot_forum_view;
        public boolean bot_forum_can_manage_topics;
    }

    public static class TL_user extends User {
    }

    public static class TL_userEmpty extends User {
    }

    public static abstract class Chat extends TLObject {
        public long id;
        public long access_hash;
        public String title;
        public String username;
        public boolean creator;
        public boolean left;
        public boolean broadcast;
        public boolean megagroup;
        /** A megagroup turned into a broadcast group: only admins write. */
        public boolean gigagroup;
        public boolean min;
        public int participants_count;
        /** A group whose messages are sorted into topics. */
        public boolean forum;
        /** A channel's direct messages: each peer who writes to it has a topic of their own. */
        public boolean monoforum;
        /** For a monoforum, the channel it belongs to. */
        public long linked_monoforum_id;
        public TL_chatAdminRights admin_rights;
        /** Content of the chat can't be forwarded or saved. */
        public boolean noforwards;
    }

    /** A basic group. */
    public static class TL_chat extends Chat {
    }

    /** A channel or a supergroup (megagroup). */
    public static class TL_channel extends Chat {
    }

    public static class TL_chatAdminRights extends TLObject {
        public boolean change_info;
        public boolean post_messages;
        public boolean invite_users;
        public boolean manage_call;
        public boolean manage_topics;
    }

    public static abstract class ChatFull extends TLObject {
        public long id;
        public String about;
        public int participants_count;
        public TL_chatInviteExported exported_invite;
        public ShareTheme share_theme;
    }

    public static class TL_chatFull extends ChatFull {
    }

    public static class TL_channelFull extends ChatFull {
    }

    public static abstract class UserFull extends TLObject {
        public long id;
        public String about;
        public boolean blocked;
        public TL_bots.TL_botProfileWidget bot_profile_widget;
        public ShareTheme share_theme;
    }

    public static class TL_userFull extends UserFull {
    }

    public static class TL_users_getFullUser extends TLMethod<TL_users_userFull> {
        public InputUser id;
    }

    public static class TL_users_userFull extends TLObject {
        public UserFull full_user;
        public ArrayList<User> users = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
    }

    public static class TL_messages_getFullChat extends TLMethod<TL_messages_chatFull> {
        public long chat_id;
    }

    public static class TL_channels_getFullChannel extends TLMethod<TL_messages_chatFull> {
        public InputChannel channel;
    }

    public static class TL_messages_chatFull extends TLObject {
        public ChatFull full_chat;
        public ArrayList<User> users = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
    }

    /** messages.getTranscriptionLangs#ad6d2e1d peer:InputPeer = Vector<string>: the languages a peer's voice messages can be transcribed from. */
    public static class TL_messages_getTranscriptionLangs extends TLMethod<Vector.Strings> {
        public InputPeer peer;
    }

    public static class TL_contacts_resolveUsername extends TLMethod<TL_contacts_resolvedPeer> {
        public String username;
    }

    public static class TL_contacts_resolvedPeer extends TLObject {
        public Peer peer;
        public ArrayList<User> users = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
    }

    public static abstract class JSONValue extends TLObject {
    }

    public static class TL_jsonNull extends JSONValue {
    }

    public static class TL_jsonBool extends JSONValue {
        public boolean value;
    }

    public static class TL_jsonNumber extends JSONValue {
        public double value;
    }

    public static class TL_jsonString extends JSONValue {
        public String value;
    }

    public static class TL_jsonArray extends JSONValue {
        public ArrayList<JSONValue> value = new ArrayList<>();
    }

    public static class TL_jsonObject extends JSONValue {
        public ArrayList<TL_jsonObjectValue> value = new ArrayList<>();
    }

    public static class TL_jsonObjectValue extends TLObject {
        public String key;
        public JSONValue value;
    }

    public static class TL_help_getAppConfig extends TLMethod<TL_help_appConfig> {
    }

    public static class TL_help_appConfig extends TLObject {
        public JSONValue config;
    }

    public static abstract class Message extends TLObject {
        public int id;
        public int date;
        public int edit_date;
        public Peer peer_id;
        public Peer from_id;
        public String message;
        public boolean out;
        /** A channel post. */
        public boolean post;
        public int views;
        public long grouped_id;
        public long dialog_id;
        public MessageMedia media;
        /** This message can't be forwarded or saved. */
        public boolean noforwards;
        public ArrayList<MessageEntity> entities = new ArrayList<>();
        public TLObject rich_message;
        public int flags;
        public long via_bot_id;
        public MessageFwdHeader fwd_from;
        public boolean edit_hide;
        public boolean invert_media;
        public MessageAction action;
        public MessageReplyHeader reply_to;
    }

    public static class MessageReplyHeader extends TLObject {
        public int reply_to_msg_id;
    }

    /**
     * A buy offer for an on-chain gift, as its chat service message carries it: buyer is set on
     * the buyer's side; the state flags follow the offer on chain. Flags: 16 buyer_refund, 32 fine,
     * 64 fee_bps set.
     */
    public static class TL_messageActionStarGiftOnchainOffer extends MessageAction {
        public int flags;
        public boolean buyer;
        public boolean accepted;
        public boolean declined;
        public boolean cancelled;
        public boolean expired;
        public boolean settled;
        public boolean cancelling;
        public int expires_at;
        public long offer_id;
        public TL_stars.StarGift gift;
        public long amount;
        public long buyer_refund;
        public long fine;
        public int fee_bps;
        public String offer_address;
    }

    public static abstract class MessageAction extends TLObject {
    }

    /** A unique gift received: bought, transferred or upgraded. */
    public static class TL_messageActionStarGiftUnique extends MessageAction {
        public TL_stars.StarGift gift;
    }

    public static class TL_textWithEntities extends TLObject {
        public String text;
        public ArrayList<MessageEntity> entities = new ArrayList<>();
    }

    public static final int MESSAGE_FLAG_HAS_VIEWS = 0x00000400;
    public static final int MESSAGE_FLAG_EDITED = 0x00008000;

    public static class MessageFwdHeader extends TLObject {
        public Peer from_id;
    }

    public static abstract class MessageMedia extends TLObject {
        public Document document;
        /** Integer.MAX_VALUE: to be viewed once. */
        public int ttl_seconds;
        public Photo photo;
        public WebPage webpage;
        public boolean spoiler;
        public boolean round;
        public boolean voice;
    }

    public static class TL_messageMediaDocument extends MessageMedia {
    }

    public static class Document extends TLObject {
        public long id;
        public ArrayList<DocumentAttribute> attributes = new ArrayList<>();
        public String mime_type;
        public long size;
        public ArrayList<PhotoSize> thumbs = new ArrayList<>();
    }

    public static abstract class DocumentAttribute extends TLObject {
        public int w;
        public int h;
        /** In seconds. */
        public double duration;
        public boolean round_message;
        public boolean voice;
        public String title;
        public String performer;
    }

    public static class TL_documentAttributeVideo extends DocumentAttribute {
    }

    /** No document: it stands where a document is missing. */
    public static class TL_documentEmpty extends Document {
    }

    /** Marks a document as a custom emoji; a text_color one is drawn in the colour of the text around it. */
    public static class TL_documentAttributeCustomEmoji extends DocumentAttribute {
        public boolean text_color;
    }

    public static abstract class InputStickerSet extends TLObject {
        public long id;
        public long access_hash;
        public String short_name;
    }

    public static class TL_inputStickerSetID extends InputStickerSet {
    }

    public static class TL_inputStickerSetShortName extends InputStickerSet {
    }

    public static class StickerSet extends TLObject {
        public long id;
        public long access_hash;
        public String title;
        public String short_name;
    }

    /** One emoji of a set and the ids of the set's documents that show it. */
    public static class TL_stickerPack extends TLObject {
        public String emoticon;
        public ArrayList<Long> documents = new ArrayList<>();
    }

    /** A sticker or emoji set with its documents. */
    public static class TL_messages_stickerSet extends TLObject {
        public StickerSet set;
        public ArrayList<TL_stickerPack> packs = new ArrayList<>();
        public ArrayList<Document> documents = new ArrayList<>();
    }

    public static class TL_messages_getStickerSet extends TLMethod<TL_messages_stickerSet> {
        public InputStickerSet stickerset;
    }

    /** The installed sets, without their documents. */
    public static class TL_messages_allStickers extends TLObject {
        public ArrayList<StickerSet> sets = new ArrayList<>();
    }

    /** The user's installed emoji packs. */
    public static class TL_messages_getEmojiStickers extends TLMethod<TL_messages_allStickers> {
    }

    public static class TL_messages_getCustomEmojiDocuments extends TLMethod<Vector<Document>> {
        public ArrayList<Long> document_id = new ArrayList<>();
    }

    public static abstract class GroupCall extends TLObject {
        public long id;
        public long access_hash;
        public String title;
        public boolean rtmp_stream;
        public int schedule_date;
        public int participants_count;
        /** When the recording started, 0 while not recording. */
        public int record_start_date;
        public boolean record_video_active;
    }

    public static class TL_groupCall extends GroupCall {
    }

    /** A call that has ended. */
    public static class TL_groupCallDiscarded extends GroupCall {
    }

    /** A topic of a forum (or, in a monoforum, the thread of one peer, from_id). topMessage is its newest message, top_message its id. */
    public static class TL_forumTopic extends TLObject {
        public int id;
        public String title;
        public long icon_emoji_id;
        public boolean closed;
        public boolean pinned;
        public int unread_count;
        public int top_message;
        public Peer from_id;
        public Message topMessage;
    }

    /**
     * A forum's topics in its order (pinned first, then by their newest message), from the one
     * after offset_topic (0: from the start). Only those whose title holds q, with the custom emoji
     * icon_emoji_id (flag 2) and closed or open as closed says (flag 4); count is how many match.
     */
    public static class TL_channels_getForumTopics extends TLMethod<TL_messages_forumTopics> {
        public int flags;
        public InputChannel channel;
        public String q;
        public long icon_emoji_id;
        public boolean closed;
        public int offset_topic;
        public int limit;
    }

    public static class TL_messages_forumTopics extends TLObject {
        public int count;
        public ArrayList<TL_forumTopic> topics = new ArrayList<>();
        public ArrayList<Message> messages = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
    }

    /** The custom emoji the forum's topics use most, most used first. */
    public static class TL_channels_getForumTopIcons extends TLMethod<TL_forumTopIcons> {
        public InputChannel channel;
    }

    public static class TL_forumTopIcons extends TLObject {
        public ArrayList<Long> emoji_ids = new ArrayList<>();
    }

    /** The peers whose messages the user keeps in Saved Messages, newest first, from offset on. */
    public static class TL_messages_getSavedDialogs extends TLMethod<TL_messages_savedDialogs> {
        public int offset;
        public int limit;
    }

    public static class TL_messages_savedDialogs extends TLObject {
        public int count;
        public ArrayList<TL_savedDialog> dialogs = new ArrayList<>();
        public ArrayList<Message> messages = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
    }

    public static class TL_savedDialog extends TLObject {
        public boolean pinned;
        public Peer peer;
        public int top_message;
    }

    public static abstract class InputGroupCall extends TLObject {
        public long id;
        public long access_hash;
    }

    public static class TL_inputGroupCall extends InputGroupCall {
    }

    public static abstract class InputFileLocation extends TLObject {
    }

    /** One part of a group call's live stream: the part starting at time_ms (scale 0: one-second parts). */
    public static class TL_inputGroupCallStream extends InputFileLocation {
        public int flags;
        public InputGroupCall call;
        public long time_ms;
        public int scale;
        public int video_channel;
        public int video_quality;
    }

    public static class TL_upload_getFile extends TLMethod<upload_File> {
        public InputFileLocation location;
        public long offset;
        public int limit;
    }

    public static abstract class upload_File extends TLObject {
    }

    public static class TL_upload_file extends upload_File {
        public int mtime;
        public byte[] bytes;
    }

    public static class TL_groupCallParticipantVideo extends TLObject {
        public String endpoint;
        public boolean paused;
    }

    public static abstract class GroupCallParticipant extends TLObject {
        public Peer peer;
        public boolean self;
        public boolean muted;
        public TL_groupCallParticipantVideo video;
        public TL_groupCallParticipantVideo presentation;
        /** Endpoints of the camera and the screen video, as the call engine names them. */
        public String videoEndpoint;
        public String presentationEndpoint;
        public long lastSpeakTime;
        public float amplitude;
    }

    public static class TL_groupCallParticipant extends GroupCallParticipant {
    }

    public static class TL_message extends Message {
    }

    public static class TL_messageEmpty extends Message {
    }

    public static class TL_messageService extends Message {
    }

    public static abstract class ExportedChatInvite extends TLObject {
    }

    public static class TL_chatInviteExported extends ExportedChatInvite {
        public String link;
        public long admin_id;
        public int date;
        public boolean permanent;
    }

    public static class TL_messages_exportChatInvite extends TLMethod<ExportedChatInvite> {
        public InputPeer peer;
        public boolean legacy_revoke_permanent;
        public int expire_date;
        public int usage_limit;
        public String title;
    }

    public static abstract class Update extends TLObject {
    }

    public static abstract class Updates extends TLObject {
        public ArrayList<Update> updates = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public Update update;
        public int date;
    }

    public static class TL_updates extends Updates {
    }

    public static class TL_updateShort extends Updates {
    }

    /** A file on the web, such as an app's icon. */
    public static abstract class WebDocument extends TLObject {
        public String url;
        public String mime_type;
        public int size;
    }

    public static class TL_webDocumentNoProxy extends WebDocument {
    }

    /** One action on a feed post, reported with messages.reportFeedEvents. */
    public static class TL_inputFeedEvent extends TLObject {
        public int flags;
        public InputPeer peer;
        public int msg_id;
        public String action;
        public String surface;
        public long recommendation_id;
        public int recommendation_rank;
        public String recommendation_role;
        public String kind;
        public int duration_ms;
        public int event_time;
        public long random_id;
    }

    public static class TL_messages_reportFeedEvents extends TLMethod<Bool> {
        public ArrayList<TL_inputFeedEvent> events = new ArrayList<>();
    }

    /** How long one post was in view, reported with messages.reportReadMetrics. */
    public static class TL_inputMessageReadMetric extends TLObject {
        public int flags;
        public int msg_id;
        public long view_id;
        public int time_in_view_ms;
        public int active_time_in_view_ms;
        public int height_to_viewport_ratio_permille;
        public int seen_range_ratio_permille;
        public String surface;
        public int event_time;
        public long recommendation_id;
        public int recommendation_rank;
        public String recommendation_role;
    }

    public static class TL_messages_reportReadMetrics extends TLMethod<Bool> {
        public InputPeer peer;
        public ArrayList<TL_inputMessageReadMetric> metrics = new ArrayList<>();
    }

    public static abstract class MessageEntity extends TLObject {
        public int offset;
        public int length;
        public String url;
    }

    public static class TL_messageEntityBold extends MessageEntity {
    }

    public static class TL_messageEntityItalic extends MessageEntity {
    }

    public static class TL_messageEntityCode extends MessageEntity {
    }

    public static class TL_messageEntityUrl extends MessageEntity {
    }

    public static class TL_messageEntityTextUrl extends MessageEntity {
    }

    public static class TL_messageEntityMentionName extends MessageEntity {
        public long user_id;
    }

    public static class TL_messageMediaEmpty extends MessageMedia {
    }

    public static class TL_messageMediaPhoto extends MessageMedia {
    }

    public static class TL_messageMediaWebPage extends MessageMedia {
    }

    public static class TL_messageMediaPoll extends MessageMedia {
    }

    public static class TL_messageMediaToDo extends MessageMedia {
    }

    public static class TL_messageMediaGame extends MessageMedia {
    }

    public static class TL_messageMediaInvoice extends MessageMedia {
    }

    public static class TL_messageMediaPaidMedia extends MessageMedia {
    }

    public static class WebPage extends TLObject {
        public String url;
        public Photo photo;
    }

    /** Where a file lies on the server's file storage. */
    public static class FileLocation extends TLObject {
        public int dc_id;
        public long volume_id;
        public int local_id;
    }

    public static class Photo extends TLObject {
        public long id;
        public ArrayList<PhotoSize> sizes = new ArrayList<>();
    }

    public static class PhotoSize extends TLObject {
        public String type;
        public int w;
        public int h;
        public int size;
        public byte[] bytes;
    }

    /** A tiny JPEG body of a photo, shown blurred until the photo loads. */
    public static class TL_photoStrippedSize extends PhotoSize {
    }

    public static class TL_documentAttributeImageSize extends DocumentAttribute {
    }

    public static class TL_documentAttributeAudio extends DocumentAttribute {
    }

    public static class TL_documentAttributeAnimated extends DocumentAttribute {
    }

    public static class TL_documentAttributeSticker extends DocumentAttribute {
    }

    /** A bot widget sent as a message: compressed HTML, its size hints and its data. */
    public static class TL_messageMediaWidget extends MessageMedia {
        public int width;
        public int height;
        public byte[] payload;
        public String public_data;
        public long public_data_hash;
        public String chat_data;
        public boolean is_copy;
        public boolean can_query;
        public boolean background_query;
        public long widget_id;
    }

    public static abstract class BotInlineMessage extends TLObject {
    }

    public static class TL_botInlineMessageWidget extends BotInlineMessage {
        public int width;
        public int height;
        public byte[] payload;
        public String public_data;
        public long public_data_hash;
        public String chat_data;
        public long widget_id;
    }

    public static class BotInlineResult extends TLObject {
        public long query_id;
        public String id;
        public BotInlineMessage send_message;
    }

    /** A proof of the two-step password, or none. */
    public static abstract class InputCheckPasswordSRP extends TLObject {
    }

    public static class TL_inputCheckPasswordEmpty extends InputCheckPasswordSRP {
    }

    /** M1 answers the challenge srp_id of the password state. */
    public static class TL_inputCheckPasswordSRP extends InputCheckPasswordSRP {
        public long srp_id;
        public byte[] M1;
    }

    /** Revenue of a peer; ton asks for its TON revenue rather than its stars. */
    public static class TL_payments_getStarsRevenueStats extends TLMethod<TL_payments_starsRevenueStats> {
        public boolean ton;
        public InputPeer peer;
    }

    public static class TL_payments_starsRevenueStats extends TLObject {
        public TL_starsRevenueStatus status;
    }

    /** current_balance is all revenue held; available_balance the part that can be withdrawn now. */
    public static class TL_starsRevenueStatus extends TLObject {
        public boolean withdrawal_enabled;
        public org.telegram.tgnet.tl.TL_stars.StarsAmount current_balance;
        public org.telegram.tgnet.tl.TL_stars.StarsAmount available_balance;
    }

    /** Moves the available TON revenue into the account's wallet; tmp_password authorises it. */
    public static class TL_payments_withdrawStarsRevenueToWallet extends TLMethod<Bool> {
        public boolean ton;
        public InputPeer peer;
        public byte[] tmp_password;
    }

    public static abstract class WidgetQueryType extends TLObject {
    }

    /** A plain query, or one whose answer may create a wallet outcome. */
    public static class TL_widgetQueryTypeData extends WidgetQueryType {
        public boolean with_wallet;
    }

    /** A query of a widget in a message to the bot that sent it. */
    public static class TL_messages_getBotWidgetQueryAnswer extends TLMethod<TL_messages_botWidgetQueryAnswer> {
        public InputPeer peer;
        public int msg_id;
        public WidgetQueryType query_type;
        public byte[] data;
    }

    /** The same query in the form of the layer before 234. */
    public static class TL_messages_getBotWidgetQueryAnswer_layer233 extends TL_messages_getBotWidgetQueryAnswer {
    }

    public static class TL_messages_botWidgetQueryAnswer extends TLObject {
        public String result;
    }

    public static class TL_messages_getWidgetPublicData extends TLMethod<messages_WidgetPublicData> {
        public InputPeer peer;
        public int msg_id;
        public long hash;
    }

    /** Public data of a widget; period is how many seconds to wait before asking again. */
    public static abstract class messages_WidgetPublicData extends TLObject {
        public int period;
    }

    public static class TL_messages_widgetPublicData extends messages_WidgetPublicData {
        public long hash;
        public String data;
    }

    public static class TL_messages_widgetPublicDataNotModified extends messages_WidgetPublicData {
    }

    /** A chat in the account's list, with the id of its newest message. */
    public static abstract class Dialog extends TLObject {
        public long id;
        public Peer peer;
        public int top_message;
        public int unread_count;
    }

    public static class TL_dialog extends Dialog {
    }

    public static class TL_messages_sendMessage extends TLMethod<Updates> {
        public InputPeer peer;
        public String message;
        public long random_id;
        public boolean silent;
        /** 8: has entities. */
        public int flags;
        public ArrayList<MessageEntity> entities;
    }

    /** The server's id and date for a message the account sent. */
    public static class TL_updateShortSentMessage extends Updates {
        public int id;
    }

    public static class TL_contacts_unblock extends TLMethod<Bool> {
        public InputPeer id;
    }

    public static abstract class ReportReason extends TLObject {
    }

    public static class TL_inputReportReasonSpam extends ReportReason {
    }

    public static class TL_inputReportReasonViolence extends ReportReason {
    }

    public static class TL_inputReportReasonOther extends ReportReason {
    }

    public static class TL_account_reportPeer extends TLMethod<Bool> {
        public InputPeer peer;
        public ReportReason reason;
        public String message;
    }

    /** The address of a bot's main mini app, to open it. */
    public static class TL_messages_requestMainWebView extends TLMethod<TL_webViewResultUrl> {
        public InputPeer peer;
        public InputUser bot;
        public String start_param;
        public String platform;
    }

    public static class TL_webViewResultUrl extends TLObject {
        public String url;
    }

    /** A bot widget's wallet transaction was sent: the wallet it left and the message's hash. */
    public static class TL_widgetQueryTypeSentTransaction extends WidgetQueryType {
        public TL_userWallet wallet;
        public String msg_hash;
    }

    /** Data a bot widget asked to sign, signed by the wallet. */
    public static class TL_widgetQueryTypeSignData extends WidgetQueryType {
        public TL_userWallet wallet;
        public TL_dataJSON sign_data;
    }

    public static class TL_dataJSON extends TLObject {
        public String data;
    }

    /** The user's wallet as a bot sees it; public_key and state_init only together. */
    public static class TL_userWallet extends TLObject {
        public String address;
        public long balance;
        public byte[] public_key;
        public byte[] state_init;
    }

    /** How a user's or chat's QR share card looks. */
    public static abstract class ShareTheme extends TLObject {
    }

    public static class TL_shareThemeDefault extends ShareTheme {
    }

    public static class TL_shareThemeGift extends ShareTheme {
        public TL_stars.StarGift stargift;
    }

    /** flags: 1 has backdrop_id, 2 has emojis. */
    public static class TL_shareThemeEmojiBackdrop extends ShareTheme {
        public int flags;
        public long backdrop_id;
        public ArrayList<Reaction> emojis = new ArrayList<>();
    }

    /** A gift theme as the client sends it: the gift by reference. */
    public static class TL_inputShareThemeGift extends ShareTheme {
        public TL_stars.InputSavedStarGift stargift;
    }

    public static class TL_messages_setShareTheme extends TLMethod<Bool> {
        public InputPeer peer;
        public ShareTheme theme;
    }

    public static abstract class Reaction extends TLObject {
    }

    public static class TL_reactionCustomEmoji extends Reaction {
        public long document_id;
    }

    /** A link that lets its holder message the user without paying; expires is 0 for a permanent one. */
    public static class TL_exportedNoPaidMessagesToken extends TLObject {
        public String token;
        public String url;
        public int expires;
    }

    public static class TL_contacts_exportNoPaidMessagesToken extends TLMethod<TL_exportedNoPaidMessagesToken> {
        public boolean revoke;
        public boolean temporary;
    }

    /** A link that adds the user as a contact, until expires. */
    public static class TL_exportedContactToken extends TLObject {
        public String url;
        public int expires;
    }

    public static class TL_contacts_exportContactToken extends TLMethod<TL_exportedContactToken> {
    }

    public static abstract class GlobalPrivacySettings extends TLObject {
        /** Stars a message from a non-contact costs; 0 when free. */
        public long noncontact_peers_paid_stars;
    }

    public static class TL_globalPrivacySettings extends GlobalPrivacySettings {
    }

    public static abstract class InputPrivacyKey extends TLObject {
    }

    public static class TL_inputPrivacyKeyPhoneNumber extends InputPrivacyKey {
    }

    public static class TL_inputPrivacyKeyAddedByPhone extends InputPrivacyKey {
    }

    public static abstract class PrivacyRule extends TLObject {
    }

    public static class TL_privacyValueAllowAll extends PrivacyRule {
    }

    public static class TL_privacyValueAllowContacts extends PrivacyRule {
    }

    public static class TL_privacyValueDisallowAll extends PrivacyRule {
    }
}
