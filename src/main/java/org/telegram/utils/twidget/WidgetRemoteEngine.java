/*
 * Runs widget sessions in a pool of isolated service processes and relays calls both ways over
 * binder. create() picks a process under `lock`: one idle process last used with the same key, a
 * spare, a new process, a less-loaded process with the same key, or an evicted victim. It then
 * waits for the connection, asks the remote engine for a session, and registers a Client under a
 * fresh id that later calls and destroy() use. The process lists, counters and the spare estimate
 * are guarded by `lock`. Waiters in create() are woken by notifyAll from connect, close and
 * release. Main-thread runnables (refill, trim, each process's idle) shrink or top up the pool
 * later, and Client checks size, rate and concurrency of every callback before forwarding it to
 * the backend.
 */
package org.telegram.utils.twidget;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

import org.telegram.messenger.AppGlobalConfig;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;

final class WidgetRemoteEngine extends WidgetEngine {

	// Limits on what a sandboxed engine process may hand back over binder.
	static final int MAX_TEXT = 256 << 10;
	/**
	 * MAX_LARGE caps the bytes one Client may collect through part(): 16 << 20 is 16 MiB. MAX_TEXT
	 * (256 << 10, 256 KiB) caps textWidth input, and MAX_SIGNAL (1 MiB) caps a signal after its
	 * parts are joined.
	 */
	private static final int MAX_LARGE = 16 << 20;
	private static final int MAX_SIGNAL = 1 << 20;
	/**
	 * Token bucket for signal(): it refills 1000 tokens a second and holds at most 2000, so a
	 * burst of 2000 signals passes before the rate applies.
	 */
	private static final int SIGNALS_PER_SECOND = 1000;
	private static final int SIGNALS_BURST = 2000;
	// Concurrent callbacks per session, and sessions per process unless one process hosts them all.
	private static final int SESSION_CALLS = 4;
	// Concurrent callbacks across all sessions.
	private static final int ALL_CALLS = 12;
	/**
	 * Single instance; the constructor is private.
	 */
	static final WidgetRemoteEngine INSTANCE = new WidgetRemoteEngine();
	/**
	 * Connection callbacks run directly on the thread that delivers them rather than through the
	 * main looper, so they can take `lock` and wake a create() waiting on it.
	 */
	private static final Executor DIRECT = Runnable::run;
	private static final long BIND_TIMEOUT_MS = 10_000;
	/**
	 * CREATE_TIMEOUT_MS bounds the remote create call through a watchdog; BIND_TIMEOUT_MS bounds
	 * each wait for a process to connect.
	 */
	private static final long CREATE_TIMEOUT_MS = 15_000;
	/**
	 * After SPARE_FAILURES spare deaths, spare starts pause for SPARE_RETRY_MS.
	 */
	private static final long SPARE_RETRY_MS = 60_000;
	private static final long EXPECT_MS = 4_000;
	private static final long REUSE_MS = 5_000; // an idle process keyed to one bot waits this long for its next session
	private static final long IDLE_UNBIND_MS = 30_000;
	private static final long SETTLE_MS = 1_000;
	private static final long REFILL_MS = 250;
	private static final long BACKGROUND_TRIM_MS = 30_000;
	private static final int EXTRA_SPARES = 3;
	private static final int SPARE_FAILURES = 3;
	private static final int PROCESSES_DEFAULT = 6;
	// Upper bound for the configured process count.
	private static final int PROCESSES_LIMIT = 8;

	/**
	 * Debug switches read without the lock; debugMaxProcesses below zero means the limit comes
	 * from the device and the config.
	 */
	static volatile boolean debugNoSpare;
	static volatile int debugMaxProcesses = -1;
	// Start engine processes from the app zygote when possible.
	static volatile boolean debugForked = true;
	/**
	 * Guards processes, spares and every counter and flag that is not volatile.
	 */
	private final Object lock = new Object();
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Every bound process, spares included; spares holds the ones not yet given a session.
	 */
	private final ArrayList<EngineProcess> processes = new ArrayList<>();
	private final ArrayList<EngineProcess> spares = new ArrayList<>();
	/**
	 * Keyed by ids from nextId; concurrent because call(), destroy() and the debug getters read it
	 * without `lock`.
	 */
	private final ConcurrentHashMap<Long, Client> clients = new ConcurrentHashMap<>();
	private final AtomicLong nextId = new AtomicLong();
	/**
	 * Permits shared by all Clients, so no more than 12 callbacks run at once across every
	 * session.
	 */
	private final Semaphore calls = new Semaphore(ALL_CALLS);
	private Context context;
	/**
	 * Set by prewarm(); until then topUp() starts nothing and a single shared process is not kept
	 * alive.
	 */
	private boolean kept;
	private boolean foreground = true;
	/**
	 * Cleared for good once a zygote start fails, so later processes are plain isolated ones.
	 */
	private boolean forked = true;
	private volatile boolean debugNoFilter;

