/*
 * Measures how long widget sandbox sessions take to boot. It reads the manifest in the app's
 * external "stress" folder, keeps the widgets whose id contains the filter, then for each of count
 * repetitions starts a burst of sessions in parallel on the IO executor and polls until all report
 * loaded or 15 s pass. Times are taken relative to the burst start for creation, first frame and
 * loaded frame. Each repetition is logged and posted to the progress listener, with a median/max
 * summary per burst slot at the end. run() blocks on sleeps and polling, while closes and progress
 * lines are posted to the main looper.
 */
package org.telegram.utils.twidget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;

public final class WidgetBootRunner {
    private static final String TAG = "WidgetBoot";
    private static final long TIMEOUT_MS = 15_000;

    private final Activity activity;
    private final String filter;
    /**
     * count is the number of repetitions; burst is how many sessions start together in each one.
     */
    private final int count, gapMs, burst;
    private final boolean cold;
    private final WidgetConformanceRunner.Progress progress;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * expectMs of -1 skips announcing sessions ahead; holdMs of 0 skips the pause after each
     * repetition.
     */
    private int expectMs = -1, holdMs;

    public WidgetBootRunner(Activity activity, String filter, int count, int gapMs,
                            int burst, boolean cold, WidgetConformanceRunner.Progress progress) {
        this.activity = activity;
        this.filter = TextUtils.isEmpty(filter) ? "dom-static/100" : filter;
        this.count = Math.max(1, count);
        this.gapMs = Math.max(0, gapMs);
        // Clamped to 1..8, so 12 becomes 8 and 0 becomes 1.
        this.burst = Math.max(1, Math.min(8, burst));
        this.cold = cold;
        this.progress = progress;
    }

    public WidgetBootRunner setExpect(int ms) {
        expectMs = ms;
        return this;
    }

    public WidgetBootRunner setHold(int ms) {
        holdMs = ms;
        return this;
    }

