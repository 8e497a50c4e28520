/*
 * Runs one sandboxed widget through a WidgetEngine session handle. start creates the handle off
 * the UI thread and passes it to the main thread, which then forwards width, theme, visibility,
 * safe area, data and input by that handle. The worker calls back from another thread through
 * onWorkerState, onWorkerSignal and onWorkerFrame. State bits drive a Choreographer-paced tick
 * loop that allows only one tick in flight at a time. Signals are filtered through WidgetGate and
 * reposted to the Listener on the main thread, and frames pass through publicationLock so only the
 * newest pending frame and diagnostics are published. A watchdog reports a visible session whose
 * tick goes unanswered too long, and close or engine loss zero the handle so later calls do
 * nothing.
 */
package org.telegram.utils.twidget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Trace;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;

public final class WidgetSandboxSession {

    /**
     * Outcome codes passed through answerRequest to the engine; only REQUEST_ANSWERED is reported
     * to the gate as a successful answer, and a request the gate refuses is answered with
     * REQUEST_FAILED.
     */
    public static final int REQUEST_ANSWERED = 0;
    public static final int REQUEST_TIMEOUT = 1;
    public static final int REQUEST_RATE_LIMITED = 2;
    public static final int REQUEST_FAILED = 3;
    public static final int REQUEST_REJECTED = 4;
    public static final int REQUEST_BAD_REQUEST = 5;

    /**
     * The watchdog checks every 5 s while a tick is in flight and reports a hang once the last
     * tick has been out for more than 15 s; a tick sent at 0 passes the checks at 5, 10 and 15 s,
     * because the comparison is strict, and is first reported at the 20 s check.
     */
    private static final long TICK_CHECK_MS = 5_000;
    private static final long TICK_TIMEOUT_MS = 15_000;

    /**
     * Static and shared by all sessions, so the foreground listener is installed only once however
     * often prewarmEngine runs.
     */
    private static boolean foregroundWatched;

    /**
     * Bits of the state word given to onWorkerState; several may arrive in one call and each is
     * handled independently.
     */
    static final int STATE_FRAME_WANTED = 1;
    static final int STATE_DIRTY = 2;
    static final int STATE_TICK_DONE = 4;
    static final int STATE_SCHEDULE = 8;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final WidgetSandboxBackend backend = new WidgetSandboxBackend(this);
    /**
     * Captured once, so every later call from this session goes to the same engine object.
     */
    private final WidgetEngine engine = WidgetEngine.current();
    private final String html;
    private String theme;
    private final String locale;
    private final String storage;
    private final int cpuMultiplier;
    private Listener listener, storageListener;
    /**
     * Volatile because onWorkerSignal reads these on the signalling thread while setters run
     * elsewhere.
     */
    private volatile Utilities.Callback<String> conformanceListener, attackListener;
    private volatile Utilities.Callback2<Integer, String> stressListener;
    private volatile Utilities.Callback<float[]> workListener;
    /**
     * Timings from the latest identifier 18 signal, held until onRecorded fills indexes 4 and 5
     * and hands the array on once.
     */
    private float[] nativeWork;
    /**
     * Replaced as a whole by setSdk; readers copy the reference into a local before calling it so
     * one signal sees one gate.
     */
    private volatile WidgetGate gate = new WidgetGate(null);
    private volatile String sdk = "{}";
    private volatile boolean page;
    private volatile String safeArea;
    /**
     * Engine handle; zero means not created yet, closed, or the engine is gone, and every
     * forwarding method checks it before calling the engine.
     */
    private volatile long session;
    /**
     * Tick times are sent as milliseconds since this origin, so a frame 2.5 s after construction
     * is sent as 2500f.
     */
    private final long clockOrigin = System.nanoTime();
    /**
     * dirty asks for a tick even when hidden, tickInFlight allows one outstanding tick, and
     * frameWanted, animating and animationDue ask for visible frames.
     */
    private final AtomicBoolean dirty = new AtomicBoolean();
    private final AtomicBoolean tickInFlight = new AtomicBoolean();
    private final AtomicBoolean frameWanted = new AtomicBoolean();
    private final AtomicBoolean animating = new AtomicBoolean();
    private final AtomicBoolean animationDue = new AtomicBoolean();
    private volatile float scheduleDelay;
    private volatile boolean anchorBottom;
    /**
     * current is the published frame the UI reads on the main thread; pending is the newest
     * unpublished frame and is guarded by publicationLock.
     */
    private Frame current, pending;
    private JSONObject pendingDiagnostics;
    /**
     * Guards pending, pendingDiagnostics and publicationScheduled, which the worker writes and
     * publishPending drains on the main thread.
     */
    private final Object publicationLock = new Object();
    private boolean frameScheduled;
    private boolean publicationScheduled;
    private boolean repaintPending;
    private boolean scriptsReleased;
    private volatile boolean framed;
    private boolean tickWatched;
    private long frameSentAt;
    private long tickSentAt;
    /**
     * Latest storage values per area waiting for the main-thread drain; a second commit to the
     * same area before the drain replaces the first.
     */
    private final HashMap<String, JSONObject> pendingCommits = new HashMap<>();
    private final AtomicBoolean schedulePosted = new AtomicBoolean();
    private volatile boolean closed, loaded, rendered, renderedHeight, visible;
    private int widthPx;
    private volatile int lastFrameHeight;
    private boolean dark;
    public JSONObject diagnostics = new JSONObject();
    public int records, nativeBuilds, displayOps, layoutPasses;
    public float layoutMs, recordMs;
    final float density;
    private boolean engineReported;
    private String failure;
    volatile long processKey;
    volatile long bootStartedAt, bootCreatedAt, bootFirstFrameAt, bootLoadedAt;
    volatile byte[] lastList, lastComposition;

