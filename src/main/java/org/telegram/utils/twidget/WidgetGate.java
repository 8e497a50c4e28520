/*
 * Decides which widget actions may run by tracking user presses, the single outstanding request,
 * wallet grants, and a haptic rate, plus static size and link checks. A press() makes one press
 * available for up to PRESS_MS; privileged(), request() and walletCall() consume every pending
 * press at once. request() and walletCall() set requestInFlight, and answered() must follow before
 * either admits another call. A wallet request made on a press arms granting, so its answer opens
 * a PRESS_MS window in which walletCall() needs no fresh press.
 */
package org.telegram.utils.twidget;

import android.os.SystemClock;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class WidgetGate {
	static final long BACKGROUND_MS = 1000L;
	static final long PRESS_MS = 10000L;
	static final int HAPTICS_PER_SECOND = 10;
	static final int MAX_REQUEST_DATA = 64;
	static final int MAX_LINK = 256;
	static final int MAX_COPY_TEXT = 256;
	static final int MAX_STORAGE_COMMIT = 96 * 1024 + 64;
	static final int MAX_WALLET_CALL = 256 * 1024;
	private static final String[] TELEGRAM_HOSTS = {"t.me", "telegram.me", "telegram.dog"};

	/**
	 * Only set when the permissions are present, have canQuery and are not a preview;
	 * backgroundQuery and wallet also need it.
	 */
	private final boolean canQuery;
	private final boolean backgroundQuery;
	private final boolean wallet;
	private final long[] haptics = new long[HAPTICS_PER_SECOND];

	/**
	 * Starting at Long.MIN_VALUE / 2 keeps now minus these values from overflowing while making it
	 * huge, so no press or grant window is open and the first background interval is already met.
	 */
	private long lastPress = Long.MIN_VALUE / 2;
	private long lastBackground = Long.MIN_VALUE / 2;
	private long grantAt = Long.MIN_VALUE / 2;
	private int presses;
	private int usedPress;
	private int nextHaptic;
	private boolean requestInFlight;
	private boolean granting;

	WidgetGate(JSONObject permissions) {
		var preview = permissions != null && permissions.optBoolean("preview");
		canQuery = permissions != null && !preview && permissions.optBoolean("canQuery");
		backgroundQuery = canQuery && permissions.optBoolean("backgroundQuery");
		wallet = canQuery && permissions.has("wallet") && !permissions.isNull("wallet");
	}

	synchronized void press() {
		presses++;
		lastPress = SystemClock.elapsedRealtime();
	}

	private boolean pressAvailable(long now) {
		// usedPress below presses means a press not yet consumed; the window is inclusive, so a
		// press exactly 10000 ms old still counts.
		return usedPress < presses && now - lastPress <= PRESS_MS;
	}

	boolean privileged(boolean pressed) {
		synchronized (this) {
			var now = SystemClock.elapsedRealtime();
			if(!pressed || !pressAvailable(now)) return false;
			usedPress = presses;
		}
		return true;
	}

	synchronized boolean request(String data, boolean wallet, boolean pressed) {
		// The 64 limit counts UTF-8 bytes, not chars, so 22 three-byte characters (66 bytes) are
		// refused.
		if(!canQuery || requestInFlight || data == null || data.getBytes(StandardCharsets.UTF_8).length > MAX_REQUEST_DATA || wallet && !this.wallet) return false;
		var now = SystemClock.elapsedRealtime();
		if(pressed && pressAvailable(now)) {
			usedPress = presses;
			granting = wallet;
		} else if(backgroundQuery && !wallet && now - lastBackground >= BACKGROUND_MS) {
			lastBackground = now;
		} else return false;
		requestInFlight = true;
		return true;
	}

	synchronized boolean walletCall(String data, boolean pressed) {
		if(!wallet || requestInFlight || data == null || data.length() > MAX_WALLET_CALL || !pressed) return false;
		var now = SystemClock.elapsedRealtime();
		if(pressAvailable(now)) usedPress = presses;
		else if(now - grantAt > PRESS_MS) return false;
		requestInFlight = true;
		return true;
	}

	synchronized void answered(boolean query) {
		// granting is cleared on every answer, so only the answer to the press-made wallet request
		// can open the grant window.
		if(granting && query) grantAt = SystemClock.elapsedRealtime();
		granting = false;
		requestInFlight = false;
	}

	// Allows at most HAPTICS_PER_SECOND haptics within any one-second window.
	boolean haptic(boolean wallet) {
		synchronized (this) {
			var now = SystemClock.elapsedRealtime();
			// The ring holds the last ten accepted times and nextHaptic points at the oldest; a
			// new haptic fits only if that oldest one is at least 1000 ms old, and none is ever
			// allowed when wallet is false.
			if(wallet && now - haptics[nextHaptic] >= 1000L) {
				haptics[nextHaptic] = now;
				nextHaptic = (nextHaptic + 1) % haptics.length;
				return true;
			}
			return false;
		}
	}

	static boolean copyText(String text) {
		return text != null && text.length() <= MAX_COPY_TEXT;
	}

	static boolean storageCommit(String payload) {
		return payload != null && payload.length() <= MAX_STORAGE_COMMIT;
	}

	// Accepts only https links with a plain lowercase host; telegram selects Telegram or non-Telegram hosts.
	static boolean link(String url, boolean telegram) {
		if(url == null || url.length() > MAX_LINK || url.length() < 9 || !url.regionMatches(true, 0, "https://", 0, 8)) return false;
		var end = 8;
		while(end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) end++;
		var host = url.substring(8, end);
		if(host.indexOf('@') >= 0) return false;
		var port = host.indexOf(':');
		if(port >= 0) host = host.substring(0, port);
		// The minimum length of 9 leaves at least one host character, but a host of only a port
		// still ends up empty here.
		if(host.isEmpty() || host.length() > 253) return false;
		for(var label : host.split("\\.", -1)) {
			if(label.isEmpty() || label.length() > 63 || label.charAt(0) == '-' || label.charAt(label.length() - 1) == '-') return false;
			for(var i = 0; i < label.length(); i++) {
				var c = label.charAt(i);
				if((c < 'a' || c > 'z') && (c < '0' || c > '9') && c != '-') return false;
			}
		}
		var match = false;
		// Suffix matching uses a leading dot, so a.t.me matches while at.me does not.
		for(var base : TELEGRAM_HOSTS) match |= host.equals(base) || host.endsWith("." + base);
		return match == telegram;
	}
}