	private WidgetRemoteEngine() {}

	/**
	 * A change clears `unsupported` and drops every process, so new processes start with the new
	 * "noFilter" extra.
	 */
	void debugNoFilter(boolean off) {
		if (debugNoFilter == off) {
			return;
		}
		debugNoFilter = off;
		unsupported = false;
		debugDrop();
	}

	/**
	 * Number of spares wanted while now is before expectUntil; outside that window one spare is
	 * wanted.
	 */
	private int expected;
	private long expectUntil;
	private long spareRetryAt;
	private int spareFailures;
	private long settledAt;
	/**
	 * Process ids start at 1 because of the pre-increment, so debugProcessOf() can use 0 for none.
	 */
	private int nextProcess;
	/**
	 * Set once a remote create reports no seccomp filter; create() then fails at once and topUp()
	 * starts nothing.
	 */
	private volatile boolean unsupported;
	/**
	 * Cached after the first lookup; stays null until a context is known, so the lookup repeats
	 * until then.
	 */
	private Boolean lowRam;

	// Trims spares beyond the current estimate, then tops the pool up again.
	private final Runnable refill = () -> {
		synchronized (lock) {
			// Runs after the estimate window: if expect() had raised expected to 3, the window has
			// ended by now and want is 1, so two spares are closed from the end of the list.
			// close() removes each from spares, so the loop ends.
			int want = SystemClock.elapsedRealtime() < expectUntil ? expected : 1;
			while (spares.size() > want) {
				close(spares.get(spares.size() - 1));
			}
			topUp();
		}
	};

	// Closes idle processes once the chat has stayed in the background.
	private final Runnable trim = () -> {
		synchronized (lock) {
			if (foreground) {
				return;
			}
			// Copied because close() removes from processes; spares have live 0 and are closed
			// too.
			for (EngineProcess p : new ArrayList<>(processes)) {
				if (p.live == 0) {
					close(p);
				}
			}
		}
	};

	IWidgetEngineCallback debugCallback(long id) {
		if (BuildVars.DEBUG_PRIVATE_VERSION) {
			return clients.get(id);
		}
		return null;
	}

	void debugDrop() {
		// Snapshot taken under the lock, because lost() takes the lock itself and notifies
		// sessions after releasing it. A null reason skips failure counting and logging.
		ArrayList<EngineProcess> known;
		synchronized (lock) {
			known = new ArrayList<>(processes);
		}
		for (EngineProcess p : known) {
			lost(p, null);
		}
	}

	int debugProcessOf(long id) {
		Client c = clients.get(id);
		return c == null || c.process.closed ? 0 : c.process.id;
	}

	String debugState() {
		synchronized (lock) {
			return processes.size() + " processes (" + spares.size() + " spare), " + clients.size() + " sessions" + (forked ? ", app zygote" : "");
		}
	}

	private int maxProcesses() {
		// Order: debug override, then low RAM, then the configured count, always clamped to 1..8;
		// a configured 0 gives 1 and 12 gives 8.
		int forced = debugMaxProcesses;
		if (forced >= 0) {
			return Math.max(1, Math.min(PROCESSES_LIMIT, forced));
		}
		// Low-RAM devices run every session in one process.
		Boolean low = lowRam;
		if (low == null && context != null) {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			low = am != null && am.isLowRamDevice();
			lowRam = low;
		}
		if (low != null && low) {
			return 1;
		}
		int configured = PROCESSES_DEFAULT;
		// Any failure reading the config falls back to PROCESSES_DEFAULT.
		try {
			AppGlobalConfig c = AppGlobalConfig.getInstance(UserConfig.selectedAccount);
			if (c != null) {
				configured = c.widgetsProcesses.get();
			}
		} catch (Exception ignored) {
		}
		return Math.max(1, Math.min(PROCESSES_LIMIT, configured));
	}

	// Starts spare processes ahead of the first session.
	void prewarm(Context ctx) {
		synchronized (lock) {
			if (context == null) {
				// The first context wins; later calls keep it.
				context = ctx.getApplicationContext();
			}
			kept = true;
			foreground = true;
			// Cancels a trim posted by background(), so returning to the foreground within 30 s
			// keeps idle processes.
			main.removeCallbacks(trim);
			topUp();
		}
	}