    /**
     * Kept as fields so removeCallbacks can cancel exactly the instances that were posted.
     */
    private final Runnable publish = this::publishPending;
    private final Runnable wake = this::scheduleFrame;
    /**
     * Marks an animation tick as due before scheduling, so scheduleFrame does not drop the wakeup
     * when no frame is otherwise wanted.
     */
    private final Runnable animationWake = () -> {
        animationDue.set(true);
        scheduleFrame();
    };
    /**
     * Sends one tick per Choreographer frame; the compareAndSet claims tickInFlight, so if a tick
     * is still out it returns and the later STATE_TICK_DONE wake reschedules.
     */
    private final Choreographer.FrameCallback frameCallback = frameTimeNanos -> {
        frameScheduled = false;
        long session = this.session;
        if (closed || session == 0 || !tickInFlight.compareAndSet(false, true)) {
            return;
        }
        // Because | binds tighter than &&, this reads visible && (due | animating); when visible,
        // animationDue is always cleared since | does not short-circuit, and when hidden it stays
        // set for later.
        boolean animation = visible && animationDue.getAndSet(false) | animating.get();
        boolean wantFrame = visible && frameWanted.getAndSet(false);
        if (wantFrame) {
            frameSentAt = frameTimeNanos;
        }
        watchTick();
        // dirty is cleared in the same call, so changes reported after this point ask for another
        // tick.
        engine.tick(session, (frameTimeNanos - clockOrigin) / 1_000_000f, wantFrame, animation, dirty.getAndSet(false));
    };
    /**
     * Re-arms itself every 5 s while a tick stays in flight and lets tickWatched drop to false
     * once none is, so watchTick can arm it again; hidden sessions, or those with
     * WidgetEngine.limits set, keep polling without timing out.
     */
    private final Runnable tickWatch = () -> {
        tickWatched = false;
        long session = this.session;
        if (closed || session == 0 || !tickInFlight.get()) {
            return;
        }
        // Only a visible session may time out.
        if (visible && WidgetEngine.limits == null && SystemClock.uptimeMillis() - tickSentAt > TICK_TIMEOUT_MS) {
            // Returns without re-arming, leaving tickWatched false after the hang is reported.
            engine.hung(session);
            return;
        }
        tickWatched = true;
        main.postDelayed(this.tickWatch, TICK_CHECK_MS);
    };
    /**
     * Sends a frame-only tick outside the Choreographer cycle once 90% of a refresh interval has
     * passed, with the rate clamped to at least 30 Hz; at 60 Hz the interval is 16,666,666 ns and
     * the threshold 14,999,999 ns, so a request 10 ms after the last frame falls back to
     * scheduleFrame.
     */
    private final Runnable frameRequested = () -> {
        long session = this.session;
        long now = System.nanoTime();
        long refreshNanos = (long) (1_000_000_000.0 / Math.max(30f, org.telegram.messenger.AndroidUtilities.screenRefreshRate));
        if (closed || session == 0 || !visible || !frameWanted.get() || now - frameSentAt < refreshNanos * 9 / 10 || !tickInFlight.compareAndSet(false, true)) {
            // The fallback keeps the wish in frameWanted; scheduleFrame itself returns when
            // nothing is due or a tick is out.
            scheduleFrame();
            return;
        }
        // The wish is cleared only after the tick has been claimed, so a refused attempt never
        // loses it.
        frameWanted.set(false);
        frameSentAt = now;
        watchTick();
        engine.tick(session, (now - clockOrigin) / 1_000_000f, true, false, false);
    };

    // A multiplier outside 1..4 is refused.
    public WidgetSandboxSession(Context context, String html, String theme, int cpuMultiplier, String locale, String storage) {
        if (cpuMultiplier < 1 || cpuMultiplier > 4) {
            throw new IllegalArgumentException("CPU multiplier must be 1..4");
        }
        // The application context is kept so the session holds no Activity.
        this.context = context.getApplicationContext();
        this.html = html;
        this.theme = theme;
        // Darkness is found by searching the raw theme text for the quoted word, not by parsing
        // it; setTheme uses the same test.
        this.dark = theme.contains("\"dark\"");
        this.cpuMultiplier = cpuMultiplier;
        this.locale = locale != null ? locale : "en-US";
        this.storage = storage != null ? storage : "{}";
        // Density turns pixel widths into the units the engine takes, e.g. 1080 px at 2.75 becomes
        // about 392.7.
        this.density = context.getResources().getDisplayMetrics().density;
    }

    public void setProcessKey(long key) {
        processKey = key;
    }

    boolean shown() {
        return visible && !closed;
    }

    long engineSession() {
        return session;
    }

    // The last display list and composition as JSON, or null before the first list.
    public String dump() {
        // The list is converted by WidgetDisplayList.toJson, while the composition bytes are
        // inserted as UTF-8 text unchanged.
        byte[] list = lastList;
        byte[] composition = lastComposition;
        if (list == null) {
            return null;
        }
        return "{\"list\":" + WidgetDisplayList.toJson(list)
            + ",\"composition\":" + (composition == null ? "null" : new String(composition, java.nio.charset.StandardCharsets.UTF_8))
            + "}";
    }

