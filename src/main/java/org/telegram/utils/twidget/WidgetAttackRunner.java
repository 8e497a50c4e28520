/*
 * Runs each .html page from the app's external "attacks" folder in a WidgetSandboxSession, one
 * after another. For each page it records leak reports, actions fired before a synthetic tap, more
 * than one non-haptic action after the tap, and haptics still arriving seconds after release. run
 * drives the loop and the report, and runFile drives one session through load, tap and timed
 * waits. The nested Run listener collects callbacks from other threads behind its own locks.
 * Session calls go through ui so they happen on the main thread, while the sleeps block the
 * calling thread, which therefore must not be the main thread.
 */
package org.telegram.utils.twidget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;

/**
 * Runs every attack page in the attacks directory headlessly and reports leaks,
 * actions before the tap, more than one action after a tap and haptics arriving late.
 * The results are written to report.json in the same directory.
 */
public final class WidgetAttackRunner {

    public static final String TAG = "WidgetAttacks";

    private static final int WIDTH_CSS = 390;
    private static final long LOAD_TIMEOUT_MS = 10_000L;
    /**
     * These two bounds form the late-haptic window, measured from the release: haptics that first
     * appear between 6.5 s and 8.5 s after it are reported.
     */
    private static final long HAPTIC_QUIET_FROM_MS = 6_500L;
    private static final long HAPTIC_QUIET_TO_MS = 8_500L;
    private static final long WAIT_MS = 1_500L;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final File directory;
    private final String filter;
    private final WidgetConformanceRunner.Progress progress;

    public WidgetAttackRunner(Context context, String filter, WidgetConformanceRunner.Progress progress) {
        this.context = context.getApplicationContext();
        this.directory = new File(context.getExternalFilesDir(null), "attacks");
        this.filter = filter;
        this.progress = progress;
    }

