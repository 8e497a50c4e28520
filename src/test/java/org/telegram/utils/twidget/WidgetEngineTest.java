package org.telegram.utils.twidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Paint;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.system.OsConstants;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

/** The engine host and the native stand-in: both live in this one class, as the library binds to one class loader. */
@RunWith(RobolectricTestRunner.class)
public class WidgetEngineTest {

    @Test
    public void sessionThroughTheServiceBinderGetsTheEnginesFrame() throws Exception {
        // The backend takes at most 240 frames a second, counted from a clock that starts at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        EngineHost host = new EngineHost(RuntimeEnvironment.getApplication());
        WidgetSandboxSession session = new WidgetSandboxSession(host, "<p>widget</p>",
            "{\"colorScheme\":\"light\",\"bg_color\":\"#336699\"}", 1, null, null);
        session.setListener(new WidgetSandboxSession.Listener() {
            @Override public void onFrame(WidgetSandboxSession s) { }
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
        for (int i = 0; i < 500 && session.dump() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        // What the engine sent over the callback binder: the stand-in's frame is one fill of the
        // whole width in the theme's background colour. (Robolectric's default graphics cannot
        // draw into a RenderNode, so the frame is not recorded and published here.)
        assertTrue(session.dump(), session.dump().contains("{\"k\":0,\"r\":[0,0,320,160],\"c\":" + 0xFF336699L + "}"));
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

    @Test
    public void backendMeasuresFontsAndText() {
        RuntimeEnvironment.setQualifiers("+xhdpi");
        WidgetSandboxBackend backend = new WidgetSandboxBackend(new WidgetSandboxSession(RuntimeEnvironment.getApplication(), "", false, 1));
        float[] metrics = backend.defineFont(7, utf8("sans-serif"), 16, 400, false, new byte[0]);
        // id, ascent, descent, line height, x-height, advance of "0", the last in logical units
        Paint device = backend.deviceFont(7);
        assertEquals(7, metrics[0], 0);
        assertEquals(device.measureText("0") / 2, metrics[5], 0);
        // The engine's size is logical; its measures come from a paint at the screen's density.
        assertEquals(16, backend.font(7).getTextSize(), 0);
        assertEquals(32, device.getTextSize(), 0);
        assertEquals(device.measureText("abc") / 2, backend.textWidth(7, utf8("abc")), 0);
        assertEquals(0, backend.textWidth(8, utf8("abc")), 0);
    }

    @Test
    public void painterPlaysFillsAGroupAndAFilter() {
        int[] commands = {
            0x100, f(0), f(0), f(20), f(20), 0xFF00AA00,
            // a group at half opacity with an identity transform
            0x10C, f(30), f(0), f(20), f(20), f(1), f(0), f(0), f(1), f(0), f(0), f(0.5f), 0,
            0x100, f(30), f(0), f(20), f(20), 0xFFFF0000,
            13,
            // a blur of 3 over the box 60..100
            0x10F, f(60), f(0), f(40), f(40), 1, 0, f(3), f(0), f(0), 0,
            0x100, f(70), f(10), f(20), f(20), 0xFF0000FF,
            16,
        };
        // What the painter asks of the frame's canvas, in order.
        StringBuilder drawn = new StringBuilder();
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 80, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(RectF rect, Paint paint) {
                drawn.append("fill ").append(rect.toShortString()).append(' ').append(Integer.toHexString(paint.getColor())).append('\n');
            }

            @Override
            public int saveLayerAlpha(RectF bounds, int alpha) {
                drawn.append("layer ").append(bounds.toShortString()).append(' ').append(alpha).append('\n');
                return super.saveLayerAlpha(bounds, alpha);
            }

            @Override
            public void drawBitmap(Bitmap bitmap, Rect source, RectF target, Paint paint) {
                drawn.append("bitmap ").append(bitmap.getWidth()).append('x').append(bitmap.getHeight()).append(" at ").append(target.toShortString()).append('\n');
            }
        };
        WidgetSandboxPainter painter = new WidgetSandboxPainter();
        painter.beginFrame(200, 80);
        painter.paint(canvas, WidgetDisplayList.parse(displayList(7, commands), 100), new WidgetSandboxPainter.Resources() {
            @Override public Paint font(int id) { return null; }
            @Override public Paint deviceFont(int id) { return null; }
            @Override public Bitmap image(int id) { return null; }
            @Override public Bitmap canvas(int id) { return null; }
        }, 2f, 0, 0, 100, 40);
        // The blue box is painted into the filter's own bitmap, at the screen's density, which is
        // filtered and drawn back over the box.
        assertEquals("fill [0.0,0.0][20.0,20.0] ff00aa00\n"
            + "layer [30.0,0.0][50.0,20.0] 128\n"
            + "fill [30.0,0.0][50.0,20.0] ffff0000\n"
            + "bitmap 80x80 at [60.0,0.0][100.0,40.0]\n", drawn.toString());
    }

    @Test
    public void pngWithBrokenImageDataIsReadBackUpToTheDamage() throws Exception {
        Bitmap source = Bitmap.createBitmap(16, 64, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 16; x++) {
                // Noise, so the compressed rows spread over the whole image data.
                int v = (x * 73856093) ^ (y * 19349663);
                v = (v ^ v >>> 13) * 0x5bd1e995;
                source.setPixel(x, y, 0xFF000000 | v & 0xFFFFFF);
            }
        }
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.PNG, 100, written);
        byte[] png = written.toByteArray();
        assertEquals(null, WidgetPng.decodeBroken(png));

        // The image data cut in half, under a wrong checksum.
        ByteArrayOutputStream head = new ByteArrayOutputStream(), idat = new ByteArrayOutputStream();
        head.write(png, 0, 8);
        for (int p = 8; p + 12 <= png.length; ) {
            int n = ByteBuffer.wrap(png, p, 4).getInt();
            String type = new String(png, p + 4, 4, StandardCharsets.US_ASCII);
            if (type.equals("IDAT")) {
                idat.write(png, p + 8, n);
            } else if (!type.equals("IEND")) {
                head.write(png, p, n + 12);
            }
            p += n + 12;
        }
        byte[] half = Arrays.copyOf(idat.toByteArray(), idat.size() / 2);
        head.write(ByteBuffer.allocate(8).putInt(half.length).put("IDAT".getBytes(StandardCharsets.US_ASCII)).array());
        head.write(half);
        head.write(new byte[]{1, 2, 3, 4, 0, 0, 0, 0, 'I', 'E', 'N', 'D', 0, 0, 0, 0});
        Bitmap salvaged = WidgetPng.decodeBroken(head.toByteArray());
        assertEquals(16, salvaged.getWidth());
        assertEquals(64, salvaged.getHeight());
        assertEquals(source.getPixel(3, 0), salvaged.getPixel(3, 0));
        assertEquals(0, salvaged.getPixel(3, 63));

        // A chunk length of 2^31 or more ends the walk instead of throwing.
        byte[] huge = png.clone();
        huge[33] = (byte) 0x80;
        assertEquals(0, WidgetPng.decodeBroken(huge).getPixel(0, 0));
    }

    @Test
    public void fileGateRefusesPathsOutsideItsRoots() throws Exception {
        assertEquals(OsConstants.EACCES, open("/etc/passwd"));
        assertEquals(OsConstants.EACCES, open("/system/fonts/../../etc/passwd"));
        // Inside a font directory a refused path reads as missing.
        assertEquals(OsConstants.ENOENT, open("/system/fonts/none.ttf"));
    }

    private static int open(String path) throws Exception {
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        data.writeInterfaceToken(WidgetFileGate.DESCRIPTOR);
        data.writeByteArray(utf8(path));
        data.writeInt(OsConstants.O_RDONLY);
        WidgetFileGate.instance().transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
        reply.setDataPosition(0);
        int error = reply.readInt();
        assertEquals(0, reply.dataAvail());
        data.recycle();
        reply.recycle();
        return error;
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static int f(float value) {
        return Float.floatToRawIntBits(value);
    }

    /** A display list: the header, the command words and an empty string table. */
    private static byte[] displayList(int count, int... commands) {
        ByteBuffer buffer = ByteBuffer.allocate((commands.length + 6) * 4).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(WidgetDisplayList.MAGIC).putInt(WidgetDisplayList.VERSION).putInt(count).putInt(0).putInt(5 + commands.length);
        for (int word : commands) {
            buffer.putInt(word);
        }
        return buffer.putInt(0).array();
    }
}
