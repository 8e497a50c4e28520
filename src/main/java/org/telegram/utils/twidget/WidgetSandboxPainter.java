/*
 * Plays a packed WidgetDisplayList onto a Canvas in logical units. Each command word holds the
 * type in its low byte and the optional fields in bits 8 and up: a rect, eight corner radii and a
 * clip rect, in that order, before the type's own words. Groups (12/13), clip paths (9/10) and
 * filters (15/16) nest on one stack; a pop closes the newest entry of any kind. Filters paint
 * their content into an offscreen bitmap that WidgetClientNative.filterPixels filters before it
 * is drawn back. Layers and offscreen bitmaps are capped, so deep nesting and huge boxes draw
 * without them instead of running out of memory; a backdrop filter cannot read back what a
 * recording canvas holds and is skipped.
 */
package org.telegram.utils.twidget;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.text.TextPaint;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * Every paint call reuses the paint objects, paths and scratch arrays below, and shape, shadow and
 * filter read the current command's box from the field rect, so two calls running at once would
 * overwrite each other's state. Each paint call leaves the stack empty when it returns.
 */
final class WidgetSandboxPainter {

    /** What the display list refers to by id. */
    interface Resources {
        /**
         * A null font makes the painter skip the text command; its words are still read first, so
         * the cursor stays aligned.
         */
        Paint font(int id);

        Paint deviceFont(int id);

        /**
         * A null bitmap from image or canvas skips that image command.
         */
        Bitmap image(int id);

        Bitmap canvas(int id);
    }

    /** Nesting deeper than this, or more layers than MAX_LAYERS in a frame, draws without a layer. */
    private static final int MAX_LAYER_DEPTH = 16;
    /**
     * Counted from the last beginFrame, not per paint call, so every paint in one frame shares
     * this budget.
     */
    private static final int MAX_LAYERS = 256;
    /**
     * 4L << 20 is 4,194,304 pixels, about 16 MB at four bytes per ARGB_8888 pixel.
     */
    private static final long MAX_FILTER_PIXELS = 4L << 20;
    /**
     * Counts filter bitmaps that are open at once; pop gives one back, and paint resets the count
     * to zero.
     */
    private static final int MAX_OFFSCREEN = 4;

    /** One open group, clip or filter. */
    private static final class Entry {
        /**
         * The canvas in use when the entry opened; pop draws into it and returns it, so later
         * commands draw there again.
         */
        final Canvas canvas;
        /**
         * The save count taken before the command's own clip, so restoring to it also drops any
         * layer the entry opened.
         */
        final int saveCount;
        /**
         * Set only for a filter that got a bitmap, together with bounds (the rect in logical
         * units) and the five per-filter arrays.
         */
        Bitmap offscreen;
        RectF bounds;
        int[] types, colors;
        float[] amounts, dx, dy;

