/*
 * Exercises FeedTelemetry on hand-driven clocks: the Outbox that batches, saves, retries and drops
 * events through an Env, the classify and linkKind rules, the Reads tracker that turns in-view
 * updates into Metric records, and the Timed tracker that reports how long a begun event lasts
 * until a touch, a cover change or close. Env plays the Outbox's host. It keeps posted tasks with
 * due times and records every sent batch with its Done callback, so a test can answer the latest
 * call. It also holds the saved text in a string, so a second Outbox on the same Env sees what the
 * first one left.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FeedTelemetryTest {

    /** An Outbox Env on a hand-driven clock: posted tasks run when their time comes. */
    static class Env implements FeedTelemetry.Outbox.Env {
        /**
         * Milliseconds; wallSeconds truncates it, so 1999 ms reads as 1 s.
         */
        long now;
        /**
         * The Outbox's saved text; the first test ends by checking that it is empty again once
         * everything is accepted.
         */
        String file = "";
        /**
         * Each entry is {task, due time in ms}, kept in posting order rather than sorted by due
         * time.
         */
        final ArrayList<Object[]> tasks = new ArrayList<>();
        final ArrayList<List<FeedTelemetry.Event>> sent = new ArrayList<>();
        /**
         * One Done per send, in the same order as sent, so answer() replies to the newest call.
         */
        final ArrayList<FeedTelemetry.Outbox.Done> answers = new ArrayList<>();

        public Runnable send(List<FeedTelemetry.Event> events, FeedTelemetry.Outbox.Done done) {
            // Copied, so that later changes to the list passed in cannot alter what the assertions
            // read.
            sent.add(new ArrayList<>(events));
            answers.add(done);
            return null;
        }

        public void post(Runnable task, long delayMs) {
            tasks.add(new Object[]{task, now + delayMs});
        }

        public void cancel(Runnable task) {
            // Matches by identity, so only the exact Runnable that was posted is removed.
            tasks.removeIf(t -> t[0] == task);
        }

        public String load() {
            return file;
        }

        public void save(String text) {
            file = text;
        }

        public int wallSeconds() {
            return (int) (now / 1000);
        }

        public void log(String line) {
        }

        void advance(long ms) {
            now += ms;
            // Rescans from the start after each run, so a task posted by another task that is
            // already due also runs now; among due tasks the earliest posted goes first, whatever
            // its due time. Tasks run with now already at the new time, so anything they post with
            // a delay lands past this advance; this is why a timeout followed by a resend needs
            // two advances.
            for (Object[] t; (t = tasks.stream().filter(x -> (long) x[1] <= now).findFirst().orElse(null)) != null; ) {
                tasks.remove(t);
                ((Runnable) t[0]).run();
            }
        }

        void answer(int err) {
            // Replies to the most recent send only; earlier calls stay unanswered.
            answers.get(answers.size() - 1).done(err);
        }
    }

    static FeedTelemetry.Event event(int msgId, String action) {
        // Only msgId and action vary between events, so ids() can tell batches apart by msgId.
        return new FeedTelemetry.Event(-10, 1, msgId, action, null, "feed", new FeedTelemetry.Attribution(5L, msgId, "main"), 0, msgId);
    }

    @Test
    public void outboxBatchesCallsAloneAndKeepsEventsAcrossRestart() {
        Env env = new Env();
        // With 100 as the second argument, advance(100) is enough to start the first send.
        FeedTelemetry.Outbox outbox = new FeedTelemetry.Outbox(env, 100, 1000);
        outbox.enqueue(event(1, "expand"));
        outbox.enqueue(event(2, "open_media"));
        outbox.enqueue(event(3, FeedTelemetry.Event.LIKE));
        outbox.enqueue(event(4, "expand"));
        // The LIKE is not sent with the two events before it: the first call carries only expand
        // and open_media.
        env.advance(100);
        assertEquals(1, env.sent.size());
        assertEquals(2, env.sent.get(0).size());

        // a new Outbox on the same file (a restart) sends what the first never got answered
        FeedTelemetry.Outbox restarted = new FeedTelemetry.Outbox(env, 100, 1000);
        // resume() loads the saved text, and the first batch of two, never answered, is sent
        // again, starting with the same expand.
        restarted.resume();
        env.advance(0);
        assertEquals(2, env.sent.get(1).size());
        assertEquals("expand", env.sent.get(1).get(0).action);
        env.answer(FeedTelemetry.Outbox.ACCEPTED);
        env.advance(0);
        // The LIKE then goes in a call of its own, and the last expand goes in a third call.
        assertEquals(FeedTelemetry.Event.LIKE, env.sent.get(2).get(0).action);
        assertEquals(1, env.sent.get(2).size());
        env.answer(FeedTelemetry.Outbox.ACCEPTED);
        env.advance(0);
        env.answer(FeedTelemetry.Outbox.ACCEPTED);
        // Once all three calls are accepted, nothing is pending and the saved text is empty.
        assertEquals(0, restarted.size());
        assertEquals("", env.file);
    }

    @Test
    public void outboxRetriesHalvesAndDrops() {
        Env env = new Env();
        // A second argument of 0 lets advance(0) send all four events in one call.
        FeedTelemetry.Outbox outbox = new FeedTelemetry.Outbox(env, 0, 1000);
        for (int i = 1; i <= 4; i++) outbox.enqueue(event(i, "expand"));
        env.advance(0);
        assertEquals(4, env.sent.get(0).size());
        // a failure waits 1 s then 2 s and resends the same batch
        env.answer(FeedTelemetry.Outbox.RETRY);
        env.advance(999);
        assertEquals(1, env.sent.size());
        env.advance(1);
        env.answer(FeedTelemetry.Outbox.RETRY);
        env.advance(1999);
        assertEquals(2, env.sent.size());
        env.advance(1);
        assertEquals(4, env.sent.get(2).size());
        // a flood wait waits what the server says
        env.answer(FeedTelemetry.Outbox.classify("FLOOD_WAIT_5", 420, false));
        // classify gave 5 for FLOOD_WAIT_5, and answering with that number holds the resend for
        // 5000 ms: there are still three calls at 4999 ms and a fourth at 5000 ms.
        env.advance(4999);
        assertEquals(3, env.sent.size());
        env.advance(1);
        // a refusal halves the batch until the bad event is alone, then drops it after three refusals
        env.answer(FeedTelemetry.Outbox.REFUSED);
        env.advance(0);
        // The refused four are split into events 1–2 and 3–4; 1–2 are accepted, while 3–4 are
        // refused again and split into lone events.
        assertEquals(2, env.sent.get(4).size());
        env.answer(FeedTelemetry.Outbox.ACCEPTED);
        env.advance(0);
        assertEquals(2, env.sent.get(5).size());
        env.answer(FeedTelemetry.Outbox.REFUSED);
        env.advance(0);
        assertEquals(Arrays.asList(3), ids(env.sent.get(6)));
        env.answer(FeedTelemetry.Outbox.REFUSED);
        env.advance(0);
        // After event 3 is refused alone, the Outbox moves on to event 4 instead of retrying 3 at
        // once.
        assertEquals(Arrays.asList(4), ids(env.sent.get(7)));
        env.answer(FeedTelemetry.Outbox.ACCEPTED);
        // Within each minute the lone event 3 is tried again and refused; after this loop it has
        // been refused alone three times and is gone, so size() is 0.
        for (int i = 0; i < 2; i++) {
            env.advance(60_000);
            assertEquals(Arrays.asList(3), ids(env.sent.get(env.sent.size() - 1)));
            env.answer(FeedTelemetry.Outbox.REFUSED);
        }
        assertEquals(0, outbox.size());
        // an answer that never comes is given up after a minute and the batch goes again
        outbox.enqueue(event(9, "expand"));
        env.advance(0);
        int calls = env.sent.size();
        // No answer is ever given. This advance reaches the one-minute give-up, whose resend is
        // posted 1000 ms after that instant, so the next advance brings the new call.
        env.advance(60_000);
        env.advance(1000);
        assertEquals(calls + 1, env.sent.size());
    }

    static List<Integer> ids(List<FeedTelemetry.Event> events) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (FeedTelemetry.Event e : events) ids.add(e.msgId);
        return ids;
    }

    @Test
    public void classifyAndLinkKind() {
        // A null error means the call completed, and the last argument then decides between
        // ACCEPTED and REFUSED.
        assertEquals(FeedTelemetry.Outbox.ACCEPTED, FeedTelemetry.Outbox.classify(null, 0, true));
        assertEquals(FeedTelemetry.Outbox.REFUSED, FeedTelemetry.Outbox.classify(null, 0, false));
        assertEquals(FeedTelemetry.Outbox.DENIED, FeedTelemetry.Outbox.classify("ACCESS_DENIED", 403, false));
        // A FLOOD_WAIT error yields its number of seconds instead of a status constant, which is
        // why outboxRetriesHalvesAndDrops can answer with it directly.
        assertEquals(30, FeedTelemetry.Outbox.classify("FLOOD_WAIT_30", 420, false));
        assertEquals(FeedTelemetry.Outbox.RETRY, FeedTelemetry.Outbox.classify("INTERNAL", 500, false));
        // RPC_TIMEOUT retries despite its 400 code, while PEER_ID_INVALID with the same code is
        // refused: the error text decides, not only the code.
        assertEquals(FeedTelemetry.Outbox.RETRY, FeedTelemetry.Outbox.classify("RPC_TIMEOUT", 400, false));
        assertEquals(FeedTelemetry.Outbox.REFUSED, FeedTelemetry.Outbox.classify("PEER_ID_INVALID", 400, false));
        assertEquals("iv", FeedTelemetry.linkKind("https://telegra.ph/a", false));
        assertEquals("iv", FeedTelemetry.linkKind("https://telegram.org/faq", false));
        // Same host as the line before but a different path, giving a different kind, so the path
        // is part of the rule.
        assertEquals("external", FeedTelemetry.linkKind("https://telegram.org/apps", false));
        assertEquals("in_app", FeedTelemetry.linkKind("tg://resolve", false));
        assertNull(FeedTelemetry.linkKind("mailto:a@b", true));
        assertNull(FeedTelemetry.inView(1, 1, 0, 0, 1000, 700, 1500, null));
        // A list of 150 null entries is split into two calls.
        assertEquals(2, FeedTelemetry.calls(new ArrayList<>(Arrays.asList(new Integer[150]))).size());
    }

    @Test
    public void readsMeasureTimeInViewAndSeenPart() {
        long[] now = {0};
        ArrayList<FeedTelemetry.Metric> metrics = new ArrayList<>();
        // The clock reads a one-element array, so the test can move time between calls; each
        // finished read is appended to metrics.
        FeedTelemetry.Reads reads = new FeedTelemetry.Reads(() -> now[0], "feed", metrics::add);
        reads.setActive(true);
        FeedTelemetry.Attribution attr = new FeedTelemetry.Attribution(7L, 1, "main");
        reads.update(List.of(FeedTelemetry.inView(-10, 1, 0, 0, 1500, 0, 1000, attr)));
        now[0] = 20_000;
        // The same item 20 s later, shifted up 500 px, still overlapping the 0–1000 viewport.
        reads.update(List.of(FeedTelemetry.inView(-10, 1, 0, -500, 1000, 0, 1000, attr)));
        now[0] = 21_000;
        // An empty update means the item left view at 21 000 ms.
        reads.update(List.of());
        reads.tick();
        assertTrue(metrics.isEmpty()); // within the grace
        // 300 ms after the item left, the read is reported.
        now[0] = 21_300;
        reads.tick();
        assertEquals(1, metrics.size());
        FeedTelemetry.Metric m = metrics.get(0);
        // In view from 0 to 21 000 ms; active time is counted separately and comes out at 15 000
        // ms, less than the time in view.
        assertEquals(21_000, m.inView);
        assertEquals(15_000, m.active);
        assertEquals(1500, m.height);
        // The height is the item's 1500 px, and seen is 1000 px of those.
        assertEquals(1000, m.seen);
        // a glimpse shorter than MIN is not reported
        reads.update(List.of(FeedTelemetry.inView(-10, 2, 0, 0, 100, 0, 1000, attr)));
        // Item 2 stays in view for 200 ms before endAll ends every open read at once.
        now[0] += 200;
        reads.endAll();
        assertEquals(1, metrics.size());
    }

    @Test
    public void timedEndsOnTouchOrCoverChange() {
        long[] now = {0};
        ArrayList<Integer> durations = new ArrayList<>();
        // The sink receives each event with its duration in ms, or null.
        FeedTelemetry.Timed timed = new FeedTelemetry.Timed(() -> now[0], (e, d) -> durations.add(d));
        timed.begin(event(1, "expand"), false, false);
        // A touch at this point ends nothing; only the touch after 3000 ms does.
        timed.touch(500);
        assertTrue(durations.isEmpty());
        now[0] = 3000;
        timed.tick(false, false, false, "a");
        timed.touch(3000);
        // Measured from begin at 0 to the touch at 3000 ms.
        assertEquals(Arrays.asList(3000), durations);
        Object cover = new Object();
        timed.begin(event(2, "open_media"), false, false);
        // This tick passes one cover object; the later tick with a different object ends the
        // event.
        timed.tick(false, false, false, cover);
        now[0] = 4000;
        timed.tick(false, false, false, new Object());
        // From 3000 to 4000 ms.
        assertEquals(1000, (int) durations.get(1));
        timed.begin(event(3, "open_media"), false, false);
        timed.close();
        // close() ends the open event with a null duration rather than a measured one.
        assertNull(durations.get(2));
    }
}