	// A widget is about to be shown: keep one more spare ready for a short while.
	void expect() {
		synchronized (lock) {
			// With a single process there is no spare list to grow.
			if (!kept || !foreground || maxProcesses() <= 1) {
				return;
			}
			long now = SystemClock.elapsedRealtime();
			// An expired window restarts the count, so the first call after a pause wants 2
			// spares. Calls within 4 s go 2, 3, 4 and stop at SESSION_CALLS. Each call moves the
			// window end 4 s ahead.
			if (now >= expectUntil) {
				expected = 1;
			}
			expected = Math.min(SESSION_CALLS, expected + 1);
			expectUntil = now + EXPECT_MS;
			topUp();
		}
		// Drop the extra spares again once the estimate has expired.
		main.removeCallbacks(refill);
		// Posted 50 ms after the window ends so that refill sees now past expectUntil and trims
		// back to one spare.
		main.postDelayed(refill, EXPECT_MS + 50);
	}

	// The chat's widgets are no longer shown; idle processes are closed after a delay.
	void background() {
		synchronized (lock) {
			// Only the flag changes here; trim checks it again when it runs.
			foreground = false;
		}
		main.removeCallbacks(trim);
		main.postDelayed(trim, BACKGROUND_TRIM_MS);
	}

	/**
	 * Called with `lock` held. Binding is asynchronous: engine stays null until
	 * onServiceConnected. A failed zygote bind retries once as a plain isolated process, and a
	 * failed plain bind throws.
	 */
	private EngineProcess start(boolean warm) {
		boolean application = forked && debugForked;
		// With a single process allowed, it hosts every session.
		boolean shareProcess = maxProcesses() <= 1;
		EngineProcess p = new EngineProcess(++nextProcess, application, shareProcess);
		p.warm = warm;
		Intent intent = new Intent(context, application ? WidgetEngineService.Forked.class : WidgetEngineService.class);
		intent.putExtra("shared", shareProcess);
		if (BuildVars.DEBUG_PRIVATE_VERSION && debugNoFilter) {
			intent.putExtra("noFilter", true);
		}
		boolean bound;
		try {
			// The instance name "w" + id gives each binding its own isolated process.
			bound = context.bindIsolatedService(intent, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT, "w" + p.id, DIRECT, p);
		} catch (RuntimeException e) {
			FileLog.e(e);
			bound = false;
		}
		if (!bound) {
			try {
				// The connection is unbound even though the bind failed, as Android expects after
				// bindService returns false.
				context.unbindService(p);
			} catch (RuntimeException ignore) {
			}
			if (!application) {
				throw new IllegalStateException("Widget engine service is unavailable");
			}
			// Fall back to a plain isolated process.
			forked = false;
			// Recursion is bounded: forked is now false, so the next call takes the plain branch
			// and either binds or throws.
			return start(warm);
		}
		processes.add(p);
		return p;
	}

	private void topUp() {
		// Spares exist only after prewarm(), while in the foreground, and while widgets are
		// supported.
		if (context == null || !kept || !foreground || debugNoSpare || unsupported) {
			return;
		}
		int max = maxProcesses();
		try {
			long now = SystemClock.elapsedRealtime();
			// Single-process mode keeps exactly one running process and no spare list.
			if (max <= 1) {
				if (processes.isEmpty()) {
					start(true);
				}
				return;
			}
			int want = now < expectUntil ? expected : 1;
			// Stops at the wanted spare count, at the process limit, or while spare starts are
			// paused. After 3 spare deaths, starts wait until spareRetryAt. The count stays at 3
			// until a create succeeds, so one more death pauses them again.
			while (spares.size() < want && processes.size() < max && (spareFailures < SPARE_FAILURES || now >= spareRetryAt)) {
				spares.add(start(true));
			}
		} catch (RuntimeException e) {
			FileLog.e(e);
		}
	}

