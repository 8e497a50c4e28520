/*
 * Replays a batch of drawing commands, packed into an int array, onto an ARGB bitmap owned by this
 * instance, and exposes the result as a cached snapshot or as RGBA bytes. run moves a word cursor
 * through the batch with runOp. runOp reads an opcode, optional clip paths and a path, then readOp
 * loads transform, alpha, blend, shadow, paint, text, line and image state into fields that draw,
 * shadow, content, applyStyle and lineStyle consume. Floats travel as raw int bits and strings as
 * bytes packed four per word. Offscreen work is charged against a per-batch pixel budget, and each
 * run bumps a version that invalidates the snapshot.
 */
package org.telegram.utils.twidget;

import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;

import java.nio.charset.StandardCharsets;

final class WidgetCanvas {

    /**
     * Per-batch cap on offscreen pixels, 256 << 22 = 1,073,741,824, charged by takeScratch and
     * reset to zero at the start of each run.
     */
    static final long MAX_BATCH_SCRATCH_PIXELS = 256L << 22;

    /**
     * Upper clamp for the blur radius returned by shadowRadius.
     */
    private static final float MAX_SHADOW_RADIUS = 1024f;

    /**
     * Lookups supplied by the caller of run; when one returns null, content draws nothing for that
     * text or image op.
     */
    interface Resources {

        Paint font(int handle);

        Bitmap image(int handle);

        /**
         * Used only for other canvases; when the requested id equals this canvas's id, content
         * uses its own bitmap and does not call this.
         */
        Bitmap canvasBitmap(int id);

    }

    private static final PorterDuff.Mode[] PORTER_DUFF_MODES = {
        null,
        PorterDuff.Mode.SRC_IN,
        PorterDuff.Mode.SRC_OUT,
        PorterDuff.Mode.SRC_ATOP,
        PorterDuff.Mode.DST_OVER,
        PorterDuff.Mode.DST_IN,
        PorterDuff.Mode.DST_OUT,
        PorterDuff.Mode.DST_ATOP,
        PorterDuff.Mode.ADD,
        PorterDuff.Mode.SRC,
        PorterDuff.Mode.XOR,
        PorterDuff.Mode.MULTIPLY,
        PorterDuff.Mode.SCREEN,
        PorterDuff.Mode.OVERLAY,
        PorterDuff.Mode.DARKEN,
        PorterDuff.Mode.LIGHTEN
    };

    /**
     * Kept across runs and recreated only when the requested size changes, so pixels persist
     * between batches unless an erase op clears them.
     */
    private Bitmap bitmap;
    private Canvas canvas;
    /**
     * Cursor over the batch, valid only while run is executing; every reader advances wordIndex
     * past what it consumed.
     */
    private int[] words;
    private int wordIndex;
    private long scratchPixels;
    volatile long reservedBytes;
    private Bitmap snapshot;
    /**
     * snapshot is copied again only when version differs from snapshotVersion; run increments
     * version after every batch.
     */
    private int snapshotVersion = -1;
    private int version;

    /**
     * paint is reset for every op in content; solid serves the opaque fill fast path; layerPaint
     * carries group alpha and blend for saveLayer; clear erases pixels for op kind 3.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint solid = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint layerPaint = new Paint();
    private final Paint clear = new Paint();
    private final Path path = new Path();
    private final Path clipPath = new Path();
    /**
     * user holds the op's affine matrix built from values, and inverse maps already transformed
     * path coordinates back into the matrix's local space.
     */
    private final Matrix user = new Matrix();
    private final Matrix inverse = new Matrix();
    private final float[] values = new float[9];
    /**
     * Gradient parameters: linear reads 0 to 3 as the two end points; radial reads 2 as start
     * radius, 3 and 4 as centre and 5 as end radius; sweep reads 0 as an angle in radians and 1
     * and 2 as the centre.
     */
    private final float[] args = new float[6];
    /**
     * Source x, y, width and height followed by destination x, y, width and height; a negative
     * source width means the whole image.
     */
    private final float[] imageRect = new float[8];
    private final RectF destination = new RectF();
    private final Rect source = new Rect();

