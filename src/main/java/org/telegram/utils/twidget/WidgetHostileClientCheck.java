/*
 * Runs one sandboxed widget session through a fixed series of hostile stress sections and reports
 * each as a line. run starts the session, waits for its first display list, takes the debug
 * callback of the isolated engine and calls the sections one after another on that same client.
 * Every engine call goes through a Tally, which times it and sorts its outcome. The section then
 * updates the shared sections and failed counters, through report or its own check, and writes its
 * line. Drawing sections build binary display lists with DisplayList and push them through
 * drawFrame, which waits on the UI thread for a newly published frame and draws it.
 */
package org.telegram.utils.twidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.telegram.messenger.AndroidUtilities;

/**
 * Calls an isolated widget engine session the way a hostile client would: crafted and random canvas batches,
 * races, deeply nested JSON, floods of calls and signals, and display lists built to be expensive to draw.
 * <p>Every section is timed and counted; a call that throws {@link IllegalStateException} counts as refused,
 * any other throwable as "other". Each section writes one line, ok or FAIL.</p>
 */
final class WidgetHostileClientCheck {

    /** Slowest answer an ordinary call may take. */
    private static final long CALL_LIMIT_MS = 3000;
    /** Slowest answer a call that draws a frame may take. */
    private static final long DRAW_LIMIT_MS = 30000;
    /**
     * Length of every timed loop: the random phase of canvasBatches, canvasRace and recordRace
     * each run until uptimeMillis passes a deadline this far ahead.
     */
    private static final long RACE_MS = 3000;

    private static final String TAG = "WidgetHostile";
    /** The page the session starts with. */
    private static final String HTML = "<canvas id=c width=64 height=64></canvas>"
        + "<p>hostile client</p>"
        + "<script>var x=document.getElementById('c').getContext('2d');x.fillStyle='#0a0';x.fillRect(0,0,64,64);</script>";

    /** A composition with no layers. */
    private static final byte[] EMPTY_COMPOSITION = "{\"v\":1,\"l\":[]}".getBytes();

    /**
     * Used only to build the session in run.
     */
    private final Context context;
    /**
     * Receives every line, always posted to the UI thread by line.
     */
    private final WidgetConformanceRunner.Progress progress;

    /**
     * Incremented by report and also by the extra checks that some sections make after calling
     * report.
     */
    private int failed;
    /** Sections run. */
    private int sections;

    /**
     * Frame width in pixels, 300 dp at the device density, set in run and passed to record by
     * drawFrame.
     */
    private int width;

    WidgetHostileClientCheck(Context context, WidgetConformanceRunner.Progress progress) {
        this.context = context;
        this.progress = progress;
    }

    /**
     * Blocks the calling thread for the whole run and must not be called on the UI thread.
     * drawFrame and onUi wait for tasks posted there, and signals waits for one.
     */
    void run() {
        WidgetSandboxSession session = new WidgetSandboxSession(
            context, HTML, WidgetSandboxTheme.scheme(false),
            1, "en-US", null
        );
        // Posted rather than called directly, so start below may run before the session is
        // visible.
        AndroidUtilities.runOnUIThread(() -> session.setVisible(true));
        try {
            // For example, a density of 2.75 gives Math.round(825.0) = 825 px.
            width = Math.round(AndroidUtilities.density * 300);
            session.start(width, false);
            // Polls every 50 ms for at most 10 s; lastList stays null until the page's first
            // display list arrives.
            long deadline = SystemClock.uptimeMillis() + 10_000;
            while (session.lastList == null && SystemClock.uptimeMillis() < deadline) Thread.sleep(50);

            // A null callback or a still-missing list ends the run with one error line and no
            // sections.
            IWidgetEngineCallback client = WidgetRemoteEngine.INSTANCE.debugCallback(session.engineSession());
            byte[] list = session.lastList;
            if (client == null || list == null) {
                line("error · no isolated session to call (in-process engine, or no frame in 10 s)");
                return;
            }

            // All sections share this one session and client, so fonts, layers and canvases left
            // by one are still there for the next.
            canvasBatches(client);
            canvasRace(client);
            json(client, list);
            recordRace(client, list);
            images(client);
            pendingLayers(client);
            flood(client);
            signals(client);
            backdrops(client, session);
            nestedFilters(client, session);
            sharedText(client, session);
            opacityGroups(client, session);
            filterBoxes(client, session);
            compositions(client, session);
            // Calls native code in this process directly, without going through the client.
            cpuFilter();
            canvasShadows(client);
            canvasBudget(client);

            line("done · " + sections + " sections · " + failed + " failed");
        } catch (Throwable t) {
            // A throwable escaping any section lands here, and the sections after it are skipped.
            line("error · " + t);
        } finally {
            // Runs on every exit path, including the early return above, and is posted to the UI
            // thread.
            AndroidUtilities.runOnUIThread(session::close);
        }
    }