	/**
	 * Called with `lock` held; returns null only when no process can be found or freed, and
	 * create() then waits. The chosen process gets live and creating incremented. Clients of an
	 * evicted process are removed from the map and added to evicted.
	 */
	private EngineProcess acquire(long key, ArrayList<Client> evicted) {
		int max = maxProcesses();
		EngineProcess p = null;
		// The first process that is not full; a shared process never is, so this is the single
		// process, or a new one if none exists.
		if (max <= 1) {
			for (EngineProcess live : processes) {
				if (!live.full()) {
					p = live;
					break;
				}
			}
			if (p == null) {
				p = start(false);
			}
		} else {
			// An idle connected process that last served the same key.
			if (key != 0) {
				for (EngineProcess live : processes) {
					// An idle process kept by REUSE_MS after its last session with the same key.
					if (live.live == 0 && live.used && live.key == key && live.engine != null) {
						p = live;
						break;
					}
				}
			}
			// Otherwise a spare, preferring one that is already connected.
			if (p == null && !spares.isEmpty()) {
				p = spares.get(0);
				for (EngineProcess spare : spares) {
					if (spare.engine != null) {
						p = spare;
						break;
					}
				}
				spares.remove(p);
			}
			if (p == null) {
				// Closes at most one used process without sessions to free a slot.
				if (processes.size() >= max) {
					// Make room by closing one used process that has no sessions left.
					for (EngineProcess idle : processes) {
						if (idle.live == 0 && idle.used) {
							close(idle);
							break;
						}
					}
				}
				if (processes.size() < max) {
					p = start(false);
				}
			}
			// Share the least loaded process of the same key.
			if (p == null && key != 0) {
				// Picks the same-key process with the fewest sessions that is under SESSION_CALLS.
				for (EngineProcess live : processes) {
					if (!live.used || live.key != key || live.full()) {
						continue;
					}
					if (p == null || live.live < p.live) {
						p = live;
					}
				}
			}
			if (p == null) {
				EngineProcess victim = victim();
				if (victim == null) {
					return null;
				}
				// The victim never has creates in progress; its clients are dropped here and told
				// after the lock is released.
				for (Iterator<Map.Entry<Long, Client>> it = clients.entrySet().iterator(); it.hasNext(); ) {
					Client c = it.next().getValue();
					if (c.process == victim) {
						evicted.add(c);
						it.remove();
					}
				}
				if (BuildVars.LOGS_ENABLED) {
					Log.d("WidgetEngine", "process " + victim.id + " with " + victim.live + " sessions makes room for another bot");
				}
				close(victim);
				p = start(false);
			}
		}
		// The process has a session again, so a pending idle unbind must not fire.
		main.removeCallbacks(p.idle);
		// The first session sets the key. A session with a different key sets it to 0, so the
		// process is never matched for reuse and release() closes it instead of keeping it.
		if (!p.used) {
			p.key = key;
		} else if (p.key != key) {
			p.key = 0;
		}
		p.used = true;
		p.live++;
		// Counted until create() finishes, so victim() never picks a process mid-create.
		p.creating++;
		return p;
	}

	// Prefers the least loaded process with no shown session; otherwise the least loaded shown
	// process whose key is also served by another process.
	private EngineProcess victim() {
		EngineProcess oldest = null;
		EngineProcess replicated = null;
		for (EngineProcess live : processes) {
			if (!live.used || live.live == 0 || live.creating > 0) {
				continue;
			}
			boolean visible = false;
			for (Client c : clients.values()) {
				if (c.process == live && c.backend.session().shown()) {
					visible = true;
					break;
				}
			}
			if (visible) {
				if (live.key != 0) {
					// The local count shadows the field and includes `live` itself, so more than 1
					// means another process serves the key.
					int processes = 0;
					for (EngineProcess other : this.processes) {
						if (other.used && other.key == live.key) {
							processes++;
						}
					}
					if (processes > 1 && (replicated == null || live.live < replicated.live)) {
						replicated = live;
					}
				}
				continue;
			}
			if (oldest == null || live.live < oldest.live) {
				oldest = live;
			}
		}
		return oldest != null ? oldest : replicated;
	}

	/**
	 * Called with `lock` held; a closed process is skipped because close() and lost() have already
	 * handled it. Reaching zero sessions wakes creates waiting for room. It then keeps the single
	 * kept process, holds a keyed process REUSE_MS for its key, or closes an unkeyed one and tops
	 * up.
	 */
	private void release(EngineProcess p) {
		if (p.closed) {
			return;
		}
		if (--p.live <= 0) {
			lock.notifyAll();
			main.removeCallbacks(p.idle);
			int max = maxProcesses();
			if (max <= 1) {
				if (kept && foreground) {
					return;
				}
				main.postDelayed(p.idle, IDLE_UNBIND_MS);
				return;
			}
			if (p.key != 0) {
				main.postDelayed(p.idle, REUSE_MS);
				return;
			}
			close(p);
			topUp();
		}
	}

	/**
	 * Needs `lock`; it runs once per process and removes the process from both lists. notifyAll
	 * wakes a create() waiting on this process so it sees closed.
	 */
	private void close(EngineProcess p) {
		if (p.closed) {
			return;
		}
		p.closed = true;
		if (p.engine != null && p.engine.asBinder().isBinderAlive()) {
			settledAt = SystemClock.elapsedRealtime() + SETTLE_MS;
		}
		p.engine = null;
		processes.remove(p);
		spares.remove(p);
		main.removeCallbacks(p.idle);
		try {
			context.unbindService(p);
		} catch (RuntimeException ignore) {
		}
		lock.notifyAll();
	}