    /**
     * Op kind as the code dispatches it: 0 erase all, 1 fill path, 2 stroke path, 3 clear path, 4
     * text, 5 image, 6 write raw pixels.
     */
    private int kind;
    private float alpha;
    private int composite;
    /**
     * Zero means no shadow, so a shadow with a fully transparent black colour is treated as none;
     * the offset and blur fields are then left stale and unused.
     */
    private int shadowColor;
    private float shadowX;
    private float shadowY;
    private float shadowBlur;
    private int paintKind;
    private int color;
    private int[] stopColors;
    private float[] stopOffsets;
    private int font;
    private String text;
    private float textX;
    private float textY;
    private float textScale;
    private float textDx;
    private boolean strokeText;
    private float lineWidth;
    private int lineCap;
    private int lineJoin;
    private float miterLimit;
    private float[] dashes;
    private float dashOffset;
    private int canvasSource;
    private int imageSource;
    private boolean smoothing;
    /**
     * Compared against canvasSource to detect an image op that draws this canvas onto itself.
     */
    private final int id;

    WidgetCanvas(int id) {
        this.id = id;
        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /**
     * The subtraction form keeps the comparison free of overflow; for example, with 1,000,000,000
     * already used, a request for 100,000,000 exceeds the 73,741,824 left, so it returns false and
     * the count is unchanged.
     */
    private boolean takeScratch(long pixels) {
        if (pixels > MAX_BATCH_SCRATCH_PIXELS - scratchPixels) {
            return false;
        }
        scratchPixels += pixels;
        return true;
    }

    // Converts the shadow blur amount into a BlurMaskFilter radius.
    private float shadowRadius() {
        // For example, a blur of 10 gives radius 5 and returns (5 - 0.5) / 0.57735, about 7.79; a
        // blur of 1 or less, a negative blur or NaN fails the comparison and returns 0, meaning no
        // mask filter.
        float radius = shadowBlur / 2f;
        if (radius > 0.5f) {
            return Math.min((radius - 0.5f) / 0.57735f, MAX_SHADOW_RADIUS);
        }
        return 0f;
    }

    // Pixels needed for the offscreen layer plus the blurred alpha mask.
    private long shadowPixels() {
        long width = bitmap.getWidth();
        long height = bitmap.getHeight();
        float radius = shadowRadius();
        // Margin estimates how far the blurred mask can spread on each side; for radius 7.79 it is
        // ceil((4.5 + 0.5) * 3) = 15, so a 100 by 100 bitmap costs 10,000 + 130 * 130 = 26,900
        // pixels.
        long margin = radius > 0f ? (long) Math.ceil((radius * 0.57735f + 0.5f) * 3f) : 0;
        return width * height + (width + margin * 2) * (height + margin * 2);
    }

    /**
     * Returns the same immutable copy to every caller until the next run changes version, and
     * returns null after release or before the first run.
     */
    Bitmap snapshot() {
        synchronized (this) {
            if (bitmap != null) {
                if (snapshotVersion != version || snapshot == null) {
                    snapshot = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                    snapshotVersion = version;
                }
                return snapshot;
            }
            return null;
        }
    }

    /**
     * Each op must consume exactly its own words; a read past the end raises
     * ArrayIndexOutOfBoundsException, which is reported as a truncated batch, and ops drawn before
     * the failure stay on the bitmap.
     */
    synchronized void run(int width, int height, int[] words, Resources resources) {
        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }
        this.words = words;
        this.wordIndex = 0;
        this.scratchPixels = 0;
        // Any save left open by an op that threw is undone by restoreToCount in the finally block,
        // so a later batch starts with no clip or layer.
        int depth = canvas.getSaveCount();
        try {
            while (wordIndex < words.length) {
                runOp(resources);
            }
        } catch (ArrayIndexOutOfBoundsException ignored) {
            throw new IllegalArgumentException("Canvas batch: truncated");
        } finally {
            canvas.restoreToCount(depth);
            this.words = null;
            // Incremented even when the batch failed, so the next snapshot call copies the partly
            // drawn pixels.
            version++;
        }
    }

