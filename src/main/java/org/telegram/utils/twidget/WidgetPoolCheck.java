/*
 * Runs a scripted sequence against the sandbox process pool on a worker thread, with the process
 * cap lowered to three. It checks that widgets of different owners never share a process. Each
 * Widget starts its session on its own thread and records creation, failure, eviction and death in
 * volatile flags, which run polls with deadlines. Each step asks the engine which process each
 * live widget occupies and logs ok or FAIL through line. The cap is restored and every unclosed
 * widget is closed in the finally block, even after an exception.
 */
package org.telegram.utils.twidget;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;

/**
 * Debug check of the sandbox process pool: caps the engine at a few processes, starts widgets
 * for several owners and logs, step by step, whether widgets of different owners ever share a
 * process. Each step reads the engine's own account of the widgets ({@code debugProcessOf}) and
 * every wait has a deadline.
 */
final class WidgetPoolCheck {

	private static final String TAG = "WidgetPool";
	private static final int PROCESSES = 3;
	private static final String HTML = "<p>pool check</p>";

	private final Context context;
	private final WidgetConformanceRunner.Progress progress;
	/**
	 * Every started widget, in start order; unmixed and state walk this list.
	 */
	private final ArrayList<Widget> widgets = new ArrayList<>();

	private int steps;
	private int failed;
	private int width;

	WidgetPoolCheck(Context context, WidgetConformanceRunner.Progress progress) {
		this.context = context;
		this.progress = progress;
	}