	/**
	 * Several death callbacks can fire for one process; the closed check means only the first one
	 * notifies sessions. Sessions are told after the lock is released.
	 */
	private void lost(EngineProcess p, String reason) {
		ArrayList<Client> orphaned = new ArrayList<>();
		synchronized (lock) {
			if (p.closed) {
				return;
			}
			for (Iterator<Map.Entry<Long, Client>> it = clients.entrySet().iterator(); it.hasNext(); ) {
				Client c = it.next().getValue();
				if (c.process == p) {
					orphaned.add(c);
					it.remove();
				}
			}
			if (reason != null) {
				// A zygote-forked process that died before connecting: stop forking.
				if (p.engine == null && p.fromZygote) {
					forked = false;
				}
				// Only processes that never got a session count as spare failures; the third one
				// pauses spare starts for 60 s.
				if (!p.used) {
					// Repeated spare deaths pause spare starts for a while.
					if (++spareFailures >= SPARE_FAILURES) {
						spareRetryAt = SystemClock.elapsedRealtime() + SPARE_RETRY_MS;
					}
				}
			}
			close(p);
			topUp();
		}
		if (reason != null) {
			logExit(p, reason, orphaned.size());
		}
		for (Client c : orphaned) {
			c.backend.session().onEngineDied();
		}
	}

	/**
	 * On API 30 and later with a known pid, the system's exit record is read 700 ms later on a
	 * background queue. getRss() is in KB, so >> 10 gives MB. Without a pid the line is logged at
	 * once. The pid is known only after the process made a callback through guard().
	 */
	private void logExit(EngineProcess p, String reason, int sessions) {
		String line = "widget engine process " + p.id + " " + reason + " with " + sessions + " sessions";
		Log.w("WidgetEngine", line);
		if (Build.VERSION.SDK_INT >= 30 && p.pid != 0 && context != null) {
			// Give the system a moment to record the exit reason.
			Utilities.globalQueue.postRunnable(() -> {
				String exit = "";
				try {
					List<ApplicationExitInfo> reasons = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
							.getHistoricalProcessExitReasons(context.getPackageName(), p.pid, 1);
					if (!reasons.isEmpty()) {
						ApplicationExitInfo info = reasons.get(0);
						exit = ": exit reason " + info.getReason() + ", status " + info.getStatus() + ", "
								+ info.getDescription() + ", rss " + (info.getRss() >> 10) + " MB";
					}
				} catch (Exception ignore) {
				}
				Log.w("WidgetEngine", "process " + p.id + exit);
				FileLog.d(line + exit);
			}, 700L);
			return;
		}
		FileLog.d(line);
	}

	@Override
	long create(
			Context context,
			String id,
			String token,
			float width,
			float height,
			int trim,
			String url,
			String data,
			String platform,
			String cacheDir,
			boolean sharedCache,
			WidgetSandboxBackend backend) throws Exception {
		if (unsupported) {
			throw new IllegalStateException("Widget engine: no seccomp filter on this device");
		}
		long started = SystemClock.uptimeMillis();
		// Sessions with the same nonzero key may reuse or share a process.
		long processKey = backend.session().processKey;
		// Sessions of a process closed to make room; told only after the lock is released.
		ArrayList<Client> evicted = new ArrayList<>();
		IWidgetEngine engine;
		EngineProcess p = null;
		boolean fresh = false;
		try {
			synchronized (lock) {
				if (this.context == null) {
					this.context = context.getApplicationContext();
				}
				int tries = 0;
				// At most two attempts, each with its own BIND_TIMEOUT_MS deadline shared by the
				// wait for a free process and the wait for its connection.
				do {
					// One retry with another process if the first never connects.
					long deadline = SystemClock.elapsedRealtime() + BIND_TIMEOUT_MS;
					do {
						p = acquire(processKey, evicted);
						if (p != null) {
							break;
						}
						long remaining = deadline - SystemClock.elapsedRealtime();
						if (remaining <= 0) {
							throw new IllegalStateException("Widget engine: every process shows another bot's widget");
						}
						// Polls every 500 ms at most; release() and close() wake it earlier.
						lock.wait(Math.min(remaining, 500));
					} while (true);
					// Records whether this create had to wait for a connection, only for the log
					// line.
					fresh |= p.engine == null;
					while (p.engine == null && !p.closed) {
						long remaining = deadline - SystemClock.elapsedRealtime();
						if (remaining <= 0) {
							break;
						}
						lock.wait(remaining);
					}
					engine = p.engine;
					// When lost() closed the process, `continue` goes straight to the loop
					// condition and counts a try. Otherwise the process timed out: zygote starts
					// stop and it is closed.
					if (engine == null) {
						--p.creating;
						if (p.closed) {
							continue;
						}
						if (p.fromZygote) {
							forked = false;
						}
						close(p);
					}
				} while (engine == null && ++tries < 2);
				if (engine == null) {
					throw new IllegalStateException("Widget engine did not start");
				}
			}
		} finally {
			// Evicted sessions are told in every case, and only after the lock is released.
			for (Client c : evicted) {
				c.backend.session().onEngineEvicted();
			}
		}
		long spawn = SystemClock.uptimeMillis() - started;
		main.removeCallbacks(refill);
		// After a spare was used, refill tops the pool up or trims it 250 ms later.
		main.postDelayed(refill, REFILL_MS);
		Client client = new Client(p, backend);
		EngineProcess doomed = p;
		// A process that never makes the session is treated as dead.
		Runnable watchdog = () -> lost(doomed, "did not make a session in " + CREATE_TIMEOUT_MS + " ms");
		// The watchdog is removed in the finally block whether the remote create returns or
		// throws.
		main.postDelayed(watchdog, CREATE_TIMEOUT_MS);
		boolean compileFailed = false;
		long nativeId;
		try {
			try {
				if (BuildVars.DEBUG_PRIVATE_VERSION) {
					engine.debug(conformance, attackScan, limits);
				}
				// The Client is passed as the callback binder the process calls back through.
				nativeId = engine.create(
						utf8(id), utf8(token), width, height, trim, utf8(url), utf8(data),
						utf8(platform), utf8(cacheDir), sharedCache, client);
			} catch (Exception e) {
				// Matched on the exact message, which binder carries back with an
				// IllegalStateException.
				if (e instanceof IllegalStateException && "Widget engine: no seccomp filter on this device".equals(e.getMessage())) {
					compileFailed = true;
				}
				synchronized (lock) {
					// Undoes the live and creating counts from acquire().
					p.creating--;
					release(p);
					if (compileFailed && !unsupported) {
						unsupported = true;
						FileLog.e("widgets are off: the kernel has no seccomp filter for the engine's process");
						// No new sessions can start; drop every process without one.
						for (EngineProcess idle : new ArrayList<>(processes)) {
							if (idle.live == 0) {
								close(idle);
							}
						}
					}
				}
				throw e;
			}
		} finally {
			main.removeCallbacks(watchdog);
		}
		client.nativeId = nativeId;
		if (BuildVars.LOGS_ENABLED) {
			Log.d("WidgetEngine", "create " + (SystemClock.uptimeMillis() - started) + " ms in process " + p.id + (fresh ? " (" + spawn + " ms to its start)" : ""));
		}
		// The returned key is local and distinct from nativeId.
		long key = nextId.incrementAndGet();
		// Put before the closed check: if lost() ran first, the check below removes the client and
		// reports the death. If lost() runs after the put, it removes the client itself and
		// remove() here returns null, so the death is reported exactly once.
		clients.put(key, client);
		boolean died;
		synchronized (lock) {
			--p.creating;
			// A successful create ends the run of spare failures.
			spareFailures = 0;
			died = p.closed && clients.remove(key) != null;
		}
		if (died) {
			backend.session().onEngineDied();
		}
		return key;
	}

