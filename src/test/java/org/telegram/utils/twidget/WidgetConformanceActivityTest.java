/*
 * Drives WidgetConformanceActivity through its intent extras and checks the log it shows and the
 * reports it writes. Input pages and manifests are written under the app's external files
 * directory first; the run helper then sets BuildVars.DEBUG_PRIVATE_VERSION, starts the activity,
 * and advances the main looper while polling the log TextView until an end line appears, then
 * waits for the WidgetConformance thread to finish. The pool and hostile-client checks run under
 * the nested EngineHost application so their isolated binds reach a service built in the test.
 * After each test, the engine switch and the debug flag are reset.
 */
package org.telegram.utils.twidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ServiceConnection;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.tgnet.ServerStandIn;
import org.telegram.ui.BotProfileWidgetActivity;
import org.telegram.ui.ChatActivity;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.WidgetConformanceActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.zip.InflaterInputStream;

/**
 * The debug runners, each started by WidgetConformanceActivity's intent, against the native
 * stand-in. In the same Robolectric set-up as WidgetEngineTest (the default one), as the library
 * binds to one class loader.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetConformanceActivityTest {

    @After
    public void debugOff() {
        // The engine switch outlives the activity; later tests take the isolated engine again.
        WidgetSandboxSession.setInProcessEngine(false);
        // DEBUG_PRIVATE_VERSION is a static field set to true by most tests; without this reset a
        // later test could still see it on.
        BuildVars.DEBUG_PRIVATE_VERSION = false;
    }

    /**
     * With the flag off, the activity finishes during setup and adds no views, even with a valid
     * boot manifest present.
     */
    @Test
    public void refusesToActOutsidePrivateDebugBuilds() throws Exception {
        // Inputs a boot run would accept, so the refusal comes from the build check and not from
        // missing files.
        write("stress/manifest.json", "{\"widgets\":[{\"id\":\"w\",\"file\":\"w.html\"}]}");
        write("stress/w.html", "<p>boot</p>");
        WidgetConformanceActivity activity = Robolectric.buildActivity(WidgetConformanceActivity.class,
            intent().putExtra("boot", true)).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void clearsStoredWidgetHeights() throws Exception {
        MessagesStorage storage = MessagesStorage.getInstance(0);
        CountDownLatch stored = new CountDownLatch(1);
        storage.getStorageQueue().postRunnable(() -> {
            // One row, so that an empty table afterwards shows the clear actually ran.
            storage.getDatabase().execSQL("INSERT INTO widget_heights VALUES(?, ?, ?, ?, ?)", new Object[]{5L, 7, 390, 120, 0});
            stored.countDown();
        });
        // Blocks until the insert has run on the storage queue, so the row exists before the
        // activity starts.
        stored.await();
        BuildVars.DEBUG_PRIVATE_VERSION = true;
        WidgetConformanceActivity activity = Robolectric.buildActivity(WidgetConformanceActivity.class,
            intent().putExtra("clearHeights", true)).setup().get();
        assertTrue(activity.isFinishing());
        // A one-element array lets the lambda on the storage thread hand the count back to the
        // test thread.
        long[] left = new long[1];
        CountDownLatch counted = new CountDownLatch(1);
        storage.getStorageQueue().postRunnable(() -> {
            left[0] = DatabaseUtils.queryNumEntries(storage.getDatabase(), "widget_heights");
            counted.countDown();
        });
        counted.await();
        assertEquals(0, left[0]);
    }

    @Test
    public void debugProfileOpensTheBotsWidgetPage() throws Exception {
        write("profile/page.html", "<p>profile</p>");
        // Sets up LaunchActivity so the debug runner has a fragment stack to open the page on.
        Robolectric.buildActivity(LaunchActivity.class).setup();
        // The seed's weather bot, known to the app as after opening its chat, found by its username.
        ServerStandIn server = ServerStandIn.getInstance();
        // Registers user 1004 with MessagesController so the username weatherbot can be resolved.
        MessagesController.getInstance(0).putUser(server.user(server.users.get(1004L)), false);
        BuildVars.DEBUG_PRIVATE_VERSION = true;
        WidgetConformanceActivity activity = Robolectric.buildActivity(WidgetConformanceActivity.class,
            intent().putExtra("profile", "profile/page.html").putExtra("botUsername", "weatherbot")).setup().get();
        assertTrue(activity.isFinishing());
        // Runs the main-looper work the finishing activity posted, including the navigation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(LaunchActivity.getSafeLastFragment() instanceof BotProfileWidgetActivity);
        byte[] payload = WidgetProfileDebug.override(1004).payload;
        // The override holds the page compressed; InflaterInputStream inflates it back to the
        // exact file text.
        assertEquals("<p>profile</p>", new String(new InflaterInputStream(new ByteArrayInputStream(payload)).readAllBytes(), StandardCharsets.UTF_8));

        // From the bot's chat: the chat opens, and its header opens the page.
        Robolectric.buildActivity(WidgetConformanceActivity.class,
            intent().putExtra("profile", "profile/page.html").putExtra("bot", 1004L).putExtra("fromChat", true)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(LaunchActivity.getSafeLastFragment() instanceof ChatActivity);
        // The header opens the page only after a further wait, so the fragment is checked twice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertTrue(LaunchActivity.getSafeLastFragment() instanceof BotProfileWidgetActivity);
    }

    @Test
    public void bootRunnerTimesEachBurst() throws Exception {
        // Two widgets are listed but only a.html is written; the log names dom-static/100 as the
        // one being booted.
        write("stress/manifest.json", "{\"widgets\":[{\"id\":\"dom-static/100\",\"file\":\"a.html\"},{\"id\":\"other\",\"file\":\"b.html\"}]}");
        write("stress/a.html", "<p>boot</p>");
        String log = run(intent().putExtra("boot", true).putExtra("inProcess", true)
            .putExtra("count", 2).putExtra("burst", 2).putExtra("gapMs", 0));
        assertTrue(log, log.contains("done · 2 bursts of 2 · dom-static/100"));
        // (?s) lets .* span lines; each rep line lists sessions #0 and #1, each with three
        // timings, since burst is 2.
        assertTrue(log, log.matches("(?s).*rep 1 · #0 session \\d+ first \\d+ loaded \\d+ · #1 session \\d+ first \\d+ loaded \\d+\n.*"));
        assertTrue(log, log.contains("#1 of 2 · median/max ms"));
    }

    @Test
    public void attackRunnerReportsEachPage() throws Exception {
        write("attacks/quiet.html", "<p>nothing</p>");
        write("attacks/skipped.html", "<p>filtered out</p>");
        // The quiet filter keeps only quiet.html, so the report counts one file although two were
        // written.
        String log = run(intent().putExtra("attacks", true).putExtra("inProcess", true).putExtra("filter", "quiet"));
        assertTrue(log, log.contains("done · 1 attacks · 0 failed · 0 runtimes killed by limits"));
        JSONObject report = new JSONObject(read("attacks/report.json"));
        assertEquals(1, report.getInt("files"));
        assertEquals(0, report.getInt("failed"));
        JSONObject row = report.getJSONArray("results").getJSONObject(0);
        assertEquals("quiet.html", row.getString("file"));
        assertTrue(row.getBoolean("loaded"));
    }

    @Test
    public void conformanceRunnerCountsPagesWithoutResult() throws Exception {
        write("conformance/a.html", "<p>no harness</p>");
        // With no mode extra the conformance runner is used; width 320 appears in the log header.
        String log = run(intent().putExtra("inProcess", true).putExtra("width", 320));
        assertTrue(log, log.startsWith("conformance · width 320 · light\n"));
        // A page without a harness produces no result and is counted under missing, not failed.
        assertTrue(log, log.contains("a.html · no result"));
        JSONObject report = new JSONObject(read("conformance/report.json"));
        assertEquals(1, report.getInt("pages"));
        assertEquals(1, report.getInt("missing"));
        assertEquals(0, report.getInt("passed"));
    }

    @Test
    public void stressRunnerWritesItsPass() throws Exception {
        // The manifest's version 3 reappears in the report as kit.version, and warmupMs 0 skips
        // the warm-up.
        write("stress/manifest.json", "{\"run\":{\"warmupMs\":0,\"width\":300},\"version\":3,"
            + "\"widgets\":[{\"id\":\"clock\",\"file\":\"c.html\",\"load\":\"light\",\"value\":1},{\"id\":\"chart\",\"file\":\"d.html\"}]}");
        write("stress/c.html", "<p>clock</p>");
        // The clock filter leaves one of the two widgets; deviceClass is copied into the report's
        // device.class.
        String log = run(intent().putExtra("stress", true).putExtra("inProcess", true)
            .putExtra("filter", "clock").putExtra("measureMs", 200).putExtra("deviceClass", "test"));
        assertTrue(log, log.contains("done · 1 widgets"));
        JSONObject report = new JSONObject(read("stress/run-measure.json"));
        assertEquals("measure", report.getString("pass"));
        assertEquals(3, report.getJSONObject("kit").getInt("version"));
        assertEquals("test", report.getJSONObject("device").getString("class"));
        JSONObject run = report.getJSONArray("runs").getJSONObject(0);
        assertEquals("clock", run.getString("id"));
        assertTrue(run.getBoolean("loaded"));
    }

    @Test
    @Config(application = EngineHost.class)
    public void poolCheckReportsEveryStep() throws Exception {
        // The field is static, so each test assigns a freshly created service rather than reusing
        // one from an earlier test.
        EngineHost.service = Robolectric.buildService(WidgetEngineService.Forked.class).create().get();
        String log = run(intent().putExtra("pool", true));
        // Robolectric's SystemClock.sleep returns at once, so the check's waits end before the
        // sessions connect and its steps may fail here; the count must match the lines.
        int failed = log.split(" · FAIL · ", -1).length - 1;
        assertTrue(log, log.contains("a bot on another account is another owner · "));
        assertTrue(log, log.contains("\ndone · 6 steps · " + failed + " failed"));
    }

    @Test
    @Config(application = EngineHost.class)
    public void hostileClientCheckCallsTheIsolatedSession() throws Exception {
        EngineHost.service = Robolectric.buildService(WidgetEngineService.Forked.class).create().get();
        // The whole check takes minutes: it is stopped after its first section, as leaving the
        // activity stops it.
        Started started = run(intent().putExtra("hostileClient", true), "canvas batches: crafted counts · ");
        assertTrue(started.log, started.log.contains("canvas batches: crafted counts · ok · calls 9, refused 9, other 0"));
        // Destroying the activity interrupts the job's thread, which should then log an
        // InterruptedException error.
        started.controller.pause().stop().destroy();
        // The log view is still read after destroy, because Started kept a reference to it.
        String log = started.await("\nerror · ");
        started.awaitWorker();
        assertTrue(log, log.contains("\nerror · java.lang.InterruptedException"));
    }

    /** Plays Android's part in bindIsolatedService: hands over the binder of a service built here. */
    public static class EngineHost extends ApplicationLoader {
        /**
         * Static, so tests can set it before Robolectric creates the application instance.
         */
        static WidgetEngineService service;

        @Override
        public boolean bindIsolatedService(Intent intent, int flags, String instanceName, Executor executor, ServiceConnection connection) {
            executor.execute(() -> connection.onServiceConnected(intent.getComponent(), service.onBind(intent)));
            return true;
        }

        @Override
        public void unbindService(ServiceConnection connection) {
        }
    }

    /**
     * An explicit intent naming WidgetConformanceActivity; the tests add the mode and its options
     * as extras.
     */
    private static Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), WidgetConformanceActivity.class);
    }

    /** Starts the activity in a private debug build and returns its log once the job has ended. */
    private static String run(Intent intent) throws Exception {
        // The leading newline makes each end text match only at the start of a log line.
        Started started = run(intent, "\ndone · ", "\nerror · ", "\ninterrupted");
        // Ends only after the job's thread has stopped, so the next test does not share the
        // storage or engine with it.
        started.awaitWorker();
        return started.log;
    }

    /** Starts the activity in a private debug build and waits for one of the given log texts. */
    private static Started run(Intent intent, String... ends) throws Exception {
        // Set before the activity is built, because it checks the flag during setup.
        BuildVars.DEBUG_PRIVATE_VERSION = true;
        // The backend takes at most 240 frames a second, counted from a clock that starts at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Started started = new Started(Robolectric.buildActivity(WidgetConformanceActivity.class, intent).setup());
        started.await(ends);
        return started;
    }

    /**
     * Holds the controller for later lifecycle calls and the log view; log keeps the text last
     * read.
     */
    private static final class Started {
        final ActivityController<WidgetConformanceActivity> controller;
        final TextView view;
        String log;

        Started(ActivityController<WidgetConformanceActivity> controller) {
            this.controller = controller;
            // Depends on the activity's layout: the content view's first child is the root, whose
            // last child holds the log TextView first, so changing that layout breaks this lookup.
            ViewGroup root = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
            view = (TextView) ((ViewGroup) root.getChildAt(root.getChildCount() - 1)).getChildAt(0);
        }

        /**
         * Polls up to 20,000 times, re-reading the text each round, and returns the whole log once
         * any end text appears. Each round advances the main looper by 20 ms so posted updates
         * run, then sleeps 5 ms of real time so the job's thread can progress; if no end text
         * appears, it fails with the last log.
         */
        String await(String... ends) throws Exception {
            for (int i = 0; i < 20_000; i++) {
                log = view.getText().toString();
                for (String end : ends) {
                    if (log.contains(end)) {
                        return log;
                    }
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(5);
            }
            throw new AssertionError("no end: " + log);
        }

        /** Lets the job's thread end, and the session closes it posts run. */
        void awaitWorker() throws Exception {
            for (int i = 0; i < 2_000 && workerAlive(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(5);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        private static boolean workerAlive() {
            // Matches any live thread by name alone, across every thread in the JVM.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals("WidgetConformance") && thread.isAlive()) {
                    return true;
                }
            }
            return false;
        }
    }

    private static File file(String path) {
        // The app's external files directory, which the relative paths in the tests' extras and
        // manifests point into.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), path);
    }

    private static void write(String path, String text) throws Exception {
        File file = file(path);
        // Creates any missing folders such as stress or attacks; Files.write then replaces any
        // existing file.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(file(path).toPath()), StandardCharsets.UTF_8);
    }
}
