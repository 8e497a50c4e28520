/*
 * Runs the conformance pages from the app's external "conformance" folder, one session after
 * another, with the engine in conformance mode. A page reports its result once through signal 9
 * as JSON {"passed": n, "failed": n, "failures": [text]}; a page that reports nothing before
 * RESULT_TIMEOUT_MS after its start counts as without result. The results are written to
 * report.json in the same folder. Also the route to the pool and hostile-client checks, and the
 * progress interface every runner writes its lines to. run() sleeps and waits, so it must not be
 * called on the main thread.
 */
package org.telegram.utils.twidget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;

/**
 * Runs one sandbox session per conformance page. The main thread is used only for listener setup,
 * closing and progress lines, while the calling thread waits on latches in between.
 */
public final class WidgetConformanceRunner {

    /**
     * Receives every report line. line() posts each call to the main looper, so onLine always runs
     * on the main thread.
     */
    public interface Progress {
        void onLine(String line);
    }

    private static final String TAG = "WidgetConformance";
    /**
     * Starts counting once session.start returns. With 5 000 ms, a page that reports later than
     * that is recorded without a result.
     */
    private static final long RESULT_TIMEOUT_MS = 5_000L;

    private final Context context;
    private final File directory;
    private final int width;
    private final boolean dark;
    private final String filter;
    private final Progress progress;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Keeps the application context, not the activity, for the sessions it creates.
     */
    public WidgetConformanceRunner(Activity activity, int width, boolean dark, String filter, Progress progress) {
        this.context = activity.getApplicationContext();
        this.directory = new File(activity.getExternalFilesDir(null), "conformance");
        this.width = width;
        this.dark = dark;
        this.filter = filter;
        this.progress = progress;
    }

    /**
     * Returns the check as a Runnable, so it runs on whatever thread the caller runs it on.
     */
    public static Runnable poolCheck(Context context, Progress progress) {
        return () -> new WidgetPoolCheck(context, progress).run();
    }

    public static Runnable hostileClientCheck(Context context, Progress progress) {
        return () -> new WidgetHostileClientCheck(context, progress).run();
    }

    /**
     * Reads the whole file in 16 KiB chunks and decodes it as UTF-8. The loop ends when read
     * returns -1 at end of file.
     */
    static String read(File file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }

    public void run() {
        JSONArray results = new JSONArray();
        int pages = 0, passed = 0, failed = 0, missing = 0;
        try {
            // listFiles gives null when the folder is missing or unreadable. The exception that
            // follows is reported as an error line, and no report is written.
            File[] files = directory.listFiles((dir, name) -> name.endsWith(".html"));
            if (files == null) throw new IllegalStateException("no " + directory);
            // Sorted by path, so pages always run and are reported in name order.
            Arrays.sort(files);
            // Switched on before any page and switched off in finally, even after an error or an
            // interrupt.
            WidgetEngine.conformance(true);
            for (File file : files) {
                // Checked between pages only. Thread.interrupted clears the flag, and the page
                // already running finishes first.
                if (Thread.interrupted()) throw new InterruptedException();
                // The filter is a substring of the file name. A null or empty filter runs every
                // page.
                if (filter != null && !filter.isEmpty() && !file.getName().contains(filter)) continue;
                JSONObject row = runPage(file);
                results.put(row);
                pages++;
                // Pages without a result count only as missing and add nothing to passed or
                // failed. For example, page a with 3 passed and 1 failed, plus page b with no
                // result, gives pages 2, passed 3, failed 1, missing 1.
                JSONObject result = row.optJSONObject("result");
                if (result == null) {
                    missing++;
                    line(file.getName() + " · no result" + (row.has("failure") ? " · " + row.optString("failure") : ""));
                    continue;
                }
                passed += result.optInt("passed");
                failed += result.optInt("failed");
                line(file.getName() + " · " + result.optInt("passed") + " passed · " + result.optInt("failed") + " failed");
                JSONArray failures = result.optJSONArray("failures");
                for (int i = 0; failures != null && i < failures.length(); i++) line("    " + failures.optString(i));
            }
            // Also records width and dark, the conditions the totals were produced under.
            // toString(2) writes the JSON indented by two spaces.
            JSONObject report = new JSONObject().put("width", width).put("dark", dark).put("pages", pages)
                .put("passed", passed).put("failed", failed).put("missing", missing).put("results", results);
            File out = new File(directory, "report.json");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                stream.write(report.toString(2).getBytes(StandardCharsets.UTF_8));
            }
            line("done · " + pages + " pages · " + passed + " passed · " + failed + " failed · "
                + missing + " without result · " + out);
        } catch (InterruptedException e) {
            line("interrupted");
        } catch (Exception e) {
            line("error · " + e);
            Log.e(TAG, "conformance", e);
        } finally {
            WidgetEngine.conformance(false);
        }
    }

    /**
     * Builds the session off the main thread, installs its listener on the main thread, starts it
     * from this thread and waits. The session is always closed on the main thread, whatever the
     * outcome.
     */
    private JSONObject runPage(File file) throws Exception {
        JSONObject row = new JSONObject().put("file", file.getName());
        WidgetSandboxSession session = new WidgetSandboxSession(context, read(file),
            WidgetSandboxTheme.scheme(dark), 1, "en-US", null);
        CountDownLatch done = new CountDownLatch(1);
        // Both are written on the main thread and read here after the latch.
        String[] result = new String[1], failure = new String[1];
        // Keeps only the first result. Counting the latch down again has no further effect.
        session.setConformanceListener(json -> {
            if (result[0] == null) result[0] = json;
            done.countDown();
        });
        try {
            ui(() -> {
                session.setListener(new WidgetSandboxSession.Listener() {
                    @Override public void onFrame(WidgetSandboxSession session) { }
                    @Override public void onDiagnostics(JSONObject diagnostics) { }
                    @Override public void onGesture(boolean x, boolean y, boolean hold) { }
                    @Override public void onFailure(String message) {
                        failure[0] = message;
                        done.countDown();
                    }
                });
                session.setVisible(true);
            });
            try {
                // The width is in dp and is converted to pixels, so a width of 360 at density 2.75
                // starts the page at 990 px.
                session.start(Math.round(AndroidUtilities.density * width), true);
                // The return value is ignored. After a timeout, result and failure can both still
                // be null, and the row then holds only the file name and counts as missing.
                done.await(RESULT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                throw e;
            } catch (Exception e) {
                // String.valueOf turns an exception without a message into the text "null".
                failure[0] = String.valueOf(e.getMessage());
            }
            // A reported result wins over a failure. A result that is not valid JSON is recorded
            // as a failure instead.
            if (result[0] != null) {
                try {
                    row.put("result", new JSONObject(result[0]));
                } catch (JSONException e) {
                    row.put("failure", "invalid result · " + e.getMessage());
                }
            } else if (failure[0] != null) row.put("failure", failure[0]);
        } finally {
            ui(session::close);
        }
        return row;
    }

    /**
     * Posts the work to the main thread and blocks until it has run, or at most five seconds.
     * After that time it returns anyway, without knowing whether the work ran.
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

    /**
     * Logs at once, and hands the line to Progress on the main thread in the order the lines were
     * posted.
     */
    private void line(String text) {
        Log.i(TAG, text);
        main.post(() -> progress.onLine(text));
    }
}