	@Override
	void destroy(long client) {
		// Removed first so later calls for this id are dropped; an unknown or already destroyed id
		// returns at once.
		Client c = clients.remove(client);
		if (c == null) {
			return;
		}
		IWidgetEngine e = c.process.engine;
		if (e != null) {
			try {
				e.destroy(c.nativeId);
			} catch (RemoteException ignore) {
			}
		}
		synchronized (lock) {
			release(c.process);
		}
	}

	@Override
	void hung(long client) {
		Client c = clients.get(client);
		// A session that misses a tick takes its whole process down with it.
		if (c != null) {
			lost(c.process, "did not answer a tick");
		}
	}

	/**
	 * Calls for unknown or unconnected sessions are dropped; a RemoteException is ignored because
	 * process death arrives through the connection callbacks.
	 */
	private void call(long client, Call call) {
		Client c = clients.get(client);
		IWidgetEngine e = c == null ? null : c.process.engine;
		if (e == null) {
			return;
		}
		try {
			call.run(e, c.nativeId);
		} catch (RemoteException ignore) {
		}
	}

	@Override
	void visible(long client, boolean visible) {
		call(client, (e, id) -> e.visible(id, visible));
	}

	@Override
	void theme(long client, byte[] arguments) {
		call(client, (e, id) -> e.theme(id, arguments));
	}

	@Override
	void width(long client, float width) {
		call(client, (e, id) -> e.width(id, width));
	}

	@Override
	void data(long client, byte[] data) {
		call(client, (e, id) -> e.data(id, data));
	}

	@Override
	void safeArea(long client, byte[] arguments) {
		call(client, (e, id) -> e.safeArea(id, arguments));
	}

	@Override
	void answerRequest(long client, long request, int code, byte[] data) {
		call(client, (e, id) -> e.answerRequest(id, request, code, data));
	}

	@Override
	void repaint(long client) {
		call(client, IWidgetEngine::repaint);
	}

	@Override
	void tick(long client, float deltaSeconds, boolean input, boolean vote, boolean override) {
		call(client, (e, id) -> e.tick(id, deltaSeconds, input, vote, override));
	}