    /**
     * Checks that a count is non-negative and fits in the words still unread, then returns it for
     * inline use; it does not advance the cursor.
     */
    private int need(int count) {
        if (count < 0 || count > words.length - wordIndex) {
            throw new IllegalArgumentException("Canvas batch: count");
        }
        return count;
    }

    // Returns the requested region as RGBA bytes; pixels outside the bitmap stay zero.
    synchronized byte[] read(int x, int y, int width, int height) {
        // Computed in long so that large sizes are caught rather than wrapping; a negative width
        // or height yields an empty array, and 100 by 100 yields 40,000 bytes.
        long size = (long) Math.max(width, 0) * Math.max(height, 0) << 2;
        if (size > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Canvas read: size");
        }
        byte[] out = new byte[(int) size];
        if (bitmap == null) {
            return out;
        }
        int left = Math.max(0, x);
        int top = Math.max(0, y);
        // Long arithmetic keeps x + width from overflowing; for x = -10, width 30 and a bitmap 15
        // wide, the region spans columns 0 to 15.
        int right = (int) Math.min(bitmap.getWidth(), (long) x + width);
        int bottom = (int) Math.min(bitmap.getHeight(), (long) y + height);
        if (right <= left || bottom <= top) {
            return out;
        }
        int regionWidth = right - left;
        int regionHeight = bottom - top;
        int[] pixels = new int[regionWidth * regionHeight];
        bitmap.getPixels(pixels, 0, regionWidth, left, top, regionWidth, regionHeight);
        for (int sy = top; sy < bottom; sy++) {
            for (int sx = left; sx < right; sx++) {
                int pixel = pixels[(sy - top) * regionWidth + (sx - left)];
                // Output offsets are relative to the requested origin with the requested width as
                // stride, so a region partly outside the bitmap leaves its outside pixels as zero
                // bytes.
                int index = ((sy - y) * width + (sx - x)) << 2;
                // getPixels gives unpremultiplied ARGB ints, which are split into R, G, B, A byte
                // order here.
                out[index] = (byte) Color.red(pixel);
                out[index + 1] = (byte) Color.green(pixel);
                out[index + 2] = (byte) Color.blue(pixel);
                out[index + 3] = (byte) Color.alpha(pixel);
            }
        }
        return out;
    }

    /**
     * After this, snapshot returns null and read returns zeros until a later run creates a new
     * bitmap.
     */
    synchronized void release() {
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = null;
        canvas = null;
        snapshot = null;
    }

    /**
     * There is no bounds check here; a read past the end is caught by run as a truncated batch.
     */
    private float nextFloat() {
        return Float.intBitsToFloat(words[wordIndex++]);
    }

    // Reads a verb count, a coordinate count, the verbs and then their coordinates.
    private void nextPath(Path target, boolean fillable) {
        // rewind clears the reused path while keeping its storage.
        target.rewind();
        int verbs = words[wordIndex++];
        int floats = words[wordIndex++];
        need(verbs);
        // The coordinate block must fit after the verb block, so both are validated before any
        // verb is read.
        if (floats < 0 || floats > words.length - wordIndex - verbs) {
            throw new IllegalArgumentException("Canvas batch: count");
        }
        int verbIndex = wordIndex;
        int pointIndex = wordIndex + verbs;
        int end = pointIndex + floats;
        for (int i = 0; i < verbs; i++) {
            int verb = words[verbIndex++];
            // Move and line take 2 floats, quad 4 and cubic 6; close and unknown verbs take none,
            // and unknown verbs are skipped by the switch.
            int points = verb == 0 || verb == 1 ? 2 : verb == 2 ? 4 : verb == 3 ? 6 : 0;
            // Stops a verb from reading coordinates beyond its own declared block, even when more
            // words follow in the batch.
            if (pointIndex + points > end) {
                throw new IllegalArgumentException("Canvas batch: path");
            }
            switch (verb) {
                case 0:
                    target.moveTo(Float.intBitsToFloat(words[pointIndex]), Float.intBitsToFloat(words[pointIndex + 1]));
                    break;
                case 1:
                    target.lineTo(Float.intBitsToFloat(words[pointIndex]), Float.intBitsToFloat(words[pointIndex + 1]));
                    break;
                case 2:
                    target.quadTo(Float.intBitsToFloat(words[pointIndex]), Float.intBitsToFloat(words[pointIndex + 1]),
                        Float.intBitsToFloat(words[pointIndex + 2]), Float.intBitsToFloat(words[pointIndex + 3]));
                    break;
                case 3:
                    target.cubicTo(Float.intBitsToFloat(words[pointIndex]), Float.intBitsToFloat(words[pointIndex + 1]),
                        Float.intBitsToFloat(words[pointIndex + 2]), Float.intBitsToFloat(words[pointIndex + 3]),
                        Float.intBitsToFloat(words[pointIndex + 4]), Float.intBitsToFloat(words[pointIndex + 5]));
                    break;
                case 4:
                    target.close();
                    break;
            }
            pointIndex += points;
        }
        // Skips the whole declared block, even if the verbs used fewer floats than were declared.
        wordIndex += verbs + floats;
        // Only the clear op passes true; fill and stroke get their rule later in readOp, and clips
        // get theirs from the word that follows each clip path.
        if (fillable) {
            target.setFillType(Path.FillType.WINDING);
        }
    }

