/*
 * Hosts widget engine sessions behind an IWidgetEngine binder, forwarding each call to
 * WidgetSandboxNative by session id. On the first bind, filter() starts the heap watcher and the
 * destroy thread, reads and registers the bundles through resources(), reserves native threads
 * when not shared, and installs the seccomp filter. A kernel without seccomp leaves the service up
 * but refusing sessions, and any other filter failure kills the process. resources() checks every
 * bundle named in the manifest against its SHA-256 and caches a key derived from the manifest, so
 * later sessions reuse it, and preload() fills the same cache from the APK zip. Memory counts live
 * sessions and ends the process once the native heap grows too large.
 */
package org.telegram.utils.twidget;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Debug;
import android.os.IBinder;
import android.os.Process;
import android.os.SystemClock;
import android.system.OsConstants;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Service that runs widget engine sessions in its own process. Before the first session it
 * reads and verifies the bundles and installs a seccomp filter.
 */
public class WidgetEngineService extends Service {

    /**
     * Number of sessions one process is sized for; filter() multiplies it by THREADS_PER_SESSION
     * and adds THREADS_AHEAD, reserving 5 × 4 + 1 = 21 threads.
     */
    public static final int SESSIONS_PER_PROCESS = 4;

    /**
     * Message of the exception create() throws once filter() has found no seccomp support in the
     * kernel.
     */
    static final String NO_FILTER =
        "Widget engine: no seccomp filter on this device";
    /**
     * Passed to installSeccomp as its audit and enforce arguments.
     */
    private static final boolean SECCOMP_AUDIT_PRIVATE = false;
    private static final boolean SECCOMP_ENFORCE = true;

    /**
     * Extra thread reserved beyond the per-session count in filter().
     */
    private static final int THREADS_AHEAD = 1;
    private static final int THREADS_PER_SESSION = 5;

