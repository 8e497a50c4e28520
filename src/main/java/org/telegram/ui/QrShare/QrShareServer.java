/*
 * Backs a share screen for one peer: the static resolveLink picks the URL, caption and flags, and
 * an instance built from that Link drives a QrShareView. start paints any local or cached theme at
 * once and asks for full info, whose userInfoDidLoad or chatInfoDidLoad notification then delivers
 * the server theme. For the user's own link, start also registers for privacy updates and begins a
 * one-second tick loop on the UI thread. That loop rotates temporary no-paid-messages tokens and
 * refreshes an expired contact token, while onFeeMode and onResetCode request tokens through one
 * cancellable request slot. Theme picks are shown and cached at once, kept in a static per-account
 * map, and sent after a debounce by saveTheme.
 */
package org.telegram.ui.QrShare;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.LongSparseArray;

import java.util.ArrayList;
import java.util.Arrays;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.SerializedData;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stars;

// Server side of the QR share screen: exports no-paid-messages tokens, keeps the contact token fresh,
// and loads/saves the share theme of the shown peer.
final class QrShareServer implements NotificationCenter.NotificationCenterDelegate {

	/**
	 * Seconds, compared with server time in isTemporaryCodeDue; a code expiring at 1000 becomes
	 * due once server time reaches 995.
	 */
	private static final int TEMPORARY_CODE_MARGIN = 5;        // rotate when this close to expiry
	/**
	 * Milliseconds of elapsedRealtime; a displayed code is replaced after 30 s even if its server
	 * expiry is further off.
	 */
	private static final long TEMPORARY_CODE_ROTATION = 30_000;
	/**
	 * Minimum milliseconds between contact token requests made by tick, counted from
	 * contactTokenRequestTime.
	 */
	private static final long CONTACT_TOKEN_RETRY = 5_000;
	private static final long THEME_SAVE_DELAY = 700;    // debounce before sending the theme
	private static final long LOCAL_THEME_HOLD = 10_000; // hold a locally picked theme over a stale server reply

	// locally picked themes per account, keyed by peer id; static so they outlive this object
	private static final LongSparseArray<LocalTheme>[] localThemes = new LongSparseArray[4];
	// permanent-token mode is stored globally, not per chat
	private static final String PREF_NO_PAID_PERMANENT = "qrNoPaidPermanent";
	/**
	 * Last permanent token and its URL, rewritten on each permanent reply and read back by
	 * getCachedPermanentToken so a link can show before a request completes.
	 */
	private static final String PREF_NO_PAID_TOKEN = "qrNoPaidToken";
	private static final String PREF_NO_PAID_URL = "qrNoPaidUrl";

	private final int account;
	private final QrShareView view;
	/**
	 * Fixed for this object's life; peerId is positive for users and negative for chats, matching
	 * the -fromDialogId in resolveLink and the -link.peerId lookups.
	 */
	private final Link link;

	// 0 = off, 1 = temporary code, 2 = permanent link
	private int mode = 0;
	/**
	 * Token on screen; a failed request leaves it in place, so a token of the right kind can stay
	 * visible.
	 */
	private TLRPC.TL_exportedNoPaidMessagesToken token;
	private long tokenTime;              // elapsedRealtime of the token we're displaying
	/**
	 * Id of the one in-flight export request, 0 when none; a reply whose id no longer matches is
	 * ignored, so a newer request supersedes an older one.
	 */
	private int tokenRequestId;
	private TLRPC.TL_exportedContactToken contactToken;
	/**
	 * Set when a contact token request starts and reset to 0 on success; tick spaces retries by
	 * CONTACT_TOKEN_RETRY from it.
	 */
	private long contactTokenRequestTime;

	/**
	 * Set the first time a positive fee is seen, so the stored permanent mode is restored at most
	 * once per object.
	 */
	private boolean freeModeRestored;
	/**
	 * Set by release; tick and the asynchronous callbacks check it so the view is not updated
	 * afterwards.
	 */
	private boolean release;