	@Override
	void touch(long client, int phase, float x, float y, int index, boolean secondary, boolean leftButton, int buttons, int pointerKind) {
		call(client, (e, id) -> e.touch(id, phase, x, y, index, secondary, leftButton, buttons, pointerKind));
	}

	@Override
	void hover(long client, int phase, float x, float y, int buttons) {
		call(client, (e, id) -> e.hover(id, phase, x, y, buttons));
	}

	/**
	 * One bound service process. live counts sessions from acquire() to release(), and creating
	 * counts creates in progress. key, used and closed drive reuse and eviction. Fields without
	 * volatile are only touched under `lock`.
	 */
	private final class EngineProcess implements ServiceConnection, IBinder.DeathRecipient {
		final int id;
		final boolean fromZygote;
		final boolean shared;
		final long startedAt = SystemClock.uptimeMillis();
		volatile IWidgetEngine engine;
		// Set from the first callback the process makes.
		volatile int pid;
		int live;
		boolean warm;
		int creating;
		long key;
		boolean used;
		boolean closed;
		// Unbinds a process that stayed without sessions, unless it is the single kept process.
		final Runnable idle = () -> {
			synchronized (lock) {
				// A single process is kept while the app is kept and in the foreground; otherwise
				// it closes and the pool is topped up.
				if (!closed && live <= 0 && (maxProcesses() > 1 || !kept || !foreground)) {
					close(this);
					topUp();
				}
			}
		};

		EngineProcess(int id, boolean fromZygote, boolean shared) {
			this.id = id;
			this.fromZygote = fromZygote;
			this.shared = shared;
		}

		boolean full() {
			// A shared process is never full, however many sessions it hosts.
			return !shared && live >= SESSION_CALLS;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			synchronized (lock) {
				// A closed process was already unbound; a late connection is ignored.
				if (closed) {
					return;
				}
				try {
					service.linkToDeath(this, 0);
				} catch (RemoteException e) {
					return;
				}
				IWidgetEngine iface = IWidgetEngine.Stub.asInterface(service);
				try {
					// The file gate is handed over before engine is published. If that fails,
					// engine stays null and create() times out and retries.
					iface.files(WidgetFileGate.instance());
				} catch (RemoteException e) {
					return;
				}
				engine = iface;
				if (BuildVars.LOGS_ENABLED) {
					Log.d("WidgetEngine", "process " + id + " up in " + (SystemClock.uptimeMillis() - startedAt) + " ms" + (fromZygote ? " (app zygote)" : ""));
				}
				if (warm) {
					try {
						// Only spares get warmup.
						iface.warmup();
					} catch (RemoteException ignore) {
					}
				}
				// Wakes create() calls waiting for this connection.
				lock.notifyAll();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// All four failure callbacks go through lost(), which reports only the first.
			lost(this, "died");
		}

		@Override
		public void onBindingDied(ComponentName name) {
			lost(this, "died");
		}

		@Override
		public void onNullBinding(ComponentName name) {
			lost(this, "no binding");
		}

		@Override
		public void binderDied() {
			lost(this, "died");
		}
	}

	private interface Call {
		void run(IWidgetEngine engine, long id) throws RemoteException;
	}

	/**
	 * One per session; the process calls these methods on binder threads. Every callback except
	 * state() goes through guard().
	 */
	private final class Client extends IWidgetEngineCallback.Stub {
		/**
		 * The bucket starts full.
		 */
		private double signals = SIGNALS_BURST;
		// Collects an argument sent in parts ahead of the call that uses it.
		private final ByteArrayOutputStream large = new ByteArrayOutputStream();
		private long signalsAt = SystemClock.elapsedRealtime();
		final EngineProcess process;
		final WidgetSandboxBackend backend;
		volatile long nativeId;
		private final Semaphore sessionCalls = new Semaphore(SESSION_CALLS);

		Client(EngineProcess process, WidgetSandboxBackend backend) {
			this.process = process;
			this.backend = backend;
		}

		// A null argument stands for the parts collected so far.
		private synchronized byte[] large(byte[] chunk) {
			if (chunk != null) {
				return chunk;
			}
			byte[] joined = large.toByteArray();
			large.reset();
			return joined;
		}

		@Override
		public void part(byte[] bytes) {
			// A null part, or one that would pass 16 MiB, empties the buffer and fails the call.
			// Example: 15 MiB collected plus a 2 MiB part is rejected.
			guard(() -> {
				synchronized (this) {
					if (bytes == null || large.size() + bytes.length > MAX_LARGE) {
						large.reset();
						throw new IllegalStateException("Widget engine: argument too large");
					}
					large.write(bytes, 0, bytes.length);
				}
				return null;
			});
		}

		@Override
		public float[] defineFont(int font, byte[] url, float size, int start, boolean partial, byte[] provider) {
			return guard(() -> backend.defineFont(font, url, size, start, partial, provider));
		}