    /**
     * Every tick refreshes the send time, but the check is posted only when not already armed, so
     * ticks never stack watchdog posts.
     */
    private void watchTick() {
        tickSentAt = SystemClock.uptimeMillis();
        if (!tickWatched) {
            tickWatched = true;
            main.postDelayed(tickWatch, TICK_CHECK_MS);
        }
    }

    // Uses the default locale and empty storage.
    public WidgetSandboxSession(Context context, String html, boolean dark, int cpuMultiplier) {
        this(context, html, WidgetSandboxTheme.scheme(dark), cpuMultiplier, null, null);
    }

    /**
     * A null value is ignored and the previous sdk kept; any other text is stored even if it fails
     * to parse, in which case the gate is reset with no context and page keeps its earlier value.
     */
    public void setSdk(String json) {
        if (json == null) {
            return;
        }
        sdk = json;
        try {
            JSONObject context = new JSONObject(json).optJSONObject("context");
            // page is true only for the profile surface; it raises the rendered-height cap in the
            // diagnostics check from 600 to 4000.
            page = context != null && "profile".equals(context.optString("surface"));
            gate = new WidgetGate(context);
        } catch (Exception ignored) {
            gate = new WidgetGate(null);
        }
    }

    /**
     * Repeating the same JSON does nothing; before the handle exists the value is only stored, and
     * start merges it into the sdk context.
     */
    void setSafeArea(String json) {
        if (closed || json == null || json.equals(safeArea)) {
            return;
        }
        safeArea = json;
        long session = this.session;
        if (session != 0) {
            engine.safeArea(session, json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Data sent before the handle exists or after close is dropped, not queued.
     */
    void setData(String json) {
        long session = this.session;
        if (!closed && session != 0) {
            engine.data(session, json.getBytes(StandardCharsets.UTF_8));
        }
    }

    void answerRequest(long requestId, int outcome, String data) {
        // The gate hears the outcome before the closed check, so an answer still counts after the
        // session has gone.
        gate.answered(outcome == REQUEST_ANSWERED);
        long session = this.session;
        if (!closed && session != 0) {
            engine.answerRequest(session, requestId, outcome, data == null ? null : data.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static void setInProcessEngine(boolean inProcess) {
        // Only private debug builds may run the engine in-process.
        WidgetEngine.isolated = !inProcess || !org.telegram.messenger.BuildVars.DEBUG_PRIVATE_VERSION;
    }

    /**
     * Only an isolated engine that config has not disabled is told to expect a session.
     */
    public static void expectSession() {
        if (WidgetEngine.isolated && !disabledByConfig()) {
            WidgetRemoteEngine.INSTANCE.expect();
        }
    }

    /**
     * Outside DEBUG_PRIVATE_VERSION builds this does nothing.
     */
    public static void setDebugProcesses(int maxProcesses, boolean forked) {
        if (!org.telegram.messenger.BuildVars.DEBUG_PRIVATE_VERSION) {
            return;
        }
        WidgetRemoteEngine.debugMaxProcesses = maxProcesses;
        WidgetRemoteEngine.debugForked = forked;
    }

    public static void setDebugNoFilter(boolean noFilter) {
        if (!org.telegram.messenger.BuildVars.DEBUG_PRIVATE_VERSION) {
            return;
        }
        WidgetRemoteEngine.INSTANCE.debugNoFilter(noFilter);
    }

    // Starts the isolated engine ahead of the first session, and again whenever the app returns to the foreground.
    public static void prewarmEngine(Context context) {
        if (!WidgetEngine.isolated || disabledByConfig()) {
            return;
        }
        // A missing ActivityManager or a low-RAM device skips both the prewarm and the foreground
        // listener.
        android.app.ActivityManager am = (android.app.ActivityManager) context.getSystemService(android.app.Activity.ACTIVITY_SERVICE);
        if (am == null || am.isLowRamDevice()) {
            return;
        }
        org.telegram.ui.Components.ForegroundDetector detector = org.telegram.ui.Components.ForegroundDetector.getInstance();
        // A null detector counts as foreground, so prewarm is still tried; its failures are only
        // logged.
        if (detector == null || detector.isForeground()) {
            try {
                WidgetRemoteEngine.INSTANCE.prewarm(context);
            } catch (Exception e) {
                FileLog.e(e);
            }
        }
        // The listener keeps the first context passed; returning to the foreground reruns the
        // whole check on the global queue, and going to the background always calls background.
        if (!foregroundWatched && detector != null) {
            foregroundWatched = true;
            detector.addListener(new org.telegram.ui.Components.ForegroundDetector.Listener() {
                @Override
                public void onBecameForeground() {
                    Utilities.globalQueue.postRunnable(() -> prewarmEngine(context));
                }

                @Override
                public void onBecameBackground() {
                    WidgetRemoteEngine.INSTANCE.background();
                }
            });
        }
    }

    // True if any activated account's app config disables widgets.
    public static boolean disabledByConfig() {
        // Checks account indexes 0 through 3, skipping accounts that are not activated; one
        // disabling account is enough.
        for (int a = 0; a < 4; a++) {
            if (UserConfig.getInstance(a).isClientActivated() && org.telegram.messenger.AppGlobalConfig.getInstance(a).widgetsDisabled.get()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Must run off the main thread, since engine creation blocks here; it throws when config
     * disables widgets, and on any failure it both reports to the listener and rethrows.
     */
    public void start(int widthPx, boolean visible) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Start WidgetSandboxSession off UI");
        }
        if (disabledByConfig()) {
            throw new IllegalStateException("Widgets are disabled by the app config");
        }
        // The first start takes the width only when setWidthPx has not already set one.
        if (this.widthPx == 0) {
            this.widthPx = widthPx;
        }
        bootStartedAt = SystemClock.uptimeMillis();
        Trace.beginSection("WidgetSandbox:Create");
        long session = 0;
        try {
            // A session closed before start skips creation silently and reports no failure.
            if (!closed) {
                String safeArea = this.safeArea;
                String sdk = this.sdk;
                if (safeArea != null) {
                    // The safe area is merged into a copy of the sdk JSON;
                    // {"content":{...},"device":{...},"viewportHeight":800} gives contentSafeArea,
                    // safeArea and viewportHeight 800, while a plain {"top":10} becomes
                    // contentSafeArea alone.
                    JSONObject safe = new JSONObject(safeArea);
                    JSONObject sdkContext = new JSONObject(sdk);
                    // The resolved shape carries both scopes; otherwise it is the content scope alone.
                    if (safe.has("content")) {
                        sdkContext.put("contentSafeArea", safe.optJSONObject("content"));
                        sdkContext.put("safeArea", safe.optJSONObject("device"));
                        sdkContext.put("viewportHeight", safe.optDouble("viewportHeight", 0));
                    } else {
                        sdkContext.put("contentSafeArea", safe);
                    }
                    sdk = sdkContext.toString();
                }
                // Width is sent in engine units; the visibility passed is the value at this
                // moment, and it is sent again once the handle is published.
                String requestedTheme = theme;
                session = engine.create(context, html, requestedTheme, widthPx / density, density, cpuMultiplier, locale, storage, sdk, LocaleController.getString(R.string.WidgetStopped), this.visible, backend);
                bootCreatedAt = SystemClock.uptimeMillis();
                long created = session;
                // The handle is published only on the main thread; if the session closed in the
                // meantime, the new engine session is destroyed instead.
                main.post(() -> {
                    if (closed) {
                        destroyInBackground(created);
                        return;
                    }
                    this.session = created;
                    // Width, theme and safe area may have changed while the engine was created.
                    if (this.widthPx != widthPx && this.widthPx > 0) {
                        engine.width(created, this.widthPx / density);
                    }
                    if (!this.theme.equals(requestedTheme)) {
                        engine.theme(created, this.theme.getBytes(StandardCharsets.UTF_8));
                    }
                    if (this.safeArea != null && !this.safeArea.equals(safeArea)) {
                        engine.safeArea(created, this.safeArea.getBytes(StandardCharsets.UTF_8));
                    }
                    // scriptsReleased is set on the main thread, then visibility is resent and a
                    // first frame scheduled.
                    scriptsReleased = true;
                    engine.visible(created, this.visible);
                    scheduleFrame();
                });
            }
        } catch (Exception e) {
            // If the handle was obtained before the exception, it is destroyed so the engine
            // session does not outlive this call.
            if (session != 0) {
                destroyInBackground(session);
            }
            Exception failed = e;
            // failure is recorded on the main thread, and the listener is told only if the session
            // is still open.
            main.post(() -> {
                failure = failed.toString();
                if (!closed && listener != null) {
                    listener.onFailure(failure);
                }
            });
            throw e;
        } finally {
            Trace.endSection();
        }
    }

    // Invoked on the signalling thread, not posted to the main thread.
    void setAttackListener(Utilities.Callback<String> listener) {
        this.attackListener = listener;
    }

    /**
     * Receives identifiers 16 and 17 with their argument on the signalling thread.
     */
    void setStressListener(Utilities.Callback2<Integer, String> listener) {
        this.stressListener = listener;
    }

    // Receives the native timings with the layout and record times filled in.
    void setWorkListener(Utilities.Callback<float[]> listener) {
        this.workListener = listener;
    }

    void onRecorded(float layoutMs, float recordMs) {
        // The timing array is taken and cleared, so each is delivered at most once, and nothing is
        // delivered when no timings arrived since the last call.
        Utilities.Callback<float[]> listener = workListener;
        float[] work = nativeWork;
        nativeWork = null;
        if (listener == null || work == null) {
            return;
        }
        // Indexes 4 and 5 are the slots onWorkerSignal leaves at zero for these two times.
        work[4] = layoutMs;
        work[5] = recordMs;
        listener.run(work);
    }

    // Invoked on the main thread.
    void setConformanceListener(Utilities.Callback<String> listener) {
        this.conformanceListener = listener;
    }

    public void setListener(Listener listener) {
        // storageListener keeps the last non-null listener, so storage commits still reach it
        // after the listener is cleared or close runs.
        this.listener = listener;
        if (listener != null) {
            storageListener = listener;
        }
    }

    public void releaseScripts() {
        scriptsReleased = true;
    }

    public boolean scriptsReleased() {
        return scriptsReleased;
    }

    public boolean loaded() {
        return loaded;
    }

    /**
     * True once the current frame was produced after rendering was reported, or once a reported
     * height matched an earlier frame.
     */
    public boolean hasLoadedFrame() {
        return current != null && (current.loaded || renderedHeight);
    }

    public void setWidthPx(int widthPx) {
        // Non-positive or unchanged widths are ignored; before the handle exists the width is only
        // stored and start's post sends it.
        if (widthPx <= 0 || widthPx == this.widthPx || closed) {
            return;
        }
        this.widthPx = widthPx;
        long session = this.session;
        if (session != 0) {
            engine.width(session, widthPx / density);
        }
    }

    public int widthPx() {
        return widthPx;
    }

    public void setDarkTheme(boolean dark) {
        if (this.dark == dark || closed) {
            return;
        }
        // Goes through setTheme, which stores the JSON and recomputes dark from it.
        setTheme(WidgetSandboxTheme.scheme(dark));
    }

    public void setTheme(String json) {
        if (closed || json == null || json.equals(theme)) {
            return;
        }
        theme = json;
        this.dark = json.contains("\"dark\"");
        long session = this.session;
        if (session != 0) {
            engine.theme(session, json.getBytes(StandardCharsets.UTF_8));
        }
    }

    public void setVisible(boolean visible) {
        if (closed || this.visible == visible) {
            return;
        }
        this.visible = visible;
        // Becoming visible schedules a frame; hiding leaves any scheduled callback in place, and
        // that tick then asks for no frame or animation.
        if (visible) {
            // Time spent hidden does not count towards the hang budget.
            tickSentAt = SystemClock.uptimeMillis();
        }
        long session = this.session;
        if (session != 0) {
            engine.visible(session, visible);
        }
        if (visible) {
            scheduleFrame();
        }
    }

    public String failure() {
        return failure;
    }

    Frame frame() {
        return current;
    }

    void ensureDisplayList() {
        // A repaint is requested only when there is no current frame, its width is off, or a node
        // is not recorded; repaintPending blocks repeats until publishPending clears it.
        if (closed || session == 0 || repaintPending || current != null && frameMatchesWidth(current) && current.recorded()) {
            return;
        }
        repaintPending = true;
        engine.repaint(session);
    }

    /**
     * Sends a touch with no scroll axes.
     */
    void touch(int action, float x, float y, int pointerId, boolean buttonGesture) {
        touch(action, x, y, pointerId, buttonGesture, false, View.SCROLL_AXIS_NONE, View.SCROLL_AXIS_NONE);
    }

    void touch(int action, float x, float y, int pointerId, boolean buttonGesture, boolean verticalScroll, int verticalDirection, int horizontalDirection) {
        // A visible ACTION_DOWN counts as a press for the gate before the closed and handle
        // checks, so the gate hears it even when the engine does not.
        if (action == MotionEvent.ACTION_DOWN && visible) {
            gate.press();
        }
        long session = this.session;
        if (!closed && session != 0) {
            engine.touch(session, action, x, y, pointerId, buttonGesture, verticalScroll, verticalDirection, horizontalDirection);
        }
    }

    void hover(int action, float x, float y, int pointerId) {
        long session = this.session;
        if (!closed && session != 0) {
            engine.hover(session, action, x, y, pointerId);
        }
    }

    /**
     * Allows 1 px of difference, so a width of 1080 accepts frames from 1079 to 1081; an unknown
     * width of 0 accepts any frame.
     */
    private boolean frameMatchesWidth(Frame frame) {
        return widthPx == 0 || Math.abs(frame.width - widthPx) <= 1;
    }

    private void scheduleFrame() {
        // Keeps at most one Choreographer callback pending and posts none while a tick is out,
        // since frameCallback would refuse it.
        if (closed || session == 0 || frameScheduled || tickInFlight.get()) {
            return;
        }
        // Dirty state always schedules, even when hidden; otherwise the session must be visible
        // and want a frame or an animation.
        if (!dirty.get() && (!visible || !frameWanted.get() && !animating.get() && !animationDue.get())) {
            return;
        }
        frameScheduled = true;
        Choreographer.getInstance().postFrameCallback(frameCallback);
    }

    // Handles one bridge signal from the widget worker.
    void onWorkerSignal(int identifier, String argument) {
        // Identifier 8 carries a storage commit and is handled before the closed check, so commits
        // are still delivered after close.
        if (identifier == 8) {
            if (!WidgetGate.storageCommit(argument)) return;
            String area;
            JSONObject values;
            try {
                JSONObject payload = new JSONObject(argument);
                area = payload.optString("area");
                values = payload.optJSONObject("values");
            } catch (Exception ignored) { return; }
            // Only the local and session areas are accepted; a missing values object is stored as
            // an empty one.
            if (!"local".equals(area) && !"session".equals(area)) return;
            boolean scheduled;
            synchronized (pendingCommits) {
                // Only the commit that finds the map empty posts the drain; commits made before
                // the drain runs are carried by that same post.
                scheduled = pendingCommits.isEmpty();
                pendingCommits.put(area, values == null ? new JSONObject() : values);
            }
            if (scheduled) main.post(() -> {
                HashMap<String, JSONObject> commits;
                synchronized (pendingCommits) {
                    commits = new HashMap<>(pendingCommits);
                    pendingCommits.clear();
                }
                if (storageListener != null) {
                    for (HashMap.Entry<String, JSONObject> commit : commits.entrySet()) {
                        storageListener.onStorageCommit(commit.getKey(), commit.getValue());
                    }
                }
            });
            return;
        }
        // Identifier 10 goes to attackListener at once on this thread, even after close.
        if (identifier == 10) {
            Utilities.Callback<String> listener = attackListener;
            if (listener != null) {
                listener.run(argument);
            }
            return;
        }
        // Every identifier handled below is dropped once the session is closed.
        if (closed) {
            return;
        }
        // Identifier 12 is a request and 19 a wallet call; a payload missing its id, call or data
        // is dropped without any answer.
        if (identifier == 12 || identifier == 19) {
            long requestId;
            JSONObject body;
            String data;
            boolean wallet;
            try {
                JSONObject payload = new JSONObject(argument);
                requestId = payload.getLong("id");
                if (identifier == 19) {
                    body = payload.getJSONObject("call");
                    data = null;
                    wallet = false;
                } else {
                    body = null;
                    data = payload.getString("data");
                    wallet = payload.optBoolean("wallet");
                }
            } catch (Exception ignored) {
                return;
            }
            WidgetGate gate = this.gate;
            // The gate judges with the current visibility; whatever it passes must later be
            // answered through answerRequest by the listener.
            if (identifier == 19 ? !gate.walletCall(body.toString(), visible) : !gate.request(data, wallet, visible)) {
                // A request the gate refuses is answered as failed.
                long session = this.session;
                if (session != 0) {
                    engine.answerRequest(session, requestId, REQUEST_FAILED, null);
                }
                return;
            }
            JSONObject walletBody = body;
            String outgoingData = data;
            boolean outgoingWallet = wallet;
            main.post(() -> {
                if (closed || listener == null) {
                    return;
                }
                if (identifier == 19) {
                    listener.onWallet(requestId, walletBody);
                } else {
                    listener.onRequest(requestId, outgoingData, outgoingWallet);
                }
            });
            return;
        }
        // Identifier 13 copies text and needs both the text check and privileged; identifier 14
        // needs no gate, and an argument of "1" means true.
        if (identifier == 13 || identifier == 14) {
            if (identifier == 13 && (!WidgetGate.copyText(argument) || !gate.privileged(visible))) {
                return;
            }
            main.post(() -> {
                if (!closed && listener != null) {
                    if (identifier == 13) {
                        listener.onCopyText(argument);
                    } else {
                        listener.onWatchPublicData("1".equals(argument));
                    }
                }
            });
            return;
        }
        // Identifier 11 passes the cursor value to the listener unchanged.
        if (identifier == 11) {
            main.post(() -> {
                if (!closed && listener != null) {
                    listener.onCursor(argument);
                }
            });
            return;
        }
        // Identifier 18 stores timings for onRecorded; missing validate and hop default to -1,
        // other missing keys give NaN through optDouble, and indexes 4 and 5 start at zero.
        if (identifier == 18) {
            try {
                JSONObject timings = new JSONObject(argument);
                nativeWork = new float[] {
                    (float) timings.optDouble("receive"), (float) timings.optDouble("animate"),
                    (float) timings.optDouble("paint"), (float) timings.optDouble("serialize"),
                    0, 0, (float) timings.optDouble("ticks"), (float) timings.optDouble("framesSent"),
                    (float) timings.optDouble("opsLatency"), (float) timings.optDouble("validate", -1),
                    (float) timings.optDouble("hop", -1), };
            } catch (Exception ignored) {
                // An unparsed one only loses this frame's attribution, not the frame.
            }
            return;
        }
        // Identifiers 16 and 17 reach stressListener on this thread with the identifier included.
        if (identifier == 16 || identifier == 17) {
            Utilities.Callback2<Integer, String> listener = stressListener;
            if (listener != null) {
                listener.run(identifier, argument);
            }
            return;
        }
        // Identifier 9 is posted to the main thread with the listener read at signal time.
        if (identifier == 9) {
            Utilities.Callback<String> listener = conformanceListener;
            if (listener != null) {
                main.post(() -> listener.run(argument));
            }
            return;
        }
        try {
            // Identifier 3 reports gesture flags, each defaulting to false when absent.
            if (identifier == 3) {
                JSONObject payload = new JSONObject(argument);
                boolean x = payload.optBoolean("x"), y = payload.optBoolean("y"), hold = payload.optBoolean("hold");
                main.post(() -> {
                    if (!closed && listener != null) {
                        listener.onGesture(x, y, hold);
                    }
                });
            } else if (identifier == 4) {
                JSONObject payload = new JSONObject(argument);
                if (payload.optBoolean("loaded")) {
                    loaded = true;
                }
                if (!engineReported && payload.has("engine")) {
                    engineReported = true;
                    if (org.telegram.messenger.BuildVars.LOGS_ENABLED) {
                        FileLog.d("widget engine: " + payload.optString("engine") + ", " + payload.optString("boot"));
                    }
                }
                anchorBottom = "bottom".equals(payload.optString("resizeAnchor"));
                if (payload.optBoolean("rendered") && !rendered) {
                    double height = payload.optDouble("height", -1);
                    // At density 2 a 300 px frame gives 150, clamped to 50 to 600, so 150.5 is
                    // accepted and 152 is not; a 2000 px frame gives 1000 and clamps to 600.
                    double expected = Math.min(page ? 4000 : 600, Math.max(50, lastFrameHeight / density));
                    // The reported height counts only once it matches a frame already produced.
                    if (framed && height > 0 && Math.abs(expected - height) <= 1) {
                        renderedHeight = true;
                        if (bootLoadedAt == 0) {
                            bootLoadedAt = SystemClock.uptimeMillis();
                        }
                    }
                    // rendered is set even when the height does not match, so only the first
                    // rendered report is checked.
                    rendered = true;
                }
                // Newer diagnostics replace any unpublished ones, and a closed session drops them.
                synchronized (publicationLock) {
                    if (closed) return;
                    pendingDiagnostics = payload;
                    schedulePublicationLocked();
                }
            } else if (identifier == 5) {
                JSONObject action = new JSONObject(argument);
                String kind = action.optString("kind");
                if (("openLink".equals(kind) || "openTelegramLink".equals(kind))
                        ? !WidgetGate.link(action.optString("url"), "openTelegramLink".equals(kind)) || !gate.privileged(visible)
                        : ("haptic".equals(kind) ? !gate.haptic(visible) : !"ready".equals(kind))) {
                    return;
                }
                main.post(() -> {
                    if (!closed && listener != null) {
                        listener.onAction(action);
                    }
                });
            }
        } catch (Exception ignored) {
            // A malformed bridge signal must drop only that signal.
        }
    }

    // Applies the worker's state bits.
    void onWorkerState(int state, float delayMs) {
        if (closed) {
            return;
        }
        // The self-comparison rejects NaN; a delay of 0 means continuous animation and a positive
        // delay means one wakeup later.
        if ((state & STATE_SCHEDULE) != 0 && delayMs == delayMs) {
            animating.set(delayMs == 0);
            scheduleDelay = delayMs;
            // While a post is pending, later calls only overwrite scheduleDelay, and the post
            // reads the newest value when it runs.
            if (schedulePosted.compareAndSet(false, true)) {
                // Only the newest delay may install a wakeup.
                main.post(() -> {
                    schedulePosted.set(false);
                    float d = scheduleDelay;
                    if (closed) {
                        return;
                    }
                    main.removeCallbacks(animationWake);
                    if (d > 0) {
                        // The delay is rounded up and capped at one hour, so 16.2 ms becomes a 17
                        // ms wakeup.
                        main.postDelayed(animationWake, (long) Math.ceil(Math.min(d, 3_600_000L)));
                    } else if (d == 0) {
                        scheduleFrame();
                    }
                });
            }
        }
        if ((state & STATE_TICK_DONE) != 0) {
            // tickInFlight is cleared before wake is posted, so the scheduleFrame it runs can send
            // the next tick.
            tickInFlight.set(false);
        }
        if ((state & STATE_DIRTY) != 0) {
            dirty.set(true);
        }
        if ((state & (STATE_DIRTY | STATE_TICK_DONE)) != 0) {
            // Removing before posting collapses repeated state reports into one wake.
            main.removeCallbacks(wake);
            main.post(wake);
        }
        if ((state & STATE_FRAME_WANTED) != 0) {
            frameWanted.set(true);
            // One frameRequested is posted per request; when it runs too early it falls back to
            // scheduleFrame.
            main.post(frameRequested);
        }
    }

    // Owns the native nodes until accepted or discarded.
    void onWorkerFrame(WidgetFrameNode node, Layer[] layers, double phase, int width, int height, float layoutMs, float recordMs, int passes, int nativeBuilds, int displayOps, WidgetText text) {
        // Runs on the worker thread; rendered is read once, so the frame is marked loaded only if
        // rendering was reported before it arrived.
        boolean willRender = rendered;
        if (bootLoadedAt == 0) {
            long now = SystemClock.uptimeMillis();
            if (bootFirstFrameAt == 0) {
                bootFirstFrameAt = now;
            }
            if (willRender) {
                bootLoadedAt = now;
            }
        }
        synchronized (publicationLock) {
            if (closed) {
                node.discard();
                return;
            }
            // An older unpublished frame's node is discarded, so only the newest frame waits for
            // publication.
            if (pending != null) {
                pending.node.discard();
            }
            pending = new Frame(node, layers, phase, width, height, layoutMs, recordMs, passes, nativeBuilds, displayOps, text, willRender, anchorBottom);
            schedulePublicationLocked();
        }
        // Recorded after hand-off; the diagnostics height check compares against this height.
        lastFrameHeight = height;
        framed = true;
    }

    /**
     * The caller must hold publicationLock; any number of calls before publish runs share one
     * post.
     */
    private void schedulePublicationLocked() {
        if (publicationScheduled) {
            return;
        }
        publicationScheduled = true;
        main.post(publish);
    }

    /**
     * Swaps the pending frame and diagnostics out under the lock, then publishes them on the main
     * thread outside it.
     */
    private void publishPending() {
        Frame frame;
        JSONObject data;
        synchronized (publicationLock) {
            frame = pending;
            pending = null;
            data = pendingDiagnostics;
            pendingDiagnostics = null;
            publicationScheduled = false;
        }
        if (closed) {
            if (frame != null) {
                frame.node.discard();
            }
            return;
        }
        // A frame of the wrong width is discarded and repaintPending cleared, so ensureDisplayList
        // can ask for a new one.
        if (frame != null && !frameMatchesWidth(frame)) {
            frame.node.discard();
            repaintPending = false;
            frame = null;
        }
        if (frame != null) {
            current = frame;
            repaintPending = false;
            layoutMs = frame.layout;
            recordMs = frame.record;
            layoutPasses = frame.passes;
            nativeBuilds = frame.builds;
            displayOps = frame.ops;
            // records counts published frames, not frames received.
            records++;
            if (listener != null) {
                listener.onFrame(this);
            }
        }
        if (data != null) {
            diagnostics = data;
            if (listener != null) {
                listener.onDiagnostics(data);
            }
        }
    }

    /**
     * Closing twice does nothing; the listener is cleared first so no later callback reaches it,
     * while storageListener is kept.
     */
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        listener = null;
        main.removeCallbacks(wake);
        main.removeCallbacks(publish);
        main.removeCallbacks(animationWake);
        main.removeCallbacks(tickWatch);
        if (frameScheduled) {
            Choreographer.getInstance().removeFrameCallback(frameCallback);
        }
        frameScheduled = false;
        synchronized (publicationLock) {
            if (pending != null) {
                pending.node.discard();
            }
            pending = null;
            pendingDiagnostics = null;
        }
        long session = this.session;
        // The handle is zeroed before destruction so calls from other threads see 0 and stop using
        // it.
        this.session = 0;
        if (session != 0) {
            destroyInBackground(session);
        }
    }

    public boolean closed() {
        return closed;
    }

    // Both are handled on the main thread.
    void onEngineDied() {
        engineGone(false);
    }

    void onEngineEvicted() {
        engineGone(true);
    }

    /**
     * Posted to the main thread; it does nothing if closed or already gone, clears tickInFlight,
     * and does not destroy the handle.
     */
    private void engineGone(boolean evicted) {
        main.post(() -> {
            if (closed || session == 0) {
                return;
            }
            session = 0;
            tickInFlight.set(false);
            failure = "Widget engine stopped";
            if (listener != null) {
                if (evicted) {
                    listener.onEngineEvicted();
                } else {
                    listener.onEngineDied();
                }
            }
        });
    }

    private void destroyInBackground(long session) {
        // engine.destroy runs on the IO executor, and the trace section is closed even if it
        // throws.
        WidgetSandboxResources.IO.execute(() -> {
            Trace.beginSection("WidgetSandbox:Destroy");
            try {
                engine.destroy(session);
            } finally {
                Trace.endSection();
            }
        });
    }

    // Mixes the account into the top byte of the dialog id; zero stays zero.
    public static long processKey(int accountId, long dialogId) {
        // Account 0 with dialog 5 gives 5 ^ (1 << 56) = 72057594037927941; accounts 0 to 3 give 1
        // to 4 in the top byte.
        if (dialogId == 0) return 0;
        return dialogId ^ ((long) (accountId + 1) << 56);
    }

    /**
     * Every callback is called on the main thread, from posted work, publishPending or engineGone.
     */
    public interface Listener {
        void onFrame(WidgetSandboxSession session);
        void onDiagnostics(JSONObject diagnostics);
        void onFailure(String message);
        default void onAction(JSONObject action) {
        }
        default void onRequest(long id, String data, boolean wallet) {
        }
        default void onWallet(long id, JSONObject request) {
        }
        default void onCursor(String value) {
        }
        default void onCopyText(String text) {}
        default void onWatchPublicData(boolean value) {}

        void onGesture(boolean x, boolean y, boolean hold);

        default void onStorageCommit(String area, JSONObject data) {}

        // By default a stopped engine is reported as a failure.
        default void onEngineDied() {
            onFailure("Widget engine stopped");
        }

        // By default an eviction is treated like a stopped engine.
        default void onEngineEvicted() {
            onEngineDied();
        }
    }

    /**
     * Snapshot of one worker frame; loaded records whether rendering had been reported when it was
     * captured, and node ownership passes to whoever accepts or discards it.
     */
    public static final class Frame {
        public final WidgetFrameNode node;
        public final Layer[] layers;
        public final double clockOffset;
        public final int width, height;
        final boolean loaded, anchorBottom;
        final float layout, record;
        public final int passes, builds, ops;
        public final WidgetText text;

        Frame(WidgetFrameNode node, Layer[] layers, double clockOffset, int width, int height, float layout, float record, int passes, int builds, int ops, WidgetText text, boolean loaded, boolean anchorBottom) {
            this.text = text;
            this.loaded = loaded;
            this.anchorBottom = anchorBottom;
            this.node = node;
            this.layers = layers;
            this.clockOffset = clockOffset;
            this.width = width;
            this.height = height;
            this.layout = layout;
            this.record = record;
            this.passes = passes;
            this.builds = builds;
            this.ops = ops;
        }

        /**
         * True only when the root node and every layer node report recorded; ensureDisplayList
         * asks for a repaint otherwise.
         */
        public boolean recorded() {
            if (!node.recorded()) return false;
            for (Layer layer : layers) {
                if (!layer.node.recorded()) return false;
            }
            return true;
        }
    }

    /**
     * One layer's node with its clip and timing values, stored as given without copying the
     * arrays.
     */
    public static final class Layer {
        public final WidgetFrameNode node;
        public final float[] clip;
        public final float[] clipRadii;
        public final double start, duration;
        public final boolean repeat;
        public final float[] keys;

        Layer(WidgetFrameNode node, float[] clip, float[] clipRadii, double start, double duration, boolean repeat, float[] keys) {
            this.node = node;
            this.clip = clip;
            this.clipRadii = clipRadii;
            this.start = start;
            this.duration = duration;
            this.repeat = repeat;
            this.keys = keys;
        }
    }
}