    public void run() {
        try {
            File dir = new File(activity.getExternalFilesDir(null), "stress");
            JSONObject manifest = new JSONObject(WidgetConformanceRunner.read(new File(dir, "manifest.json")));
            JSONArray widgets = manifest.getJSONArray("widgets");
            List<String> names = new ArrayList<>();
            for (int i = 0; i < widgets.length(); i++) {
                JSONObject widget = widgets.getJSONObject(i);
                // Plain substring match, so the default "dom-static/100" also matches longer ids
                // that contain it; the list holds what read returns for each widget's file, not
                // the id.
                if (widget.optString("id").contains(filter))
                    names.add(WidgetConformanceRunner.read(new File(dir, widget.optString("file"))));
            }
            // Caught below and reported as an "error" line, like any other failure in run().
            if (names.isEmpty()) throw new IllegalStateException("no widget matches " + filter);
            WidgetEngine.limits(null);
            // 390 dp in pixels, for example 1170 at density 3.
            int width = Math.round(390 * AndroidUtilities.density);
            // Indexed [slot][phase][repetition], with phase 0 session created, 1 first frame, 2
            // loaded.
            long[][][] times = new long[burst][3][count];
            // Cleared again in the finally block, even on error or interrupt.
            WidgetRemoteEngine.debugNoSpare = cold;
            WidgetRemoteEngine.INSTANCE.debugDrop();
            Thread.sleep(cold ? 700 : 2000);
            line(WidgetRemoteEngine.INSTANCE.debugState());
            for (int rep = 0; rep < count; rep++) {
                // Interrupts are also raised by every Thread.sleep here; either way run() ends
                // with an "interrupted" line.
                if (Thread.interrupted()) throw new InterruptedException();
                // cold: drop the engine between reps, so each burst starts without one
                if (cold) {
                    WidgetRemoteEngine.INSTANCE.debugDrop();
                    Thread.sleep(700);
                }
                // announce every session of the burst ahead, then give the engine expectMs
                if (expectMs >= 0) {
                    for (int i = 0; i < burst; i++) WidgetSandboxSession.expectSession();
                    Thread.sleep(expectMs);
                }
                WidgetSandboxSession[] sessions = new WidgetSandboxSession[burst];
                for (int i = 0; i < burst; i++) {
                    sessions[i] = new WidgetSandboxSession(activity,
                            names.get((rep * burst + i) % names.size()), false, 1);
                    sessions[i].setVisible(true);
                }
                // Timing starts after construction and setVisible, just before the starts are
                // queued.
                try {
                long zero = SystemClock.uptimeMillis();
                for (WidgetSandboxSession session : sessions) WidgetSandboxResources.IO.execute(() -> {
                    try {
                        session.start(width, false);
                    } catch (Exception error) {
                        Log.e(TAG, "start", error);
                    }
                });
                // Polls every 5 ms; a session that never loads leaves the loop running until
                // TIMEOUT_MS.
                while (SystemClock.uptimeMillis() - zero < TIMEOUT_MS) {
                    boolean all = true;
                    for (WidgetSandboxSession session : sessions)
                        all &= session.bootLoadedAt != 0;
                    if (all) break;
                    Thread.sleep(5);
                }
                StringBuilder sb = new StringBuilder("rep ").append(rep)
                        .append(cold ? " cold" : "");
                for (int i = 0; i < burst; i++) {
                    WidgetSandboxSession session = sessions[i];
                    // -1 marks a phase the session had not reached by the end of polling.
                    times[i][0][rep] = session.bootCreatedAt == 0 ? -1 : session.bootCreatedAt - zero;
                    times[i][1][rep] = session.bootFirstFrameAt == 0 ? -1 : session.bootFirstFrameAt - zero;
                    times[i][2][rep] = session.bootLoadedAt == 0 ? -1 : session.bootLoadedAt - zero;
                    sb.append(" \u00b7 #").append(i).append(" session ").append(times[i][0][rep])
                            .append(" first ").append(times[i][1][rep])
                            .append(" loaded ").append(times[i][2][rep]);
                }
                line(sb.toString());
                if (holdMs > 0) {
                    line(WidgetRemoteEngine.INSTANCE.debugState());
                    Thread.sleep(holdMs); // time to look at the box
                }
                } finally {
                    // Closing runs on the main looper and is not waited for; only gapMs separates it
                    // from the next burst.
                    main.post(() -> {
                        for (WidgetSandboxSession session : sessions) session.close();
                    });
                }
                Thread.sleep(gapMs);
            }
            for (int i = 0; i < burst; i++)
                line(String.format(Locale.US,
                        "#%d of %d%s \u00b7 median/max ms \u00b7 session %s \u00b7 first frame %s \u00b7 loaded frame %s",
                        i, burst, cold ? " cold" : "", stat(times[i][0]), stat(times[i][1]), stat(times[i][2])));
            line(WidgetRemoteEngine.INSTANCE.debugState());
            line("done \u00b7 " + count + " bursts of " + burst + " \u00b7 " + filter);
        } catch (InterruptedException interrupted) {
            line("interrupted");
        } catch (Exception error) {
            line("error \u00b7 " + error);
            Log.e(TAG, "boot", error);
        } finally {
            WidgetRemoteEngine.debugNoSpare = false;
        }
    }

    /**
     * Sorts a copy so the per-repetition order in times is kept. The median takes index length/2,
     * the upper middle for even counts: {-1, 40, 55, 90} gives "55/90". count is at least 1, so
     * the array is never empty.
     */
    private static String stat(long[] values) {
        long[] copy = values.clone();
        Arrays.sort(copy);
        return copy[copy.length / 2] + "/" + copy[copy.length - 1];
    }

    /**
     * Every report goes to logcat and, through the main handler, to the progress listener.
     */
    private void line(String text) {
        Log.i(TAG, text);
        main.post(() -> progress.onLine(text));
    }
}