    /** Single daemon thread, so sessions are destroyed one at a time. */
    private static final ThreadPoolExecutor DESTROY = new ThreadPoolExecutor(1, 1, 0,
        TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), task -> {
            // Daemon, so the idle destroy thread does not hold up process exit.
            Thread thread = new Thread(task, "widget-engine-destroy");
            thread.setDaemon(true);
            return thread;
        });

    /**
     * Stub returned from onBind; the forwarding methods pass the session id straight to
     * WidgetSandboxNative, so an id must come from an earlier create().
     */
    private final IWidgetEngine.Stub engine = new IWidgetEngine.Stub() {
        @Override public long create(byte[] params, byte[] state, float density, float width, int mode, byte[] data, byte[] display, byte[] theme, byte[] capabilities, boolean visible, @Nullable IWidgetEngineCallback callback) {
            // Without the filter no session is ever made, and the caller gets this exception
            // instead of an id.
            if (unfiltered) throw new IllegalStateException(NO_FILTER);
            // The first call reads, verifies and registers the bundles; later calls return the
            // cached key, whose UTF-8 bytes name the registered resources to the native create.
            String resources = resources(assets(getAssets()));
            long id = WidgetSandboxNative.create(resources.getBytes(StandardCharsets.UTF_8), params, state, density, width, mode, data, display, theme, capabilities, visible, new WidgetEngineBackend(callback, width));
            // Counted only after the native create has returned, so a create that throws leaves
            // the watcher asleep.
            Memory.sessionStarted();
            return id;
        }
        @Override public void destroy(long sessionId) {
            // Queued on the single destroy thread, so the binder call returns at once and destroys
            // never overlap; the session count drops only after the native destroy has finished.
            DESTROY.execute(() -> { WidgetSandboxNative.destroy(sessionId); Memory.sessionEnded(); });
        }
        @Override public void visible(long sessionId, boolean on) { WidgetSandboxNative.visible(sessionId, on); }
        @Override public void theme(long sessionId, byte[] data) { WidgetSandboxNative.theme(sessionId, data); }
        @Override public void width(long sessionId, float px) { WidgetSandboxNative.width(sessionId, px); }
        @Override public void data(long sessionId, byte[] data) { WidgetSandboxNative.data(sessionId, data); }
        @Override public void safeArea(long sessionId, byte[] data) { WidgetSandboxNative.safeArea(sessionId, data); }
        @Override public void answerRequest(long sessionId, long id, int status, byte[] body) { WidgetSandboxNative.answerRequest(sessionId, id, status, body); }
        @Override public void repaint(long sessionId) { WidgetSandboxNative.repaint(sessionId); }
        @Override public void tick(long sessionId, float dt, boolean reduceMotion, boolean lowPower, boolean occluded) { WidgetSandboxNative.tick(sessionId, dt, reduceMotion, lowPower, occluded); }
        @Override public void touch(long sessionId, int kind, float x, float y, int pointer, boolean primary, boolean inside, int buttons, int fingers) { WidgetSandboxNative.touch(sessionId, kind, x, y, pointer, primary, inside, buttons, fingers); }
        @Override public void hover(long sessionId, int entered, float x, float y, int pointer) { WidgetSandboxNative.hover(sessionId, entered, x, y, pointer); }
        @Override public void warmup() {
            // Does nothing in an unfiltered process, matching create's refusal.
            if (unfiltered) return;
            try {
                String resources = resources(assets(getAssets()));
                // Loads fonts at the screen density before any session needs them.
                WidgetEngineBackend.warmFonts(getResources().getDisplayMetrics().density);
                // A RuntimeException here, including a failed bundle check, is only logged;
                // create() will meet the same error and throw it to its caller.
                WidgetSandboxNative.prepare(resources.getBytes(StandardCharsets.UTF_8));
            } catch (RuntimeException error) {
                Log.e(TAG, "warmup failed", error);
            }
        }
        // The gate reaches native code only when the filter is in place; otherwise the binder is
        // dropped.
        @Override public void files(@Nullable IBinder gate) { if (!unfiltered) fileGate(gate); }

        @Override public void debug(boolean export, boolean log, @Nullable byte[] remove) {
            // The app's conformance, attack-scan and limits switches, as LOCAL pushes them.
            WidgetSandboxNative.conformance(export);
            WidgetSandboxNative.attackScan(log);
            WidgetSandboxNative.limits(remove);
        }
    };

    /**
     * Checks the library, verifies the bundles embedded in the APK and loads the engine
     * classes ahead of their first use.
     * @param application path of the application APK, the source of the embedded bundles
     */
    static void preload(String application) throws Exception {
        // Throws when WidgetSandboxNative reports the library unavailable, before the APK is
        // opened.
        if (!WidgetSandboxNative.available())
            throw new IllegalStateException("libtwidget is missing");
        // Reads the bundles straight from the APK zip under assets/WidgetSandbox/, the same layout
        // the AssetManager sees; the key lands in the shared static cache, so later resources()
        // calls in this process skip reading.
        try (ZipFile zip = new ZipFile(application)) {
            resources(name -> {
                ZipEntry entry = zip.getEntry("assets/WidgetSandbox/" + name);
                // A missing entry becomes FileNotFoundException, which resources() wraps in
                // IllegalStateException.
                if (entry == null) throw new FileNotFoundException(name);
                return zip.getInputStream(entry);
            });
        }
        String[] loaded = {"WidgetEngineBackend", "WidgetSandboxBackend", "WidgetSandboxIntl", "WidgetPng", "IWidgetEngine$Stub", "IWidgetEngineCallback$Stub$Proxy"};
        // Load failures are ignored; such a class simply loads on first use.
        for (String name : loaded) {
            try {
                Class.forName("org.telegram.utils.twidget." + name);
            } catch (Throwable error) {}
        }
    }

    private static final String PROCESS_SUFFIX = ":widgets";

    /**
     * True in an isolated process or when the process name contains ":widgets", e.g. a name
     * "app:widgets".
     */
    public static boolean isEngineProcess() {
        if (Process.isIsolated()) return true;
        String name = processName;
        if (name == null) {
            // cmdline holds argv separated by NUL bytes; the name is argv[0], up to the first NUL
            // within the first 256 bytes.
            try (InputStream in = new FileInputStream("/proc/self/cmdline")) {
                byte[] buf = new byte[256]; int len = in.read(buf), end;
                // read() returns -1 on an empty stream; Math.max keeps the loop from running,
                // which gives an empty name.
                for (end = 0; end < Math.max(0, len); ++end)
                    if (buf[end] == 0) break;
                name = new java.lang.String(buf, 0, end, StandardCharsets.UTF_8);
            } catch (Exception cantRead) { name = ""; }
            // Caches the name, including "" when cmdline could not be read, so the file is read
            // once and an unreadable name answers false unless the process is isolated.
            processName = name;
        }
        return name.contains(PROCESS_SUFFIX);
    }

    /** Cached process name, read from /proc/self/cmdline. */
    private static volatile String processName;

    /**
     * Key from resources(); null until the bundles have passed verification once.
     */
    private static String resources;

    private static String[] selfTestProbes;
    private static boolean selfTested;

    /** Runs the seccomp self-test once, with the probes saved by filter(). */
    private static synchronized void selfTest() {
        // Set before the test runs, so a self-test that throws is not repeated.
        if (selfTested) return;
        selfTested = true;
        seccompSelfTest(selfTestProbes);
    }

    /** Opens a bundle file by name. */
    private interface Source { InputStream open(String name) throws Exception; }

    private static Source assets(AssetManager assets) {
        // Prefix for AssetManager paths; asset() adds WidgetJS/ below it.
        return name -> assets.open("WidgetSandbox/" + name);
    }

    /** Reads and verifies the bundles, hands them over once per process, returns the cache key. */
    private static synchronized String resources(Source source) {
        // Later calls return the cached key without rereading; a failed attempt caches nothing, so
        // the next call tries again.
        if (resources != null) return resources;
        try {
            String manifest;
            try (InputStream in = source.open("manifest.txt")) {
                manifest = WidgetSandboxResources.read(in);
            }
            byte[] sandbox = null, renderer = null, validator = null;
            // Each manifest line is "<sha256 hex> <bundle path>"; blank lines, such as after a
            // trailing newline, are skipped, and a line without a space makes parts[1] throw
            // ArrayIndexOutOfBoundsException, rethrown as is.
            for (String line : manifest.split("\n")) {
                if (line.isEmpty()) continue;
                String[] parts = line.split(" ", 2);
                byte[] code = asset(source, parts[1]);
                StringBuilder hex = new StringBuilder();
                // Lowercase two-digit hex per digest byte, compared case-sensitively with the
                // manifest's checksum.
                for (byte digit : MessageDigest.getInstance("SHA-256").digest(code))
                    hex.append(String.format("%02x", digit & 0xFF));
                if (!parts[0].equals(hex.toString())) throw new IllegalStateException("Bundle checksum mismatch: " + parts[1]);
                // Other names are verified but not kept; a repeated name keeps its last bundle.
                switch (parts[1]) {
                    case "sandbox-bundle.js": sandbox = code; break;
                    case "renderer-bundle.js": renderer = code; break;
                    case "validator-bundle.js": validator = code; break;
                }
            }
            // The renderer may be absent and is then passed to native as null.
            if (sandbox == null || validator == null)
                throw new IllegalStateException("Widget bundles are missing");

            // The key is "assets:" plus the first 12 digest bytes as 24 hex digits, so any change
            // to the manifest, including a new checksum, gives a new key.
            byte[] full = MessageDigest.getInstance("SHA-256").digest(manifest.getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder("assets:");
            for (int i = 0; i < 12; i++)
                key.append(String.format("%02x", full[i] & 0xFF));
            // Registration comes before caching, so a register that throws leaves the cache empty.
            WidgetSandboxNative.registerResources(key.toString().getBytes(StandardCharsets.UTF_8), sandbox, validator, renderer);
            return resources = key.toString();
        } catch (RuntimeException error) {
            // Runtime errors pass unchanged; checked ones such as IOException or
            // NoSuchAlgorithmException are wrapped with their text.
            throw error;
        } catch (Exception error) {
            throw new IllegalStateException("Widget bundles: " + error);
        }
    }

    private static byte[] asset(Source source, String path) throws Exception {
        // Rejects any ".." substring, even in a name like "a..js", and absolute paths, keeping
        // reads under WidgetJS/.
        if (path.contains("..") || path.startsWith("/"))
            throw new IllegalArgumentException("Invalid bundle path");
        try (InputStream in = source.open("WidgetJS/" + path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads the whole stream into memory in 16 KiB chunks.
            byte[] buf = new byte[16384]; int len;
            while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
            return out.toByteArray();
        }
    }

    private static long createdAt, libraryMs;
    private static boolean filterDone;
    /**
     * volatile because binder threads read them after filter() has written them during a bind.
     */
    private static volatile boolean noThreads, unfiltered;

    /** Without shared threads the process ends once it is unbound. */
    @Override public boolean onUnbind(Intent intent) {
        // exitNow ends the process at once; returning false means onRebind is not called for a
        // later bind.
        if (noThreads) exitNow(0);
        return false;
    }

    @Override public void onCreate() {
        super.onCreate();
        createdAt = SystemClock.uptimeMillis();
        // Service creation fails with this exception when the native library is not available.
        if (!WidgetSandboxNative.available())
            throw new IllegalStateException("libtwidget is missing");
        libraryMs = SystemClock.uptimeMillis() - createdAt;
    }

    @Override public IBinder onBind(Intent intent) {
        // EXTRA_SHARED defaults to true when absent; no self-test probes are passed, so
        // selfTestProbes stays null.
        filter(intent.getBooleanExtra(EXTRA_SHARED, true), intent.getBooleanExtra("noFilter", false), null, getAssets());
        return engine;
    }

    // Runs at most once per process.
    // noFilter (debug builds send it) runs the process without the seccomp filter.
    private static synchronized void filter(boolean shared, boolean noFilter, @Nullable String[] selfTestProbes, AssetManager assets) {
        // Set first, so every later bind returns here whatever the first outcome was, unfiltered
        // included.
        if (filterDone) return;
        filterDone = true;
        // A non-shared process reserves its own threads and exits on unbind.
        noThreads = !shared;
        // Starts the native heap watcher.
        Memory.start();
        // Starts the destroy thread now rather than on the first destroy.
        DESTROY.prestartCoreThread();
        WidgetEngineBackend.Stats.start();
        // Reads and registers the bundles before the filter is installed.
        try {
            // A failure is only logged; create() calls resources() again and then throws.
            resources(assets(assets));
        } catch (RuntimeException failed) {
            Log.e(TAG, "bundles", failed);
        }
        // Only a non-shared process reserves threads, and it does so before the filter is
        // installed.
        if (!shared) {
            // Reserves 5 threads per session plus one ahead.
            WidgetSandboxNative.reserveThreads(THREADS_PER_SESSION * SESSIONS_PER_PROCESS + THREADS_AHEAD);
        }
        // Returns 0 or an errno value; shared is passed as the camera argument.
        int error = noFilter ? 0 : installSeccomp(SECCOMP_ENFORCE, SECCOMP_AUDIT_PRIVATE, shared, Build.VERSION.SDK_INT);
        if (error == 0) {
            WidgetEngineService.selfTestProbes = selfTestProbes;
        } else if (error == OsConstants.ENOSYS || error == OsConstants.EINVAL) {
            // The kernel has no seccomp filter: the engine then refuses sessions.
            unfiltered = true;
            Log.e(TAG, "no seccomp filter in this kernel (errno " + error +
                "): the engine makes no session");
        } else {
            // Any other failure ends the process.
            Log.e(TAG, "seccomp filter refused (errno " + error + "): the engine does not start");
            Process.killProcess(Process.myPid());
            return;
        }
    }

    private static native int installSeccomp(boolean enforce, boolean audit, boolean camera, int parentSdk);

    /** Hands the file gate binder to the native side. */
    private static native void fileGate(@Nullable IBinder gate);

    /** Runs the seccomp self-test with the given probes. */
    private static native void seccompSelfTest(String[] gidSource);

    /**
     * Watches the native heap while sessions run and ends the process once it grows past
     * MAX_NATIVE_BYTES.
     */
    private static final class Memory {
        /**
         * 400L << 20 is 419,430,400 bytes (400 MiB); the heap is sampled every 500 ms.
         */
        private static final long MAX_NATIVE_BYTES = 400L << 20, CHECK_MS = 500;
        private static final Object lock = new Object();
        private static int sessions;
        private static boolean started;

        static void start() {
            synchronized (lock) {
                // A second call returns without starting another watcher.
                if (started) return;
                started = true;
                Thread watch = new Thread(Memory::watch, "widget-engine-memory");
                watch.setDaemon(true);
                watch.start();
            }
        }

        static void sessionStarted() {
            // notifyAll wakes the watcher from its wait when a session begins.
            synchronized (lock) { ++sessions; lock.notifyAll(); }
        }

        static void sessionEnded() {
            // Clamped at zero, so a destroy without a matching create cannot drive the count
            // negative.
            synchronized (lock) { sessions = Math.max(0, sessions - 1); }
        }

        private static void watch() {
            try {
                for (;;) {
                    // Waits without polling while no session is open; the heap check and the sleep
                    // run outside the lock.
                    synchronized (lock) { while (sessions == 0) lock.wait(); }
                    long heap = Debug.getNativeHeapAllocatedSize();
                    // For example, 450 MB of native heap logs "450 MB, over 400 MB" and exits with
                    // code 1.
                    if (heap > MAX_NATIVE_BYTES) {
                        Log.e(TAG, "native heap " + (heap >> 20) + " MB, over " + (MAX_NATIVE_BYTES >> 20) + " MB: the engine stops");
                        exitNow(1);
                    }
                    Thread.sleep(CHECK_MS);
                }
            } catch (InterruptedException stopped) {}
        }
    }

    /** Ends the process at once with the given exit code. */
    private static native void exitNow(int code);

    private static final String TAG = "WidgetEngine";
    public static final String EXTRA_SHARED = "shared";

    /**
     * Adds nothing; it shares every static field above, since they belong to WidgetEngineService.
     */
    public static final class Forked extends WidgetEngineService {}
}