    private static void fillRule(Path target, int rule) {
        // Rule 0 is nonzero winding; any other value selects even-odd.
        target.setFillType(rule == 0 ? Path.FillType.WINDING : Path.FillType.EVEN_ODD);
    }

    // Bytes are packed little-endian, four per word.
    private byte[] nextBytes() {
        int length = words[wordIndex++];
        // The long cast keeps length + 3 from overflowing; for example, 5 bytes need 2 words, with
        // bytes 0 to 3 taken from the first word from its low byte up and byte 4 from the low byte
        // of the second.
        if (length < 0 || ((long) length + 3) >> 2 > words.length - wordIndex) {
            throw new IllegalArgumentException("Canvas batch: bytes");
        }
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            out[i] = (byte) (words[wordIndex + (i >> 2)] >>> ((i & 3) << 3));
        }
        wordIndex += (length + 3) >> 2;
        return out;
    }

    /**
     * Kinds 0 and 6 have no clip count; every other kind is followed by a clip count, each clip
     * being a path plus a fill rule word, then a path for kinds 1 to 3 and then the op state.
     */
    private void runOp(Resources resources) {
        kind = words[wordIndex++];
        if (kind == 0) {
            bitmap.eraseColor(Color.TRANSPARENT);
            return;
        }
        if (kind == 6) {
            putImage();
            return;
        }
        // All clips are intersected inside one save, which is restored after the op so they never
        // leak into the next op.
        int clips = need(words[wordIndex++]);
        if (clips > 0) {
            canvas.save();
            for (int i = 0; i < clips; i++) {
                nextPath(clipPath, false);
                fillRule(clipPath, words[wordIndex++]);
                canvas.clipPath(clipPath);
            }
        }
        if (kind == 1 || kind == 2 || kind == 3) {
            nextPath(path, kind == 3);
        }
        // The clear op uses the path as given, with no transform, and reads no further op words.
        if (kind == 3) {
            canvas.drawPath(path, clear);
        } else {
            readOp();
            draw(resources);
        }
        if (clips > 0) {
            canvas.restore();
        }
    }

    /**
     * The first word is always consumed but is used as the fill rule only for fill and stroke.
     */
    private void readOp() {
        if (kind == 1 || kind == 2) {
            fillRule(path, words[wordIndex]);
        }
        wordIndex++;
        // Six affine entries in the order scale x, skew y, skew x, scale y, translate x, translate
        // y.
        values[Matrix.MSCALE_X] = nextFloat();
        values[Matrix.MSKEW_Y] = nextFloat();
        values[Matrix.MSKEW_X] = nextFloat();
        values[Matrix.MSCALE_Y] = nextFloat();
        values[Matrix.MTRANS_X] = nextFloat();
        values[Matrix.MTRANS_Y] = nextFloat();
        alpha = Math.max(0f, Math.min(1f, nextFloat()));
        composite = words[wordIndex++];
        // Shadow fields are present only when this flag is nonzero.
        boolean hasShadow = words[wordIndex++] != 0;
        shadowColor = 0;
        if (hasShadow) {
            shadowColor = words[wordIndex++];
            shadowX = nextFloat();
            shadowY = nextFloat();
            shadowBlur = nextFloat();
        }
        // Only fill, stroke and text carry a paint; for gradients, zero stops leave stopColors
        // null, so applyStyle falls back to color, which is 0, and draws transparent.
        if (kind == 1 || kind == 2 || kind == 4) {
            paintKind = words[wordIndex++];
            stopColors = null;
            stopOffsets = null;
            color = 0;
            if (paintKind == 0) {
                color = words[wordIndex++];
            } else {
                for (int i = 0; i < 6; i++) {
                    args[i] = nextFloat();
                }
                readStops();
            }
        }
        // Reset on every op so that a stroked text op does not make a later op read line words.
        strokeText = false;
        if (kind == 4) {
            readText();
        }
        // Line parameters follow both a stroked path and stroked text.
        if (kind == 2 || strokeText) {
            readLine();
        }
        if (kind == 5) {
            canvasSource = words[wordIndex++];
            imageSource = words[wordIndex++];
            for (int i = 0; i < 8; i++) {
                imageRect[i] = nextFloat();
            }
            smoothing = words[wordIndex++] != 0;
        }
    }

    // A single stop is widened to a solid two-stop gradient.
    private void readStops() {
        // Each stop is an offset float followed by a colour word; offsets are clamped to 0 to 1
        // but not sorted.
        int stops = words[wordIndex++];
        if (stops == 0) {
            return;
        }
        // Two words per stop must remain, which covers every read in the loop below.
        if (stops < 0 || stops > (words.length - wordIndex) / 2) {
            throw new IllegalArgumentException("Canvas batch: stops");
        }
        int[] stopColorArray = new int[Math.max(2, stops)];
        float[] stopOffsetArray = new float[stops == 1 ? 2 : stops];
        int index = 0;
        while (index < stops) {
            float offset = nextFloat();
            stopColorArray[index] = words[wordIndex++];
            stopOffsetArray[index] = Math.max(0f, Math.min(1f, offset));
            index++;
        }
        // For example, a single stop (0.3, red) becomes colours [red, red] at offsets [0, 1].
        if (stops == 1) {
            stopColorArray[1] = stopColorArray[0];
            stopOffsetArray[0] = 0f;
            stopOffsetArray[1] = 1f;
        }
        stopColors = stopColorArray;
        stopOffsets = stopOffsetArray;
    }

    private void readLine() {
        lineWidth = nextFloat();
        lineCap = words[wordIndex++];
        lineJoin = words[wordIndex++];
        miterLimit = nextFloat();
        // need validates the count; zero dashes leaves the field null, and lineStyle then draws a
        // solid line.
        int dashCount = need(words[wordIndex++]);
        dashes = null;
        if (dashCount > 0) {
            dashes = new float[dashCount];
            for (int i = 0; i < dashCount; i++) {
                dashes[i] = nextFloat();
            }
        }
        dashOffset = nextFloat();
    }

    /**
     * Reads font handle, UTF-8 text, origin x and y, horizontal scale, a dx offset along the
     * baseline and the stroke flag.
     */
    private void readText() {
        font = words[wordIndex++];
        text = new String(nextBytes(), StandardCharsets.UTF_8);
        textX = nextFloat();
        textY = nextFloat();
        textScale = nextFloat();
        textDx = nextFloat();
        strokeText = words[wordIndex++] != 0;
    }

    private void draw(Resources resources) {
        // An opaque solid fill with no blend or shadow is drawn directly, keeping its already
        // transformed path and its fill rule without a layer or matrix.
        if (kind == 1 && paintKind == 0 && alpha == 1f && composite == 0 && shadowColor == 0) {
            solid.setColor(color);
            canvas.drawPath(path, solid);
            return;
        }
        // When the budget cannot cover the shadow, the op falls through and is drawn without it.
        if (shadowColor != 0 && takeScratch(shadowPixels())) {
            shadow(resources);
            return;
        }
        // Alpha and blend apply to the shape as a whole: content is first drawn normally into a
        // layer, and the layer is composed once with layerPaint.
        if (alpha < 1f || composite != 0) {
            layerPaint.reset();
            layerPaint.setAlpha(Math.round(alpha * 255));
            composite(layerPaint, composite);
            canvas.saveLayer(null, layerPaint);
            content(canvas, resources);
            canvas.restore();
        } else {
            content(canvas, resources);
        }
    }

    /**
     * Renders content into a full-size offscreen bitmap, blurs its alpha, then inside one layer
     * carrying the op's alpha and blend draws the tinted mask displaced by the shadow offset with
     * the content on top, so both compose onto the canvas together.
     */
    private void shadow(Resources resources) {
        Bitmap layer = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        content(new Canvas(layer), resources);
        Paint blurPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float radius = shadowRadius();
        if (radius > 0f) {
            blurPaint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
        }
        int[] offset = new int[2];
        // offset receives the mask's position relative to the layer, since the blur can extend
        // past the layer's edges.
        Bitmap alphaMap = layer.extractAlpha(blurPaint, offset);
        layerPaint.reset();
        layerPaint.setAlpha(Math.round(alpha * 255));
        composite(layerPaint, composite);
        canvas.saveLayer(null, layerPaint);
        Paint tintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // An alpha-only bitmap is drawn using the paint's colour, which turns the mask into the
        // shadow colour.
        tintPaint.setColor(shadowColor);
        canvas.drawBitmap(alphaMap, offset[0] + shadowX, offset[1] + shadowY, tintPaint);
        canvas.drawBitmap(layer, 0, 0, null);
        canvas.restore();
        alphaMap.recycle();
        layer.recycle();
    }

    private void content(Canvas target, Resources resources) {
        // Forces the bottom row to 0, 0, 1 so user is always affine.
        values[Matrix.MPERSP_0] = 0f;
        values[Matrix.MPERSP_1] = 0f;
        values[Matrix.MPERSP_2] = 1f;
        user.setValues(values);
        paint.reset();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        target.save();
        switch (kind) {
            case 1:
            case 2:
                // Path coordinates are already transformed; map them back so the stroke scales with the matrix.
                if (user.invert(inverse)) {
                    path.transform(inverse);
                    target.concat(user);
                    applyStyle(paint);
                    if (kind == 2) {
                        paint.setStyle(Paint.Style.STROKE);
                        lineStyle(paint);
                    }
                    target.drawPath(path, paint);
                }
                break;
            case 4:
                // The font Paint is copied so that setting style, shader and stroke here leaves
                // the caller's object unchanged.
                Paint font = resources.font(this.font);
                if (font != null) {
                    Paint text = new Paint(font);
                    target.concat(user);
                    target.translate(textX, textY);
                    // Translation comes before the scale, so textX is not scaled but textDx is;
                    // for example, textX 10, scale 0.5 and dx 4 put the glyph origin at 12.
                    target.scale(textScale, 1f);
                    text.setShader(null);
                    applyStyle(text);
                    // Gradients stay in the op's space, undoing the text origin and scale.
                    Shader textShader = text.getShader();
                    if (textShader != null) {
                        Matrix local = new Matrix();
                        textShader.getLocalMatrix(local);
                        local.postTranslate(-textX, -textY);
                        local.postScale(1f / textScale, 1f);
                        textShader.setLocalMatrix(local);
                    }
                    if (strokeText) {
                        text.setStyle(Paint.Style.STROKE);
                        lineStyle(text);
                    }
                    target.drawText(this.text, textDx, 0f, text);
                }
                break;
            case 5:
                Bitmap image;
                boolean scratch = false;
                if (canvasSource != 0) {
                    // A nonzero canvasSource selects a canvas bitmap, and only a zero value falls
                    // through to the image handle.
                    image = canvasSource == id ? bitmap : resources.canvasBitmap(canvasSource);
                    scratch = canvasSource == id;
                } else {
                    image = resources.image(imageSource);
                }
                if (image != null) {
                    // Drawing this canvas onto itself needs a copy of the source pixels.
                    Bitmap copy = null;
                    if (scratch) {
                        // Once the budget is spent, a self-draw is dropped, and the restore after
                        // the switch still runs.
                        if (!takeScratch((long) image.getWidth() * image.getHeight())) {
                            break;
                        }
                        copy = image.copy(Bitmap.Config.ARGB_8888, false);
                    }
                    if (copy != null) {
                        image = copy;
                    }
                    float[] rect = imageRect;
                    target.concat(user);
                    paint.setFilterBitmap(smoothing);
                    destination.set(rect[4], rect[5], rect[4] + rect[6], rect[5] + rect[7]);
                    if (rect[2] < 0f) {
                        target.drawBitmap(image, null, destination, paint);
                    } else {
                        // Float source coordinates are truncated; for example, x 1.7, y 2.2, width
                        // 10.5 and height 4 give the rectangle 1, 2, 12, 6.
                        source.set((int) rect[0], (int) rect[1], (int) (rect[0] + rect[2]), (int) (rect[1] + rect[3]));
                        target.drawBitmap(image, source, destination, paint);
                    }
                    if (copy != null) {
                        copy.recycle();
                    }
                }
                break;
        }
        target.restore();
    }

    private void lineStyle(Paint target) {
        target.setStrokeWidth(lineWidth);
        // Cap 1 is round, 2 square and anything else butt; join 1 is round, 2 bevel and anything
        // else miter.
        target.setStrokeCap(lineCap == 1 ? Paint.Cap.ROUND : lineCap == 2 ? Paint.Cap.SQUARE : Paint.Cap.BUTT);
        target.setStrokeJoin(lineJoin == 1 ? Paint.Join.ROUND : lineJoin == 2 ? Paint.Join.BEVEL : Paint.Join.MITER);
        target.setStrokeMiter(miterLimit);
        // Cleared first, because the paint may be reused or copied from a font.
        target.setPathEffect(null);
        if (dashes != null) {
            // An odd dash list is repeated to make it even.
            int length = dashes.length;
            // For example, [5, 3, 2] becomes [5, 3, 2, 5, 3, 2]; negative entries count as zero,
            // and an all-zero pattern leaves the line solid.
            int used = length % 2 == 1 ? length << 1 : length;
            float[] pattern = new float[used];
            float sum = 0f;
            for (int i = 0; i < used; i++) {
                pattern[i] = Math.max(0f, dashes[i % length]);
                sum += pattern[i];
            }
            if (sum > 0f) {
                target.setPathEffect(new DashPathEffect(pattern, dashOffset));
            }
        }
    }

    private void applyStyle(Paint target) {
        // A solid paint, or a gradient whose stops were missing, draws with the plain colour.
        if (paintKind == 0 || stopColors == null) {
            target.setShader(null);
            target.setColor(color);
            return;
        }
        int[] colorArray = stopColors;
        float[] offsetArray = stopOffsets;
        // Opaque black keeps the shader's colours and alpha unchanged by the paint colour.
        target.setColor(Color.BLACK);
        if (paintKind == 1) {
            target.setShader(new LinearGradient(args[0], args[1], args[2], args[3], colorArray, offsetArray, Shader.TileMode.CLAMP));
        } else if (paintKind == 2) {
            // Emulates a start radius by squeezing the stops into the outer part of the gradient.
            float startRadius = args[2];
            // The end radius is at least 0.01, since RadialGradient needs a positive radius; a
            // start radius of zero, below zero or not under the end radius is ignored.
            float endRadius = Math.max(args[5], 0.01f);
            if (startRadius > 0f && startRadius < endRadius) {
                float[] shifted = new float[offsetArray.length];
                for (int i = 0; i < offsetArray.length; i++) {
                    // For example, start 25 and end 100 give ratio 0.25, so offsets [0, 1] become
                    // [0.25, 1], and the inner disc takes the first colour through CLAMP.
                    float ratio = startRadius / endRadius;
                    shifted[i] = ratio + offsetArray[i] * (1f - ratio);
                }
                offsetArray = shifted;
            }
            target.setShader(new RadialGradient(args[3], args[4], endRadius, colorArray, offsetArray, Shader.TileMode.CLAMP));
        } else {
            // Any paint kind other than 0, 1 or 2 becomes a sweep rotated by args[0] radians
            // around its centre.
            SweepGradient sweep = new SweepGradient(args[1], args[2], colorArray, offsetArray);
            Matrix matrix = new Matrix();
            matrix.setRotate((float) Math.toDegrees(args[0]), args[1], args[2]);
            sweep.setLocalMatrix(matrix);
            target.setShader(sweep);
        }
    }

    /**
     * Layout is x and y as floats truncated to int, width, height, byte length, then the RGBA
     * pixel words, one word per pixel.
     */
    private void putImage() {
        int sx = (int) nextFloat();
        int sy = (int) nextFloat();
        int width = words[wordIndex++];
        int height = words[wordIndex++];
        int pixelBytes = words[wordIndex++];
        if (pixelBytes < 0 || ((long) pixelBytes + 3) >> 2 > words.length - wordIndex) {
            throw new IllegalArgumentException("Canvas batch: pixels");
        }
        int base = wordIndex;
        // The cursor skips the pixel words before the size check, so a mismatched image is ignored
        // but later ops stay aligned.
        wordIndex += (pixelBytes + 3) >> 2;
        // The byte length must be exactly width * height * 4; for example, 2 by 3 pixels must
        // declare 24 bytes.
        if (width <= 0 || height <= 0 || (long) pixelBytes != (long) width * height << 2) {
            return;
        }
        int left = Math.max(0, sx);
        int top = Math.max(0, sy);
        int right = Math.min(bitmap.getWidth(), sx + width);
        int bottom = Math.min(bitmap.getHeight(), sy + height);
        if (right <= left || bottom <= top) {
            return;
        }
        int regionWidth = right - left;
        int regionHeight = bottom - top;
        int[] pixels = new int[regionWidth * regionHeight];
        int index = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                // Source rows have a stride of the full image width, so clipped columns on the
                // left or right are skipped.
                int pixel = words[base + ((y - sy) * width + (x - sx))];
                // Swap red and blue to turn packed RGBA bytes into ARGB.
                pixels[index++] = (pixel & 0xFF00FF00) | ((pixel & 0xFF) << 16) | ((pixel >>> 16) & 0xFF);
            }
        }
        // setPixels replaces pixels without blending and ignores clips and the op transform.
        bitmap.setPixels(pixels, 0, regionWidth, left, top, regionWidth, regionHeight);
    }

    private static void composite(Paint target, int mode) {
        // Mode 0 and out-of-range modes clear the blend mode, which leaves default source-over
        // compositing.
        Blend.apply(target, mode);
    }

    private static final class Blend {

        /**
         * Indexed by the op's composite word; 1 to 15 are Porter-Duff style modes and 16 to 25 are
         * the separable and non-separable colour blend modes.
         */
        private static final BlendMode[] MODES = {
            BlendMode.SRC_OVER,
            BlendMode.SRC_IN,
            BlendMode.SRC_OUT,
            BlendMode.SRC_ATOP,
            BlendMode.DST_OVER,
            BlendMode.DST_IN,
            BlendMode.DST_OUT,
            BlendMode.DST_ATOP,
            BlendMode.PLUS,
            BlendMode.SRC,
            BlendMode.XOR,
            BlendMode.MULTIPLY,
            BlendMode.SCREEN,
            BlendMode.OVERLAY,
            BlendMode.DARKEN,
            BlendMode.LIGHTEN,
            BlendMode.COLOR_DODGE,
            BlendMode.COLOR_BURN,
            BlendMode.HARD_LIGHT,
            BlendMode.SOFT_LIGHT,
            BlendMode.DIFFERENCE,
            BlendMode.EXCLUSION,
            BlendMode.HUE,
            BlendMode.SATURATION,
            BlendMode.COLOR,
            BlendMode.LUMINOSITY
        };

        static void apply(Paint target, int mode) {
            BlendMode blend = mode > 0 && mode < MODES.length ? MODES[mode] : null;
            target.setBlendMode(blend);
        }
    }
}
