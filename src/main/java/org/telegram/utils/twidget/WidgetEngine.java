/*
 * Defines the operations a widget session backend must provide, and selects the backend: current()
 * returns the out-of-process engine while isolated is set and the in-process LOCAL engine
 * otherwise. create returns a long session id that every other method takes. The setters write
 * static settings that LOCAL.create pushes to the native library just before each session is
 * created, so a change takes effect for later creations. LOCAL passes every other call unchanged
 * to WidgetSandboxNative.
 */
package org.telegram.utils.twidget;

import android.content.Context;

import java.nio.charset.StandardCharsets;

abstract class WidgetEngine {

	/**
	 * volatile, so a flag written on one thread is seen by the next current() call on another.
	 */
	static volatile boolean isolated = true;

	static volatile boolean conformance;

	static volatile boolean attackScan;

	/**
	 * Encoded limits handed as-is to the native library on each local create; null until limits()
	 * is called.
	 */
	static volatile byte[] limits;

	// Isolated widgets run in a separate process; otherwise the native library runs in this one.
	static WidgetEngine current() {
		return isolated ? WidgetRemoteEngine.INSTANCE : LOCAL;
	}

	static void conformance(boolean enabled) {
		conformance = enabled;
	}

	static void attackScan(boolean enabled) {
		attackScan = enabled;
	}

	static void limits(byte[] encoded) {
		limits = encoded;
	}

    /**
     * A null value throws NullPointerException, so every string argument of LOCAL.create must be
     * non-null.
     */
    static byte[] utf8(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

	/**
	 * Starts a session and returns the id that every other call uses.
	 */
	abstract long create(Context context, String data, String token, float width, float height,
						 int optionFlags, String optionTheme, String optionEmoji,
						 String optionLongToken, String language,
						 boolean conformance, WidgetSandboxBackend client) throws Exception;

	abstract void destroy(long id);

	abstract void visible(long id, boolean visible);

	abstract void theme(long id, byte[] themeJson);

	abstract void width(long id, float density);

	abstract void data(long id, byte[] data);

	abstract void safeArea(long id, byte[] boundsAndInsets);

	abstract void answerRequest(long id, long request, int loaded, byte[] data);

	abstract void repaint(long id);

	abstract void tick(long id, float elapsed, boolean animate, boolean playing, boolean inputThrottled);

	abstract void touch(long id, int phase, float x, float y, int kind, boolean down, boolean move,
                        int finger, int buttons);

	abstract void hover(long id, int enter, float x, float y, int input);

	/** A session missed its tick deadline. */
	abstract void hung(long id);

	static final WidgetEngine LOCAL = new WidgetEngine() {
		@Override
		long create(Context context, String data, String token, float width, float height,
					int compression, String theme, String emoji, String longToken, String language,
					boolean conformance, WidgetSandboxBackend client) throws Exception {
			// Fails before touching any native state when the library is not available.
			if (!WidgetSandboxNative.available()) {
                throw new IllegalStateException("libtwidget is missing");
            }
			// The global switches are applied first, so the native side holds the current values
			// when create runs.
			WidgetSandboxNative.conformance(WidgetEngine.conformance);
			WidgetSandboxNative.attackScan(WidgetEngine.attackScan);
			WidgetSandboxNative.limits(WidgetEngine.limits);
			// The first argument is the absolute path of the File returned by
			// WidgetSandboxResources.prepare, passed as UTF-8 bytes like every other string. The
			// conformance parameter goes to create separately from the global switch set above.
			return WidgetSandboxNative.create(
                    utf8(WidgetSandboxResources.prepare(context).getAbsolutePath()),
                    utf8(data), utf8(token), width, height, compression, utf8(theme), utf8(emoji),
					utf8(longToken), utf8(language), conformance, client);
		}

		@Override
		void destroy(long id) {
			WidgetSandboxNative.destroy(id);
		}

		@Override
		void visible(long id, boolean visible) {
			WidgetSandboxNative.visible(id, visible);
		}

		@Override
		void theme(long id, byte[] themeJson) {
			WidgetSandboxNative.theme(id, themeJson);
		}

		@Override
		void width(long id, float density) {
			WidgetSandboxNative.width(id, density);
		}

		@Override
		void data(long id, byte[] data) {
			WidgetSandboxNative.data(id, data);
		}

		@Override
		void safeArea(long id, byte[] boundsAndInsets) {
			WidgetSandboxNative.safeArea(id, boundsAndInsets);
		}

		@Override
		void answerRequest(long id, long request, int loaded, byte[] data) {
			WidgetSandboxNative.answerRequest(id, request, loaded, data);
		}

		@Override
		void repaint(long id) {
			WidgetSandboxNative.repaint(id);
		}

		@Override
		void tick(long id, float elapsed, boolean animate, boolean playing, boolean inputThrottled) {
			WidgetSandboxNative.tick(id, elapsed, animate, playing, inputThrottled);
		}

		@Override
		void touch(long id, int phase, float x, float y, int kind, boolean down, boolean move,
				   int finger, int buttons) {
			WidgetSandboxNative.touch(id, phase, x, y, kind, down, move, finger, buttons);
		}

		@Override
		void hover(long id, int enter, float x, float y, int input) {
			WidgetSandboxNative.hover(id, enter, x, y, input);
		}

		@Override
		void hung(long id) {
			// The in-process engine shares this process, so there is nothing to restart.
		}
	};
}