		@Override
		public float textWidth(int font, byte[] full) {
			return guard(() -> {
				if (full == null || full.length > MAX_TEXT) {
					throw new IllegalArgumentException("Text too long");
				}
				return backend.textWidth(font, full);
			});
		}

		@Override
		public void deleteFont(int font) {
			guard(() -> {
				backend.deleteFont(font);
				return null;
			});
		}

		@Override
		public void defineImage(int image, int imw, int imh, byte[] pixels) {
			guard(() -> {
				backend.defineImage(image, imw, imh, large(pixels));
				return null;
			});
		}

		@Override
		public void record(byte[] full, byte[] outline, double scroll, int width, int height, float scale, float rate, int imw, int imh) {
			guard(() -> {
				byte[] frame = large(full);
				// Frame size and scale come from the sandbox; reject absurd values.
				if (width < 0 || height < 0 || width > 16384 || height > 16384 || !(scale > 0) || !(scale <= 10)) {
					throw new IllegalArgumentException("Frame size");
				}
				// A missing outline becomes the two bytes "{}".
				backend.record(frame, outline == null ? new byte[] {'{', '}'} : outline, scroll, width, height, scale, rate, imw, imh);
				return null;
			});
		}

		@Override
		public void recordLayer(int value, int vid, byte[] data) {
			guard(() -> {
				backend.recordLayer(value, vid, large(data));
				return null;
			});
		}

		@Override
		public void selectableText(byte[] full) {
			guard(() -> {
				backend.selectableText(large(full));
				return null;
			});
		}

		@Override
		public void signal(int channel, byte[] data) {
			guard(() -> {
				byte[] value = large(data);
				// The size is checked after joining, so a signal sent in parts is bounded too.
				if (value.length > MAX_SIGNAL) {
					throw new IllegalArgumentException("Signal too long");
				}
				if (!signalAllowed()) {
					throw new IllegalStateException("Widget engine: too many signals");
				}
				backend.signal(channel, value);
				return null;
			});
		}

		@Override
		public void state(int key, float value) {
			try {
				// Bypasses guard(): no call limits, no pid capture, and every Throwable is
				// swallowed.
				backend.state(key, value);
			} catch (Throwable t) {
				// Advisory only; a failure here is not reported to the engine.
			}
		}

		@Override
		public void canvasRun(int canvas, int origin, int frame, int[] code) {
			guard(() -> {
				// A null code array becomes an empty one.
				backend.canvasRun(canvas, origin, frame, code == null ? new int[0] : code);
				return null;
			});
		}

		@Override
		public byte[] canvasRead(int canvas, int pixel, int mode, int first, int last) {
			return guard(() -> backend.canvasRead(canvas, pixel, mode, first, last));
		}

		@Override
		public void canvasRelease(int canvas) {
			guard(() -> {
				backend.canvasRelease(canvas);
				return null;
			});
		}

		// Token bucket: SIGNALS_PER_SECOND refill, SIGNALS_BURST capacity.
		private boolean signalAllowed() {
			synchronized (this) {
				long now = SystemClock.elapsedRealtime();
				// Example: an empty bucket 5 ms later holds 5 tokens, so five signals pass; after
				// 3 s it is capped at 2000.
				signals = Math.min(SIGNALS_BURST, signals + (now - signalsAt) * (double) SIGNALS_PER_SECOND / 1000);
				signalsAt = now;
				if (signals < 1) {
					return false;
				}
				signals--;
				return true;
			}
		}

		// Bounds concurrent callbacks and hands the engine only a short description of any failure.
		private <T> T guard(Body<T> body) {
			// The pid comes from the first guarded callback and is used by logExit().
			if (process.pid == 0) {
				process.pid = Binder.getCallingPid();
			}
			// tryAcquire fails at once instead of blocking: 4 callbacks per session, then 12
			// overall. The per-session refusal is thrown before the try and reaches the caller
			// unchanged. The global one is inside the try and arrives rewrapped as
			// "IllegalStateException: Widget engine: too many calls at once".
			if (!sessionCalls.tryAcquire()) {
				throw new IllegalStateException("Widget engine: too many calls at once");
			}
			try {
				if (!calls.tryAcquire()) {
					throw new IllegalStateException("Widget engine: too many calls at once");
				}
				try {
					return body.run();
				} finally {
					calls.release();
				}
			} catch (Throwable t) {
				// Every failure is reduced to its simple class name and message as an
				// IllegalStateException, a type binder carries back to the caller.
				throw new IllegalStateException(t.getClass().getSimpleName() + ": " + t.getMessage());
			} finally {
				sessionCalls.release();
			}
		}
	}

	/**
	 * Lets guard() run bodies that throw checked exceptions.
	 */
	private interface Body<T> {
		T run() throws Exception;
	}
}