	/**
	 * Id of the latest setShareTheme request; a newer save cancels the older one.
	 */
	private int themeRequestId;
	// theme currently shown
	private TLRPC.ShareTheme loadedTheme;
	// theme waiting to be sent by saveTheme
	private TLRPC.ShareTheme pendingTheme;
	/**
	 * After a pick, server replies and palette changes no longer overwrite the shown theme.
	 */
	private boolean themeChangedByUser;
	/**
	 * Set when a backdrop pick could not be sent because Backdrops.IDS was null; onPaletteChanged
	 * then reruns onThemeChanged.
	 */
	private boolean backdropWaitsForIds;

	/**
	 * Held as fields so cancelRunOnUIThread matches the same Runnable instances that were posted.
	 */
	private final Runnable tick = this::tick;
	private final Runnable saveTheme = this::saveTheme;

	QrShareServer(int account, QrShareView view, Link link) {
		this.account = account;
		this.view = view;
		this.link = link;
	}

	/**
	 * Chooses what the code encodes. dialogId 0 with a fromDialogId means a chat: a public
	 * username gives host plus username, otherwise only the host and the title. For a user a
	 * public username wins, and another user without one gets only the host. The own account uses
	 * the phone number when isPhonePublic allows, else the cached contact token URL, which is null
	 * until a token is cached.
	 */
	static Link resolveLink(int account, long dialogId, long fromDialogId) {
		MessagesController controller = MessagesController.getInstance(account);
		String hostname = "https://" + controller.linkPrefix + "/";
		if (dialogId == 0 && fromDialogId != 0) {
			TLRPC.Chat fromChat = controller.getChat(fromDialogId);
			String fromChatUsername = ChatObject.getPublicUsername(fromChat);
			if (fromChatUsername != null) {
				return new Link(hostname + fromChatUsername, fromChatUsername, true, false, false, -fromDialogId, ChatObject.canChangeChatInfo(fromChat));
			}
			return new Link(hostname, fromChat != null ? fromChat.title : "", false, false, false, -fromDialogId, false);
		}
		boolean self = (dialogId == UserConfig.getInstance(account).getClientUserId());
		TLRPC.User user = controller.getUser(dialogId);
		String username = (user != null ? UserObject.getPublicUsername(user) : null);
		if (username != null) {
			return new Link(hostname + username, username, true, false, self, dialogId, self);
		}
		if (!self) {
			return new Link(hostname, user != null ? UserObject.getUserName(user) : "", false, false, false, dialogId, false);
		}
		// link by phone number when it's public, otherwise by contact token
		if (user != null && user.phone != null && isPhonePublic(account)) {
			// Example: a stored phone of 123 becomes +123, while one already starting with + is
			// kept as is.
			String number = user.phone.startsWith("+") ? user.phone : "+" + user.phone;
			return new Link(hostname + number, number, false, false, true, dialogId, true);
		}
		TLRPC.TL_exportedContactToken cached = controller.getCachedContactToken();
		// contactToken true makes start fetch a token when this cached one is missing.
		return new Link(cached != null ? cached.url : null, user != null ? UserObject.getUserName(user) : "", false, true, true, dialogId, true);
	}

	/**
	 * Runs once after construction on the UI thread. The instant theme comes from a local pick
	 * first, then from full info already in memory. Only the own account observes privacy updates,
	 * uses the contact token, computes the fee and starts tick; other peers get fee 0 and only a
	 * theme load.
	 */
	void start() {
		view.setTimerOnly(link.contactToken);
		view.setTemporaryLink(link.contactToken);
		LocalTheme picked = localThemes(account).get(link.peerId);
		TLRPC.ShareTheme instant = picked != null ? picked.theme : memoryFullTheme();
		if (instant != null) {
			view.setInstantTheme(true);
			applyTheme(instant);
			view.setInstantTheme(false);
		}
		view.setThemeEditable(link.themeEditable);
		if (link.themeEditable) {
			view.setGiftsOwner(link.peerId);
		}
		if (!link.self) {
			view.setFeeStars(0);
			loadTheme();
			return;
		}
		// Weak observer; release also removes it explicitly.
		NotificationCenter.getInstance(account).addWeakObserver(this, NotificationCenter.privacyRulesUpdated);
		if (link.contactToken) {
			contactToken = MessagesController.getInstance(account).getCachedContactToken();
			if (contactToken == null) {
				requestContactToken();
			} else {
				view.setLinkExpires(contactToken.expires);
			}
		}
		// updateFee may restore permanent mode from preferences, so it runs before the first tick
		// checks the mode.
		updateFee();
		loadTheme();
		// tick reposts itself every second until release.
		tick();
	}