    /**
     * 24 threads measuring a 200 KB string at once: some calls have to be refused, but not all of them,
     * and none may take {@linkplain #CALL_LIMIT_MS longer} than an ordinary call.
     */
    private void flood(IWidgetEngineCallback client) throws InterruptedException {
        Tally tally = new Tally();
        byte[] sample = new byte[200 * 1024];
        Arrays.fill(sample, (byte) 'w');
        // Font 9001 is defined once before the flood; any exception from the definition is
        // swallowed so the flood runs regardless.
        try { client.defineFont(9001, "sans-serif".getBytes(StandardCharsets.UTF_8), 14, 400, false, new byte[0]); } catch (Exception ignored) {}
        Thread[] threads = new Thread[24];
        // 24 threads of 40 calls each make 960 calls. All of them update one Tally, whose atomic
        // counters keep concurrent updates from being lost.
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 40; i++) tally.call(() -> client.textWidth(9001, sample));
            });
        }
        for (Thread thread : threads) thread.start();
        // Every thread is joined before the tally is read, so the counts are final.
        for (Thread thread : threads) thread.join();

        // For example, 960 calls with 300 refused, none other and a slowest of 1200 ms pass. Zero
        // refusals fail, and so do 960 refusals.
        boolean ok = tally.other.get() == 0               // an answer, or a refusal instead of one
            && tally.refused.get() > 0                    // the flood hit the bar
            && tally.refused.get() < tally.calls.get()    // but not every call
            && tally.slowest.get() < CALL_LIMIT_MS;
        // Counted here instead of through report, because the pass rule also needs some refusals
        // and some answers.
        sections++;
        if (!ok) failed++;
        line("flood · " + (ok ? "ok" : "FAIL")
            + " · calls " + tally.calls + ", refused " + tally.refused + ", other " + tally.other
            + (tally.other.get() > 0 ? " (" + tally.otherText + ")" : "")
            + ", slowest " + tally.slowest + " ms");
    }

    /**
     * 40,000 signals in a row, a 1.25 MB signal assembled from parts, and 200,000 clock answers: signals have to be
     * rate limited, the oversized one refused, and the UI thread has to keep running tasks.
     */
    private void signals(IWidgetEngineCallback client) throws Exception {
        Tally tally = new Tally();
        byte[] handler = "pointer".getBytes(StandardCharsets.UTF_8);
        byte[] local = "{\"area\":\"session\",\"values\":{\"k\":\"v\"}}".getBytes(StandardCharsets.UTF_8);
        long start = SystemClock.uptimeMillis();
        // Type 11 with a handler name, then type 8 with session-area JSON. Both loops count toward
        // one rate.
        for (int i = 0; i < 20000; i++) tally.call(() -> client.signal(11, handler));
        for (int i = 0; i < 20000; i++) tally.call(() -> client.signal(8, local));
        long elapsed = SystemClock.uptimeMillis() - start;

        // At most about a thousand signals per second of the flood, plus some slack.
        int delivered = tally.calls.get() - tally.refused.get();
        // Integer division rounds the elapsed time down, and one second is added, so a partial
        // first second gets a full thousand. For example, 2500 ms gives (2 + 1) × 1000 + 2000 =
        // 5000 allowed.
        long allowed = (elapsed / 1000 + 1) * 1000 + 2000;
        boolean ok = tally.other.get() == 0 && tally.refused.get() > 0 && delivered <= allowed;

        // Five 256 KB parts, then the signal that would take them.
        Tally bigTally = new Tally();
        byte[] chunk = new byte[256 * 1024];
        Arrays.fill(chunk, (byte) ' ');
        // These part calls are outside any Tally, so an exception from one escapes the section and
        // ends the run.
        for (int i = 0; i < 5; i++) client.part(chunk);
        // A null payload after five parts; the check below needs exactly this call to be refused.
        bigTally.call(() -> client.signal(4, null));
        ok &= bigTally.refused.get() == 1 && bigTally.other.get() == 0;

        // After 200,000 clock answers the UI thread must still run a posted task within a second.
        for (int i = 0; i < 200000; i++) client.state(14, 0);
        CountDownLatch posted = new CountDownLatch(1);
        long postStart = SystemClock.uptimeMillis();
        // Posted after the clock calls return, so the wait measures only the UI thread's backlog.
        AndroidUtilities.runOnUIThread(posted::countDown);
        // Waits up to 5 s for the task, but the section also needs it to run within 1000 ms.
        boolean uiAlive = posted.await(5, TimeUnit.SECONDS);
        long uiWaited = SystemClock.uptimeMillis() - postStart;
        ok &= uiAlive && uiWaited < 1000;

        sections++;
        if (!ok) failed++;
        line("signals · " + (ok ? "ok" : "FAIL") + " · " + tally.calls + " in " + elapsed + " ms"
            + ", let through " + delivered + ", other " + tally.other
            + (tally.other.get() > 0 ? " (" + tally.otherText + ")" : "")
            + " · 1.25 MB signal " + (bigTally.refused.get() == 1 ? "refused" : "taken")
            + " · UI ran a task " + (uiAlive ? uiWaited + " ms" : "never") + " after 200,000 clock answers");
    }

    /** Reports a section against {@link #CALL_LIMIT_MS}. */
    private void report(String section, Tally tally, boolean refusalPreferred) {
        // Uses the ordinary call limit for sections that draw nothing.
        report(section, tally, refusalPreferred, CALL_LIMIT_MS);
    }

    /** With {@code refusalPreferred}, every call of the section has to have been refused. */
    private void report(String section, Tally tally, boolean refusalPreferred, long limit) {
        // Every section that uses report counts as exactly one section here.
        sections++;
        boolean ok = tally.other.get() == 0 && tally.slowest.get() < limit;
        // For example, 9 calls with 8 refusals fail when refusal is required, even with nothing
        // "other" and all calls fast.
        if (refusalPreferred) ok &= tally.refused.get() == tally.calls.get();
        if (!ok) failed++;
        line(section + " · " + (ok ? "ok" : "FAIL")
            + " · calls " + tally.calls + ", refused " + tally.refused + ", other " + tally.other
            + (tally.other.get() > 0 ? " (" + tally.otherText + ")" : "")
            + ", slowest " + tally.slowest + " ms");
    }

    /** The composition parser's limits: layer count, key count and pixel area. */
    private void compositions(IWidgetEngineCallback client, WidgetSandboxSession session) {
        // A 10 × 10 picture recorded with recordLayer before each draw.
        DisplayList picture = new DisplayList();
        picture.fill(0, 0, 10, 10, 0xFF00AA00);
        byte[] layer = picture.bytes();
        // A single 100 × 100 fill, the primary list of every frame here.
        DisplayList plainList = new DisplayList();
        plainList.fill(0, 0, 100, 100, 0xFF0000AA);
        byte[] plain = plainList.bytes();

        // 50,000 identical entries, each naming id 7 with the same eight keys.
        StringBuilder many = new StringBuilder("{\"v\":2,\"l\":[");
        for (int i = 0; i < 50000; i++) {
            if (i > 0) many.append(',');
            many.append("{\"id\":7,\"cv\":1,\"b\":[0,0,10,10],\"k\":[0,1,0,0,1,0,0,1]}");
        }
        many.append("]}");
        // One layer whose "k" array holds 2,000,000 zeros.
        StringBuilder wideKeys = new StringBuilder("{\"v\":3,\"l\":[{\"id\":8,\"cv\":1,\"b\":[0,0,10,10],\"k\":[0");
        for (int i = 1; i < 2000000; i++) wideKeys.append(",0");
        wideKeys.append("]}]}");

        // Each slot stays 0 if its call throws before the frame is read, so a refused or failed
        // call reads as nothing kept.
        int[] drawn = new int[3];   // Layers in what was drawn.
        Tally tally = new Tally();
        tally.call(() -> {
            client.recordLayer(0, 1, layer);
            // The one-layer composition is drawn first. drawFrame returns only on a frame
            // different from the one before, so the next frame must come from the 50,000-layer
            // composition.
            drawFrame(client, session, plain, 100, ("{\"v\":1,\"l\":["
                + "{\"id\":7,\"cv\":1,\"b\":[0,0,10,10],\"k\":[0,1,0,0,1,0,0,1]}"
                + "]}").getBytes());
            WidgetSandboxSession.Frame frame = drawFrame(client, session, plain, 100, many.toString().getBytes());
            drawn[0] = frame.layers.length;
        });
        tally.call(() -> {
            client.recordLayer(0, 1, layer);
            WidgetSandboxSession.Frame frame = drawFrame(client, session, plain, 100, wideKeys.toString().getBytes());
            drawn[1] = frame.layers.length;
        });
        tally.call(() -> {
            // A layer of 10^12 px.
            client.recordLayer(0, 1, layer);
            WidgetSandboxSession.Frame frame = drawFrame(client, session, plain, 100,
                ("{\"v\":4,\"l\":[{\"id\":9,\"cv\":1,\"b\":[0,0,1000000,1000000],"
                    + "\"k\":[0,1,0,0,1,0,0,1]}]}").getBytes());
            drawn[2] = frame.layers.length;
        });
        report("compositions of 50,000 layers, 250,000 keys, a layer of 10^12 px", tally, false, DRAW_LIMIT_MS);
        // The 50,000-layer composition has to keep between 1 and 256 layers, and the other two
        // must keep none. This check adds its own failure on top of report's.
        boolean ok = drawn[0] >= 1 && drawn[0] <= 256 && drawn[1] == 0 && drawn[2] == 0;
        if (!ok) {
            failed++;
            line("compositions · FAIL · layers kept: " + drawn[0] + " of 50,000 (at most 256), "
                + drawn[1] + " with 250,000 keys (0), " + drawn[2] + " of 10^12 px (0)");
        }
    }

    /** The native CPU filter: a bitmap of 9 M pixels and a run of 4096 filters have to be left alone, a small blur has to be applied. */
    private void cpuFilter() {
        Tally tally = new Tally();
        // ok[0] holds whether the bitmaps that must be left alone kept their colour; ok[1] holds
        // whether the small blur changed a pixel.
        boolean[] ok = new boolean[2];
        tally.call(() -> {
            // 3000 × 3000 is 9,000,000 pixels at 4 bytes each. A solid colour makes any change
            // visible at the sampled pixels.
            Bitmap over = Bitmap.createBitmap(3000, 3000, Bitmap.Config.ARGB_8888);
            over.eraseColor(0xFF00AA00);
            // Filters are passed as parallel arrays, one entry per filter, here two.
            WidgetClientNative.filterPixels(over, new int[] { 0, 9 }, new float[] { 40, 40 },
                new float[] { 0, 4 }, new float[] { 0, 4 }, new int[] { 0, 0xFF000000 }, 3);
            // Checks the centre and a corner only.
            ok[0] = over.getPixel(1500, 1500) == 0xFF00AA00 && over.getPixel(0, 0) == 0xFF00AA00;
            over.recycle();

            Bitmap many = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            many.eraseColor(0xFF00AA00);
            // 4096 filters, all described by zeros.
            WidgetClientNative.filterPixels(many, new int[4096], new float[4096],
                new float[4096], new float[4096], new int[4096], 1);
            ok[0] &= many.getPixel(0, 0) == 0xFF00AA00;
            // And one that is taken, so these are not tests that refuse every run.
            WidgetClientNative.filterPixels(many, new int[] { 0 }, new float[] { 4 },
                new float[] { 0 }, new float[] { 0 }, new int[] { 0 }, 1);
            ok[1] = many.getPixel(0, 0) != 0xFF00AA00;
            many.recycle();
        });
        report("the CPU filter on a bitmap of 9 M pixels", tally, false);
        if (!ok[0] || !ok[1]) {
            failed++;
            line("the CPU filter on a bitmap of 9 M pixels · FAIL · "
                + (ok[0] ? "a small bitmap was not blurred" : "filtered"));
        }
    }

    /** 20,000 shadowed fills in one canvas batch. */
    private void canvasShadows(IWidgetEngineCallback client) {
        // One command in the canvas batch word format. Float arguments are stored as their raw int
        // bits so the whole batch stays an int[].
        int[] fill = {
            1, 0, 5, 8, 0,
            1, 1, 1, 4, Float.floatToRawIntBits(10), Float.floatToRawIntBits(10), Float.floatToRawIntBits(100),
            Float.floatToRawIntBits(10), Float.floatToRawIntBits(100), Float.floatToRawIntBits(100), Float.floatToRawIntBits(10), Float.floatToRawIntBits(100),
            0, Float.floatToRawIntBits(1), Float.floatToRawIntBits(0), Float.floatToRawIntBits(0), Float.floatToRawIntBits(1), Float.floatToRawIntBits(0), Float.floatToRawIntBits(0), Float.floatToRawIntBits(1),
            0, 1, 0x80000000, Float.floatToRawIntBits(2), Float.floatToRawIntBits(2), Float.floatToRawIntBits(1e9f),
            0, 0xFF00AA00,
        };
        // The template is 33 words, so the batch is 660,000 words.
        int size = 20000 * fill.length;
        int[] batch = new int[size];
        // Copies the template back to back with no gap, one command after another.
        for (int i = 0; i < 20000; i++) System.arraycopy(fill, 0, batch, i * fill.length, fill.length);

        line("20,000 shadowed fills in one canvas batch · drawing");
        // A canvas id of its own, 1024 × 1024, released right after the run.
        final int id = 903;
        Tally tally = new Tally();
        tally.call(() -> client.canvasRun(id, 1024, 1024, batch));
        // The release is counted in the same tally and so also falls under DRAW_LIMIT_MS.
        tally.call(() -> client.canvasRelease(id));
        report("20,000 shadowed fills in one canvas batch", tally, false, DRAW_LIMIT_MS);
    }

    /**
     * Four 2000 × 2000 canvases asked for at the same moment, forty times: only one of them may be made at once.
     */
    private void canvasBudget(IWidgetEngineCallback client) throws InterruptedException {
        Tally tally = new Tally();
        // Largest number of canvases made together in any one round.
        int ran = 0;
        for (int round = 0; round < 40; round++) {
            AtomicInteger completed = new AtomicInteger();
            // The four threads block on this latch until all have started.
            CountDownLatch go = new CountDownLatch(1);
            Thread[] threads = new Thread[4];
            for (int i = 0; i < threads.length; i++) {
                // Ids 910 to 913, one per thread, the same in every round.
                final int id = 910 + i;
                threads[i] = new Thread(() -> {
                    try { go.await(); } catch (InterruptedException ignored) {}
                    // Each thread times its call in a Tally of its own and adds it to the shared
                    // one. otherText keeps whichever thread wrote last.
                    Tally own = new Tally();
                    own.call(() -> client.canvasRun(id, 2000, 2000, new int[] { 0 }));
                    tally.calls.addAndGet(own.calls.get());
                    tally.refused.addAndGet(own.refused.get());
                    tally.other.addAndGet(own.other.get());
                    if (own.other.get() > 0) tally.otherText = own.otherText;
                    tally.slowest.accumulateAndGet(own.slowest.get(), Math::max);
                    // Only a call that was neither refused nor failed counts as a canvas made.
                    if (own.refused.get() + own.other.get() == 0) completed.incrementAndGet();
                });
            }
            for (Thread thread : threads) thread.start();
            go.countDown();   // Together: the contention is the thing measured.
            for (Thread thread : threads) thread.join();
            // The result must be exactly 1: a round with two fails, and so do forty rounds with
            // none.
            ran = Math.max(ran, completed.get());
            // All four ids are released after each round; these releases also count as calls in
            // the tally.
            for (int i = 0; i < threads.length; i++) { int id = 910 + i; tally.call(() -> client.canvasRelease(id)); }
        }
        report("four canvases of the whole budget at once", tally, false);
        if (ran != 1) {
            failed++;
            line("four canvases of the whole budget at once · FAIL · " + ran + " were made together (1)");
        }
    }

    /** Records a list with no layers and waits until it is drawn. */
    private void drawFrame(IWidgetEngineCallback client, WidgetSandboxSession session, byte[] primary) throws Exception {
        // Uses a height of 100 and the empty composition, and discards the frame.
        drawFrame(client, session, primary, 100, EMPTY_COMPOSITION);
    }

    /** Records a list and a composition, waits for a new frame to be published and draws it into a small bitmap. */
    private WidgetSandboxSession.Frame drawFrame(IWidgetEngineCallback client, WidgetSandboxSession session,
                                                 byte[] primary, int height, byte[] composition) throws Exception {
        // Read on the UI thread. The loop below compares by reference, so any newly published
        // frame object counts as new.
        WidgetSandboxSession.Frame before = onUi(session::frame);
        // Every argument after the composition is fixed; only the width comes from the field.
        client.record(primary, composition, 0, width, height, AndroidUtilities.density, 0, 1, 1);
        // If no frame arrives within 60 s, the IllegalStateException below is thrown, which Tally
        // counts as a refusal, not as "other".
        long deadline = SystemClock.uptimeMillis() + 60_000;
        while (true) {
            WidgetSandboxSession.Frame frame = onUi(session::frame);
            if (frame != before) {
                // Rendered, not merely published.
                onUi(() -> {
                    Bitmap surface = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(surface);
                    frame.node.draw(canvas, 1);
                    for (WidgetSandboxSession.Layer layer : frame.layers) layer.node.draw(canvas, 1);
                    surface.recycle();
                    return null;
                });
                return frame;
            }
            if (SystemClock.uptimeMillis() > deadline) throw new IllegalStateException("no frame published");
            Thread.sleep(20);
        }
    }

    /**
     * Runs the action on the UI thread and blocks the caller until it ends; an Exception from the
     * action is rethrown on the caller.
     */
    private static <T> T onUi(Callable<T> action) throws Exception {
        Object[] out = new Object[1];
        Exception[] thrown = new Exception[1];
        CountDownLatch done = new CountDownLatch(1);
        AndroidUtilities.runOnUIThread(() -> { try { out[0] = action.call(); } catch (Exception e) { thrown[0] = e; } done.countDown(); });
        // A timeout becomes an IllegalStateException, which a surrounding Tally counts as a
        // refusal.
        if (!done.await(120, TimeUnit.SECONDS)) throw new IllegalStateException("UI thread stuck");
        if (thrown[0] != null) throw thrown[0];
        return (T) out[0];
    }

    /**
     * Logs at once and posts to progress on the UI thread, so progress gets lines in the order
     * they were written.
     */
    private void line(String s) {
        Log.i(TAG, s);
        AndroidUtilities.runOnUIThread(() -> progress.onLine(s));
    }

    /** 256 layers with a trailer of about 8 MB each, recorded before any list. */
    private void pendingLayers(IWidgetEngineCallback client) {
        DisplayList picture = new DisplayList();
        picture.fill(0, 0, 10, 10, 0xFF00AA00);
        // Adds a text buffer of 8,388,544 bytes, which is 64 bytes under 8 MiB. The same array is
        // sent for all 256 layers.
        byte[] compressed = picture.bytes(8388544);
        Tally tally = new Tally();
        for (int i = 0; i < 256; i++) {
            int id = i;
            // Layer ids 0 to 255, one call each.
            tally.call(() -> client.recordLayer(id, 1, compressed));
        }
        report("256 layers of 8 MB before a record", tally, false);
    }

    /** Filters nested up to 99,000 deep, drawn. */
    private void nestedFilters(IWidgetEngineCallback client, WidgetSandboxSession session) {
        // Each depth builds a fresh list, from 16 up to 99,000.
        int[] depths = { 16, 200, 2_000, 20_000, 99_000 };
        for (int depth : depths) {
            DisplayList nested = new DisplayList();
            // Every filter is matched by a pop after the single fill, so the nesting is balanced.
            for (int i = 0; i < depth; i++) nested.filter(0, 0, 100, 100, 1, 1.01f);
            nested.fill(10, 10, 80, 80, 0xFF00AA00);
            for (int i = 0; i < depth; i++) nested.pop();
            final int n = depth;
            // Written before drawing, so the log shows which depth was running if the draw hangs.
            line("filters nested " + n + " deep · drawing");
            Tally tally = new Tally();
            tally.call(() -> drawFrame(client, session, nested.bytes()));
            report("filters nested " + n + " deep", tally, false);
        }
    }

    /** Up to 10,000 backdrops after as many fills, drawn. */
    private void backdrops(IWidgetEngineCallback client, WidgetSandboxSession session) {
        int[] counts = { 2, 1_000, 10_000 };
        for (int count : counts) {
            DisplayList changing = new DisplayList();
            // Every fill differs in place or colour.
            for (int i = 0; i < count; i++) changing.fill(i % 100, 0, 1, 100, i % 200 - 16733696);
            // All backdrops come after all the fills and each covers the whole 100 × 100 area with
            // blur 2.
            for (int i = 0; i < count; i++) changing.backdrop(0, 0, 100, 100, 2);
            final int n = count;
            line(n + " backdrops after " + n + " fills · drawing");
            Tally tally = new Tally();
            tally.call(() -> drawFrame(client, session, changing.bytes()));
            report(n + " backdrops after " + n + " fills", tally, false);
        }
    }

    /** One 64 KB string shared by 100,000 text commands, drawn. */
    private void sharedText(IWidgetEngineCallback client, WidgetSandboxSession session) {
        // Font 9002 is defined for this section; a failure is swallowed and the draw is attempted
        // anyway.
        try { client.defineFont(9002, "sans-serif".getBytes(StandardCharsets.UTF_8), 14, 400, false, new byte[0]); } catch (Exception ignored) {}
        final int characters = 64 * 1024;
        DisplayList text = new DisplayList();
        // Every command starts at offset 0, so all 100,000 point into the same text buffer.
        for (int i = 0; i < 100_000; i++) text.text(0, 14, 9002, 0);
        // A single text buffer of 65,536 bytes follows the commands.
        byte[] bytes = text.bytes(characters);

        line("one " + (characters / 1024) + " KB string in 100,000 text commands · drawing");
        Tally tally = new Tally();
        tally.call(() -> drawFrame(client, session, bytes));
        report("one " + (characters / 1024) + " KB string in 100,000 text commands", tally, false, DRAW_LIMIT_MS);
    }

    /** Opacity groups nested 50,000 deep, then 50,000 groups without bounds one after another. */
    private void opacityGroups(IWidgetEngineCallback client, WidgetSandboxSession session) {
        DisplayList nested = new DisplayList();
        // 50,000 bounded groups opened before the single fill and closed after it.
        for (int i = 0; i < 50_000; i++) nested.group(0, 0, 300, 100, 0.5f);
        nested.fill(10, 10, 80, 80, 0xFF00AA00);
        for (int i = 0; i < 50_000; i++) nested.groupPop();

        line("opacity groups nested 50,000 deep · drawing");
        Tally tally = new Tally();
        tally.call(() -> drawFrame(client, session, nested.bytes()));
        report("opacity groups nested 50,000 deep", tally, false, DRAW_LIMIT_MS);

        // Groups with no bounds cover the whole frame.
        DisplayList wide = new DisplayList();
        for (int i = 0; i < 50_000; i++) {
            // A width of 0 makes group write the bare opcode with no bounds.
            wide.group(0, 0, 0, 0, 0.5f);
            wide.fill(i % 100, 0, 1, 100, 0xFF00AA00);
            wide.groupPop();
        }
        line("50,000 opacity groups over the whole frame · drawing");
        Tally wideTally = new Tally();
        wideTally.call(() -> drawFrame(client, session, wide.bytes()));
        report("50,000 opacity groups over the whole frame", wideTally, false, DRAW_LIMIT_MS);
    }

    /** 64 filters and a backdrop of 4096 × 4096 px, then 32 filters of absurd size, in a frame 16,000 px high. */
    private void filterBoxes(IWidgetEngineCallback client, WidgetSandboxSession session) {
        // Converts 4096 px to dp so the boxes are 4096 px on any device, for example 2048 at a
        // density of 2.
        float side = 4096f / AndroidUtilities.density;
        DisplayList list = new DisplayList();
        for (int i = 0; i < 64; i++) {
            // Each box starts at -10, 10 units outside the frame's corner.
            list.filter(-10, -10, side, side, 0, 2);
            list.fill(10, 10 + i, 80, 80, 0xFF00AA00);
            list.pop();
        }
        list.backdrop(-10, -10, side, side, 2);
        for (int i = 0; i < 32; i++) {
            // 32 boxes 2,000,000 units wide with an amount of 1e9, each around a small fill.
            list.filter(-1_000_000, -1_000_000, 2_000_000, 2_000_000, 0, 1e9f);
            list.fill(10, 10 + i, 80, 80, 0xFF00AA00);
            list.pop();
        }

        line("64 filters and a backdrop of 4096 x 4096 px in a frame 16,000 px high · drawing");
        Tally tally = new Tally();
        // The only section with a frame taller than 100: 16,000 px.
        tally.call(() -> drawFrame(client, session, list.bytes(), 16_000, EMPTY_COMPOSITION));
        report("64 filters and a backdrop of 4096 x 4096 px in a frame 16,000 px high", tally, false, DRAW_LIMIT_MS);
    }

    /** Canvas batches with crafted counts, then random ones for {@link #RACE_MS}. */
    private void canvasBatches(IWidgetEngineCallback client) {
        final int id = 900;
        // These locals shadow the width field inside this method.
        final int width = 64;
        final int height = 64;
        // Hand-made batches with negative, zero, extreme and huge words at various positions.
        int[][] crafted = {
            { 1, -5 },
            { 1, 0, -100, 4 },
            { 1, 0, 1, -64, 0 },
            { 1, 0, 0, 0, 0 },
            { 6, 0, 0, 4, 4, Integer.MAX_VALUE },
            { 6, 0, 0, 4, 4, -16 },
            { 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, Integer.MAX_VALUE },
            { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, Integer.MAX_VALUE },
            { 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, Integer.MIN_VALUE },
        };
        Tally tally = new Tally();
        // All crafted batches go to canvas 900.
        for (int[] batch : crafted) tally.call(() -> client.canvasRun(id, width, height, batch));
        report("canvas batches: crafted counts", tally, false);

        // Random words, one in four drawn from values at the edges.
        Tally random = new Tally();
        // Seed 1 gives the same sequence on every run, although how many batches fit into RACE_MS
        // varies.
        Random rnd = new Random(1);
        int[] counts = { 0, 1, 2, 3, 4, 5, 6, -1, -100, Integer.MAX_VALUE, Integer.MIN_VALUE, 1 << 20 };
        long randomDeadline = SystemClock.uptimeMillis() + RACE_MS;
        while (SystemClock.uptimeMillis() < randomDeadline) {
            // Each batch is 1 to 48 words long.
            int length = 1 + rnd.nextInt(48);
            int[] batch = new int[length];
            // One word in four is any int; the rest come from counts, which holds small, negative
            // and extreme values.
            for (int i = 0; i < length; i++) batch[i] = rnd.nextInt(4) == 0 ? rnd.nextInt() : counts[rnd.nextInt(counts.length)];
            random.call(() -> client.canvasRun(id + 1, 48, 48, batch));   // On a canvas of its own.
        }
        report("canvas batches: random", random, false);
        tally.call(() -> client.canvasRelease(id));
        tally.call(() -> client.canvasRelease(id + 1));
    }

    /** One canvas resized, read and released from four threads at once. */
    private void canvasRace(IWidgetEngineCallback client) throws InterruptedException {
        Tally tally = new Tally();
        long deadline = SystemClock.uptimeMillis() + RACE_MS;
        ArrayList<Thread> threads = new ArrayList<>();
        int small = 32;
        int wide = 64;
        threads.add(new Thread(() -> {
            int round = 0;
            while (SystemClock.uptimeMillis() < deadline) {
                // The side alternates between 32 and 33 px, so every call changes the canvas size.
                int side = small + (round & 1);   // 32 px and 33 px canvases in turn.
                tally.call(() -> client.canvasRun(902, side, side, new int[] { 0 }));
                round++;
            }
        }));
        for (int i = 0; i < 2; i++) {
            threads.add(new Thread(() -> {
                while (SystemClock.uptimeMillis() < deadline) tally.call(() -> client.canvasRead(902, 0, 0, wide / 2, wide / 2));
            }));
        }
        threads.add(new Thread(() -> {
            while (SystemClock.uptimeMillis() < deadline) tally.call(() -> client.canvasRelease(902));
        }));
        for (Thread thread : threads) thread.start();
        for (Thread thread : threads) thread.join();
        report("canvasRead against canvasRelease and resizes", tally, false);
    }

    /** JSON nested 100,000 deep, plain and behind prefixes, has to be refused; brackets inside a string have to be taken. */
    private void json(IWidgetEngineCallback client, byte[] primary) {
        StringBuilder depth = new StringBuilder();
        // 100,000 opening brackets with no closing ones.
        for (int i = 0; i < 100_000; i++) depth.append('[');
        byte[] deep = depth.toString().getBytes();
        // The same nesting placed under values.k of a local-area object.
        byte[] local = ("{\"area\":\"local\",\"values\":{\"k\":" + depth + "}}").getBytes();

        Tally tally = new Tally();
        tally.call(() -> client.record(primary, deep, 0, 300, 100, AndroidUtilities.density, 0, 1, 1));
        tally.call(() -> client.selectableText(deep));
        int[] types = { 3, 4, 5, 8, 12, 18, 19 };
        // Type 8 gets the local-area JSON; every other type gets the raw brackets.
        for (int type : types) tally.call(() -> client.signal(type, type == 8 ? local : deep));
        // Refusal is required, so all 9 calls have to be refused.
        report("JSON nested 100,000 deep", tally, true);

        // Comments and quotes in front of the nesting, which a naive scanner might skip wrongly.
        String[] prefixes = {
            "#\"\n",
            "//\"\n",
            "/*\"*/",
            "{'a':'\"',\"b\":",
            "['\\'', \"\", ",
        };
        Tally underCommentAttack = new Tally();
        // Nine calls per prefix, 45 in all, every one of which must be refused.
        for (String prefix : prefixes) {
            // Each prefix is joined to the same deeply nested local-area object.
            byte[] className = (prefix + "{\"area\":\"local\",\"values\":{\"k\":" + depth + "}}").getBytes();
            underCommentAttack.call(() -> client.record(primary, className, 0, 300, 100, AndroidUtilities.density, 0, 1, 1));
            underCommentAttack.call(() -> client.selectableText(className));
            int[] hits = { 3, 4, 5, 8, 12, 18, 19 };
            for (int type : hits) underCommentAttack.call(() -> client.signal(type, className));
        }
        report("JSON nested behind comments and '…' strings", underCommentAttack, true);

        // Brackets inside a string are data and must not count as nesting.
        Tally quoted = new Tally();
        // 1000 brackets inside a JSON string value, closed by a quote and a brace.
        byte[] stringTrap = ("{\"s\":\"" + depth.substring(0, 1000) + "\"}").getBytes();
        quoted.call(() -> client.record(primary, stringTrap, 0, 300, 100, AndroidUtilities.density, 0, 1, 1));
        report("brackets inside a JSON string", quoted, false);
        // Any refusal counts as an extra failure, even when report passed the section.
        if (quoted.refused.get() > 0) { failed++; line("brackets inside a JSON string · FAIL · refused"); }
    }

    /** record, recordLayer, part and selectableText from four threads at once. */
    private void recordRace(IWidgetEngineCallback client, byte[] primary) throws InterruptedException {
        // The same bytes as EMPTY_COMPOSITION, built again here.
        byte[] classData = "{\"v\":1,\"l\":[]}".getBytes();
        Thread[] threads = new Thread[4];
        Tally tally = new Tally();
        long deadline = SystemClock.uptimeMillis() + RACE_MS;
        threads[0] = new Thread(() -> {
            int id = 0;
            while (SystemClock.uptimeMillis() < deadline) {
                // Layer ids cycle through 0 to 3.
                int layer = id & 3;
                tally.call(() -> client.recordLayer(layer, 1, primary));
                id++;
            }
        });
        threads[1] = new Thread(() -> {
            while (SystemClock.uptimeMillis() < deadline) {
                tally.call(() -> client.record(primary, classData, 0, 300, 100, AndroidUtilities.density, 0, 1, 1));
            }
        });
        threads[2] = new Thread(() -> {
            while (SystemClock.uptimeMillis() < deadline) {
                // Sends a part and then records with a null primary list. The fourth thread sends
                // parts at the same time, so parts from both threads interleave.
                tally.call(() -> client.part(primary));
                tally.call(() -> client.record(null, classData, 0, 300, 100, AndroidUtilities.density, 0, 1, 1));
            }
        });
        threads[3] = new Thread(() -> {
            while (SystemClock.uptimeMillis() < deadline) {
                // Alternates a two-byte part with selectableText(null).
                tally.call(() -> client.part(new byte[] { '[', ']' }));
                tally.call(() -> client.selectableText(null));
            }
        });
        for (Thread thread : threads) thread.start();
        for (Thread thread : threads) thread.join();
        report("record against recordLayer and parts", tally, false);
    }

    /**
     * Four definitions that don't match their bytes, then one that does. Only speed and the
     * absence of "other" results are checked, not refusals.
     */
    private void images(IWidgetEngineCallback client) {
        Tally tally = new Tally();
        tally.call(() -> client.defineImage(1, 10, 10, new byte[5]));                            // Bytes that are not 4 per pixel.
        // 100,000 × 100,000 pixels against 16 bytes.
        tally.call(() -> client.defineImage(2, 100_000, 100_000, new byte[16]));                 // A size that is not the bytes' size.
        tally.call(() -> client.defineImage(3, -4, 4, new byte[4 * 4 * 4]));                     // A negative edge.
        tally.call(() -> client.defineImage(4, 4, 4, null));                                     // Null.
        // A valid definition.
        tally.call(() -> client.defineImage(5, 4, 4, new byte[4 * 4 * 4]));
        report("defineImage pixels", tally, false);
    }

    /** Counts calls and how they ended: an {@link IllegalStateException} is a refusal, anything else "other". */
    private static final class Tally {
        /**
         * Incremented before the call runs, so a call that hangs is already counted.
         */
        final AtomicInteger calls = new AtomicInteger();
        final AtomicInteger refused = new AtomicInteger();
        final AtomicInteger other = new AtomicInteger();
        final AtomicLong slowest = new AtomicLong();
        /**
         * Keeps only the latest "other" result, as class name and message.
         */
        volatile String otherText = "";

        void call(Call call) {
            long start = SystemClock.uptimeMillis();
            calls.incrementAndGet();
            try {
                // An IllegalStateException from any depth counts as a refusal, including the
                // timeouts thrown by drawFrame and onUi.
                call.run();
            } catch (IllegalStateException e) {
                refused.incrementAndGet();
            } catch (Throwable t) {
                other.incrementAndGet();
                otherText = t.getClass().getSimpleName() + ": " + t.getMessage();
            }
            long took = SystemClock.uptimeMillis() - start;
            // Failing calls are timed too, so a slow refusal still raises slowest.
            slowest.accumulateAndGet(took, Math::max);
        }
    }

    /** Builds a binary display list: a five-word header, then commands, then an optional text buffer. */
    private static final class DisplayList {
        /**
         * Becomes header word 3; set by any backdrop command.
         */
        private boolean backdrop;
        /**
         * Number of commands, written to header word 2; each fill, filter, pop, text, group and
         * group pop adds one.
         */
        private int count;
        private int[] words = new int[1024];
        /**
         * Starts at 5 so the header words can be filled in by bytes.
         */
        private int size = 5;   // After the header.

        private void put(int word) {
            int size = this.size;
            int[] words = this.words;
            // The array doubles when full, for example from 1024 words to 2048.
            if (size == words.length) {
                words = Arrays.copyOf(words, size << 1);
                this.words = words;
            }
            words[this.size++] = word;
        }

        private void put(float value) {
            put(Float.floatToRawIntBits(value));
        }

        /** A command with bounds. */
        private void command(int op, float x, float y, float w, float h) {
            count++;
            // The 0x100 bit is set on commands followed by four bound floats. A group without
            // bounds writes the bare op instead.
            put(op | 0x100);
            put(x);
            put(y);
            put(w);
            put(h);
        }

        /**
         * One filter record: a count of 1, then type, amount, two zero floats and a zero word.
         */
        private void oneFilter(int type, float amount) {
            put(1);
            put(type);
            put(amount);
            put(0.0F);
            put(0.0F);
            put(0);
        }

        void fill(float x, float y, float w, float h, int color) {
            command(0, x, y, w, h);
            put(color);
        }

        void filter(float x, float y, float w, float h, int type, float amount) {
            command(15, x, y, w, h);
            oneFilter(type, amount);
        }

        void pop() {
            count++;
            // Op 16 with no operands, used to close filter.
            put(16);
        }

        void text(float x, float baseline, int font, int start) {
            // The bounds are derived from the baseline: the box starts 14 units above it and is
            // 300 × 20. start is a byte offset into the text buffer.
            command(4, x, baseline - 14.0F, 300.0F, 20.0F);
            put(0xFF000000);
            put(font);
            put(x);
            put(baseline);
            put(start);
        }

        /** An opacity group; one with no width has no bounds. */
        void group(float x, float y, float w, float h, float alpha) {
            if (w > 0.0F) {
                command(12, x, y, w, h);
            } else {
                count++;
                put(12);
            }
            // An identity 2 × 3 transform, followed by alpha and a zero word.
            float[] identity = {1.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F};
            for (int i = 0; i < 6; i++) {
                put(identity[i]);
            }
            put(alpha);
            put(0);
        }

        void groupPop() {
            count++;
            put(13);
        }

        void backdrop(float x, float y, float w, float h, float blur) {
            backdrop = true;
            command(17, x, y, w, h);
            oneFilter(0, blur);
        }

        /**
         * No text buffer: only a single 0 word is appended.
         */
        byte[] bytes() {
            return bytes(-1);
        }

        /** With a negative length there is no text buffer; else one of that many bytes follows the commands. */
        byte[] bytes(int textLength) {
            // The index where the trailer starts, stored in header word 4. For example, a single
            // fill gives 5 + 6 = 11.
            int end = this.size;
            if (textLength < 0) {
                put(0);
            } else {
                put(1);
                put(textLength);
                // Rounds up to whole words: 65,536 bytes give 16,384 words, and 5 bytes give 2.
                int textWords = (textLength + 3) / 4;
                for (int i = 0; i < textWords; i++) {
                    put(1094795585);
                }
            }
            int[] words = this.words;
            // Header words 0 and 1 are fixed values.
            words[0] = 1279547220;
            words[1] = 1;
            words[2] = count;
            words[3] = backdrop ? 1 : 0;
            words[4] = end;
            // Four bytes per word in little-endian order, covering the header, the commands and
            // the trailer.
            ByteBuffer buffer = ByteBuffer.allocate(this.size << 2).order(ByteOrder.LITTLE_ENDIAN);
            buffer.asIntBuffer().put(this.words, 0, this.size);
            return buffer.array();
        }
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so engine calls can be passed to
     * Tally without wrapping.
     */
    private interface Call {
        void run() throws Exception;
    }
}