        Entry(Canvas canvas, int saveCount) {
            this.canvas = canvas;
            this.saveCount = saveCount;
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path path = new Path();
    private final Path hole = new Path();
    /**
     * The command's box for the current command; shape, shadow and filter read it from here rather
     * than taking it as an argument.
     */
    private final RectF rect = new RectF(), clip = new RectF(), box = new RectF();
    /**
     * radii keeps the last command's values when HAS_RADII is clear, but it is read only when that
     * flag is set.
     */
    private final float[] radii = new float[8], scaled = new float[8], four = new float[4], seven = new float[7];
    private final Matrix matrix = new Matrix();
    private final float[] matrixValues = new float[9];
    private final ArrayList<Entry> stack = new ArrayList<>();
    /**
     * layers is reset by beginFrame and offscreen by paint.
     */
    private int layers, offscreen;

    /** Starts a frame of widthPx by heightPx: the frame and its layers share the layer budget. */
    void beginFrame(int widthPx, int heightPx) {
        // The size arguments are not read; only the layer budget is reset.
        layers = 0;
    }

    /** Draws the list in logical units, clipped to left, top, right, bottom. */
    void paint(Canvas target, WidgetDisplayList list, Resources resources, float density,
               float left, float top, float right, float bottom) {
        WidgetDisplayList.Cursor cursor = list.cursor();
        Canvas canvas = target;
        // Saved before the outer clip, so the finally block can restore the target to exactly this
        // depth even after an exception.
        int base = canvas.save();
        canvas.clipRect(left, top, right, bottom);
        offscreen = 0;
        try {
            // The optional fields are read in a fixed order (rect, radii, clip) before the type's
            // own words; reading them out of order would shift every later command.
            for (int a = 0; a < list.count; a++) {
                int word = cursor.i();
                int type = word & 255;
                int flags = word >>> 8;
                boolean hasRect = (flags & WidgetDisplayList.HAS_RECT) != 0;
                boolean hasRadii = (flags & WidgetDisplayList.HAS_RADII) != 0;
                boolean hasClip = (flags & WidgetDisplayList.HAS_CLIP) != 0;
                if (hasRect) {
                    cursor.rect(rect);
                } else {
                    // With no rect, the command covers the whole paint area.
                    rect.set(left, top, right, bottom);
                }
                if (hasRadii) {
                    cursor.floats(radii, 8);
                }
                if (hasClip) {
                    cursor.rect(clip);
                }
                if (type == 10 || type == 13 || type == 16) {
                    // Closing commands come before the save below, so they leave no extra save
                    // behind and they skip the command's clip.
                    canvas = pop(canvas, density);
                    continue;
                }
                boolean push = type == 9 || type == 12 || type == 15;
                // Opening commands (9, 12, 15) keep this save open inside their Entry; every other
                // command gives it back at the end of the loop.
                int restore = canvas.save();
                if (hasClip) {
                    canvas.clipRect(clip);
                }
                switch (type) {
                    case 0:
                    case 2:
                        paint.reset();
                        paint.setAntiAlias(true);
                        paint.setColor(cursor.i());
                        shape(canvas, hasRadii);
                        break;
                    case 1:
                    case 3: {
                        paint.reset();
                        paint.setAntiAlias(true);
                        paint.setColor(cursor.i());
                        float width = cursor.f();
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(width);
                        // Borders lie inside the box.
                        rect.inset(width / 2, width / 2);
                        shape(canvas, hasRadii);
                        break;
                    }
                    case 4: {
                        int color = cursor.i();
                        Paint font = resources.font(cursor.i());
                        float x = cursor.f(), y = cursor.f();
                        String text = list.string(cursor.i());
                        if (font != null) {
                            textPaint.set(font);
                            textPaint.setColor(color);
                            canvas.drawText(text, x, y, textPaint);
                        }
                        break;
                    }
                    case 5: {
                        boolean fromCanvas = cursor.i() != 0;
                        int id = cursor.i();
                        Bitmap bitmap = fromCanvas ? resources.canvas(id) : resources.image(id);
                        if (bitmap != null) {
                            if (hasRadii) {
                                path.rewind();
                                path.addRoundRect(rect, radii, Path.Direction.CW);
                                // The clip sits inside the command's save, so the restoreToCount
                                // after the switch removes it.
                                canvas.clipPath(path);
                            }
                            canvas.drawBitmap(bitmap, null, rect, bitmapPaint);
                        }
                        break;
                    }
                    case 6:
                    case 7:
                    case 8:
                        cursor.floats(four, 4);
                        paint.reset();
                        paint.setAntiAlias(true);
                        // type - 5 maps 6, 7, 8 to gradient kinds 1 (linear), 2 (radial) and 3
                        // (sweep).
                        paint.setShader(gradient(type - 5, four, stops(cursor)));
                        shape(canvas, hasRadii);
                        break;
                    case 9:
                        // A nonzero word means a path follows; otherwise the clip is the rect, but
                        // only when the command carried one.
                        if (cursor.i() != 0) {
                            path(cursor, path);
                            canvas.clipPath(path);
                        } else if (hasRect) {
                            canvas.clipRect(rect);
                        }
                        stack.add(new Entry(canvas, restore));
                        break;
                    case 11:
                        // A zero word means nothing else follows, so no path or paint data is
                        // read.
                        if (cursor.i() != 0) {
                            path(cursor, path);
                            svg(canvas, cursor);
                        }
                        break;
                    case 12: {
                        cursor.floats(four, 4);
                        float e = cursor.f(), f = cursor.f();
                        float alpha = cursor.f();
                        // This word is read and ignored; reading it keeps the cursor aligned.
                        cursor.i();
                        // The entry is added before the layer check, so stack.size() already
                        // counts this group when it is compared with MAX_LAYER_DEPTH.
                        stack.add(new Entry(canvas, restore));
                        if (alpha < 1f && stack.size() <= MAX_LAYER_DEPTH && layers < MAX_LAYERS) {
                            layers++;
                            // Alpha 0.5 gives Math.round(127.5) = 128, and a negative alpha gives
                            // 0; when the depth or layer budget is spent, the group draws at full
                            // opacity instead.
                            canvas.saveLayerAlpha(hasRect ? rect : null, Math.round(Math.max(0f, alpha) * 255));
                        }
                        // The six numbers a, b, c, d, e, f become x' = a*x + c*y + e and y' = b*x
                        // + d*y + f, which is the layout of an SVG or CSS matrix(a, b, c, d, e,
                        // f).
                        matrixValues[0] = four[0];
                        matrixValues[1] = four[2];
                        matrixValues[2] = e;
                        matrixValues[3] = four[1];
                        matrixValues[4] = four[3];
                        matrixValues[5] = f;
                        matrixValues[6] = 0;
                        matrixValues[7] = 0;
                        matrixValues[8] = 1;
                        matrix.setValues(matrixValues);
                        canvas.concat(matrix);
                        break;
                    }
                    case 14: {
                        int color = cursor.i();
                        cursor.floats(four, 4);
                        boolean inset = cursor.i() != 0;
                        shadow(canvas, color, four[0], four[1], four[2], four[3], inset, hasRadii);
                        break;
                    }
                    case 15:
                        canvas = filter(canvas, cursor, restore, density);
                        break;
                    case 17: {
                        int n = cursor.count(WidgetDisplayList.MAX_FILTERS, 5);
                        // Five words per filter, the same layout that filter reads, are skipped
                        // with nothing drawn.
                        cursor.skip(n * 5);
                        break;
                    }
                    default:
                        // An unknown type aborts the list; the finally block still closes every
                        // open entry and restores the target.
                        throw WidgetDisplayList.invalid();
                }
                if (!push) {
                    canvas.restoreToCount(restore);
                }
            }
        } finally {
            while (!stack.isEmpty()) {
                // Entries the list leaves open are closed here, so filter bitmaps are still drawn
                // back and recycled.
                canvas = pop(canvas, density);
            }
            target.restoreToCount(base);
        }
    }

    /** The rect, rounded when the command has radii, with the current paint. */
    private void shape(Canvas canvas, boolean rounded) {
        // An empty or inverted box, for example a border whose width is larger than the box, draws
        // nothing.
        if (rect.width() <= 0 || rect.height() <= 0) {
            return;
        }
        if (rounded) {
            path.rewind();
            path.addRoundRect(rect, radii, Path.Direction.CW);
            canvas.drawPath(path, paint);
        } else {
            canvas.drawRect(rect, paint);
        }
    }

    /** Closes the newest entry; a filter's content is filtered and drawn into the canvas below it. */
    private Canvas pop(Canvas canvas, float density) {
        if (stack.isEmpty()) {
            // A close with no matching open is ignored.
            return canvas;
        }
        Entry entry = stack.remove(stack.size() - 1);
        if (entry.offscreen != null) {
            // The filtered bitmap is drawn before restoreToCount, so it lands inside the clip that
            // was in force when the filter opened.
            WidgetClientNative.filterPixels(entry.offscreen, entry.types, entry.amounts, entry.dx, entry.dy, entry.colors, density);
            entry.canvas.drawBitmap(entry.offscreen, null, entry.bounds, bitmapPaint);
            entry.offscreen.recycle();
            offscreen--;
        }
        entry.canvas.restoreToCount(entry.saveCount);
        return entry.canvas;
    }

    /** Opens a filter: later commands draw into an offscreen bitmap of the command's rect. */
    private Canvas filter(Canvas canvas, WidgetDisplayList.Cursor cursor, int restore, float density) {
        int n = cursor.count(WidgetDisplayList.MAX_FILTERS, 5);
        Entry entry = new Entry(canvas, restore);
        entry.types = new int[n];
        entry.colors = new int[n];
        entry.amounts = new float[n];
        entry.dx = new float[n];
        entry.dy = new float[n];
        for (int i = 0; i < n; i++) {
            entry.types[i] = cursor.i();
            entry.amounts[i] = cursor.f();
            entry.dx[i] = cursor.f();
            entry.dy[i] = cursor.f();
            entry.colors[i] = cursor.i();
        }
        // The entry goes on the stack even when no bitmap is made, so the matching close still
        // pops the right entry; content then draws directly and is not filtered.
        stack.add(entry);
        // With a rect of 100 by 50 and density 3 the bitmap is 300 by 150, which is 45,000 pixels.
        long width = (long) Math.ceil(rect.width() * density), height = (long) Math.ceil(rect.height() * density);
        // Dividing MAX_FILTER_PIXELS by height, rather than multiplying width by height, keeps the
        // size check from overflowing.
        if (n == 0 || width <= 0 || height <= 0 || width > MAX_FILTER_PIXELS / height || offscreen >= MAX_OFFSCREEN) {
            return canvas;
        }
        offscreen++;
        entry.offscreen = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
        entry.bounds = new RectF(rect);
        Canvas content = new Canvas(entry.offscreen);
        // Because of the rounding up, the scale can be slightly above density, so the rect fills
        // the bitmap exactly; after the translate, rect.left and rect.top fall on pixel (0, 0).
        content.scale(width / rect.width(), height / rect.height());
        content.translate(-rect.left, -rect.top);
        return content;
    }

    /** A box shadow: outside the box, or inside it when inset. */
    private void shadow(Canvas canvas, int color, float dx, float dy, float blur, float spread, boolean inset, boolean rounded) {
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(color);
        if (blur > 0) {
            // Blur is capped at 1024, and the mask radius is half of it.
            paint.setMaskFilter(new BlurMaskFilter(Math.min(blur, 1024f) / 2, BlurMaskFilter.Blur.NORMAL));
        }
        float grow = inset ? -spread : spread;
        // For box 0, 0, 100, 50 with dx 2, dy 3 and spread 4, an outer shadow gives box -2, -1,
        // 106, 57 and grows each radius by 4 (never below 0); an inset shadow shrinks the box by
        // the spread instead.
        box.set(rect.left + dx - grow, rect.top + dy - grow, rect.right + dx + grow, rect.bottom + dy + grow);
        for (int i = 0; i < 8; i++) {
            scaled[i] = rounded ? Math.max(0, radii[i] + grow) : 0;
        }
        path.rewind();
        path.addRoundRect(box, scaled, Path.Direction.CW);
        if (inset) {
            canvas.save();
            hole.rewind();
            hole.addRoundRect(rect, rounded ? radii : new float[8], Path.Direction.CW);
            canvas.clipPath(hole);
            // The margin is larger than the offset, spread and blur together, so the blurred edge
            // of the outer rect stays outside the clip to the box.
            float outside = Math.abs(dx) + Math.abs(dy) + Math.abs(spread) + Math.min(blur, 1024f) + 1;
            path.addRect(rect.left - outside, rect.top - outside, rect.right + outside, rect.bottom + outside, Path.Direction.CCW);
            // Even-odd fill paints only the ring between the far outer rect and the shifted box;
            // clipped to the box, that ring leaves the inner shadow.
            path.setFillType(Path.FillType.EVEN_ODD);
            canvas.drawPath(path, paint);
            canvas.restore();
        } else {
            canvas.drawPath(path, paint);
        }
    }

    /** Stop positions and colours: a count, then a float and a colour word each. */
    private static Object[] stops(WidgetDisplayList.Cursor cursor) {
        int n = cursor.count(WidgetDisplayList.MAX_STOPS, 2);
        float[] positions = new float[n];
        int[] colors = new int[n];
        for (int i = 0; i < n; i++) {
            // Positions are clamped to 0..1; the colours are taken as given.
            positions[i] = Math.max(0f, Math.min(1f, cursor.f()));
            colors[i] = cursor.i();
        }
        return new Object[]{positions, colors};
    }

    /**
     * Kind 1 is linear from (0, 1) to (2, 3), kind 2 radial around (0, 1) with radius 2, any other
     * a sweep around (0, 1) turned by 2 radians. Fewer than two stops give a solid colour.
     */
    private static Shader gradient(int kind, float[] args, Object[] stops) {
        float[] positions = (float[]) stops[0];
        int[] colors = (int[]) stops[1];
        // With no stops there is no shader, and the shape draws with the paint as reset.
        if (colors.length == 0) {
            return null;
        }
        if (colors.length == 1) {
            colors = new int[]{colors[0], colors[0]};
            positions = new float[]{0, 1};
        }
        if (kind == 1) {
            return new LinearGradient(args[0], args[1], args[2], args[3], colors, positions, Shader.TileMode.CLAMP);
        } else if (kind == 2) {
            // RadialGradient rejects a radius that is zero or less, so the radius is kept at 0.01
            // or more.
            return new RadialGradient(args[0], args[1], Math.max(args[2], 0.01f), colors, positions, Shader.TileMode.CLAMP);
        }
        SweepGradient sweep = new SweepGradient(args[0], args[1], colors, positions);
        Matrix rotation = new Matrix();
        // The angle arrives in radians and is turned about the centre of the sweep.
        rotation.setRotate((float) Math.toDegrees(args[2]), args[0], args[1]);
        sweep.setLocalMatrix(rotation);
        return sweep;
    }

    /** Op bytes (0 move, 1 line, 2 quad, 3 cubic, 4 close), their floats, then the even-odd word. */
    private static void path(WidgetDisplayList.Cursor cursor, Path target) {
        int ops = cursor.count(WidgetDisplayList.MAX_PATH_OPS, 0);
        int floats = cursor.count(WidgetDisplayList.MAX_PATH_OPS * 6, 1);
        int opsOffset = cursor.ops(ops);
        float[] v = new float[floats];
        cursor.floats(v, floats);
        target.rewind();
        int p = 0;
        for (int i = 0; i < ops; i++) {
            int op = cursor.op(opsOffset, i);
            // An unknown op takes no floats and adds nothing to the path. For move, line, close
            // with four floats, p steps 0, 2, 4, 4.
            int need = op == 0 || op == 1 ? 2 : op == 2 ? 4 : op == 3 ? 6 : 0;
            // The check stops an op from reading past the floats the command supplied.
            if (p + need > floats) {
                throw WidgetDisplayList.invalid();
            }
            switch (op) {
                case 0: target.moveTo(v[p], v[p + 1]); break;
                case 1: target.lineTo(v[p], v[p + 1]); break;
                case 2: target.quadTo(v[p], v[p + 1], v[p + 2], v[p + 3]); break;
                case 3: target.cubicTo(v[p], v[p + 1], v[p + 2], v[p + 3], v[p + 4], v[p + 5]); break;
                case 4: target.close(); break;
            }
            p += need;
        }
        // This word comes after all op bytes and floats, so it must be read last.
        target.setFillType(cursor.i() != 0 ? Path.FillType.EVEN_ODD : Path.FillType.WINDING);
    }

    /** An SVG path's fill (bit 0) and stroke (bit 1), each a colour or a gradient. */
    private void svg(Canvas canvas, WidgetDisplayList.Cursor cursor) {
        int flags = cursor.i();
        if ((flags & 1) != 0) {
            paint.reset();
            paint.setAntiAlias(true);
            int kind = cursor.i();
            if (kind == 0) {
                paint.setColor(cursor.i());
            } else {
                cursor.floats(seven, 7);
                paint.setShader(gradient(kind, seven, stops(cursor)));
            }
            canvas.drawPath(path, paint);
        }
        if ((flags & 2) != 0) {
            paint.reset();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(cursor.i());
            int kind = cursor.i();
            if (kind != 0) {
                cursor.floats(seven, 7);
                // With a gradient the colour word read above is replaced by opaque black, so the
                // paint's alpha does not fade the shader.
                paint.setColor(Color.BLACK);
                paint.setShader(gradient(kind, seven, stops(cursor)));
            }
            paint.setStrokeWidth(cursor.f());
            int cap = cursor.i(), join = cursor.i();
            paint.setStrokeCap(cap == 1 ? Paint.Cap.ROUND : cap == 2 ? Paint.Cap.SQUARE : Paint.Cap.BUTT);
            paint.setStrokeJoin(join == 1 ? Paint.Join.ROUND : join == 2 ? Paint.Join.BEVEL : Paint.Join.MITER);
            paint.setStrokeMiter(cursor.f());
            int dashes = cursor.count(WidgetDisplayList.MAX_DASHES, 1);
            // An odd list is repeated once, as SVG does: 5, 3, 2 becomes 5, 3, 2, 5, 3, 2.
            float[] pattern = new float[dashes % 2 == 1 ? dashes * 2 : dashes];
            for (int i = 0; i < dashes; i++) {
                pattern[i] = Math.max(0f, cursor.f());
            }
            // The phase word is always read, even with no dashes, so the cursor stays aligned.
            float phase = cursor.f();
            if (dashes > 0) {
                float sum = 0;
                for (int i = 0; i < pattern.length; i++) {
                    pattern[i] = pattern[i % dashes];
                    sum += pattern[i];
                }
                // A pattern of only zeros, after negative values are clamped to 0, gives a solid
                // stroke.
                if (sum > 0) {
                    paint.setPathEffect(new DashPathEffect(pattern, phase));
                }
            }
            canvas.drawPath(path, paint);
        }
    }

    /** Up to n floats from a JSON array (null or short arrays leave zeros). */
    static void floats(JSONArray src, float[] out, int n) {
        for (int i = 0; i < n; i++) {
            double value = src == null ? 0 : src.optDouble(i, 0);
            // NaN and infinite values become 0, as do missing entries.
            out[i] = Double.isNaN(value) || Double.isInfinite(value) ? 0f : (float) value;
        }
    }
}
