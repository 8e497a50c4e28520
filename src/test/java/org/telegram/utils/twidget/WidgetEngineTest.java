package org.telegram.utils.twidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.concurrent.Executor;

/** The engine host and the native stand-in: both live in this one class, as the library binds to one class loader. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetEngineTest {

    /** Plays Android's part in bindIsolatedService: hands over the binder of a service built here. */
    private static final class Host extends ContextWrapper {
        final WidgetEngineService service = Robolectric.buildService(WidgetEngineService.Forked.class).create().get();

        Host(Context base) {
            super(base);
        }

        @Override
        public Context getApplicationContext() {
            return this;
        }

        @Override
        public boolean bindIsolatedService(Intent intent, int flags, String instanceName, Executor executor, ServiceConnection connection) {
            executor.execute(() -> connection.onServiceConnected(intent.getComponent(), service.onBind(intent)));
            return true;
        }

        @Override
        public void unbindService(ServiceConnection connection) {
        }
    }

    @Test
    public void sessionThroughTheServiceBinderLoadsAndDeliversTheFrame() throws Exception {
        // The backend takes at most 240 frames a second, counted from a clock that starts at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Host host = new Host(RuntimeEnvironment.getApplication());
        WidgetSandboxSession session = new WidgetSandboxSession(host, "<p>widget</p>",
            "{\"colorScheme\":\"light\",\"bg_color\":\"#336699\"}", 1, null, null);
        int[] frames = new int[1];
        session.setListener(new WidgetSandboxSession.Listener() {
            @Override public void onFrame(WidgetSandboxSession s) { frames[0]++; }
            @Override public void onDiagnostics(JSONObject diagnostics) { }
            @Override public void onFailure(String message) { throw new AssertionError(message); }
            @Override public void onGesture(boolean x, boolean y, boolean hold) { }
        });
        session.setVisible(true);
        Exception[] failure = new Exception[1];
        Thread starter = new Thread(() -> {
            try {
                session.start(320, true);
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        starter.start();
        starter.join(10_000);
        if (failure[0] != null) {
            throw failure[0];
        }
        for (int i = 0; i < 500 && !session.hasLoadedFrame(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        assertTrue(session.loaded());
        assertTrue(session.hasLoadedFrame());
        assertTrue(frames[0] > 0);
        WidgetSandboxSession.Frame frame = session.frame();
        assertEquals(320, frame.width);
        assertTrue(frame.recorded());
        // The stand-in fills its frame with the theme's background colour.
        assertTrue(session.dump(), session.dump().contains("\"c\":" + 0xFF336699L));
        session.close();
    }

    @Test
    public void arbiterGivesATapToTheWidgetAndADragItDoesNotWantToTheBubble() {
        WidgetGestureArbiter arbiter = new WidgetGestureArbiter();
        // Arguments go in the player's order: time, then x and y in dp.
        arbiter.down(0, 100, 50, false, false, false);
        int tap = arbiter.up(80, 101, 50);
        assertEquals(WidgetGestureArbiter.OWNER_WIDGET, WidgetGestureArbiter.owner(tap));
        assertEquals(WidgetGestureArbiter.TAP, WidgetGestureArbiter.gesture(tap));

        arbiter.down(1000, 100, 50, true, false, false);
        assertEquals(WidgetGestureArbiter.NONE, arbiter.move(1010, 103, 50));
        int drag = arbiter.move(1020, 130, 52);
        assertEquals(WidgetGestureArbiter.OWNER_WIDGET, WidgetGestureArbiter.owner(drag));
        assertEquals(WidgetGestureArbiter.DRAG_X, WidgetGestureArbiter.gesture(drag));

        arbiter.down(2000, 100, 50, true, false, false);
        int scroll = arbiter.move(2020, 101, 90);
        assertEquals(WidgetGestureArbiter.OWNER_BUBBLE, WidgetGestureArbiter.owner(scroll));
        assertTrue(WidgetGestureArbiter.cancel(scroll));
        assertEquals(WidgetGestureArbiter.ACTION_SCROLL, WidgetGestureArbiter.action(scroll));
        arbiter.release();
    }
}
