package org.telegram.utils.twidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RenderNode;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.tgnet.ServerStandIn;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.Components.RichWidgetBlock;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.DeflaterOutputStream;

/** Widgets in chat messages, run on the native stand-in (which shows in each frame what its session was handed). */
@RunWith(RobolectricTestRunner.class)
public class WidgetMessageTest {

    /** Lets the app's clock run (Robolectric's stands still) until done or ms of it passed. */
    static void await(BooleanSupplier done, long ms) throws InterruptedException {
        // Each pass advances the main looper 20 ms and sleeps 5 ms of real time, so `ms` counts
        // looper time: 1000 gives at most 50 passes. It returns quietly when time runs out, so
        // callers assert afterwards, and `await(() -> false, n)` serves as a plain wait.
        for (long t = 0; !done.getAsBoolean() && t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    /**
     * Set only by `show`, so it stays null in the payload test, where `tearDown` then has nothing
     * to unload.
     */
    private RichWidgetBlock shown;

    /** Ends the engine session before the sandbox resets under it. */
    @After
    public void tearDown() {
        // `message` can still be null if `show` failed before the block got its widget message.
        if (shown != null && shown.message != null) {
            shown.message.unload();
        }
    }

    /** The seed's widget message of the weather bot, shown in a chat cell, once its first frame is in. */
    private RichWidgetBlock show(int msgId) throws Exception {
        // The backend takes at most 240 frames a second, counted from a clock that starts at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The app's context becomes an EngineHost, the same host the engine test builds its
        // session on, before any cell or session is made.
        ApplicationLoader.applicationContext = new EngineHost(RuntimeEnvironment.getApplication());
        ServerStandIn server = ServerStandIn.getInstance();
        // the bot came with its message
        MessagesController.getInstance(0).putUser(server.user(server.users.get(1004L)), false);
        TLRPC.Message message = server.widgets.message(1004, 501);
        // Each test sets its own id; the kept widget state is later looked up by bot 1004 and this
        // id (603 in the storage test).
        message.id = msgId;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ChatMessageCell cell = new ChatMessageCell(activity, null);
        cell.setMessageObject(new MessageObject(0, message, false, false), false);
        activity.setContentView(cell, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Two stages: the rich layout appears within 1 s, then the first frame within 15 s.
        // `get(0)` relies on the widget being the layout's first block.
        await(() -> cell.getRichLayout() != null, 1000);
        RichWidgetBlock block = (RichWidgetBlock) cell.getRichLayout().getBlocks().get(0);
        await(() -> block.message != null && block.message.hasLoadedFrame(), 15000);
        assertTrue(block.message.hasLoadedFrame());
        return shown = block;
    }

    private static String dump(RichWidgetBlock block) {
        return block.message.session().dump();
    }

    private static void tap(ChatMessageCell cell, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up are at the same point, 60 ms apart in uptime, so they form a press with no
        // movement. Both events are recycled once dispatched.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        cell.dispatchTouchEvent(down);
        MotionEvent up = MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x, y, 0);
        cell.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    @Test
    public void messageWithAWidgetDrawsItsFrameAndTakesATap() throws Exception {
        RichWidgetBlock block = show(601);
        ChatMessageCell cell = block.root.getCell();
        // A list draws its cells on a hardware canvas, where the frame is the engine's render node.
        ArrayList<RenderNode> drawn = new ArrayList<>();
        Canvas canvas = new Canvas(Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public void drawRenderNode(RenderNode renderNode) {
                drawn.add(renderNode);
            }
        };
        cell.draw(canvas);
        assertEquals(1, drawn.size());
        assertEquals(block.widthPx(), drawn.get(0).getWidth());
        assertEquals(block.message.heightPx(), drawn.get(0).getHeight());

        tap(cell, cell.getWidth() / 2f, block.getHeight() / 2f);
        await(() -> dump(block).contains("\"taps\":1"), 3000);
        assertTrue(dump(block), dump(block).contains("\"taps\":1"));
    }

    @Test
    public void queryReachesTheBotAndItsAnswerReturnsToTheSession() throws Exception {
        RichWidgetBlock block = show(501);
        ChatMessageCell cell = block.root.getCell();
        // A request is let through within a while after a press of the widget.
        tap(cell, cell.getWidth() / 2f, block.getHeight() / 2f);
        // The stand-in runs no script: the request its page would make is signalled here.
        block.message.session().onWorkerSignal(12, "{\"id\":7,\"data\":\"{\\\"vote\\\":\\\"sun\\\"}\"}");
        await(() -> dump(block).contains("\"id\":7"), 5000);
        assertTrue(dump(block), dump(block).contains("\"answer\":{\"id\":7,\"status\":0,\"body\":\"{\\\"sun\\\":1}\"}"));
    }

    @Test
    public void storageCommittedByOneSessionReachesTheNextAndIsKept() throws Exception {
        RichWidgetBlock block = show(603);
        // Signal 8 writes `{"best":"sun"}` into the local storage area of this session.
        block.message.session().onWorkerSignal(8, "{\"area\":\"local\",\"values\":{\"best\":\"sun\"}}");
        // written at most once a second
        await(() -> false, 1500);
        // A fresh session after unload must be handed the kept values, which shows the write
        // outlived the first session.
        block.message.unload();
        block.message.activate();
        await(() -> block.message.hasLoadedFrame() && dump(block).contains("storage"), 10000);
        assertTrue(dump(block), dump(block).contains("\"storage\":{\"local\":{\"best\":\"sun\"}"));

        MessagesStorage storage = MessagesStorage.getInstance(0);
        Object[][] state = new Object[1][];
        CountDownLatch read = new CountDownLatch(1);
        // The row is read on the storage queue, and the latch waits at most 5 s for it.
        // `state[0][0]` holds the local area as a JSON string.
        storage.getStorageQueue().postRunnable(() -> {
            state[0] = storage.getWidgetState(1004, 603);
            read.countDown();
        });
        read.await(5, TimeUnit.SECONDS);
        assertNotNull(state[0]);
        assertEquals("{\"best\":\"sun\"}", state[0][0]);
    }

    @Test
    public void aPayloadThatInflatesPastItsCapGivesNoWidget() throws Exception {
        TLRPC.Message message = ServerStandIn.getInstance().widgets.message(1004, 501);
        message.id = 604;
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(packed)) {
            // `17 << 20` is 17,825,792 zero bytes, which deflate to a tiny payload but inflate
            // back to the full size.
            out.write(new byte[17 << 20]);
        }
        ((TLRPC.TL_messageMediaWidget) message.media).payload = packed.toByteArray();
        MessageObject object = new MessageObject(0, message, false, false);
        // The URL is `URL_PREFIX` + "0/" + dialog id + "/604/" + `Arrays.hashCode` of the payload,
        // and a null from `find` means no widget media was made for it. No cell is shown, so
        // `shown` stays null.
        String url = WidgetMedia.URL_PREFIX + "0/" + object.getDialogId() + "/604/" + Arrays.hashCode(packed.toByteArray());
        assertNull(WidgetMedia.find(url));
    }
}