	void run() {
		// Saved so the finally block can restore the engine's cap.
		int lastMax = WidgetRemoteEngine.debugMaxProcesses;
		try {
			width = Math.round(300f * AndroidUtilities.density);
			WidgetRemoteEngine.debugMaxProcesses = PROCESSES;
			WidgetRemoteEngine.INSTANCE.debugDrop();
			SystemClock.sleep(500);
			// Each key identifies one owner; widgets that share a key may share a process.
			long a = WidgetSandboxSession.processKey(0, 1001);
			long b = WidgetSandboxSession.processKey(0, 1002);
			long c = WidgetSandboxSession.processKey(0, 1003);
			long d = WidgetSandboxSession.processKey(0, 1004);

			Widget a1 = new Widget("a1", a, true).start();
			boolean prepared = a1.await(15_000);
			Widget a2 = new Widget("a2", a, true).start();
			prepared &= a2.await(15_000);
			Widget b1 = new Widget("b1", b, true).start();
			prepared &= b1.await(15_000);
			// Owner a has two widgets and b has one, so at a cap of three each gets its own
			// process.
			step("a process each below the cap", prepared && distinct(a1, a2, b1) && unmixed(), state());

			Widget c1 = new Widget("c1", c, true).start();
			prepared = c1.await(15_000);
			// Up to 3 s is allowed for one of a's widgets to be evicted. Which one is not assumed:
			// the evicted one becomes loser and the other becomes twin.
			long until = SystemClock.uptimeMillis() + 3_000;
			while (!a1.evicted && !a2.evicted && SystemClock.uptimeMillis() < until) SystemClock.sleep(20);
			Widget loser = a1.evicted ? a1 : a2;
			Widget twin = a1.evicted ? a2 : a1;
			step("a new bot takes a process from the bot with two",
					prepared && loser.evicted && !loser.died && !twin.evicted && !b1.evicted
							&& distinct(twin, b1, c1) && unmixed(), state());

			Widget a3 = new Widget("a3", a, true).start();
			prepared = a3.await(15_000);
			// With every slot taken, a3 is expected in the process that twin still holds rather
			// than evicting anyone.
			step("at the cap a bot's widget joins its own process",
					prepared && a3.process() != 0 && a3.process() == twin.process() && unmixed(), state());

			// One process per owner, all visible: d1 has to wait until one widget is hidden.
			Widget d1 = new Widget("d1", d, true).start();
			boolean frozen = !d1.await(1_500);
			boolean mixFrozen = unmixed();
			b1.show(false);
			// Hiding b1 should free its process for d1 within 5 s, and b1 is then expected to be
			// evicted rather than to die.
			boolean unfrozen = d1.await(5_000);
			until = SystemClock.uptimeMillis() + 2_000;
			while (!b1.evicted && SystemClock.uptimeMillis() < until) SystemClock.sleep(20);
			step("a bot waits while every process shows another's widget",
					frozen && mixFrozen && unfrozen && b1.evicted && !b1.died
							&& distinct(twin, c1, d1) && unmixed(), state());

			// b2 finds no free process, so its session fails instead of sharing one.
			Widget b2 = new Widget("b2", b, true).start();
			long t = SystemClock.uptimeMillis();
			// Passes only if b2 reported a failure and never reached created with an engine
			// session within 20 s; a plain timeout without a failure counts as FAIL.
			boolean gaveUp = !b2.await(20_000) && b2.failure != null;
			step("no process in time: the session fails, nothing is shared",
					gaveUp && unmixed(), "after " + (SystemClock.uptimeMillis() - t) + " ms: " + b2.failure
							+ " · " + state());

			// Iterates a copy of the list. The sleep gives the engine time to tear down before the
			// list is cleared for the last step.
			for (Widget widget : new ArrayList<>(widgets)) widget.close();
			SystemClock.sleep(500);
			widgets.clear();
			long x0 = WidgetSandboxSession.processKey(0, 1005);
			// Same second argument but a different first argument, so a different key: x1 widgets
			// must share a process with each other but never with x0 widgets.
			long x1 = WidgetSandboxSession.processKey(1, 1005);
			Widget x0First = new Widget("x@0", x0, true).start();
			prepared = x0First.await(15_000);
			Widget x1First = new Widget("x@1", x1, true).start();
			prepared &= x1First.await(15_000);
			Widget x0Second = new Widget("x@0'", x0, true).start();
			prepared &= x0Second.await(15_000);
			Widget x1Second = new Widget("x@1'", x1, true).start();
			prepared &= x1Second.await(15_000);
			step("a bot on another account is another owner",
					prepared && x0First.key != x1First.key && x1Second.process() == x1First.process()
							&& x1Second.process() != x0First.process() && x1Second.process() != x0Second.process() && unmixed(),
					state());

			line("done · " + steps + " steps · " + failed + " failed");
		} catch (Throwable t) {
			line("error · " + t);
		} finally {
			// Skips widgets already closed by close or by the list-clearing step; the cap is
			// restored regardless.
			for (Widget widget : widgets) if (!widget.closed) widget.close();
			WidgetRemoteEngine.debugMaxProcesses = lastMax;
		}
	}

	private static boolean distinct(Widget... widgets) {
		for (int i = 0; i < widgets.length; i++) {
			// A process of 0 means the widget has no engine process yet, which fails the check.
			// Otherwise each widget is compared with every earlier one.
			if (widgets[i].process() == 0) return false;
			for (int j = 0; j < i; j++) if (widgets[i].process() == widgets[j].process()) return false;
		}
		return true;
	}

	/** No process renders two owners' widgets — read from the engine on every check, never cached. */
	private boolean unmixed() {
		HashMap<Integer, Long> owners = new HashMap<>();
		for (Widget widget : widgets) {
			// Widgets that are not live, or have no process, are ignored so that stale sessions
			// cannot trigger false mixes.
			if (!widget.live()) continue;
			int process = widget.process();
			if (process == 0) continue;
			Long was = owners.put(process, widget.key);
			// Compares numerically, because the boxed previous key unboxes against the long.
			if (was != null && was != widget.key) return false;
		}
		return true;
	}

