package org.telegram.messenger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.tgnet.ServerStandIn;
import org.telegram.tgnet.TLRPC;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FeedReportsTest {

    /** Lets the app's clock run (Robolectric's stands still) until done or ms of it passed. */
    static void await(BooleanSupplier done, long ms) throws InterruptedException {
        for (long t = 0; !done.getAsBoolean() && t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    static boolean reported(ServerStandIn server, long randomId) {
        synchronized (server) {
            for (TLRPC.TL_inputFeedEvent event : server.feed.events) {
                if (event.random_id == randomId) return true;
            }
            return false;
        }
    }

    @Test
    public void eventQueuedWhileTheServerFailsIsSentAfterItRecovers() throws Exception {
        ServerStandIn server = ServerStandIn.getInstance();
        server.down = true;
        long randomId = Utilities.random.nextLong();
        FeedReports.event(0, new FeedTelemetry.Event(-2001, 8001, 102, "expand", null, "feed", new FeedTelemetry.Attribution(5L, 1, "preview"), server.now(), randomId));
        // the first send (after the one-second batch wait) meets the failing server
        await(() -> false, 1500);
        assertTrue(!reported(server, randomId));
        server.down = false;
        await(() -> reported(server, randomId), 8000);
        assertTrue(reported(server, randomId));
    }
}
