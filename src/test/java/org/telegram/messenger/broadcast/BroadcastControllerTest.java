/*
 * Runs BroadcastController against a host whose clock and timer queue the test steps by hand.
 * Acting as the player, the test feeds back positions. It checks where playback starts, that parts
 * arrive in order and keep up with the live edge, and how a part that is not ready yet is asked
 * for again. FakeHost answers edge and part requests at once, from a server edge computed from its
 * own clock, so the only delays come from the controller's scheduled tasks.
 */
package org.telegram.messenger.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.PriorityQueue;

import org.junit.Test;

public class BroadcastControllerTest {

    /** A clock, a timer queue and a server whose edge is its clock plus an offset, frozen for a while. */
    private static final class FakeHost implements BroadcastController.Host {
        long now;
        /**
         * The server edge is the clock plus this, 100 500 ms at a clock of 0.
         */
        long serverOffset = 100_500;
        /**
         * While the clock is strictly between these, the edge stays at 1000 + 100 500 = 101 500.
         */
        long frozenFrom = 1_000, frozenUntil = 3_000;
        long seq;
        /**
         * Ordered by due time, then by scheduling order when due times are equal.
         */
        final PriorityQueue<long[]> order = new PriorityQueue<>((a, b) -> a[0] != b[0] ? Long.compare(a[0], b[0]) : Long.compare(a[1], b[1]));
        final java.util.HashMap<Long, Runnable> tasks = new java.util.HashMap<>();
        final ArrayList<long[]> requests = new ArrayList<>();
        final ArrayList<Long> delivered = new ArrayList<>();
        /**
         * startPosition stays -1 until the controller sets a position; startedAt is the clock at
         * that moment.
         */
        long startPosition = -1, startedAt;

        long serverEdge() {
            long t = now > frozenFrom && now < frozenUntil ? frozenFrom : now;
            return t + serverOffset;
        }

        @Override public long nowMs() { return now; }
        @Override public void log(String message) { }

        @Override
        public BroadcastController.Cancellable schedule(long delayMs, Runnable task) {
            long id = seq++;
            order.add(new long[] {now + Math.max(0, delayMs), id});
            tasks.put(id, task);
            // Cancelling only drops the task from the map; its queue entry stays, and runUntil
            // skips it.
            return () -> tasks.remove(id);
        }

        @Override public void requestLiveEdge(BroadcastController.LiveEdgeCallback callback) { callback.onLiveEdge(serverEdge()); }
        @Override public void requestRejoin() { }
        @Override public void setUnifiedPosition(long positionMs) { startPosition = positionMs; startedAt = now; }

        @Override
        public BroadcastController.Cancellable loadPart(BroadcastController.PartRequest request, BroadcastController.PartCallback callback) {
            requests.add(new long[] {request.timestampMs, now});
            // A 1000 ms part is ready only once its end is at or behind the edge; for example,
            // part 101 000 needs an edge of 102 000.
            callback.onAnswer(request.timestampMs + 1000 > serverEdge()
                    ? BroadcastController.PartAnswer.notReady(serverEdge())
                    : BroadcastController.PartAnswer.data(new byte[1000], 1000, serverEdge()));
            return () -> { };
        }

        @Override public void deliver(BroadcastController.Segment segment) { delivered.add(segment.timestampMs); }

        void runUntil(long end) {
            // Peeks again after every task, so tasks scheduled during a run that fall due by end
            // also run in this call, each with now set to its own due time.
            while (!order.isEmpty() && order.peek()[0] <= end) {
                long[] next = order.poll();
                Runnable task = tasks.remove(next[1]);
                if (task == null) continue;
                now = next[0];
                task.run();
            }
            // Left at end even when the last task ran earlier.
            now = end;
        }
    }

    @Test
    public void partsInOrderNotReadyBacksOffAndTheEdgeIsFollowed() {
        FakeHost host = new FakeHost();
        BroadcastController controller = new BroadcastController(host);
        controller.start();
        // the player plays what it was given at 1x, reporting every 100 ms
        for (long t = 0; t <= 12_000; t += 100) {
            host.runUntil(t);
            if (host.startPosition >= 0) {
                long last = host.delivered.get(host.delivered.size() - 1) + 1000;
                // The position is the start plus the time played since, capped at the end of the
                // last delivered part, so the player never plays past its data.
                controller.updatePlayback(Math.min(host.startPosition + (t - host.startedAt), last), true);
            }
        }
        // starts three seconds behind the edge 100500, at the part holding 97500
        assertEquals(97_500, host.startPosition);
        // delivered in order without gaps, from the start's part to near the edge 112500
        for (int i = 0; i < host.delivered.size(); i++) {
            // Parts are 1000 ms apart, starting at 97 000.
            assertEquals(97_000 + 1000L * i, (long) host.delivered.get(i));
        }
        long lastDelivered = host.delivered.get(host.delivered.size() - 1);
        // At 12 000 ms the edge is 112 500, so the last part must lie between 1000 and 2500 ms
        // behind it.
        assertTrue("followed the edge: " + lastDelivered, lastDelivered >= 110_000 && lastDelivered <= 111_500);
        // while the server's edge stood still at 101500, part 101000 was not ready: asked again
        // every 100 ms or later until it came
        ArrayList<Long> asks = new ArrayList<>();
        for (long[] r : host.requests) {
            // Records when each request for part 101 000 was made.
            if (r[0] == 101_000) asks.add(r[1]);
        }
        // The edge moves again at 3000 ms, reaching 103 500, so the last ask comes at or after
        // then.
        assertTrue(asks.size() > 10 && asks.get(asks.size() - 1) >= 3_000);
        for (int i = 1; i < asks.size(); i++) {
            assertTrue(asks.get(i) - asks.get(i - 1) >= 100);
        }
    }
}
