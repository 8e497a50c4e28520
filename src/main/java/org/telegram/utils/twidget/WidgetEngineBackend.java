package org.telegram.utils.twidget;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.RemoteException;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// engine-side bridge to the widget client: fonts, text widths, images and
// recorded output go out through IWidgetEngineCallback. widths are measured in
// this process when it has fonts, otherwise they come from the client and are
// cached here
final class WidgetEngineBackend {
    private static final int PART = 256 * 1024;       // binder chunk
    private static final int TEXT_PIECE = 64 * 1024;  // chars per remote width call for very long text
    private final IWidgetEngineCallback client;
    private final float density;    // device density; local widths are divided by it
    private final ConcurrentHashMap<Integer, Paint> deviceFonts = new ConcurrentHashMap<>();
    private long imageBytes;        // running total of decoded image bytes, handed to each decode
    // LOCAL FONTS: while this process can build paints, widths are measured
    // here. once that fails the width comes from the client; the switch is
    // permanent for the process
    private static volatile boolean localFonts = true;
    private final ConcurrentHashMap<Integer, String> fontKeys = new ConcurrentHashMap<>();
    // widths answered by the client, keyed by font definition plus text, so
    // re-created fonts can't collide with old ones. access-ordered and bounded
    // as a whole, so new text every frame still can't grow the process
    private static final int MAX_CACHED_WIDTHS = 8192, MAX_CACHED_TEXT = 1024;
    private static final LinkedHashMap<String, Float> WIDTHS =
            new LinkedHashMap<String, Float>(4096, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Float> eldest) {
                    return size() > MAX_CACHED_WIDTHS;
                }
            };
    // proof that the cache works is the number of round trips that DIDN'T happen.
    // the report loop logs every 5 seconds when something changed
    static final class Stats {
        static volatile long fonts, hits, remote;
        private static long fonts2, hits2, remote2;
        static void start() {
            Thread thread = new Thread(Stats::report, "widget-engine-stats");
            thread.setDaemon(true);
            thread.start();
        }
        private static void report() {
            while (true) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException interrupted) {
                    return;
                }
                long f = fonts, h = hits, r = remote;
                if (f == fonts2 && h == hits2 && r == remote2) continue; // nothing changed since the last report
                int cached;
                synchronized (WIDTHS) {
                    cached = WIDTHS.size();
                }
                Log.d("WidgetEngine", "widths 5 s: remote " + (r - remote2)
                        + ", cache hits " + (h - hits2) + ", fonts " + (f - fonts2)
                        + " (cached " + cached + ", local fonts " + localFonts + ")");
                fonts2 = f;
                hits2 = h;
                remote2 = r;
            }
        }
    }
    private interface Call {
        void run() throws RemoteException;
    }
    private interface Send {
        void run(byte[] bytes) throws RemoteException;
    }
    private int nextFont;
    // chunked sends are two-phase (parts, then the call that takes them). two
    // threads in send() at once would interleave their parts, so chunked
    // transfers are serialised
    private final Object largeLock = new Object();

    WidgetEngineBackend(IWidgetEngineCallback client, float density) {
        this.client = client;
        this.density = density;
    }

    // the client's font metrics as six floats; anything else is an error
    float[] createFont(byte[] spec, float lineWidth, int weightClass, boolean italic, byte[] language) throws Exception {
        int id = ++nextFont;
        float[][] metrics = new float[1][];
        call(() -> metrics[0] = client.defineFont(id, spec, lineWidth, weightClass, italic, language));
        if (metrics[0] == null || metrics[0].length != 6)
            throw new IllegalStateException("Widget client: font");
        // a local paint when this process has fonts, otherwise the font
        // definition is remembered as the cache key for client widths
        Paint paint = null;
        if (localFonts) paint = localFont(spec, lineWidth, weightClass, italic, language);
        if (paint != null) deviceFonts.put(id, paint);
        else fontKeys.put(id, WidgetSandboxBackend.text(spec) + '\u0001' + lineWidth
                + '\u0001' + weightClass + '\u0001' + italic + '\u0001'
                + WidgetSandboxBackend.text(language) + '\u0001');
        Stats.fonts++;
        return metrics[0];   // metrics always come from the client
    }

    // the family like the client parsed it, a real typeface in THIS process. a
    // throw turns local fonts off for good: widths come from the client from then on
    private Paint localFont(byte[] spec, float lineWidth, int weightClass,
                            boolean italic, byte[] language) {
        try {
            return WidgetSandboxBackend.paints(WidgetSandboxBackend.text(spec), lineWidth,
                    weightClass, italic, WidgetSandboxBackend.text(language), density)[1];
        } catch (RuntimeException error) {
            localFonts = false;
            Log.w("WidgetEngine", "no fonts in this process (" + error.getClass().getSimpleName()
                    + "): widths come from the client");
            return null;
        }
    }

    // warms up the paint and typeface code; a failure turns local fonts off
    static void warmFonts(float density) {
        try {
            Rect bounds = new Rect();
            for (int weight : new int[]{400, 700}) {
                Paint paint = WidgetSandboxBackend.paints("sans-serif", 14,
                        weight, false, "", density)[1];
                WidgetSandboxBackend.metrics(0, paint, density, bounds);
                paint.measureText("Widget 0123");
            }
        } catch (RuntimeException error) {
            localFonts = false;
        }
    }

    // best effort: a dead client is ignored
    void deleteFont(int font) {
        deviceFonts.remove(font);
        fontKeys.remove(font);
        try { client.deleteFont(font); } catch (RemoteException ignored) {}
    }

    float textWidth(int font, byte[] text) {
        Paint paint = deviceFonts.get(font);
        if (paint != null) // local font: measured here
            return paint.measureText(WidgetSandboxBackend.text(text)) / density;
        if (text == null || text.length == 0) return 0;
        String string = WidgetSandboxBackend.text(text);
        String prefix = fontKeys.get(font);
        String key = prefix != null && string.length() <= MAX_CACHED_TEXT ? prefix + string : null;
        if (key != null) synchronized (WIDTHS) {
            Float cached = WIDTHS.get(key);
            if (cached != null) {
                Stats.hits++;
                return cached;
            }
        }
        float width;
        // text up to PART bytes goes in one call, longer text in pieces
        if (text.length <= PART) {
            width = remoteWidth(font, text);
        } else {
            // never split a surrogate pair: each half would be measured as its
            // own replacement symbol
            width = 0;
            for (int start = 0; start < string.length(); ) {
                int end = Math.min(string.length(), start + TEXT_PIECE);
                if (end < string.length() && Character.isHighSurrogate(string.charAt(end - 1))) end--;
                width += remoteWidth(font, string.substring(start, end).getBytes(StandardCharsets.UTF_8));
                start = end;
            }
        }
        if (key != null) synchronized (WIDTHS) {
            WIDTHS.put(key, width);
        }
        return width;
    }

    private float remoteWidth(int font, byte[] text) {
        Stats.remote++;
        float[] width = new float[1];
        call(() -> width[0] = client.textWidth(font, text));
        return width[0];
    }

    float[] loadImage(int id, byte[] url) throws Exception {
        // each decode is given the bytes already loaded through this object
        Bitmap bitmap = WidgetSandboxBackend.decodeImage(WidgetSandboxBackend.text(url), imageBytes);
        if (bitmap == null) return null;
        imageBytes += bitmap.getAllocationByteCount();
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888)
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        if (bitmap == null) return null;
        ByteBuffer pixels = ByteBuffer.allocate(
                bitmap.getWidth() * bitmap.getHeight() * 4);
        bitmap.copyPixelsToBuffer(pixels);
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        send(pixels.array(), data -> client.defineImage(id, width, height, data));
        return new float[]{width, height};
    }

    byte[] formatIntl(byte[] request) {
        return WidgetSandboxIntl.format(WidgetSandboxBackend.text(request))
                .getBytes(StandardCharsets.UTF_8);
    }

    void signal(int actions, byte[] payload) throws Exception {
        send(payload, data -> client.signal(actions, data));
    }

    void state(int key, float value) {
        call(() -> client.state(key, value));
    }

    void selectableText(byte[] base64) throws Exception {
        send(base64, data -> client.selectableText(data));
    }

    void recordLayer(int count, int layer, byte[] indices) throws Exception {
        send(indices, data -> client.recordLayer(count, layer, data));
    }

    void record(byte[] set, byte[] ops, double version, int userId, int stroke,
                float dpr, float canvasWidth, int paintN, int spritesN) throws Exception {
        send(set, data -> client.record(data, ops, version, userId, stroke,
                dpr, canvasWidth, paintN, spritesN));
    }

    void canvasRun(int id, int predecessor, int flags, int[] codes) throws Exception {
        call(() -> client.canvasRun(id, predecessor, flags, codes));
    }

    byte[] canvasRead(int id, int width, int height, int dpr,
                      int userId) throws Exception {
        byte[][] pixels = new byte[1][];
        call(() -> pixels[0] = client.canvasRead(id, width, height, dpr, userId));
        return pixels[0];
    }

    void canvasRelease(int id) {
        try { client.canvasRelease(id); } catch (RemoteException ignored) {}
    }

    // payloads over PART go out as parts first, then the call with null data;
    // small messages go out immediately
    private void send(byte[] bytes, Send send) {
        if (bytes == null || bytes.length <= PART) {
            call(() -> send.run(bytes));
            return;
        }
        synchronized (largeLock) {
            for (int offset = 0; offset < bytes.length; offset += PART) {
                byte[] part = java.util.Arrays.copyOfRange(
                        bytes, offset, Math.min(bytes.length, offset + PART));
                call(() -> client.part(part));
            }
            call(() -> send.run(null));
        }
    }

    private static void call(Call call) {
        try {
            call.run();
        } catch (RemoteException error) {
            throw new IllegalStateException("Widget client: " + error);
        }
    }
}
