/*
 * Benchmarks sandboxed widgets listed in a manifest and writes one JSON report per pass. run()
 * reads the manifest, sets engine limits for the pass, adds a Bubble view to the container and
 * calls runWidget for each selected widget, resting between them. runWidget loads the widget into
 * the Bubble, waits for it to report loaded, warms up and then measures while optionally dragging.
 * During measuring, a Recorder collects display frames and work samples, and a Probe collects
 * callback data. All view work goes through ui/uiRun on the main thread; the measuring loop itself
 * runs on the calling thread and sleeps, so run() must not be called on the main thread.
 */
package org.telegram.utils.twidget;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Choreographer;
import android.view.Display;
import android.view.FrameMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.ui.Components.WidgetSandboxPlayer;

public final class WidgetStressRunner {

    /**
     * Both hash strings are copied as-is into the report's kit, framework and engine fields.
     */
    private static final String TWIDGET_VERSION = "d6eabf2";
    private static final String SANDBOX_COMMIT = "733594c";

    private static final String TAG = "WidgetStress";
    /**
     * The short rest is used between widgets with the same load level, or whenever a filter is
     * set; COOL_MS is used otherwise.
     */
    private static final long REST_MS = 1000;
    private static final long COOL_MS = 20000;
    /**
     * Upper bound on the 20 ms polling loop that waits for a widget to report loaded.
     */
    private static final long LOAD_TIMEOUT_MS = 60000;

    /**
     * Shared by all runner instances: each run takes a new number, and only the newest run resets
     * engine state in its finally block.
     */
    private static final AtomicInteger generation = new AtomicInteger();

    private final Activity activity;
    private final ViewGroup container;
    private final File directory;
    private final String pass;
    private final String filter;
    private final long measureOverrideMs;
    private final String deviceClass;
    private final WidgetConformanceRunner.Progress progress;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * When true, the measuring loop sends a synthetic horizontal drag gesture instead of idling.
     */
    private boolean drag;

    public WidgetStressRunner(
        Activity activity,
        ViewGroup container,
        String pass,
        String filter,
        long measureOverrideMs,
        String deviceClass,
        WidgetConformanceRunner.Progress progress
    ) {
        this.activity = activity;
        this.container = container;
        // Widget sources, the manifest and the output report all live under this directory.
        this.directory = new File(activity.getExternalFilesDir(null), "stress");
        // Any value other than "production" becomes "measure", so the pass name, the limits chosen
        // and the output file name always match one of two values.
        this.pass = "production".equals(pass) ? "production" : "measure";
        this.filter = filter;
        this.measureOverrideMs = measureOverrideMs;
        this.deviceClass = deviceClass;
        this.progress = progress;
    }

    public WidgetStressRunner setDrag(boolean enabled) {
        this.drag = enabled;
        return this;
    }

