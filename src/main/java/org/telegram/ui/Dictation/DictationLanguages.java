/*
 * Builds ordered lists of language tags for dictation and transcription, one entry per primary
 * language, each with a region where one can be found. request() fetches per-peer tags from the
 * server once and caches them in canonical form on the UI thread. collect() and collectForFile()
 * return copies of that cache, and collect() falls back to the current and enabled subtypes of the
 * default keyboard. Every tag passes through add(), which keeps the first entry per language and
 * fills a missing region from ICU likely subtags. sameLanguage() and match() compare codes by
 * language, so server, keyboard and caller forms line up.
 */
package org.telegram.ui.Dictation;

import android.content.Context;
import android.icu.util.ULocale;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.Vector;

/**
 * Resolves the languages offered for dictation and transcription: server-provided languages for the
 * peer when known, otherwise the user's enabled keyboard languages.
 */
public final class DictationLanguages {

	/** Server-provided transcription languages (language tags) per peer. */
	private static final HashMap<Long, ArrayList<String>> serverLanguages = new HashMap<>();
	/** Peers for which {@code messages.getTranscriptionLangs} has been issued in this session. */
	private static final HashSet<String> requested = new HashSet<>();

	private DictationLanguages() {}

	/**
	 * Fetches the supported transcription languages for the peer (once per session unless it fails):
	 * asynchronous, fire-and-forget. Read them later via {@link #collectForFile(long)} or
	 * {@link #collect(Context, int, long)}.
	 */
	public static void request(int account, long peerId) {
		// The key joins account and peer, e.g. 0_12345; Set.add returns false for a repeat, so
		// each pair is sent once, and peer 0 is never sent.
		if (peerId == 0 || !requested.add(account + "_" + peerId)) return;
		final TLRPC.TL_messages_getTranscriptionLangs req = new TLRPC.TL_messages_getTranscriptionLangs();
		req.peer = MessagesController.getInstance(account).getInputPeer(peerId);
		// The callback moves to the UI thread, so serverLanguages and requested are only changed
		// there.
		ConnectionsManager.getInstance(account).sendRequest(req, (res, err) -> AndroidUtilities.runOnUIThread(() -> {
			if (res instanceof Vector.Strings) {
				// Canonicalize through Locale so the list uses the same tag form as the keyboard languages.
				final LinkedHashMap<String, String> out = new LinkedHashMap<>();
				final Vector.Strings vector = (Vector.Strings) res;
				for (String tag : vector.values) {
					// Underscores become hyphens first, so pt_BR parses as language pt with region
					// BR.
					add(out, Locale.forLanguageTag(tag.replace('_', '-')));
				}
				serverLanguages.put(peerId, new ArrayList<>(out.values()));
				Log.d("Dictation", "server languages for " + peerId + ": " + vector.values + " → " + out.values());
			} else {
				// A failure or an unexpected result type removes the key, so a later request()
				// retries.
				requested.remove(account + "_" + peerId);
				Log.d("Dictation", "server languages for " + peerId + " failed: " + (err != null ? err.text : null));
			}
		}));
	}

	/**
	 * Supported languages for the audio-file detail menu (empty when nothing was received).
	 */
	public static ArrayList<String> collectForFile(long peerId) {
		final ArrayList<String> server = serverLanguages.get(peerId);
		// A copy is returned so caller changes never reach the cache; an unknown peer gives an
		// empty list.
		return server != null ? new ArrayList<>(server) : new ArrayList<>();
	}

	/**
	 * Supported languages for dictation: server languages if any, otherwise keyboard languages.
	 */
	public static ArrayList<String> collect(Context context, int account, long peerId) {
		final ArrayList<String> server = serverLanguages.get(peerId);
		// An empty server list counts as none and falls through to the keyboard languages.
		if (server != null && !server.isEmpty()) {
			return new ArrayList<>(server);
		}
		final LinkedHashMap<String, String> out = new LinkedHashMap<>();
		addKeyboard(out, context);
		return new ArrayList<>(out.values());
	}

	/** User enabled keyboard languages, in order. */
	public static ArrayList<String> keyboard(Context context) {
		final LinkedHashMap<String, String> out = new LinkedHashMap<>();
		addKeyboard(out, context);
		return new ArrayList<>(out.values());
	}

	private static void addKeyboard(LinkedHashMap<String, String> out, Context context) {
		try {
			final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm == null) return;
			// The current subtype goes first so it leads the result; the default IME's enabled
			// subtypes follow, and add() drops repeats.
			add(out, subtypeLocale(imm.getCurrentInputMethodSubtype()));
			final String defaultIme = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
			for (InputMethodInfo info : imm.getEnabledInputMethodList()) {
				// Only the default input method's subtypes are read; other enabled IMEs are
				// skipped.
				if (!TextUtils.equals(info.getId(), defaultIme)) continue;
				for (InputMethodSubtype subtype : imm.getEnabledInputMethodSubtypeList(info, true)) {
					add(out, subtypeLocale(subtype));
				}
			}
		} catch (Exception e) {
			// Any failure is logged, and the entries added before it stay in the result.
			FileLog.e(e);
		}
	}

	private static Locale subtypeLocale(InputMethodSubtype subtype) {
		// Non-keyboard subtypes are skipped. The language tag is preferred; the locale string,
		// e.g. en_US, becomes en-US as a fallback.
		if (subtype == null || !"keyboard".equals(subtype.getMode())) return null;
		String tag = subtype.getLanguageTag();
		if (TextUtils.isEmpty(tag)) {
			final String locale = subtype.getLocale();
			tag = locale == null ? null : locale.replace('_', '-');
		}
		return TextUtils.isEmpty(tag) ? null : Locale.forLanguageTag(tag);
	}

	private static void add(LinkedHashMap<String, String> out, Locale locale) {
		if (locale == null) return;
		final String primary = locale.getLanguage();
		// Empty and und languages are dropped, and the first entry per language wins, so en-GB
		// after en-US is ignored.
		if (TextUtils.isEmpty(primary) || "und".equals(primary) || out.containsKey(primary)) return;
		// Fill in a missing region from ICU's likely subtags.
		String country = locale.getCountry();
		if (TextUtils.isEmpty(country)) {
			// A bare de gets the likely region DE and becomes de-DE; with no region found, the tag
			// is just the language.
			country = ULocale.addLikelySubtags(new ULocale(primary)).getCountry();
		}
		out.put(primary, new Locale(primary, country == null ? "" : country).toLanguageTag());
	}

	/** True if the two language codes refer to the same language (compared via Locale). */
	public static boolean sameLanguage(String a, String b) {
		if (a == null || b == null) return false;
		// Only the language part is compared, so en-US and en_GB match; a null on either side
		// never matches.
		return Locale.forLanguageTag(a.replace('_', '-')).getLanguage()
			.equals(Locale.forLanguageTag(b.replace('_', '-')).getLanguage());
	}

	/**
	 * Returns the entry of {@code collection} matching {@code language}: first by exact code match
	 * (ignoring case), then by language.
	 */
	public static String match(Collection<String> collection, String language) {
		if (collection == null || language == null) return null;
		// The exact pass covers the whole collection first, so an exact en-GB beats an earlier
		// en-US; otherwise the first entry with the same language wins.
		for (String key : collection) {
			if (key.equalsIgnoreCase(language)) return key;
		}
		for (String key : collection) {
			if (sameLanguage(key, language)) return key;
		}
		return null;
	}
}