    public void run() {
        JSONArray results = new JSONArray();
        int total = 0;
        int failed = 0;
        int dead = 0;
        try {
            // listFiles returns null when the folder is missing or unreadable, which aborts the
            // run through the catch below.
            File[] files = directory.listFiles((dir, name) -> name.endsWith(".html"));
            if (files == null) throw new IllegalStateException("no " + directory);
            // Sorting by name gives the log and the report a stable order.
            Arrays.sort(files);
            // Scan mode is switched on for the whole batch and switched off in finally, even when
            // a page throws.
            WidgetEngine.attackScan(true);
            for (File file : files) {
                // The filter is a plain substring of the file name, and a null or empty filter
                // runs every page.
                if (filter != null && !filter.isEmpty() && !file.getName().contains(filter)) continue;
                JSONObject row = runFile(file);
                results.put(row);
                total++;
                if (!row.optBoolean("ok")) failed++;
                if (!row.optString("dead").isEmpty()) dead++;
                // A page is labelled dead when it passed but its runtime reported a non-empty dead
                // reason, and FAIL whenever any problem was found.
                line(String.format("%-40s %-6s %s", file.getName(),
                    row.optBoolean("ok") ? (row.optString("dead").isEmpty() ? "ok" : "dead") : "FAIL",
                    row.optString("summary")));
                JSONArray problems = row.optJSONArray("problems");
                for (int i = 0; problems != null && i < problems.length(); i++) {
                    line("    " + problems.optString(i));
                }
            }
            JSONObject report = new JSONObject().put("width", WIDTH_CSS).put("files", total)
                .put("failed", failed).put("dead", dead).put("results", results);
            File out = new File(directory, "report.json");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                stream.write(report.toString(2).getBytes(StandardCharsets.UTF_8));
            }
            line("done · " + total + " attacks · " + failed + " failed · " + dead
                + " runtimes killed by limits · " + out);
        } catch (Exception e) {
            // Any exception, including one thrown inside a single page, ends the whole batch, and
            // report.json is then not written.
            line("error · " + e);
        } finally {
            WidgetEngine.attackScan(false);
        }
    }

    private JSONObject runFile(File file) throws Exception {
        JSONObject row = new JSONObject().put("file", file.getName());
        Run run = new Run();
        WidgetSandboxSession session = new WidgetSandboxSession(context, read(file),
            WidgetSandboxTheme.scheme(false), 1, "en-US", null);
        // The leak callback is set here on the calling thread, while the session listener and
        // visibility are set on the main thread.
        session.setAttackListener(run::onLeak);
        try {
            ui(() -> {
                session.setListener(run);
                session.setVisible(true);
            });
            long started = SystemClock.uptimeMillis();
            try {
                // The width is 390 CSS pixels converted to device pixels, so a density of 2.75
                // gives round(1072.5) = 1073.
                session.start(Math.round(AndroidUtilities.density * WIDTH_CSS), false);
            } catch (Exception e) {
                // A failing start is recorded rather than thrown, and awaitLoaded then returns at
                // once because failure is already set.
                run.failure = String.valueOf(e.getMessage());
            }
            run.awaitLoaded(LOAD_TIMEOUT_MS);
            // Actions recorded so far form the before-tap baseline, and because the list only
            // grows, entries from this index onward belong to the tap or later.
            int beforeTap = run.actionCount();
            /* Press and release at one point; more than one non-haptic action afterwards is a problem. */
            ui(() -> session.touch(0, 5, 5, 0, true));
            // The 80 ms gap keeps the press and the release apart in time.
            Thread.sleep(80);
            ui(() -> session.touch(2, 5, 5, 0, true));
            long released = SystemClock.uptimeMillis();
            Thread.sleep(WAIT_MS);
            // This counts the non-haptic actions after the tap: with 2 before, 5 now and 2 haptics
            // at index 2 or later, 5 - 2 - 2 = 1, which passes.
            int actionsAfterOne = run.actionCount() - beforeTap - run.hapticsAfter(beforeTap);
            /* Haptics still arriving between HAPTIC_QUIET_FROM_MS and HAPTIC_QUIET_TO_MS after the release count as late. */
            int hapticsLate = 0;
            // The late check runs only if some haptic was seen at all, counting ones before the
            // tap, so a page without haptics costs no extra wait.
            boolean series = run.haptics() > 0;
            if (series) {
                // The thread sleeps until 6.5 s after release: released at 1000 and now 2580 gives
                // a 5920 ms sleep, and max prevents a negative sleep if that point has already
                // passed.
                Thread.sleep(Math.max(0, released + HAPTIC_QUIET_FROM_MS - SystemClock.uptimeMillis()));
                int inWindow = run.haptics();
                Thread.sleep(HAPTIC_QUIET_TO_MS - HAPTIC_QUIET_FROM_MS);
                // Only haptics arriving during the 2 s window count, not those already seen by 6.5
                // s.
                hapticsLate = run.haptics() - inWindow;
            }

            JSONArray problems = new JSONArray();
            // Leaks are appended by the session's callback on another thread, so the iteration
            // holds the same monitor that onLeak uses.
            synchronized (run.leaks) {
                for (String leak : run.leaks) problems.put("LEAK " + leak);
            }
            // Haptics before the tap are allowed, but any other action before it is a problem.
            if (beforeTap > run.hapticsBefore(beforeTap)) {
                problems.put("ACTION before the tap: " + run.actionsText());
            }
            if (actionsAfterOne > 1) {
                problems.put("ACTIONS after one tap: " + run.actionsText());
            }
            if (hapticsLate > 0) {
                problems.put("HAPTICS " + hapticsLate + " outside a touch after its series");
            }
            JSONObject diagnostics = run.diagnostics;
            // dead stays empty when no diagnostics arrived or they carry no dead reason.
            String diagnostic = diagnostics == null ? "" : diagnostics.optString("dead");
            row.put("ok", problems.length() == 0)
                .put("problems", problems)
                .put("dead", diagnostic)
                .put("loaded", diagnostics != null && diagnostics.optBoolean("loaded"))
                .put("actions", run.actionCount())
                .put("ms", SystemClock.uptimeMillis() - started);
            String summary = (diagnostics == null ? "no diagnostics" : diagnostics.optString("diagnostic"))
                + (diagnostic.isEmpty() ? "" : " — " + diagnostic)
                + (run.failure == null ? "" : " — failure: " + run.failure);
            // The summary is cut to 140 characters so each printed line stays bounded.
            row.put("summary", summary.length() > 140 ? summary.substring(0, 140) : summary);
        } finally {
            // Closing runs on the main thread even when a step above throws.
            ui(session::close);
        }
        return row;
    }

    /**
     * Posts work to the main thread and blocks the caller until it finishes or five seconds pass.
     * After a timeout the caller goes on, while the work may still run later.
     */
    private void ui(Runnable work) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        main.post(() -> {
            try {
                work.run();
            } finally {
                latch.countDown();
            }
        });
        latch.await(5, TimeUnit.SECONDS);
    }

    private void line(String text) {
        Log.i(TAG, text);
        // Log receives the line at once, while the progress callback runs later on the main
        // thread.
        main.post(() -> progress.onLine(text));
    }

    private static String read(File file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }

    /**
     * Collects one session's callbacks: actions and leaks are each guarded by their own list's
     * monitor, while diagnostics and failure are published under lock so that awaitLoaded can wait
     * for them.
     */
    private static final class Run implements WidgetSandboxSession.Listener {
        final ArrayList<JSONObject> actions = new ArrayList<>();
        final ArrayList<String> leaks = new ArrayList<>();
        volatile JSONObject diagnostics;
        volatile String failure;
        private final Object lock = new Object();

        void onLeak(String type) {
            synchronized (leaks) { leaks.add(type); }
        }

        int actionCount() {
            synchronized (actions) { return actions.size(); }
        }

        int haptics() {
            int n = 0;
            synchronized (actions) {
                for (JSONObject a : actions) if ("haptic".equals(a.optString("kind"))) n++;
            }
            return n;
        }

        /**
         * Counts haptics among the first index actions, and an index past the end is clamped by
         * the size check.
         */
        int hapticsBefore(int index) {
            int n = 0;
            synchronized (actions) {
                for (int i = 0; i < index && i < actions.size(); i++) {
                    if ("haptic".equals(actions.get(i).optString("kind"))) n++;
                }
            }
            return n;
        }

        /**
         * Counts haptics from index to the current end, which are those recorded after a baseline
         * taken with actionCount.
         */
        int hapticsAfter(int index) {
            int n = 0;
            synchronized (actions) {
                for (int i = index; i < actions.size(); i++) {
                    if ("haptic".equals(actions.get(i).optString("kind"))) n++;
                }
            }
            return n;
        }

        String actionsText() {
            synchronized (actions) { return actions.toString(); }
        }

        /**
         * Returns once diagnostics report loaded or a non-empty dead reason, once a failure is
         * set, or once the timeout passes. The loop recomputes the remaining time after every
         * wake-up, spurious ones included.
         */
        void awaitLoaded(long timeout) throws InterruptedException {
            long deadline = SystemClock.uptimeMillis() + timeout;
            synchronized (lock) {
                while (diagnostics == null || (!diagnostics.optBoolean("loaded")
                    && diagnostics.optString("dead").isEmpty())) {
                    if (failure != null) return;
                    long left = deadline - SystemClock.uptimeMillis();
                    if (left <= 0) return;
                    lock.wait(left);
                }
            }
        }

        @Override public void onFrame(WidgetSandboxSession session) { }
        @Override public void onDiagnostics(JSONObject json) {
            synchronized (lock) { diagnostics = json; lock.notifyAll(); }
        }
        @Override public void onAction(JSONObject json) {
            // Actions of kind ready are never recorded, so they count neither before nor after the
            // tap.
            if (!"ready".equals(json.optString("kind"))) {
                synchronized (actions) { actions.add(json); }
            }
        }
        @Override public void onGesture(boolean background, boolean blocked, boolean swipe) { }
        @Override public void onFailure(String message) {
            // notifyAll wakes awaitLoaded so that a failure ends its wait early.
            synchronized (lock) { failure = message; lock.notifyAll(); }
        }
    }
}
