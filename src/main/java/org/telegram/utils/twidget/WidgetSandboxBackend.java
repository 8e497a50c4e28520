/*
 * Serves a sandboxed widget's worker by holding its fonts, decoded images and offscreen canvases,
 * and by turning serialized display lists and a JSON composition into recorded frame nodes that
 * are handed to the owning session. Fonts, images and canvases live in concurrent maps keyed by
 * integer ids, and the painter reads them back through the Resources getters while it paints.
 * Images and canvases draw from one shared memory budget. Per-layer display lists arrive through
 * recordLayer and are kept pending until the next record call, which always empties them whether
 * it succeeds, fails or is rate limited. Layer nodes are cached by id and version so that
 * unchanged layers can be reused across frames.
 */
package org.telegram.utils.twidget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Trace;
import android.util.Base64;

import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class WidgetSandboxBackend implements WidgetSandboxPainter.Resources, WidgetCanvas.Resources {
    static final long MAX_IMAGE_BYTES = 32L * 1024L * 1024L;
    static final long MAX_IMAGE_PIXELS = 4L * 1024L * 1024L;
    static final int MAX_JSON_DEPTH = 32;

    /**
     * One byte budget shared by decoded images and canvas reservations; reserveCanvas adds both
     * together before it accepts a canvas.
     */
    private static final long MEMORY_BUDGET = 32L * 1024L * 1024L;
    private static final int MAX_FONTS = 4096;
    private static final int MAX_IMAGES = 1024;
    private static final int MAX_FRAMES_PER_SECOND = 240;
    private static final int MAX_DISPLAY_OPS = 200_000;
    private static final long MAX_LIST_BYTES = 8L * 1024L * 1024L;
    private static final long MAX_PENDING_LAYER_BYTES = 16L * 1024L * 1024L;
    private static final int MAX_CANVAS_WORDS = 2 * 1024 * 1024;
    private static final int MAX_COMPOSITION_LAYERS = 256;
    private static final int MAX_LAYERS = 256;
    private static final int MAX_LAYER_KEYS = 1024;
    private static final long MAX_LAYER_PIXELS = 32L * 1024L * 1024L;

    private final WidgetSandboxSession owner;
    /**
     * Guards the selectable text, the pending layers, their byte and time counters, and the
     * recordTimes ring, because both recording and text selection touch them.
     */
    private final Object recordLock = new Object();
    /**
     * Ring of the last MAX_FRAMES_PER_SECOND recording times in elapsed-realtime milliseconds; the
     * zero starting values never block the first recordings.
     */
    private final long[] recordTimes = new long[MAX_FRAMES_PER_SECOND];
    private final ConcurrentHashMap<Integer, Paint> fonts = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, Paint> deviceFonts = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, Bitmap> images = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, WidgetCanvas> canvases = new ConcurrentHashMap<>();
    private final Object canvasLock = new Object();
    /**
     * Display lists waiting for the next record call, keyed by the index of their descriptor in
     * the composition's "l" array rather than by layer id.
     */
    private final HashMap<Integer, WidgetDisplayList> pendingLayers = new HashMap<>();
    private final WidgetSandboxPainter painter = new WidgetSandboxPainter();
    /**
     * Layer nodes kept from the previous frame, keyed by composition layer id; layers() replaces
     * the whole map each frame, so any layer left out of a composition is dropped.
     */
    private HashMap<Long, LayerContent> layerContents = new HashMap<>();

    private int nextFont;
    /**
     * Sum of bytes charged for stored images, read and written only while holding the images map's
     * monitor.
     */
    private long imageBytes;
    private WidgetText text;
    private int nextRecord;
    private long pendingLayerBytes;
    /**
     * Parse time spent in recordLayer since the last clear, added to the layout time that is
     * reported for the next recorded frame.
     */
    private long layerParseNanos;

    WidgetSandboxBackend(WidgetSandboxSession owner) {
        this.owner = owner;
    }

    WidgetSandboxSession session() { return owner; }

    @Override public Paint font(int id) { return fonts.get(id); }
    @Override public Paint deviceFont(int id) { return deviceFonts.get(id); }
    @Override public Bitmap image(int id) { return images.get(id); }

    /**
     * Returns a snapshot rather than the live canvas bitmap, so painting does not read a canvas
     * while the worker is still drawing into it.
     */
    @Override public Bitmap canvas(int id) {
        WidgetCanvas canvas = canvases.get(id);
        return canvas == null ? null : canvas.snapshot();
    }

    @Override public Bitmap canvasBitmap(int id) {
        WidgetCanvas canvas = canvases.get(id);
        return canvas == null ? null : canvas.snapshot();
    }

    byte[] formatIntl(byte[] macro) {
        return WidgetSandboxIntl.format(text(macro)).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Font ids come from a counter that only this method advances, and the method is restricted to
     * the worker thread; defineFont can also be called with ids the caller chooses.
     */
    float[] createFont(byte[] family, float size, int weight, boolean italic, byte[] features) {
        assertWorker();
        return defineFont(++nextFont, family, size, weight, italic, features);
    }

    float[] defineFont(int id, byte[] family, float size, int weight, boolean italic, byte[] features) {
        // Replacing an existing id is still allowed when the table is full; only a new id past
        // MAX_FONTS is rejected.
        if (fonts.size() >= MAX_FONTS && !fonts.containsKey(id)) {
            throw new IllegalArgumentException("Too many fonts");
        }
        // Two paints are stored per id: a logical-size one for the fonts map and a density-scaled
        // one for deviceFonts, which is used for measuring and metrics.
        Paint[] paints = paints(text(family), size, weight, italic, text(features), owner.density);
        fonts.put(id, paints[0]);
        deviceFonts.put(id, paints[1]);
        return metrics(id, paints[1], owner.density, new Rect());
    }

    static Paint[] paints(String family, float size, int weight, boolean italic, String features, float density) {
        // The negated comparisons also catch NaN, so any size that is NaN, zero or below, or above
        // 10,000 becomes 16.
        if (!(size > 0f) || !(size <= 10_000f)) {
            size = 16f;
        }
        Paint logical = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        logical.setTextSize(size);
        logical.setTypeface(typeface(family, weight, italic));
        String settings = featureSettings(features);
        if (settings != null) {
            logical.setFontFeatureSettings(settings);
        }
        // Copies the typeface and feature settings from the logical paint, then only the text size
        // is scaled; for example size 16 at density 2.5 becomes 40.
        Paint device = new Paint(logical);
        device.setTextSize(size * density);
        return new Paint[]{logical, device};
    }

    /**
     * Measures with the device paint and divides by density to give logical units, in this order:
     * id, ascent, descent, line height, the height of "x" and the advance of "0". For example, an
     * ascent of -30 at density 2 becomes 15.
     */
    static float[] metrics(int id, Paint paint, float density, Rect scratch) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        paint.getTextBounds("x", 0, 1, scratch);
        return new float[]{
                id,
                -metrics.ascent / density,
                metrics.descent / density,
                (metrics.descent - metrics.ascent + metrics.leading) / density,
                scratch.height() / density,
                paint.measureText("0") / density
        };
    }

    void deleteFont(int id) {
        fonts.remove(id);
        deviceFonts.remove(id);
    }

    float textWidth(int font, byte[] value) {
        Paint paint = deviceFonts.get(font);
        // An unknown font measures as zero width instead of failing.
        return paint == null ? 0f : paint.measureText(text(value)) / owner.density;
    }

    float[] loadImage(int id, byte[] value) {
        // The bytes already in use are passed in so that decoding can refuse an image that would
        // push the budget past MEMORY_BUDGET.
        Bitmap bitmap = decodeImage(text(value), imageBytes());
        if (bitmap == null) {
            return null;
        }
        putImage(id, bitmap);
        return new float[]{bitmap.getWidth(), bitmap.getHeight()};
    }

    void defineImage(int id, int width, int height, byte[] pixels) {
        // The buffer must hold exactly 4 bytes per pixel; for example, 100 by 50 needs 20,000
        // bytes. The long casts keep the product from overflowing int before it is compared.
        if (pixels == null || width <= 0 || height <= 0
                || width * (long) height > MAX_IMAGE_PIXELS
                || pixels.length != width * (long) height << 2) {
            return;
        }
        synchronized (images) {
            // The budget is reserved under the lock before the bitmap is allocated, so concurrent
            // callers cannot both pass the check; a new id is refused once MAX_IMAGES is reached,
            // but replacing an existing id is not.
            if (imageBytes + pixels.length > MEMORY_BUDGET || images.size() >= MAX_IMAGES && !images.containsKey(id)) {
                return;
            }
            imageBytes += pixels.length;
        }
        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
        } catch (Throwable throwable) {
            // Gives back the reservation when allocation or the copy throws, then rethrows, so the
            // counter never keeps bytes for a bitmap that was never stored.
            synchronized (images) {
                imageBytes -= pixels.length;
            }
            throw throwable;
        }
        synchronized (images) {
            Bitmap previous = images.put(id, bitmap);
            if (previous != null) {
                imageBytes -= previous.getAllocationByteCount();
            }
        }
    }

    /**
     * Unlike defineImage, the budget check has already happened inside decodeImage, so this only
     * refuses a new id once MAX_IMAGES is reached, stores the bitmap and adjusts the counter by the
     * actual allocation sizes.
     */
    private void putImage(int id, Bitmap bitmap) {
        synchronized (images) {
            if (images.size() >= MAX_IMAGES && !images.containsKey(id)) {
                return;
            }
            Bitmap previous = images.put(id, bitmap);
            imageBytes += bitmap.getAllocationByteCount();
            if (previous != null) {
                imageBytes -= previous.getAllocationByteCount();
            }
        }
    }

    private long imageBytes() {
        synchronized (images) {
            return imageBytes;
        }
    }

    static Bitmap decodeImage(String source, long usedBytes) {
        // Only data URLs are accepted: the source must start with "data:", contain a comma, be at
        // most 2M characters, and have a header before the comma that does not mention svg.
        int comma = source.indexOf(',');
        if (!source.startsWith("data:") || comma < 0 || source.length() > 2 * 1024 * 1024
                || source.substring(5, comma).contains("svg")) {
            return null;
        }
        final byte[] data;
        try {
            String payload = source.substring(comma + 1);
            // A ";base64" header selects Base64 decoding; otherwise the payload is
            // percent-decoded, and ISO-8859-1 maps each resulting char back to exactly one byte.
            // Any decoding exception yields null.
            data = source.substring(5, comma).contains(";base64")
                    ? Base64.decode(payload, Base64.DEFAULT)
                    : URLDecoder.decode(payload, "UTF-8").getBytes(StandardCharsets.ISO_8859_1);
        } catch (Exception ignored) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, so oversized images are refused before any
        // pixel memory is allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // Checks 4 bytes per pixel against the remaining budget; for example, 2048 by 2048 is
        // exactly MAX_IMAGE_PIXELS and costs 16 MiB, which is refused when 20 MiB is already in
        // use.
        if (options.outWidth <= 0 || options.outHeight <= 0 || options.outWidth * (long) options.outHeight > MAX_IMAGE_PIXELS
                || usedBytes + (options.outWidth * (long) options.outHeight << 2) > MEMORY_BUDGET) {
            return null;
        }
        options.inJustDecodeBounds = false;
        // WidgetPng.decodeBroken is tried first, and BitmapFactory with the same options is used
        // only when it returns null.
        Bitmap bitmap = WidgetPng.decodeBroken(data);
        return bitmap == null ? BitmapFactory.decodeByteArray(data, 0, data.length, options) : bitmap;
    }

    void canvasRun(int id, int width, int height, int[] ops) throws Exception {
        assertWorker();
        // A non-positive size is taken as a request to free the canvas, not as an error.
        if (width <= 0 || height <= 0) {
            canvasRelease(id);
            return;
        }
        if (ops.length > MAX_CANVAS_WORDS) {
            throw new IllegalArgumentException("Canvas batch");
        }
        WidgetCanvas canvas = reserveCanvas(id, width, height);
        canvas.run(width, height, ops, this);
        // When the map no longer holds this canvas after the run, nothing else refers to it, so it
        // is released here rather than leaked.
        if (canvases.get(id) != canvas) {
            canvas.release();
        }
    }

    byte[] canvasRead(int id, int x, int y, int width, int height) {
        assertWorker();
        if (width <= 0 || height <= 0 || width * (long) height > MAX_IMAGE_PIXELS) {
            return null;
        }
        WidgetCanvas canvas = canvases.get(id);
        // Reading a canvas that does not exist gives a zero-filled buffer of the requested size, 4
        // bytes per pixel, instead of null.
        return canvas == null ? new byte[width * height << 2] : canvas.read(x, y, width, height);
    }

    void canvasRelease(int id) {
        assertWorker();
        WidgetCanvas canvas;
        // Removal happens under canvasLock so that it cannot interleave with the budget sum in
        // reserveCanvas; the release itself runs after the lock is dropped.
        synchronized (canvasLock) {
            canvas = canvases.remove(id);
        }
        if (canvas != null) {
            canvas.release();
        }
    }

    private WidgetCanvas reserveCanvas(int id, int width, int height) {
        long pixels = width * (long) height;
        if (pixels > MAX_IMAGE_PIXELS) {
            throw new IllegalArgumentException("Canvas dimensions");
        }
        synchronized (canvasLock) {
            // Reserves 8 bytes per pixel; for example, 1000 by 1000 reserves 8,000,000 bytes.
            long bytes = pixels << 3;
            long total = imageBytes() + bytes;
            for (Map.Entry<Integer, WidgetCanvas> entry : canvases.entrySet()) {
                // The same id's old reservation is left out because it is about to be overwritten,
                // so resizing a canvas is charged only for its new size.
                if (entry.getKey() != id) {
                    total += entry.getValue().reservedBytes;
                }
            }
            if (total > MEMORY_BUDGET) {
                throw new IllegalArgumentException("Canvas memory budget");
            }
            WidgetCanvas canvas = canvases.get(id);
            if (canvas == null) {
                canvas = new WidgetCanvas(id);
                canvases.put(id, canvas);
            }
            canvas.reservedBytes = bytes;
            return canvas;
        }
    }

    void signal(int type, byte[] value) {
        String text = text(value);
        // Only the listed signal types are depth checked, and the check throws before a payload
        // that nests too deeply or is not JSON reaches the session.
        if (jsonSignal(type)) {
            checkJsonDepth(text);
        }
        owner.onWorkerSignal(type, text);
    }

    void state(int id, float value) { owner.onWorkerState(id, value); }

    /**
     * Scans the text without parsing it: brackets and braces outside strings count as depth, a
     * backslash inside a string skips the next char, and extra closers never push depth below
     * zero. For example, "[{\"a\":[1]}]" reaches depth 3. A quote mark, slash or hash outside a
     * string is rejected, which rules out single-quoted strings and comments.
     */
    static void checkJsonDepth(String text) {
        int depth = 0;
        boolean string = false;
        for (int i = 0, n = text.length(); i < n; ++i) {
            char ch = text.charAt(i);
            if (string) {
                if (ch == '\\') {
                    ++i;
                } else if (ch == '"') {
                    string = false;
                }
            } else if (ch == '"') {
                string = true;
            } else if (ch == '[' || ch == '{') {
                if (++depth > MAX_JSON_DEPTH) {
                    throw new IllegalArgumentException("JSON nests too deep");
                }
            } else if (ch == ']' || ch == '}') {
                if (depth > 0) {
                    --depth;
                }
            } else if (ch == '\'' || ch == '/' || ch == '#') {
                throw new IllegalArgumentException("Not JSON");
            }
        }
    }

    void selectableText(byte[] data) {
        assertWorker();
        String json = text(data);
        checkJsonDepth(json);
        WidgetText next = null;
        // A parse failure leaves next as null, so invalid input clears the selectable text instead
        // of keeping the old value.
        try {
            next = WidgetText.parse(json, deviceFonts::get, owner.density);
        } catch (Exception ignored) { }
        synchronized (recordLock) {
            text = next;
        }
    }

    private void clearPendingLayers() {
        pendingLayers.clear();
        pendingLayerBytes = 0L;
        layerParseNanos = 0L;
    }

    void recordLayer(int id, int version, byte[] data) throws Exception {
        assertWorker();
        long parseStart = System.nanoTime();
        // Layer ids must fit the 0 to 255 range; parsing runs outside the lock so that a slow
        // parse does not hold up text selection or recording.
        if (id < 0 || id >= MAX_LAYERS || data.length > MAX_LIST_BYTES) {
            throw new IllegalArgumentException("Layer");
        }
        WidgetDisplayList list = WidgetDisplayList.parse(data, MAX_DISPLAY_OPS);
        synchronized (recordLock) {
            // Going over the pending byte cap throws away every pending layer, not only the new
            // one, so the next frame cannot render from a partial set.
            if (pendingLayerBytes + data.length > MAX_PENDING_LAYER_BYTES) {
                clearPendingLayers();
                throw new IllegalArgumentException("Layers");
            }
            pendingLayerBytes += data.length;
            pendingLayers.put(id, list);
            layerParseNanos += System.nanoTime() - parseStart;
        }
    }

    void record(byte[] list, byte[] composition, double now, int width, int height, float density,
                float fetchWaitMs, int generation, int frame) throws Exception {
        assertWorker();
        synchronized (recordLock) {
            recordLocked(list, composition, now, width, height, density, fetchWaitMs, generation, frame);
        }
    }

    private void recordLocked(byte[] listBytes, byte[] compositionBytes, double now, int width,
                              int height, float density, float fetchWaitMs, int generation, int frame)
            throws Exception {
        if (listBytes.length > MAX_LIST_BYTES) {
            clearPendingLayers();
            throw new IllegalArgumentException("Display list");
        }
        long now0 = SystemClock.elapsedRealtime();
        // At most MAX_FRAMES_PER_SECOND recordings within any one-second window.
        if (now0 - recordTimes[nextRecord] < 1_000L) {
            clearPendingLayers();
            return;
        }
        recordTimes[nextRecord] = now0;
        // Advances the ring index and wraps it to zero at the end of the array.
        nextRecord = ++nextRecord % recordTimes.length;
        // The raw list and composition are stored on the session before parsing, so they are kept
        // even when the frame later fails.
        owner.lastList = listBytes;
        owner.lastComposition = compositionBytes;
        Trace.beginSection("WidgetSandbox:Record");
        long start = System.nanoTime();
        double loopNow = now - start / 1_000_000_000D;
        WidgetFrameNode frameNode = WidgetFrameNode.create("widget-sandbox-content", 0, 0, width, height);
        try {
            try {
                WidgetDisplayList list = WidgetDisplayList.parse(listBytes, MAX_DISPLAY_OPS);
                String compositionJson = text(compositionBytes);
                checkJsonDepth(compositionJson);
                JSONObject composition = new JSONObject(compositionJson);
                long layoutEnd = System.nanoTime();
                painter.beginFrame(width, height);
                Canvas target = frameNode.beginRecording();
                try {
                    // The content is painted in logical units; the scale maps them onto the width
                    // by height device-pixel node.
                    target.scale(density, density);
                    painter.paint(target, list, this, density, 0f, 0f, width / density, height / density);
                } finally {
                    frameNode.endRecording();
                }
                WidgetSandboxSession.Layer[] layers = layers(composition, density);
                // Layout time covers list and composition parsing plus the layer parse time
                // gathered since the last clear; the second figure passed on covers painting and
                // building the layers.
                float layoutMs = (layoutEnd - start + layerParseNanos) / 1_000_000F;
                owner.onRecorded(layoutMs, (System.nanoTime() - layoutEnd) / 1_000_000F);
                float cpuMs = (System.nanoTime() - start) / 1_000_000F;
                owner.onWorkerFrame(frameNode, layers, loopNow, width, height, fetchWaitMs, cpuMs,
                        generation, frame, list.count, text);
            } catch (Exception e) {
                // A failed frame discards its node before rethrowing, so a partly recorded node is
                // never passed to the session.
                frameNode.discard();
                throw e;
            }
        } finally {
            // The pending layers belong to this frame only, so they are cleared on every path,
            // including failures.
            clearPendingLayers();
            Trace.endSection();
        }
    }

    private WidgetSandboxSession.Layer[] layers(JSONObject composition, float density) {
        JSONArray descriptors = composition.optJSONArray("l");
        // At most MAX_COMPOSITION_LAYERS descriptors are read, and a missing "l" array gives an
        // empty result.
        int source = descriptors == null ? 0 : Math.min(descriptors.length(), MAX_COMPOSITION_LAYERS);
        HashMap<Long, LayerContent> next = new HashMap<>();
        WidgetSandboxSession.Layer[] result = new WidgetSandboxSession.Layer[source];
        long usedPixels = 0L;
        int count = 0;
        for (int index = 0; index < source; index++) {
            JSONObject descriptor = descriptors.optJSONObject(index);
            if (descriptor == null) {
                continue;
            }
            long id = descriptor.optLong("id");
            int version = (int) descriptor.optLong("cv");
            JSONArray bounds = descriptor.optJSONArray("b");
            if (bounds == null) {
                continue;
            }
            JSONArray keyArray = descriptor.optJSONArray("k");
            // Eight floats per key.
            if (keyArray != null && keyArray.length() > MAX_LAYER_KEYS << 3) {
                continue;
            }
            LayerContent content = layerContents.get(id);
            // The pending list is looked up by descriptor index, so recordLayer must be called
            // with the position that the layer will have in this composition.
            WidgetDisplayList displayList = pendingLayers.get(index);
            if (displayList != null) {
                // Logical bounds [x, y, w, h] are turned into device pixels, with floor used for
                // the start edges and ceil for the end edges. For example, [10.3, 5, 20, 10] at
                // density 2 gives 20, 10, 61, 30, which is 41 by 20 pixels.
                int left = (int) Math.floor(bounds.optDouble(0) * density);
                int top = (int) Math.floor(bounds.optDouble(1) * density);
                int right = (int) Math.ceil((bounds.optDouble(0) + bounds.optDouble(2)) * density);
                int bottom = (int) Math.ceil((bounds.optDouble(1) + bounds.optDouble(3)) * density);
                long width = (long) right - left;
                long height = (long) bottom - top;
                if (width <= 0 || height <= 0 || width > Integer.MAX_VALUE || height > Integer.MAX_VALUE) {
                    continue;
                }
                long pixels = width * height;
                // Written as a subtraction so that the comparison cannot overflow; once the shared
                // pixel budget runs out, break stops every later layer, not only this one.
                if (pixels > MAX_LAYER_PIXELS - usedPixels) {
                    break;
                }
                WidgetFrameNode node = WidgetFrameNode.create("widget-sandbox-layer", left, top, right, bottom);
                Canvas target = node.beginRecording();
                try {
                    // Shifts the layer's top-left device pixel to the node origin, then scales, so
                    // the painter works in logical coordinates clipped to the layer's bounds.
                    target.translate(-left, -top);
                    target.scale(density, density);
                    painter.paint(target, displayList, this, density,
                            left / density, top / density, right / density, bottom / density);
                } finally {
                    node.endRecording();
                }
                content = new LayerContent(node, version);
            } else if (content == null || content.version != version) {
                continue;
            }
            // A reused node is counted against the pixel budget too, using its stored edges.
            long pixels = (long) (content.node.right - content.node.left) * (content.node.bottom - content.node.top);
            if (pixels > MAX_LAYER_PIXELS - usedPixels) {
                break;
            }
            usedPixels += pixels;
            next.put(id, content);
            JSONArray localBounds = descriptor.optJSONArray("l");
            float[] bounds4 = null;
            float[] corners = null;
            if (localBounds != null) {
                bounds4 = new float[4];
                // Local bounds "l" and corners "q" are optional; corners are read only when local
                // bounds are present.
                WidgetSandboxPainter.floats(localBounds, bounds4, 4);
                JSONArray sourceCorners = descriptor.optJSONArray("q");
                if (sourceCorners != null) {
                    corners = new float[8];
                    WidgetSandboxPainter.floats(sourceCorners, corners, 8);
                }
            }
            // Rounds the key count down to a whole number of eight-float keys; for example, 19
            // values keep 16.
            float[] keys = new float[keyArray == null ? 0 : (keyArray.length() / 8) << 3];
            WidgetSandboxPainter.floats(keyArray, keys, keys.length);
            result[count++] = new WidgetSandboxSession.Layer(content.node, bounds4, corners,
                    descriptor.optDouble("ts"), descriptor.optDouble("td"),
                    descriptor.optInt("tr") != 0, keys);
        }
        layerContents = next;
        // Skipped descriptors leave unused slots at the end, so the array is cut down to the
        // layers actually produced.
        if (count == source) {
            return result;
        }
        WidgetSandboxSession.Layer[] trimmed = new WidgetSandboxSession.Layer[count];
        System.arraycopy(result, 0, trimmed, 0, count);
        return trimmed;
    }

    /**
     * Pairs a recorded layer node with the composition version it was painted for, which lets
     * later frames reuse it.
     */
    private static final class LayerContent {
        final WidgetFrameNode node;
        final int version;

        LayerContent(WidgetFrameNode node, int version) {
            this.node = node;
            this.version = version;
        }
    }

    private static void assertWorker() {
        // Throws on the main looper, so layout and recording never run on the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Native layout and recording must run off UI");
        }
    }

    /**
     * Null input becomes an empty string, which lets callers pass optional payloads without
     * checking.
     */
    static String text(byte[] data) {
        return data == null ? "" : new String(data, StandardCharsets.UTF_8);
    }

    static String featureSettings(String source) {
        if (source.isEmpty()) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        String[] entries = source.split(",");
        for (String entry : entries) {
            int separator = entry.indexOf('=');
            // Only entries with a four-character tag directly before '=' are kept; any other entry
            // is skipped, not rejected.
            if (separator != 4) {
                continue;
            }
            String tag = entry.substring(0, 4);
            String value = entry.substring(5);
            // The tag must be printable ASCII without a double quote, and the value must be 1 to 5
            // digits, so the quoted output stays well formed. For example, "liga=0,kern=1" becomes
            // "\"liga\" 0, \"kern\" 1".
            if (!tag.matches("[\\x20-\\x7e]{4}") || tag.indexOf('"') >= 0 || !value.matches("\\d{1,5}")) {
                continue;
            }
            if (result.length() > 0) {
                result.append(", ");
            }
            result.append('"').append(tag).append("\" ").append(value);
        }
        return result.length() == 0 ? null : result.toString();
    }

    /**
     * Tries each comma-separated family in order, with quotes removed and case ignored, and
     * returns on the first one that matches; the weight is always clamped to the 1 to 1000 range.
     */
    static Typeface typeface(String source, int weight, boolean italic) {
        Typeface base = Typeface.SANS_SERIF;
        String[] names = source.split(",");
        for (String name : names) {
            String family = name.trim().replace("\"", "").replace("'", "")
                    .toLowerCase(Locale.ROOT);
            if (family.isEmpty()) {
                continue;
            }
            switch (family) {
                case "system-ui":
                case "sans-serif":
                case "-apple-system":
                case "blinkmacsystemfont":
                case "roboto":
                case "arial":
                case "helvetica":
                case "helvetica neue":
                case "segoe ui":
                case "inter":
                case "ui-sans-serif":
                    base = Typeface.SANS_SERIF;
                    return Typeface.create(base, Math.max(1, Math.min(1000, weight)), italic);
                case "serif":
                case "times":
                case "times new roman":
                case "georgia":
                case "ui-serif":
                    base = Typeface.SERIF;
                    return Typeface.create(base, Math.max(1, Math.min(1000, weight)), italic);
                case "monospace":
                case "courier new":
                case "consolas":
                case "menlo":
                case "sf mono":
                case "ui-monospace":
                    base = Typeface.MONOSPACE;
                    return Typeface.create(base, Math.max(1, Math.min(1000, weight)), italic);
                default:
                    base = Typeface.create(family, Typeface.NORMAL);
                    // An unknown name is used only when the platform lookup gives something other
                    // than Typeface.DEFAULT; otherwise the next name in the list is tried.
                    if (base != Typeface.DEFAULT) {
                        return Typeface.create(base, Math.max(1, Math.min(1000, weight)), italic);
                    }
            }
        }
        // Reached only when no name matched, and builds the typeface from whatever base the loop
        // left.
        return Typeface.create(base, Math.max(1, Math.min(1000, weight)), italic);
    }

    /**
     * Selects the signal types whose payloads are JSON and so must pass checkJsonDepth.
     */
    private static boolean jsonSignal(int type) {
        return type == 3 || type == 4 || type == 5 || type == 8 || type == 12
                || type == 18 || type == 19;
    }
}