	private String state() {
		StringBuilder out = new StringBuilder();
		for (Widget widget : widgets) {
			if (out.length() > 0) out.append(' ');
			out.append(widget.name).append(':');
			// Eviction and death take precedence; otherwise a widget that is not yet created shows
			// as failed or waiting, and a created one shows p followed by its process number.
			if (widget.evicted) out.append("evicted");
			else if (widget.died) out.append("died");
			else if (!widget.created) out.append(widget.failure != null ? "failed" : "waits");
			else out.append('p').append(widget.process());
		}
		return out + " · " + WidgetRemoteEngine.INSTANCE.debugState();
	}

	private void step(String description, boolean ok, String detail) {
		steps++;
		if (!ok) failed++;
		line(description + " · " + (ok ? "ok" : "FAIL") + " · " + detail);
	}

	/**
	 * Posts the action to the UI thread and blocks the calling thread until it has finished, even
	 * if it threw. An interrupt ends the wait early and keeps the thread's interrupt flag set.
	 */
	private static void ui(Runnable action) {
		CountDownLatch done = new CountDownLatch(1);
		AndroidUtilities.runOnUIThread(() -> {
			try {
				action.run();
			} finally {
				done.countDown();
			}
		});
		try {
			done.await();
		} catch (InterruptedException ignored) {
			Thread.currentThread().interrupt();
		}
	}

	private void line(String text) {
		Log.i(TAG, text);
		// Progress listeners are only called on the UI thread.
		AndroidUtilities.runOnUIThread(() -> progress.onLine(text));
	}

	private final class Widget implements WidgetSandboxSession.Listener {
		final String name;
		final long key;
		final WidgetSandboxSession session;
		/**
		 * These flags are written from the start thread and from session callbacks and polled by
		 * the check thread, hence volatile.
		 */
		volatile boolean created;
		volatile boolean evicted;
		volatile boolean died;
		volatile boolean closed;
		volatile String failure;

		Widget(String name, long key, boolean visible) {
			this.name = name;
			this.key = key;
			session = new WidgetSandboxSession(context, HTML, WidgetSandboxTheme.scheme(false), 1, "en-US", null);
			session.setProcessKey(key);
			// The listener and visibility are set on the UI thread before start, so callbacks and
			// the initial visibility are in place when the session starts.
			WidgetPoolCheck.ui(() -> {
				session.setListener(this);
				session.setVisible(visible);
			});
			widgets.add(this);
		}

		Widget start() {
			new Thread(() -> {
				try {
					// May block until the engine grants a process, so it runs on its own thread.
					// created is set only if start returns, and an exception message becomes
					// failure.
					session.start(width, false);
					created = true;
				} catch (Exception e) {
					failure = String.valueOf(e.getMessage());
				}
			}, "WidgetPool-" + name).start();
			return this;
		}

		/**
		 * Polls every 20 ms. It returns false as soon as a failure is recorded, and true only once
		 * the session also has a nonzero engine session.
		 */
		boolean await(long timeout) {
			long stop = SystemClock.uptimeMillis() + timeout;
			while (SystemClock.uptimeMillis() < stop) {
				if (failure != null) return false;
				if (created && session.engineSession() != 0) return true;
				SystemClock.sleep(20);
			}
			return false;
		}

		int process() {
			return WidgetRemoteEngine.INSTANCE.debugProcessOf(session.engineSession());
		}

		boolean live() {
			return created && !evicted && !died && !closed;
		}

		void show(boolean visible) {
			ui(() -> session.setVisible(visible));
		}

		void close() {
			closed = true;
			ui(session::close);
		}

		@Override public void onFrame(WidgetSandboxSession session) {}
		@Override public void onGesture(boolean scrolled, boolean toolStripVisible, boolean stripControl) {}
		@Override public void onDiagnostics(JSONObject payload) {}

		@Override public void onFailure(String message) {
			failure = message;
		}

		@Override public void onEngineDied() {
			died = true;
			// A dead or evicted session is closed here but not marked closed, so the finally block
			// in run still closes it again.
			session.close();
		}

		@Override public void onEngineEvicted() {
			evicted = true;
			session.close();
		}
	}
}
