package org.telegram.messenger.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import org.telegram.tgnet.ServerStandIn;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_phone;

@RunWith(RobolectricTestRunner.class)
public class RtmpStreamPlayerTest {

    @Test
    public void playsTheServersPartsAndReportsItsPositionAdvancing() throws Exception {
        TLRPC.TL_inputGroupCall call = new TLRPC.TL_inputGroupCall();
        call.id = 7;
        ArrayList<ArrayList<TL_phone.TL_groupCallStreamChannel>> channelLists = new ArrayList<>();
        // the server's stream follows the clock the player runs on
        ServerStandIn.getInstance().stream.clock = () -> 1_800_000_000_000L + SystemClock.elapsedRealtime();
        RtmpStreamPlayer player = new RtmpStreamPlayer(0, call, 1, false, new RtmpStreamPlayer.Listener() {
            @Override
            public void onStreamChannels(ArrayList<TL_phone.TL_groupCallStreamChannel> channels) {
                channelLists.add(channels);
            }

            @Override
            public void onRejoinRequested() {
            }
        });
        player.start();
        BroadcastController controller = ReflectionHelpers.getField(player, "controller");
        long[] latency = new long[2];
        // the device's clock runs at most twice as fast as the loads on the player's threads
        for (int i = 1; i <= 70; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            if (i == 40) latency[0] = controller.latencyMs();
        }
        latency[1] = controller.latencyMs();
        player.release(null);
        assertEquals(1, channelLists.get(0).get(0).channel);
        // the position reported back stays behind the live edge and moves on with it: in three
        // seconds it fell back by less than one and a half
        assertTrue("latency " + latency[0], latency[0] >= 1_000);
        assertTrue("latency " + latency[0] + " then " + latency[1], latency[1] - latency[0] < 1_500);
    }
}