    /**
     * Blocks until every widget has run; interruption is checked before each widget and during
     * sleeps, and leads to an "interrupted" line instead of a report.
     */
    public void run() {
        int myGeneration = generation.incrementAndGet();
        Bubble bubble = null;
        try {
            JSONObject manifest = new JSONObject(WidgetConformanceRunner.read(new File(directory, "manifest.json")));
            JSONObject run = manifest.optJSONObject("run");
            // Each timing setting falls back to a default when the manifest has no "run" object or
            // lacks the key; a positive measureOverrideMs takes priority over the manifest's
            // measureMs.
            long warmup = run == null ? 2000 : run.optLong("warmupMs", 2000);
            long measure = measureOverrideMs > 0 ? measureOverrideMs : run == null ? 10000 : run.optLong("measureMs", 10000);
            int width = run == null ? 390 : run.optInt("width", 390);

            JSONObject requested = new JSONObject()
                .put("features", new JSONArray().put("webAnimations"))
                .put("width", width)
                .put("theme", "light")
                .put("warmupMs", warmup)
                .put("measureMs", measure);
            JSONObject applied;
            // The production pass runs with a strict policy and clears custom limits; the measure
            // pass installs compat limits, passed to the engine as UTF-8 JSON bytes.
            if (!"measure".equals(pass)) {
                applied = new JSONObject().put("policy", "strict");
                WidgetEngine.limits(null);
            } else {
                applied = new JSONObject()
                    .put("policy", "compat")
                    .put("cpuQuotaMs", 10000)
                    .put("cpuQuotaWindowMs", 1000)
                    .put("mainThreadQuotaMs", 10000)
                    .put("maxTimers", 256)
                    .put("memoryLimitBytes", 67108864);
                WidgetEngine.limits(applied.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Copies every applied setting into requested, so the report's requested block also
            // holds the policy and limits that were in force.
            Iterator<String> keys = applied.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                requested.put(key, applied.get(key));
            }
            // Conformance mode stays on until the finally block, which turns it off only if no
            // newer run has started.
            WidgetEngine.conformance(true);

            bubble = new Bubble(activity, width);
            // The lambda needs an effectively final copy, because bubble is reassigned from null.
            Bubble shown = bubble;
            // Inserted at index 0 with MATCH_PARENT width (-1) and WRAP_CONTENT height (-2);
            // onMeasure then caps the width at the requested widget width.
            uiRun(() -> container.addView(shown, 0, new ViewGroup.LayoutParams(-1, -2)));

            JSONArray widgets = manifest.getJSONArray("widgets");
            JSONArray runs = new JSONArray();
            for (int i = 0; i < widgets.length(); i++) {
                if (Thread.interrupted()) throw new InterruptedException();
                JSONObject widget = widgets.getJSONObject(i);
                String id = widget.optString("id");
                // With a filter, only widgets whose id contains the filter text are run, e.g.
                // filter "chart" runs "chart-heavy" but skips "clock".
                if (!TextUtils.isEmpty(filter) && !id.contains(filter)) continue;
                JSONObject result = runWidget(bubble, widget, warmup, measure);
                runs.put(result);
                line(summary(result));
                JSONObject next = i + 1 < widgets.length() ? widgets.getJSONObject(i + 1) : null;
                // The next entry is looked up by index whether or not the filter will skip it; an
                // equal load string means a short rest, otherwise a 20 s cool-down.
                Thread.sleep(next != null && next.optString("load").equals(widget.optString("load")) || !TextUtils.isEmpty(filter) ? REST_MS : COOL_MS);
            }

            JSONObject document = new JSONObject()
                .put("kit", new JSONObject().put("version", manifest.optInt("version", 1)).put("commit", SANDBOX_COMMIT))
                .put("platform", "android")
                .put("client", "Telegram for Android")
                .put("clientBuild", BuildVars.BUILD_VERSION_STRING)
                .put("framework", SANDBOX_COMMIT)
                .put("renderer", "twidget-core")
                .put("rendererKind", "own")
                .put("engine", "TwidgetCore (twidget " + TWIDGET_VERSION + ", widget-sandbox " + SANDBOX_COMMIT
                    + "); renderer.msPerFrame: receive, animate, paint, serialise, parse and RenderNode recording per recorded frame; "
                    + "the RenderThread replay is in frames (FrameMetrics)")
                .put("device", device())
                .put("pass", pass)
                .put("config", new JSONObject().put("requested", requested).put("applied", applied))
                .put("date", iso(new Date()))
                .put("runs", runs);
            // Each pass overwrites its own file, run-measure.json or run-production.json.
            File output = new File(directory, "run-" + pass + ".json");
            try (FileOutputStream stream = new FileOutputStream(output)) {
                stream.write(document.toString(2).getBytes(StandardCharsets.UTF_8));
            }
            line("done · " + runs.length() + " widgets · " + output);
        } catch (InterruptedException e) {
            line("interrupted");
        } catch (Exception e) {
            line("error · " + e);
            Log.e(TAG, "stress", e);
        } finally {
            // If another run started meanwhile, its limits and conformance flag are left in place
            // instead of being reset by this older run.
            if (generation.get() == myGeneration) {
                WidgetEngine.conformance(false);
                WidgetEngine.limits(null);
            }
            if (bubble != null) {
                Bubble shown = bubble;
                // Posted rather than awaited, so cleanup never blocks and still happens after
                // errors or interruption.
                main.post(() -> {
                    shown.hide();
                    container.removeView(shown);
                });
            }
        }
    }

    /**
     * Returns one report entry; throws if the widget file cannot be read or if the UI thread does
     * not respond within the ui() timeout.
     */
    private JSONObject runWidget(Bubble bubble, JSONObject widget, long warmup, long measure) throws Exception {
        String id = widget.optString("id");
        String source = WidgetConformanceRunner.read(new File(directory, widget.optString("file")));

        Probe probe = new Probe();
        JSONArray diagnostics = new JSONArray();
        long started = SystemClock.uptimeMillis();
        // The session is created on the main thread. Its diagnostics object is then read from this
        // thread, and each read gets the latest snapshot.
        WidgetSandboxSession session = ui(() -> bubble.show(id, source, probe));

        Long bootMs = null;
        // Polls every 20 ms and stops as soon as the widget reports loaded or the probe sees a
        // "dead" message; bootMs stays null on timeout or death.
        while (SystemClock.uptimeMillis() - started < LOAD_TIMEOUT_MS) {
            JSONObject diag = session.diagnostics;
            probe.noteDead(diag, started);
            if (diag.optBoolean("loaded")) {
                bootMs = SystemClock.uptimeMillis() - started;
                break;
            }
            if (probe.dead != null) break;
            Thread.sleep(20);
        }
        // A timeout is recorded as an error only when the widget did not die, because death is
        // already reported through the dead field.
        if (bootMs == null && probe.dead == null) diagnostics.put("not loaded in " + LOAD_TIMEOUT_MS + " ms");

        Thread.sleep(warmup);
        // Start snapshots of diagnostics, op count and stress state; the per-second rates in the
        // report are differences from these.
        JSONObject start = session.diagnostics;
        long startOps = probe.ops;
        JSONObject startStress = probe.stress;

        Recorder recorder = new Recorder(session, probe, activity.getWindow());
        // Recorder start and stop run on the main thread, because Choreographer.getInstance()
        // returns the choreographer of the calling looper thread.
        uiRun(recorder::start);
        long measureStart = SystemClock.uptimeMillis();
        int step = 0;
        int direction = 1;
        // Before the loop ends, death is checked each iteration, so diedAtMs also covers deaths
        // during measuring.
        try {
            while (SystemClock.uptimeMillis() - measureStart < measure) {
                probe.noteDead(session.diagnostics, started);
                // The drag sweeps from x 60 to x 330 at y 190, then back, because direction starts at
                // 1. Each sweep is 41 moves 16 ms apart, about 656 ms. Step 20 of a forward sweep puts
                // x at 60 + 270 * 0.5 = 195.
                if (drag) {
                    float left = 60;
                    float right = 330;
                    if (direction == 0) {
                        left = 330;
                        right = 60;
                    }
                    // Action 0 opens each sweep, action 1 moves, and action 2 closes it before the
                    // direction flips.
                    if (step == 0) session.touch(0, left, 190, 0, true);
                    session.touch(1, left + (right - left) * Math.min(1f, step / 40f), 190, 0, true);
                    if (++step > 40) {
                        session.touch(2, right, 190, 0, true);
                        direction ^= 1;
                        step = 0;
                    }
                    Thread.sleep(16);
                } else {
                    Thread.sleep(100);
                }
            }
        } catch (Exception e) {
            main.post(recorder::stop);
            throw e;
        }
        uiRun(recorder::stop);
        // Uses the real elapsed time, not the requested duration, so the rates stay right when the
        // loop overshoots because of sleep granularity.
        double seconds = (SystemClock.uptimeMillis() - measureStart) / 1000.0;

        JSONObject end = session.diagnostics;
        probe.noteDead(end, started);
        long endOps = probe.ops;
        JSONObject endStress = probe.stress;
        String thermal = thermal();
        // Hiding releases the widget's message before the next widget is shown in the same Bubble.
        ui(() -> {
            bubble.hide();
            return null;
        });

        // Each rate field is null when the end diagnostics lack its key; ops come from the probe's
        // batch counts. For example, 5000 ops over 10 s gives 500.
        JSONObject host = new JSONObject()
            .put("jsMsPerSec", rate(start, end, "jsMs", seconds))
            .put("opsPerSec", round((endOps - startOps) / seconds))
            .put("queriesPerSec", rate(start, end, "queries", seconds))
            .put("queryMsPerSec", rate(start, end, "queryMs", seconds))
            .put("nodes", end.has("nodes") ? end.optInt("nodes") : JSONObject.NULL)
            .put("memoryBytes", end.has("memoryBytes") ? end.optLong("memoryBytes") : JSONObject.NULL)
            .put("throttledTasks", end.has("throttled") ? end.optInt("throttled") - start.optInt("throttled") : JSONObject.NULL)
            .put("maxBatchOps", probe.maxBatch);

        JSONObject widget2 = new JSONObject();
        if (endStress != null) {
            Object fps = JSONObject.NULL;
            Object frames = JSONObject.NULL;
            Object jank = JSONObject.NULL;
            // The rate needs two stress snapshots with increasing t. For example, frames 100→700
            // with t 2000→12000 gives 600 * 1000 / 10000 = 60 fps.
            if (startStress != null && endStress.optDouble("t") > startStress.optDouble("t")) {
                double elapsed = endStress.optDouble("t") - startStress.optDouble("t");
                int delta = endStress.optInt("frames") - startStress.optInt("frames");
                fps = round(delta * 1000.0 / elapsed);
                frames = delta;
                jank = endStress.optInt("jank") - startStress.optInt("jank");
            }
            // maxGap comes from gaps forwarded by the probe while the recorder was attached, and
            // is -1 (written as null) if none arrived.
            widget2.put("fps", fps).put("frames", frames).put("maxGap", recorder.maxGap < 0 ? JSONObject.NULL : recorder.maxGap)
                .put("jank", jank).put("last", endStress);
        } else {
            widget2.put("fps", JSONObject.NULL).put("frames", JSONObject.NULL).put("maxGap", JSONObject.NULL)
                .put("jank", JSONObject.NULL).put("last", JSONObject.NULL);
        }
        JSONObject diags = new JSONObject();
        String diagnostic = end.optString("diagnostic");
        // Only the text before the first colon becomes the key, e.g. "quota: cpu" is counted as
        // "quota": 1.
        if (!TextUtils.isEmpty(diagnostic)) diags.put(diagnostic.split(":")[0], 1);

        String error = end.optString("error");
        if (!TextUtils.isEmpty(error)) diagnostics.put(error);

        return new JSONObject()
            .put("id", id)
            .put("load", widget.optString("load"))
            .put("value", widget.optDouble("value"))
            .put("loaded", bootMs != null)
            .put("bootMs", bootMs == null ? JSONObject.NULL : bootMs)
            .put("dead", probe.dead == null ? JSONObject.NULL : probe.dead)
            .put("diedAtMs", probe.diedAtMs < 0 ? JSONObject.NULL : probe.diedAtMs)
            .put("frames", recorder.frames(seconds))
            .put("renderer", recorder.renderer())
            .put("host", host)
            .put("widget", widget2)
            .put("thermal", thermal == null ? JSONObject.NULL : thermal)
            .put("errors", diagnostics)
            .put("diags", diags);
    }

    /**
     * The before value defaults to 0. For example, jsMs 300 → 800 over 10 s gives 50; a missing
     * after key gives JSON null.
     */
    private static Object rate(JSONObject before, JSONObject after, String key, double seconds) {
        if (!after.has(key)) return JSONObject.NULL;
        return round((after.optDouble(key) - before.optDouble(key, 0)) / seconds);
    }

    /**
     * Rounds half up to two decimals, e.g. 12.3456 → 1234.56 → 1235 → 12.35.
     */
    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    /**
     * Builds the one-line progress text; each part appears only when its data is present.
     */
    private static String summary(JSONObject result) {
        JSONObject frame = result.optJSONObject("frames");
        JSONObject renderer = result.optJSONObject("renderer");
        JSONObject widget = result.optJSONObject("widget");
        StringBuilder line = new StringBuilder(result.optString("id"));
        if (!result.isNull("dead")) line.append(" · DEAD ").append(result.optString("dead"));
        if (widget != null && !widget.isNull("fps")) line.append(" · widget ").append(widget.optDouble("fps")).append(" fps");
        if (frame != null) line.append(" · p95 ").append(frame.optDouble("p95")).append(" ms · dropped ").append(frame.optDouble("dropped"));
        if (renderer != null) line.append(" · renderer ").append(renderer.optDouble("msPerFrame")).append(" ms");
        return line.toString();
    }

    private JSONObject device() throws Exception {
        Display display = activity.getWindowManager().getDefaultDisplay();
        // Emulators are detected by common build strings; they get a model suffix and the device
        // class "other" unless the caller passed a class.
        boolean emulator = Build.FINGERPRINT.contains("generic") || Build.HARDWARE.contains("ranchu") || Build.PRODUCT.contains("sdk");
        return new JSONObject()
            .put("model", Build.MODEL + (emulator ? " (emulator)" : ""))
            .put("os", "Android " + Build.VERSION.RELEASE)
            .put("class", deviceClass != null ? deviceClass : emulator ? "other" : "android")
            .put("refreshHz", round(display.getRefreshRate()))
            .put("dpr", AndroidUtilities.density)
            .put("ramMb", ramMb())
            .put("lowPowerMode", lowPowerMode());
    }

    private Object ramMb() {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return JSONObject.NULL;
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        // Shifting by 20 converts bytes to MiB, e.g. 4294967296 >> 20 = 4096.
        return info.totalMem >> 20;
    }

    private Object lowPowerMode() {
        PowerManager manager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        return manager == null ? JSONObject.NULL : manager.isPowerSaveMode();
    }

    /**
     * Maps Android thermal levels onto four labels: light and moderate both become "fair", and
     * every level above severe becomes "critical".
     */
    private String thermal() {
        PowerManager manager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        if (manager == null) return null;
        switch (manager.getCurrentThermalStatus()) {
            case PowerManager.THERMAL_STATUS_NONE: return "nominal";
            case PowerManager.THERMAL_STATUS_LIGHT: return "fair";
            case PowerManager.THERMAL_STATUS_MODERATE: return "fair";
            case PowerManager.THERMAL_STATUS_SEVERE: return "serious";
            default: return "critical";
        }
    }

    private static String iso(Date date) {
        // The pattern writes a literal Z, so the time zone must be UTC for the suffix to be
        // correct.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * Logs at once; the progress callback always runs on the main thread, after any work already
     * queued there.
     */
    private void line(String text) {
        Log.i(TAG, text);
        main.post(() -> progress.onLine(text));
    }

    /**
     * Runs action on the main thread and waits up to 10 s for it. Exceptions thrown there are
     * rethrown to the caller. Called from the main thread itself, it would wait the full 10 s and
     * throw, because the posted task cannot run until the caller returns.
     */
    private <T> T ui(Callable<T> action) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        main.post(() -> {
            try {
                result.set(action.call());
            } catch (Exception error) {
                failure.set(error);
            }
            done.countDown();
        });
        // A timeout throws even though the action may still run later.
        if (!done.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("UI thread busy");
        if (failure.get() != null) throw failure.get();
        @SuppressWarnings("unchecked")
        T value = (T) result.get();
        return value;
    }

    private void uiRun(Runnable action) throws Exception {
        ui(() -> {
            action.run();
            return null;
        });
    }

    /*
     * Collects Choreographer frame intervals, the session's per-frame work
     * samples and FrameMetrics durations while measuring.
     */
    private static final class Recorder implements Choreographer.FrameCallback {

        private final WidgetSandboxSession session;
        private final Probe probe;
        private final Window window;
        private final ArrayList<Double> intervals = new ArrayList<>();
        private final ArrayList<float[]> work = new ArrayList<>();
        private final ArrayList<double[]> metrics = new ArrayList<>();
        /**
         * -1 means no frame callback has run yet; it is then written as null.
         */
        private int displayOps = -1;
        private boolean running;
        private long lastNanos;
        /**
         * Volatile because noteGap is called from probe callbacks while frames() reads it
         * afterwards.
         */
        volatile double maxGap = -1;
        /**
         * Becomes the frame budget in frames(): 60 Hz gives 16.67 ms, 120 Hz gives 8.33 ms.
         */
        private double refreshHz = 60;
        private Window.OnFrameMetricsAvailableListener metricsListener;

        Recorder(WidgetSandboxSession session, Probe probe, Window window) {
            this.session = session;
            this.probe = probe;
            this.window = window;
        }

        /**
         * Also attaches itself to the probe, so stress callbacks can forward maxGap while
         * measuring.
         */
        void start() {
            running = true;
            probe.recorder = this;
            refreshHz = AndroidUtilities.screenRefreshRate > 0 ? AndroidUtilities.screenRefreshRate : 60;
            session.setWorkListener(frames -> {
                synchronized (work) {
                    work.add(frames);
                }
            });
            metricsListener = (target, frameMetrics, dropCount) -> {
                // The FrameMetrics durations are in nanoseconds, so dividing by 1e6 gives ms.
                // UI-thread stages and render-thread stages are summed separately.
                double ui = (frameMetrics.getMetric(FrameMetrics.INPUT_HANDLING_DURATION)
                    + frameMetrics.getMetric(FrameMetrics.ANIMATION_DURATION)
                    + frameMetrics.getMetric(FrameMetrics.LAYOUT_MEASURE_DURATION)
                    + frameMetrics.getMetric(FrameMetrics.DRAW_DURATION)) / 1e6;
                double render = (frameMetrics.getMetric(FrameMetrics.SYNC_DURATION)
                    + frameMetrics.getMetric(FrameMetrics.COMMAND_ISSUE_DURATION)
                    + frameMetrics.getMetric(FrameMetrics.SWAP_BUFFERS_DURATION)) / 1e6;
                // GPU duration exists only from Android S on; -1 marks the value as absent in the
                // later averaging.
                double gpu = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? frameMetrics.getMetric(FrameMetrics.GPU_DURATION) / 1e6 : -1;
                synchronized (metrics) {
                    metrics.add(new double[] { ui, render, gpu });
                }
            };
            window.addOnFrameMetricsAvailableListener(metricsListener, new Handler(Looper.getMainLooper()));
            Choreographer.getInstance().postFrameCallback(this);
        }

        void stop() {
            running = false;
            probe.recorder = null;
            session.setWorkListener(null);
            if (metricsListener != null) {
                try {
                    // Removal failures are ignored, so stop() always goes on to remove the frame
                    // callback.
                    window.removeOnFrameMetricsAvailableListener(metricsListener);
                } catch (Exception ignored) {
                }
            }
            Choreographer.getInstance().removeFrameCallback(this);
        }

        void noteGap(double gap) {
            if (gap > maxGap) maxGap = gap;
        }

        @Override
        public void doFrame(long frameTimeNanos) {
            if (!running) return;
            // The first frame only sets the baseline; intervals are the gaps in ms between
            // consecutive vsync times.
            if (lastNanos != 0) intervals.add((frameTimeNanos - lastNanos) / 1e6);
            lastNanos = frameTimeNanos;
            displayOps = session.displayOps;
            // Re-posting keeps one callback per frame until stop() clears running and removes it.
            Choreographer.getInstance().postFrameCallback(this);
        }

        /**
         * Dropped counts how many budget slots each interval spans. At 60 Hz, a 33.4 ms interval
         * is rounded to 2 slots, so 1 is dropped. The result is dropped / slots rounded to four
         * decimals, e.g. 1 / 10 = 0.1.
         */
        JSONObject frames(double seconds) throws Exception {
            ArrayList<Double> sorted = new ArrayList<>(intervals);
            Collections.sort(sorted);
            double budget = 1000.0 / refreshHz;
            long slots = 0;
            long dropped = 0;
            for (double interval : intervals) {
                // At least one slot is counted, so intervals shorter than the budget never give
                // negative drops.
                long count = Math.max(1, Math.round(interval / budget));
                slots += count;
                dropped += count - 1;
            }
            return new JSONObject()
                .put("count", intervals.size())
                .put("p50", sorted.isEmpty() ? JSONObject.NULL : round(percentile(sorted, 0.50)))
                .put("p95", sorted.isEmpty() ? JSONObject.NULL : round(percentile(sorted, 0.95)))
                .put("max", sorted.isEmpty() ? JSONObject.NULL : round(sorted.get(sorted.size() - 1)))
                .put("dropped", slots == 0 ? JSONObject.NULL : Math.round(dropped * 10000.0 / slots) / 10000.0)
                .put("longTaskMs", JSONObject.NULL)
                .put("mainThreadMsPerSec", metricPerSec(0, seconds))
                .put("renderThreadMsPerSec", metricPerSec(1, seconds))
                .put("renderThreadP95Ms", renderThreadP95())
                .put("gpuMsPerSec", metricPerSec(2, seconds));
        }

        /**
         * Returns null if any sample lacks the value, so gpuMsPerSec is null on devices before S;
         * otherwise it is the total ms divided by elapsed seconds.
         */
        private Object metricPerSec(int index, double seconds) {
            synchronized (metrics) {
                if (metrics.isEmpty() || seconds <= 0) return JSONObject.NULL;
                double sum = 0;
                for (double[] sample : metrics) {
                    if (sample[index] < 0) return JSONObject.NULL;
                    sum += sample[index];
                }
                return round(sum / seconds);
            }
        }

        private Object renderThreadP95() {
            synchronized (metrics) {
                if (metrics.isEmpty()) return JSONObject.NULL;
                ArrayList<Double> values = new ArrayList<>();
                for (double[] sample : metrics) values.add(sample[1]);
                Collections.sort(values);
                return round(percentile(values, 0.95));
            }
        }

        /**
         * Each work sample starts with six stage times in ms. Their sum is that frame's wall time,
         * and it feeds msPerFrame and p95Ms.
         */
        JSONObject renderer() throws Exception {
            ArrayList<float[]> copy;
            synchronized (work) {
                // Copied under the lock, because the session's work listener may still add
                // samples.
                copy = new ArrayList<>(work);
            }
            JSONObject result = new JSONObject().put("displayListOps", displayOps < 0 ? JSONObject.NULL : displayOps);
            if (copy.isEmpty()) return result.put("msPerFrame", JSONObject.NULL).put("p95Ms", JSONObject.NULL);

            String[] names = { "receive", "animate", "paint", "serialize", "parse", "canvas" };
            double[] sums = new double[6];
            ArrayList<Double> wall = new ArrayList<>();
            for (float[] frame : copy) {
                double total = 0;
                for (int k = 0; k < 6; k++) {
                    sums[k] += frame[k];
                    total += frame[k];
                }
                wall.add(total);
            }
            Collections.sort(wall);
            double sum = 0;
            for (double value : wall) sum += value;
            JSONObject breakdown = new JSONObject().put("frames", copy.size());
            for (int k = 0; k < 6; k++) breakdown.put(names[k], round(sums[k] / copy.size()));

            // Optional sample fields: ticks, rAF count and ops latency at 6..8, validate and hop at 9..10.
            double ticks = 0;
            double raf = 0;
            double opsLatency = 0;
            int opsCount = 0;
            for (float[] frame : copy) {
                if (frame.length >= 9) {
                    ticks += frame[6];
                    raf += frame[7];
                    if (frame[8] >= 0) {
                        opsLatency += frame[8];
                        opsCount++;
                    }
                }
            }
            // ticks and rAF are divided by all frames, including short samples that add nothing;
            // opsLatency is averaged only over samples with a non-negative value.
            breakdown.put("ticksPerFrame", round(ticks / copy.size())).put("rafPerFrame", round(raf / copy.size()))
                .put("opsLatency", opsCount == 0 ? JSONObject.NULL : round(opsLatency / opsCount));

            double validate = 0;
            double hop = 0;
            int hopped = 0;
            for (float[] frame : copy) {
                // Samples need all eleven fields. The negated comparison also lets a NaN validate
                // value through, while negative values are left out.
                if (frame.length >= 11 && !(frame[9] < 0)) {
                    validate += frame[9];
                    hop += frame[10];
                    hopped++;
                }
            }
            if (hopped > 0) breakdown.put("validate", round(validate / hopped)).put("hop", round(hop / hopped));

            synchronized (metrics) {
                if (!metrics.isEmpty()) {
                    double ui = 0;
                    double render = 0;
                    double gpu = 0;
                    int gpuCount = 0;
                    for (double[] sample : metrics) {
                        ui += sample[0];
                        render += sample[1];
                        if (sample[2] >= 0) {
                            gpu += sample[2];
                            gpuCount++;
                        }
                    }
                    // These averages are per FrameMetrics frame, not per widget work sample; the
                    // GPU average uses only samples that had a GPU value.
                    breakdown.put("uiThreadPerClientFrame", round(ui / metrics.size()))
                        .put("renderThreadPerClientFrame", round(render / metrics.size()))
                        .put("gpuPerClientFrame", gpuCount == 0 ? JSONObject.NULL : round(gpu / gpuCount));
                }
            }
            return result.put("msPerFrame", round(sum / copy.size())).put("p95Ms", round(percentile(wall, 0.95))).put("breakdown", breakdown);
        }

        /**
         * Nearest-rank percentile on a sorted list, clamped to valid indexes. With 10 values, p95
         * takes index ceil(9.5) - 1 = 9 (the largest) and p50 takes index 4.
         */
        private static double percentile(ArrayList<Double> sorted, double fraction) {
            int index = (int) Math.ceil(fraction * sorted.size()) - 1;
            return sorted.get(Math.max(0, Math.min(sorted.size() - 1, index)));
        }
    }

    /**
     * Collects stress callbacks and death state for one widget; the fields are volatile because
     * callbacks and the measuring thread both use them.
     */
    private static final class Probe {
        volatile String dead;
        volatile long diedAtMs = -1;
        volatile JSONObject stress;
        volatile long ops;
        volatile int maxBatch;
        volatile Recorder recorder;

        /**
         * Reason 17 carries a batch size, and a non-numeric payload makes parseInt throw out of
         * this method. Every other reason is treated as a JSON stress snapshot, and malformed JSON
         * is ignored.
         */
        void on(int reason, String payload) {
            if (reason == 17) {
                // Payload is the size of an ops batch.
                int count = Integer.parseInt(payload);
                ops += count;
                if (count > maxBatch) maxBatch = count;
            } else {
                try {
                    stress = new JSONObject(payload);
                    Recorder current = recorder;
                    if (current != null && stress.has("maxGap")) current.noteGap(stress.optDouble("maxGap"));
                } catch (Exception ignored) {
                }
            }
        }

        /**
         * Keeps only the first death message and its time in ms since load began; later messages
         * do not overwrite it.
         */
        void noteDead(JSONObject diagnostics, long started) {
            String message = diagnostics.optString("dead");
            if (dead == null && !TextUtils.isEmpty(message)) {
                dead = message;
                diedAtMs = SystemClock.uptimeMillis() - started;
            }
        }
    }

    /**
     * Hosts one widget at a time: show() binds a new message to the player, and hide() releases it
     * before the next show().
     */
    private static final class Bubble extends View implements WidgetSandboxPlayer.Host {

        private final WidgetSandboxPlayer player;
        private final int widthPx;
        private final Path clip = new Path();
        private final RectF rect = new RectF();
        private WidgetSandboxMessage message;

        Bubble(Context context, int width) {
            super(context);
            // Converts the width in dp to pixels, e.g. 390 at density 2.75 gives 1072.5, rounded
            // to 1073.
            widthPx = Math.round(width * AndroidUtilities.density);
            player = new WidgetSandboxPlayer(this, AndroidUtilities.density);
        }

        WidgetSandboxSession show(String id, String source, Probe probe) {
            // The widget id is passed for two of the message's arguments; the message is sized to
            // the Bubble's pixel width before binding.
            WidgetSandboxMessage message = new WidgetSandboxMessage(getContext(), 0, id, id, source, false, 1);
            message.setWidthPx(widthPx);
            this.message = message;
            player.bind(message);
            player.setVisible(true);
            message.activate();
            WidgetSandboxSession session = message.session();
            // Stress callbacks go straight to this widget's probe.
            session.setStressListener(probe::on);
            requestLayout();
            invalidate();
            return session;
        }

        void hide() {
            // The field is cleared before unbinding, so a repeated hide() finds no message and
            // does not release it twice.
            WidgetSandboxMessage current = message;
            message = null;
            player.unbind();
            if (current != null) current.release();
            invalidate();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Width is the smaller of the widget width and the width offered by the parent; height
            // always follows the player, and onWidgetResized triggers a new measure when it
            // changes.
            setMeasuredDimension(Math.min(widthPx, MeasureSpec.getSize(widthMeasureSpec)), player.heightPx());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Draws on a white background clipped to a rounded rectangle with 16 dp corners.
            rect.set(0, 0, getWidth(), getHeight());
            clip.rewind();
            float radius = AndroidUtilities.dp(16);
            clip.addRoundRect(rect, radius, radius, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(clip);
            canvas.drawColor(0xffffffff);
            // A true return from the player schedules another frame; this keeps animations drawing
            // without outside invalidation.
            if (player.draw(canvas, getWidth())) invalidate();
            canvas.restore();
        }

        @Override
        public void onWidgetResized() {
            requestLayout();
        }

        @Override
        public void invalidateWidget() {
            invalidate();
        }

        @Override
        public void disallowParentIntercept(boolean disallow) {
        }
    }
}