	/**
	 * release is set first so in-flight callbacks return early; the debounced save is then
	 * cancelled and run at once, so a pick made just before closing is still sent. The theme
	 * request is left running, so its reply can still mark the local pick as saved.
	 */
	void release() {
		release = true;
		NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.privacyRulesUpdated);
		NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.userInfoDidLoad);
		NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.chatInfoDidLoad);
		AndroidUtilities.cancelRunOnUIThread(tick);
		AndroidUtilities.cancelRunOnUIThread(saveTheme);
		saveTheme();
		if (tokenRequestId != 0) {
			ConnectionsManager.getInstance(account).cancelRequest(tokenRequestId, true);
			tokenRequestId = 0;
		}

	}

	// privacy rule updates drive the fee strip; full info of the shown peer carries its share theme
	@Override
	public void didReceivedNotification(int id, int account, Object... args) {
		if (id == NotificationCenter.privacyRulesUpdated) {
			updateFee();
		} else if (id == NotificationCenter.userInfoDidLoad) {
			// For userInfoDidLoad, args[0] is the user id and args[1] its UserFull.
			if ((Long) args[0] == link.peerId) {
				onFullTheme(((TLRPC.UserFull) args[1]).share_theme);
			}
		} else if (id == NotificationCenter.chatInfoDidLoad) {
			TLRPC.ChatFull full = (TLRPC.ChatFull) args[0];
			// ChatFull ids are positive chat ids, hence the negation against peerId.
			if (full != null && -full.id == link.peerId) {
				onFullTheme(full.share_theme);
			}
		}
	}

	private SharedPreferences getPrefs() {
		return MessagesController.getMainSettings(account);
	}

	/**
	 * With a fee of 0 nothing is restored and freeModeRestored stays false, so a later call after
	 * the global settings load can still restore permanent mode.
	 */
	private void updateFee() {
		long fee = getFeeStars();
		view.setFeeStars(fee);
		if (fee > 0 && !freeModeRestored) {
			freeModeRestored = true;
			// Contact-token links never restore permanent mode, and a mode the user already chose
			// is not overridden.
			if (!link.contactToken && mode == 0 && getPrefs().getBoolean(PREF_NO_PAID_PERMANENT, false)) {
				mode = 2;
				view.restoreFreeMode(false);
				// The cached token shows at once; requestToken(false, false) then fetches the
				// current permanent token without revoking.
				token = getCachedPermanentToken();
				if (token != null) {
					view.setFreeLink(getFreeLink(token));
				}
				requestToken(false, false);
			}
		}
	}

	private long getFeeStars() {
		return getPaidMessagesStars();
	}

	// the current noncontact_peers_paid_stars, or 0 until the global privacy settings load
	private long getPaidMessagesStars() {
		TLRPC.GlobalPrivacySettings settings = ContactsController.getInstance(account).getGlobalPrivacySettings();
		if (settings == null) {
			ContactsController.getInstance(account).loadGlobalPrivacySetting();
			return 0;
		}
		return settings.noncontact_peers_paid_stars;
	}

	private void tick() {
		// Cancels any posted copy first, so the direct call from start does not leave two chains
		// running.
		AndroidUtilities.cancelRunOnUIThread(tick);
		if (release) return;
		if (mode == 1 && isTemporaryCodeDue()) {
			requestToken(false, true);
		}
		// Contact token expiry is in unix seconds and is compared with the device clock; after a
		// success contactTokenRequestTime is 0, so only expiry gates the next request.
		if (link.contactToken && (contactToken == null || System.currentTimeMillis() / 1000 >= contactToken.expires) && SystemClock.elapsedRealtime() - contactTokenRequestTime >= CONTACT_TOKEN_RETRY) {
			requestContactToken();
		}
		AndroidUtilities.runOnUIThread(tick, 1000);
	}

	private void requestContactToken() {
		// Stamped before sending; a null result leaves the stamp, so the retry waits out the full
		// CONTACT_TOKEN_RETRY.
		contactTokenRequestTime = SystemClock.elapsedRealtime();
		MessagesController.getInstance(account).requestContactToken(t -> {
			if (release || t == null) return;
			contactToken = t;
			contactTokenRequestTime = 0;
			view.setLinks(t.url, link.caption, false);
			view.setLinkExpires(t.expires);
		});
	}

	void onFeeMode(int picked) {
		if (mode == picked) return;
		// Contact-token links cannot hold a permanent link, so 2 becomes 1. Example: on such a
		// link, picking 2 sets mode 1, stores false and requests a temporary token.
		mode = link.contactToken && picked == 2 ? 1 : picked;
		getPrefs().edit().putBoolean(PREF_NO_PAID_PERMANENT, mode == 2).apply();
		// Turning free mode off only cancels the pending request; token keeps its last value.
		if (mode == 0) {
			if (tokenRequestId != 0) {
				ConnectionsManager.getInstance(account).cancelRequest(tokenRequestId, true);
				tokenRequestId = 0;
			}
			return;
		}
		if (mode == 2) {
			TLRPC.TL_exportedNoPaidMessagesToken fromCache = getCachedPermanentToken();
			if (fromCache != null) {
				token = fromCache;
				view.setFreeLink(getFreeLink(fromCache));
			}
		}
		requestToken(false, mode == 1);
	}

	void onResetCode() { // generate a fresh link for the current mode
		// In mode 0 the request goes out as permanent, but requestToken drops its reply by the
		// mode check.
		requestToken(true, mode == 1);
	}

	// true when the temporary code is absent, older than the rotation period, or within the margin of
	// its expiry (expires is server unix time, so the server clock is used)
	private boolean isTemporaryCodeDue() {
		if (tokenRequestId != 0) return false; // already trying to replace it
		if (token == null) return true;
		// tokenTime is set only by a successful reply, so a token shown for 30 s or more is due
		// whatever its kind.
		if (SystemClock.elapsedRealtime() - tokenTime >= TEMPORARY_CODE_ROTATION) return true;
		if (isTemporary(token)) {
			// Example: expires 2000 with a margin of 5 makes the code due from server time 1995.
			int now = ConnectionsManager.getInstance(account).getCurrentTime();
			return now >= token.expires - TEMPORARY_CODE_MARGIN;
		}
		return false;
	}

	private static boolean isTemporary(TLRPC.TL_exportedNoPaidMessagesToken token) {
		// Permanent tokens carry expires 0, and tokens rebuilt from preferences keep 0 too, so
		// they count as permanent.
		return token != null && token.expires != 0;
	}

	// Single entry for permanent/temporary × revoke/keep.
	private void requestToken(boolean revoke, boolean temporary) {
		if (tokenRequestId != 0) {
			// The cancelled request's callback would also be ignored, since tokenRequestId changes
			// below.
			ConnectionsManager.getInstance(account).cancelRequest(tokenRequestId, true);
		}
		TLRPC.TL_contacts_exportNoPaidMessagesToken req = new TLRPC.TL_contacts_exportNoPaidMessagesToken();
		req.revoke = revoke;
		req.temporary = temporary;
		// The array lets the callback compare against its own id, which is known only after
		// sendRequestTyped returns.
		final int[] requestId = new int[1];
		requestId[0] = tokenRequestId = ConnectionsManager.getInstance(account).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, err) -> {
			if (tokenRequestId != requestId[0] || release) return;
			tokenRequestId = 0;
			if (res == null) {
				String error = err != null ? err.text : null;
				FileLog.e("QrShare: exportNoPaidMessagesToken " + error);
				// no token of the requested kind to keep showing: turn free mode off
				if (token == null || isTemporary(token) != temporary) {
					mode = 0;
					getPrefs().edit().putBoolean(PREF_NO_PAID_PERMANENT, false).apply();
					view.cancelFree(error);
				} else if (error != null) {
					view.showError(error);
				}
				return;
			}
			// A reply is used only if the mode still matches the kind requested, so a permanent
			// reply arriving after a switch to mode 1 is dropped; only permanent tokens are
			// persisted.
			if (mode != 0 && temporary == (mode == 1)) {
				if (!isTemporary(res)) {
					getPrefs().edit().putString(PREF_NO_PAID_TOKEN, res.token).putString(PREF_NO_PAID_URL, res.url).apply();
				}
				token = res;
				tokenTime = SystemClock.elapsedRealtime();
				view.setFreeLink(getFreeLink(res));
			}
		});
	}

	private TLRPC.TL_exportedNoPaidMessagesToken getCachedPermanentToken() {
		String token = getPrefs().getString(PREF_NO_PAID_TOKEN, null);
		if (TextUtils.isEmpty(token)) {
			return null;
		}
		TLRPC.TL_exportedNoPaidMessagesToken cached = new TLRPC.TL_exportedNoPaidMessagesToken();
		cached.token = token;
		// url may be null here, in which case getFreeLink builds the link from link.url.
		cached.url = getPrefs().getString(PREF_NO_PAID_URL, null);
		return cached;
	}

	private String getFreeLink(TLRPC.TL_exportedNoPaidMessagesToken token) {
		// Example: link url host/name, token abc and no server url give host/name?free=abc; a
		// contact-token link without a server url gives null.
		if (TextUtils.isEmpty(token.url) && link.url != null && !link.contactToken) {
			return link.url + "?free=" + token.token;
		}
		return TextUtils.isEmpty(token.url) ? null : token.url;
	}

	// Loads full info; the theme arrives via userInfoDidLoad / chatInfoDidLoad.
	private void loadTheme() {
		MessagesController controller = MessagesController.getInstance(account);
		// Positive peerId is a user, negative a chat; if it is not known locally, no observer is
		// added and no server theme arrives.
		if (link.peerId > 0) {
			TLRPC.User user = controller.getUser(link.peerId);
			if (user != null) {
				NotificationCenter.getInstance(account).addWeakObserver(this, NotificationCenter.userInfoDidLoad);
				controller.loadUserInfo(user, true, 0);
			}
		} else {
			TLRPC.Chat chat = controller.getChat(-link.peerId);
			if (chat != null) {
				NotificationCenter.getInstance(account).addWeakObserver(this, NotificationCenter.chatInfoDidLoad);
				MessagesStorage.getInstance(account).loadChatInfo(chat.id, ChatObject.isChannel(chat), null, true, false);
			}
		}
	}

	/**
	 * A pick that matches the server clears the local entry; one acknowledged at least
	 * LOCAL_THEME_HOLD ago is dropped for the server theme; otherwise, including any
	 * unacknowledged pick, the pick is written back into full info and the reply ignored. Example:
	 * acked 3 s ago while the server still reports the old theme, the pick stays; 12 s after the
	 * ack, the server wins.
	 */
	private void onFullTheme(TLRPC.ShareTheme full) {
		if (release) return;
		// A null server theme becomes a default object, so comparisons see a concrete theme.
		TLRPC.ShareTheme theme = themeOf(full);
		LocalTheme picked = localThemes(account).get(link.peerId);
		if (picked != null) { // while the pick is unsaved or was saved only recently, trust it
			if (same(theme, picked.theme)) {
				localThemes(account).remove(link.peerId);
			} else if (picked.savedAt != 0 && SystemClock.elapsedRealtime() - picked.savedAt >= LOCAL_THEME_HOLD) {
				localThemes(account).remove(link.peerId);
			} else {
				putFullTheme(picked.theme);
				return;
			}
		}
		// After a pick in this session, server themes are not applied even once the local entry is
		// gone.
		if (themeChangedByUser) return;
		if (loadedTheme == null) { // nothing shown yet: apply without animation
			view.setInstantTheme(true);
			applyTheme(theme);
			view.setInstantTheme(false);
		} else if (!same(theme, loadedTheme)) { // apply only if it differs from what's shown
			applyTheme(theme);
		}
	}

	// theme from full info already in memory, if any
	private TLRPC.ShareTheme memoryFullTheme() {
		MessagesController controller = MessagesController.getInstance(account);
		if (link.peerId > 0) {
			TLRPC.UserFull userFull = controller.getUserFull(link.peerId);
			// Gives a default theme when full info exists without one, and null only when full
			// info is absent.
			return userFull != null ? themeOf(userFull.share_theme) : null;
		} else {
			TLRPC.ChatFull chatFull = controller.getChatFull(-link.peerId);
			return chatFull != null ? themeOf(chatFull.share_theme) : null;
		}
	}

	private void putFullTheme(TLRPC.ShareTheme theme) { // store the theme in the cached full info
		MessagesController controller = MessagesController.getInstance(account);
		if (link.peerId > 0) {
			TLRPC.UserFull userFull = controller.getUserFull(link.peerId);
			if (userFull != null) {
				userFull.share_theme = theme;
				MessagesStorage.getInstance(account).updateUserInfo(userFull, false);
			}
		} else {
			TLRPC.ChatFull chatFull = controller.getChatFull(-link.peerId);
			if (chatFull != null) {
				chatFull.share_theme = theme;
				MessagesStorage.getInstance(account).updateChatInfo(chatFull, false);
			}
		}
	}

	private static TLRPC.ShareTheme themeOf(TLRPC.ShareTheme full) {
		return full != null ? full : new TLRPC.TL_shareThemeDefault();
	}

	private static boolean same(TLObject a, TLObject b) { // same reference when either is null, otherwise same bytes
		if (a == null || b == null) return a == b;
		byte[] serialA = toBytes(a), serialB = toBytes(b);
		// A serialization failure gives null and counts as different, so the theme is reapplied
		// rather than skipped.
		return serialA != null && Arrays.equals(serialA, serialB);
	}

	private static byte[] toBytes(TLObject tl) {
		try {
			SerializedData data = new SerializedData(tl.getObjectSize());
			tl.serializeToStream(data);
			byte[] bytes = data.toByteArray();
			data.cleanup();
			return bytes;
		} catch (Exception e) {
			FileLog.e(e);
			return null;
		}
	}

	/**
	 * Lazily creates the map for the account, which indexes the 4-slot static array; an index
	 * outside 0..3 throws ArrayIndexOutOfBoundsException.
	 */
	private static LongSparseArray<LocalTheme> localThemes(int account) {
		if (localThemes[account] == null) {
			localThemes[account] = new LongSparseArray<>();
		}
		return localThemes[account];
	}

	private TLRPC.InputPeer getInputPeer() {
		if (link.self) {
			return new TLRPC.TL_inputPeerSelf();
		}
		TLRPC.InputPeer input = MessagesController.getInstance(account).getInputPeer(link.peerId);
		// An empty input peer becomes null, which makes saveTheme and getInputGift give up.
		return input instanceof TLRPC.TL_inputPeerEmpty ? null : input;
	}

	void onPaletteChanged() {
		if (release) return;
		// A retry waiting for backdrop ids runs even after a user pick, because onThemeChanged is
		// the path that sends it.
		if (backdropWaitsForIds) { // backdrop ids may be available now; retry the user's pick
			onThemeChanged();
			return;
		}
		if (themeChangedByUser) return;
		// Otherwise only a non-user backdrop theme with flag 1 is passed to applyTheme again.
		if (loadedTheme instanceof TLRPC.TL_shareThemeEmojiBackdrop && (((TLRPC.TL_shareThemeEmojiBackdrop) loadedTheme).flags & 1) != 0) {
			applyTheme(loadedTheme);
		}
	}

	private void applyTheme(TLRPC.ShareTheme theme) {
		loadedTheme = theme;
		// A gift theme applies only when its stargift is unique; a non-unique gift falls to the
		// default branch.
		if (theme instanceof TLRPC.TL_shareThemeGift && ((TLRPC.TL_shareThemeGift) theme).stargift instanceof TL_stars.TL_starGiftUnique) {
			view.applyThemeGift((TL_stars.TL_starGiftUnique) ((TLRPC.TL_shareThemeGift) theme).stargift);
		} else if (theme instanceof TLRPC.TL_shareThemeEmojiBackdrop) {
			TLRPC.TL_shareThemeEmojiBackdrop b = (TLRPC.TL_shareThemeEmojiBackdrop) theme;
			// Flag 1 marks backdrop_id as set and flag 2 the emoji list; emojis is passed as null
			// without flag 2.
			view.applyThemeEmojiBackdrop((b.flags & 1) != 0, b.backdrop_id, (b.flags & 2) != 0 ? b.emojis : null);
		} else {
			view.applyThemeDefault();
		}
	}

	/**
	 * Builds two forms of the pick: sent is the input form for the server, shown is what is
	 * displayed and cached. For a gift they differ; for backdrop or default they are the same
	 * object. The shown form goes into the local map and full info at once, while the send is
	 * debounced.
	 */
	void onThemeChanged() {
		// Set before the editable check, so server themes stop overwriting the display even when
		// the view is read-only.
		themeChangedByUser = true;
		backdropWaitsForIds = false;
		if (!link.themeEditable) return;
		TLRPC.ShareTheme sent;
		TLRPC.ShareTheme picked = null;
		TL_stars.TL_starGiftUnique gift = view.getThemeGift();
		ArrayList<TLRPC.Reaction> emojis = view.getPickedEmoji();
		if (gift != null) {
			TL_stars.InputSavedStarGift input = getInputGift(gift);
			if (input == null) { // no identity to address the gift by
				cancelThemeSave();
				return;
			}
			TLRPC.TL_inputShareThemeGift inputTheme = new TLRPC.TL_inputShareThemeGift();
			inputTheme.stargift = input;
			sent = inputTheme;
			TLRPC.TL_shareThemeGift shown = new TLRPC.TL_shareThemeGift();
			shown.stargift = gift;
			picked = shown;
		} else {
			int backdropId = view.getThemeBackdropIndex();
			// Index -1 or the view's default backdrop counts as no backdrop. Example: no backdrop
			// and no emoji give the default theme; backdrop index 2 with two emoji give flags 3,
			// backdrop_id IDS[2] and both emoji.
			boolean hasBackdrop = backdropId >= 0 && !view.isDefaultBackdrop(backdropId);
			if (hasBackdrop && Backdrops.IDS == null) { // backdrop ids not loaded yet, nothing to send
				cancelThemeSave();
				backdropWaitsForIds = true; // onPaletteChanged retries
				return;
			}
			if (!hasBackdrop && emojis.isEmpty()) {
				sent = new TLRPC.TL_shareThemeDefault();
			} else {
				TLRPC.TL_shareThemeEmojiBackdrop pick = new TLRPC.TL_shareThemeEmojiBackdrop();
				if (hasBackdrop) {
					pick.flags |= 1;
					pick.backdrop_id = Backdrops.IDS[backdropId];
				}
				if (!emojis.isEmpty()) {
					pick.flags |= 2;
					pick.emojis = emojis;
				}
				sent = pick;
			}
		}
		TLRPC.ShareTheme shown = picked != null ? picked : sent;
		loadedTheme = shown;
		LocalTheme local = new LocalTheme();
		local.theme = shown;
		localThemes(account).put(link.peerId, local);
		putFullTheme(shown);
		pendingTheme = sent; // sent to the server after THEME_SAVE_DELAY
		// Restarts the debounce, so picks within 700 ms of each other collapse into one request
		// carrying the last pick.
		AndroidUtilities.cancelRunOnUIThread(saveTheme);
		AndroidUtilities.runOnUIThread(saveTheme, THEME_SAVE_DELAY);
	}

	private TL_stars.InputSavedStarGift getInputGift(TL_stars.TL_starGiftUnique gift) {
		// Own gifts are addressed by slug; others need both the saved id from the view and a
		// resolvable peer.
		if (link.self) {
			if (TextUtils.isEmpty(gift.slug)) return null;
			TL_stars.TL_inputSavedStarGiftSlug slug = new TL_stars.TL_inputSavedStarGiftSlug();
			slug.slug = gift.slug;
			return slug;
		}
		long savedId = view.getThemeGiftSavedId();
		TLRPC.InputPeer input = getInputPeer();
		if (savedId == 0 || input == null) return null; // needs both the saved gift id and a peer
		TL_stars.TL_inputSavedStarGiftChat gift2 = new TL_stars.TL_inputSavedStarGiftChat();
		gift2.peer = input;
		gift2.saved_id = savedId;
		return gift2;
	}

	private void cancelThemeSave() {
		pendingTheme = null;
		AndroidUtilities.cancelRunOnUIThread(saveTheme);
		// dropping the send must drop the local copy too, or the next full theme is silently replaced by the unsaved pick
		LocalTheme local = localThemes(account).get(link.peerId);
		// An acknowledged pick is kept, since its savedAt is already set.
		if (local != null && local.savedAt == 0) {
			localThemes(account).remove(link.peerId);
		}
	}

	private void saveTheme() {
		// Runs from the debounce or from release. pendingTheme is consumed before the peer check,
		// so with no peer the save is dropped, not retried.
		if (pendingTheme == null) return;
		TLRPC.TL_messages_setShareTheme req = new TLRPC.TL_messages_setShareTheme();
		req.peer = getInputPeer();
		req.theme = pendingTheme;
		pendingTheme = null;
		if (req.peer == null) return; // no peer to address the request to
		if (themeRequestId != 0) {
			ConnectionsManager.getInstance(account).cancelRequest(themeRequestId, true);
		}
		final int[] requestId = new int[1];
		// The local pick as of sending; the callback changes the map only if it still holds this
		// same object, so a newer pick made meanwhile is left alone.
		LocalTheme captured = localThemes(account).get(link.peerId);
		// Locals used by the callback, which still updates the static map after release.
		int account = this.account;
		long dialogId = link.peerId;
		requestId[0] = themeRequestId = ConnectionsManager.getInstance(account).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, err) -> {
			// Clears the slot only if no newer request has taken it.
			if (themeRequestId == requestId[0]) themeRequestId = 0;
			if (captured != null && localThemes(account).get(dialogId) == captured) {
				// Success starts the LOCAL_THEME_HOLD window used by onFullTheme; failure drops
				// the pick so the server theme shows next.
				if (err == null) captured.savedAt = SystemClock.elapsedRealtime();
				else localThemes(account).remove(dialogId);
			}
			if (err != null) {
				FileLog.e("QrShare: setShareTheme " + err.text);
				if (!release) view.showError(err.text);
			}
		});
	}

	// true when privacy rule 6 shows the number to everyone or contacts; when it hides it,
	// true only if rule 7 is unset or allows everyone
	private static boolean isPhonePublic(int account) {
		ArrayList<TLRPC.PrivacyRule> rules = ContactsController.getInstance(account).getPrivacyRules(6);
		// Rules not loaded yet count as not public, so the own link falls back to the contact
		// token.
		if (rules == null) return false;
		int value = 2; // 0 all 1 contacts 2 nobody
		// The first allow-all, disallow-all or allow-contacts rule decides; other rule types are
		// skipped, and finding none leaves 2.
		for (TLRPC.PrivacyRule rule : rules) {
			if (rule instanceof TLRPC.TL_privacyValueAllowAll) {
				value = 0;
				break;
			} else if (rule instanceof TLRPC.TL_privacyValueDisallowAll) {
				value = 2;
				break;
			} else if (rule instanceof TLRPC.TL_privacyValueAllowContacts) {
				value = 1;
				break;
			}
		}
		// Example: rule 6 holding only disallow-all with an empty rule 7 list gives true; rule 7
		// starting with allow-contacts gives false.
		if (value == 2) {
			ArrayList<TLRPC.PrivacyRule> linkRules = ContactsController.getInstance(account).getPrivacyRules(7);
			if (linkRules == null || linkRules.isEmpty()) return true;
			for (TLRPC.PrivacyRule rule : linkRules) {
				if (rule instanceof TLRPC.TL_privacyValueAllowAll) return true;
				if (rule instanceof TLRPC.TL_privacyValueDisallowAll || rule instanceof TLRPC.TL_privacyValueAllowContacts) return false;
			}
		}
		return value == 0 || value == 1;
	}

	/**
	 * Value built by resolveLink; url is null for a contact-token link with no cached token, and
	 * captionIsUsername marks a caption taken from a public username.
	 */
	static final class Link {
		 final long peerId;
		 final String caption, url;
		 final boolean captionIsUsername, contactToken, self, themeEditable;

		Link(String url, String caption, boolean username, boolean contactToken, boolean self, long peerId, boolean themeEditable) {
			this.url = url;
			this.caption = caption;
			captionIsUsername = username;
			this.contactToken = contactToken;
			this.self = self;
			this.peerId = peerId;
			this.themeEditable = themeEditable;
		}
	}

	/**
	 * Entry of the static map; saveTheme's callback sets savedAt on the same instance it captured.
	 */
	private static final class LocalTheme {
		 TLRPC.ShareTheme theme;
		 long savedAt; // elapsedRealtime of the server ack; 0 = not acked yet
	}
}
