/*
 * Encodes a string as a QR bitmap and draws it tinted, with three animated ways of bringing a code
 * on screen. `build` encodes the data, samples each module's darkness into a grid, and joins the
 * code and a strip of dot sprites into one mask bitmap. The caller passes the resulting Code to
 * `set`, `assemble` or `swapTo` and then calls `draw` every frame. `draw` advances `progress` from
 * wall-clock time and picks a path by `mode`: a halftone build-up for assembling, a bottom-up
 * dissolve for dust swaps, or an explode-then-pop for bursts. Outgoing modules become particles
 * held in parallel arrays that `drawParticles` moves and culls each frame, so `isAnimating` stays
 * true until both the transition and the particles are done.
 */
package org.telegram.ui.QrShare;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.Encoder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.TelegramQRCodeWriter;

public final class QrCodeLayer {

    /**
     * Holds one encoded code: the mask bitmap, per-module dark flags and noise stored row-major at
     * index y * gridSize + x, cell geometry in mask pixels, and halftone tables that
     * prepareHalftone fills lazily.
     */
    public static final class Code {
        Bitmap mask;
        boolean[] dark;
        float[] noise;
        final Rect maskSrc = new Rect();
        /**
         * pad is the margin in mask pixels around the module grid, and cell = (size - 2 * pad) /
         * gridSize, so module (x, y) starts at pad + x * cell on each axis.
         */
        int size, gridSize, imageSize, pad = 16;
        float cell;

        /**
         * Mask row where the sprite strip begins, two pixels below the code area.
         */
        int atlasY;

        float[] halftoneCx, halftoneCy, hdelay;
        boolean[] halftoneOn;
        int[] halftoneSrc;
        int halftoneCount;
        /**
         * The half-open range [logoFrom, logoTo) on both axes marks the square of cells kept clear
         * for the center image; halftone tables, drawCell and burstAll all skip it.
         */
        int logoFrom, logoTo;
    }

    // ---- render state ----
    private Code current, previous;
    /**
     * Fraction of the running transition, where 1 means idle; it is negative while an assemble is
     * still waiting out assembleDelay.
     */
    private float progress = 1f;
    private int mode = MODE_DUST;

    static final int MODE_DUST = 0;
    static final int MODE_BURST = 1;
    static final int MODE_ASSEMBLE = 2;

    private static final long DUST_MS = 450;
    private static final long BURST_MS = 450;
    private static final long ASSEMBLE_MS = 380;
    /**
     * Particle pool size; add() refuses new particles once pcount reaches it.
     */
    private static final int CAP = 2400;

    /**
     * Side in pixels of one sprite in the dot atlas.
     */
    private static final int ATLAS_CELL = 48, ATLAS_STEPS = 8;

    /**
     * Time scale for springP: the intro maps a normalized u in [0,1] to springP(u * ORIG_DONE_S).
     */
    private static final float ORIG_DONE_S = 0.467f;
    private static final float NAT_HALF;
    private static final float U80;
    static {
        // normalized times at which the spring curve first reaches 50% and 80%
        float nh = 0.5f;
        // Scans u in steps of 0.001 for the first point where the spring reaches half; if it never
        // does, 0.5 is kept.
        for (int i = 0; i <= 1000; i++) { float u = i / 1000f; if (springP(u * ORIG_DONE_S) >= 0.5f) { nh = u; break; } }
        float u80 = 0.8f;
        // Same scan for the 80% point, which introProgress uses as the start of its blended tail.
        for (int i = 0; i <= 1000; i++) { float u = i / 1000f; if (springP(u * ORIG_DONE_S) >= 0.80f) { u80 = u; break; } }
        NAT_HALF = nh; U80 = u80;
    }

    /**
     * Particle pool as parallel arrays: position, velocity in px per second, size, lifetime and
     * age in seconds, rotation and spin in degrees, and pfloor, whose NaN marks a dust particle.
     * Only the first pcount entries are live.
     */
    private final float[] px = new float[CAP], py = new float[CAP], pvx = new float[CAP], pvy = new float[CAP],
            psize = new float[CAP], plife = new float[CAP], page = new float[CAP], prot = new float[CAP],
            pvr = new float[CAP], pfloor = new float[CAP];
    /**
     * 0 is a plain rounded square, 1 a square with a white flash, 2 a spark drawn as a glowing
     * circle.
     */
    private final byte[] pkind = new byte[CAP];
    private int pcount;

    /**
     * Set by setCardBounds; when it is non-empty, dust particles slow and fade above its top and
     * particles outside it blend toward white.
     */
    private final RectF card = new RectF();
    /**
     * Captured on each draw so spawn and burstAll can aim particles away from the code's center.
     */
    private float cardCx, cardCy, codeSize, codeTop;

    private long lastFrame;

    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint particlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect src = new Rect();
    private final RectF dst = new RectF();
    private final Random rnd = new Random();

    private int color = 0xFF000000;
    private PorterDuffColorFilter filter;
    /**
     * Sprite strip shared by every instance, built once by atlas() and copied into each Code's
     * mask.
     */
    private static Bitmap atlas;

    /**
     * One flag per module of the outgoing code, so each dissolving module emits particles only
     * once per swap.
     */
    private boolean[] spawned;
    private long swapStart;
    private boolean burstPending;

    /**
     * Milliseconds added to the assemble start when the first frame stamps swapStart, so the build
     * waits that long before moving.
     */
    long assembleDelay = 0;

    /**
     * Returns Long.MAX_VALUE when no assemble is running or once 1500 ms have passed, and -1
     * before the first frame has stamped swapStart.
     */
    long buildElapsedMs() {
        if (mode != MODE_ASSEMBLE) return Long.MAX_VALUE;
        if (swapStart == 0) return -1;
        long e = System.currentTimeMillis() - swapStart;
        return e > 1500 ? Long.MAX_VALUE : e;
    }

    float buildProgress() {
        // A negative progress from a delayed start reads as 0.
        return mode == MODE_ASSEMBLE ? Math.max(0f, progress) : 1f;
    }

    /**
     * Default build: medium error correction, a keepout of 0.75 and no center image.
     */
    static Code build(String data, int sizePx) {
        return build(data, sizePx, ErrorCorrectionLevel.M, 0.75f, null);
    }

    /**
     * Runs once per Code; the first pass counts the cells outside the logo square so the arrays
     * can be sized exactly, and the second fills them in the same order.
     */
    private static void prepareHalftone(Code c) {
        if (c.halftoneCx != null) return;
        int nCand = 0;
        for (int y = 0; y < c.gridSize; y++) {
            for (int x = 0; x < c.gridSize; x++) {
                if (!(x >= c.logoFrom && x < c.logoTo && y >= c.logoFrom && y < c.logoTo)) nCand++;
            }
        }
        c.halftoneCount = nCand;
        c.halftoneCx = new float[nCand]; c.halftoneCy = new float[nCand]; c.hdelay = new float[nCand];
        c.halftoneOn = new boolean[nCand]; c.halftoneSrc = new int[nCand * 4];
        // gc is the grid's center index and maxD the center-to-corner distance, so dc lies in
        // [0,1]. With gridSize 25, gc is 12 and maxD about 16.97, so a corner cell gets delay 0.5
        // plus up to 0.06 of jitter, or 0.425 inside a finder.
        float gc = (c.gridSize - 1) / 2f, maxD = 1.4142f * gc;
        int idx = 0;
        for (int y = 0; y < c.gridSize; y++) {
            for (int x = 0; x < c.gridSize; x++) {
                if (x >= c.logoFrom && x < c.logoTo && y >= c.logoFrom && y < c.logoTo) continue;
                int gi = y * c.gridSize + x;
                float dc = (float) Math.hypot(x - gc, y - gc) / maxD;
                // Scaling the noise and taking the fractional part gives a second pseudo-random
                // value per cell from the same seed.
                float jit = fract(c.noise[gi] * 3.17f);
                boolean inFinder = inFinder(c, x, y);
                c.halftoneCx[idx] = c.pad + (x + 0.5f) * c.cell;
                c.halftoneCy[idx] = c.pad + (y + 0.5f) * c.cell;
                // Finder cells get a shorter, unjittered delay so each corner square grows as one
                // smooth block.
                c.hdelay[idx] = inFinder ? dc * .5f * .85f : dc * .5f + jit * .06f;
                c.halftoneOn[idx] = c.dark[gi];
                // Entries have a stride of four; slot 0 holds grid x and slot 1 grid y.
                c.halftoneSrc[idx * 4] = x; c.halftoneSrc[idx * 4 + 1] = y;
                idx++;
            }
        }
    }

    /**
     * Any exception during encoding or bitmap work makes this return null, so callers must check
     * the result.
     */
    public static Code build(String data, int sizePx, ErrorCorrectionLevel level, float keepout, Drawable logo) {
        try {
            HashMap<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.ERROR_CORRECTION, level);
            hints.put(EncodeHintType.MARGIN, 0);
            TelegramQRCodeWriter w = new TelegramQRCodeWriter();
            if (logo != null) w.setCenterDrawable(logo);
            Code c = new Code();
            Bitmap qr = w.encode(data, sizePx, sizePx, hints, null, keepout, 0, 0xFFFFFFFF);
            c.size = qr.getWidth();
            // Encodes the data again with the same hints only to learn the module count per side.
            c.gridSize = Encoder.encode(data, level, hints).getMatrix().getWidth();
            // With a 512-px bitmap and pad 16 on a 25-module grid, cell is 19.2 px.
            c.cell = (c.size - 2f * c.pad) / c.gridSize;
            c.dark = new boolean[c.gridSize * c.gridSize];
            c.noise = new float[c.gridSize * c.gridSize];
            // Seeded from the data's hash, so the same string always gives the same noise and the
            // same animation pattern.
            Random noiseRnd = new Random(data.hashCode());
            for (int y = 0; y < c.gridSize; y++) {
                for (int x = 0; x < c.gridSize; x++) {
                    int cx = (int) (c.pad + (x + 0.5f) * c.cell), cy = (int) (c.pad + (y + 0.5f) * c.cell);
                    boolean on = false;
                    // Probes three points at -0.3, 0 and +0.3 of a cell across the module center;
                    // any pixel with alpha above 40 marks it dark, so shrunk or rounded module
                    // shapes still register. With cell 19.2 the offsets are -5, 0 and +5 px,
                    // clamped to the bitmap.
                    for (int t = -1; t <= 1 && !on; t++) {
                        int sx = Math.max(0, Math.min(c.size - 1, cx + (int) (t * c.cell * .3f)));
                        if (Color.alpha(qr.getPixel(sx, cy)) > 40) on = true;
                    }
                    c.dark[y * c.gridSize + x] = on;
                    c.noise[y * c.gridSize + x] = noiseRnd.nextFloat();
                }
            }
            Bitmap atlas = atlas();
            c.atlasY = c.size + 2;
            // Code on top and sprite strip below share one bitmap, so one BitmapShader in
            // drawHalftone textures both modules and dots; the width is the larger of the two.
            c.mask = Bitmap.createBitmap(Math.max(c.size, atlas.getWidth()), c.atlasY + atlas.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas mc = new Canvas(c.mask);
            mc.drawBitmap(qr, 0, 0, null);
            mc.drawBitmap(atlas, 0, c.atlasY, null);
            // The encoded bitmap is freed once copied; c.mask is the only copy kept.
            qr.recycle();
            c.mask.prepareToDraw();
            // maskSrc covers only the code area, so full-code draws never show the sprite strip.
            c.maskSrc.set(0, 0, c.size, c.size);
            c.imageSize = w.getImageSize();

            // With imageSize 96 and cell 19.2 this is round(5) + 2 = 7 cells, so on a 25-module
            // grid logoFrom is 9 and logoTo is 16.
            int guard = Math.round(w.getImageSize() / c.cell) + 2;
            c.logoFrom = (c.gridSize - guard) / 2;
            c.logoTo = c.logoFrom + guard;
            return c;
        } catch (Exception e) {
            return null;
        }
    }

    void setCardBounds(float l, float t, float ri, float b) {
        card.set(l, t, ri, b);
    }

    /**
     * Shows c at once with no transition and drops any outgoing code; mode is left unchanged.
     */
    void set(Code c) {
        current = c;
        previous = null;
        progress = 1f;
    }

    /**
     * Starts the build from zero; clearing swapStart lets the next draw stamp the start time with
     * assembleDelay added, and clearing introAt restarts the spring curve.
     */
    public void assemble(Code c) {
        current = c;
        previous = null;
        mode = MODE_ASSEMBLE;
        progress = 0;
        swapStart = 0;
        introAt = 0;
        introing = false;
    }

    /**
     * While an assemble is running, a value of zero or more at draw time switches timing from
     * linear to the intro spring curve.
     */
    private float buildOverride = -1f;
    public void setBuildOverride(float b) { buildOverride = b; }

    // Maps elapsed intro time to progress along the tuned spring curve, optionally
    // blending the tail past 80% into a smooth Hermite approach to 1.
    private static float introProgress(long e) {
        // Duration in milliseconds comes from RimTune.v[51], floored at 100 ms; u is the elapsed
        // share, capped at 1.
        float u = Math.min(1f, e / Math.max(100f, RimTune.v[51]));
        // A value in percent; when set, u is warped piecewise-linearly so the curve reaches 50% at
        // that share of the duration. With 30, u = 0.3 maps to NAT_HALF, [0, 0.3] is stretched
        // over [0, NAT_HALF] and the rest over [NAT_HALF, 1].
        float ph = RimTune.v[53] / 100f;
        if (ph > 0.01f) {
            if (u < ph) u = u * NAT_HALF / ph;
            else u = NAT_HALF + (u - ph) * (1f - NAT_HALF) / Math.max(0.01f, 1f - ph);
        }
        float s = springP(u * ORIG_DONE_S);
        float cb = RimTune.v[52];
        // Past the 80% point the curve is blended by cb toward a cubic Hermite that starts at the
        // spring's value and slope (m0 rescaled to t units and capped at three times the remaining
        // gap) and ends at 1 with zero slope, so the tail eases in instead of flattening against
        // the clamp.
        if (cb > 0f && u > U80) {
            float u0 = U80, p0 = springP(u0 * ORIG_DONE_S), h = 0.002f;
            float m0 = (springP((u0 + h) * ORIG_DONE_S) - p0) / h * (1f - u0);
            float m1 = Math.min(m0, (1f - p0) * 3f);
            float t = (u - u0) / (1f - u0), t2 = t * t, t3 = t2 * t;
            float conv = (2 * t3 - 3 * t2 + 1) * p0 + (t3 - 2 * t2 + t) * m1 + (-2 * t3 + 3 * t2) * 1f;
            s = s + (conv - s) * cb;
        }
        // Returns exactly 1 once the duration has elapsed, so draw sees progress reach 1 and ends
        // the intro.
        return u >= 1f ? 1f : Math.min(1f, s);
    }

    // Step response of an underdamped spring, slightly overshot and clamped to 1.
    private static float springP(float t) {
        // Damping ratio 0.9 with natural frequency w0; the envelope rate 9.1207... is z * w0 and B
        // is the standard sine term of a unit step response. The 1.02 factor makes the curve cross
        // 1, where the min clamps it; springP(0) is 0.
        double w0 = 10.134169850289656, z = 0.9;
        double wd = Math.sqrt(1 - z * z) * w0, env = Math.exp(-9.120752865260691 * t);
        double A = 1.0, B = z / Math.sqrt(1 - z * z);
        return (float) Math.min(1.0, 1.02 * (1 - env * (A * Math.cos(wd * t) + B * Math.sin(wd * t))));
    }

    /**
     * introAt stamps when the spring curve started; introing keeps draw on the spring path until
     * progress reaches 1.
     */
    private long introAt; private boolean introing;

    /**
     * Share of the code's side covered by the center image; 0 for a null code.
     */
    public static float logoShare(Code c) {
        if (c == null) return 0f;
        return (float) c.imageSize / c.size;
    }

    float logoSize(float codeSizePx) {
        if (current == null) return 0f;
        // Scales the same share to a drawn code size; 0 when nothing is shown.
        return codeSizePx * current.imageSize / current.size;
    }

    /**
     * Dust is the default swap style.
     */
    void swapTo(Code next) { swapTo(next, MODE_DUST); }

    /**
     * The intro only plays when QrRender.hasVertices() holds and the device performance class is
     * 2; otherwise draw jumps an assemble straight to its end on hardware canvases.
     */
    static boolean introPlays() {
        return QrRender.hasVertices() && SharedConfig.getDevicePerformanceClass() == 2;
    }

    boolean inIntro() {
        return mode == MODE_ASSEMBLE && progress < 1f;
    }

    /**
     * Replaces the shown code without touching progress, mode or previous, so a running transition
     * carries on toward the new code.
     */
    void replaceSilently(Code c) {
        current = c;
    }

    /**
     * With nothing shown yet there is nothing to animate away, so the new code is simply set.
     */
    void swapTo(Code next, int m) {
        if (current == null) {
            set(next);
            return;
        }
        // Dust needs QrRender.hasVertices(); without it the swap falls back to a burst.
        if (m == MODE_DUST && !QrRender.hasVertices()) m = MODE_BURST;
        // If a swap is interrupted, the code still on its way out stays as previous and the one
        // that had just begun appearing is dropped without dissolving.
        previous = progress < 1f && previous != null ? previous : current;
        current = next;
        progress = 0;
        mode = m;
        swapStart = System.currentTimeMillis();
        // The flag array is reused when big enough and cleared; it is sized by the outgoing code
        // because the dust pass indexes it by that grid.
        if (spawned == null || spawned.length < previous.gridSize * previous.gridSize)
            spawned = new boolean[previous.gridSize * previous.gridSize];
        else Arrays.fill(spawned, false);
        // Burst particles are made on the first frame, when draw knows the code's on-screen
        // position and size.
        burstPending = m == MODE_BURST;
    }

    public boolean isAnimating() {
        // Stays true after the transition while particles are still alive.
        return progress < 1f || pcount > 0;
    }

    private int rgb() {
        return color & 0x00FFFFFF;
    }

    public void setColor(int argb) {
        // The filter is rebuilt only on a color change; SRC_IN keeps the mask's alpha and replaces
        // its color with argb.
        if (color == argb && filter != null) return;
        color = argb;
        filter = new PorterDuffColorFilter(argb, PorterDuff.Mode.SRC_IN);
    }

    // ---- easing / curves ----

    private static float backOut(float t) {
        // Back-out ease: 0 at t = 0, 1 at t = 1, with an overshoot above 1 in between set by c1.
        float c1 = 2.2f, c3 = c1 + 1;
        return 1 + c3 * (t - 1) * (t - 1) * (t - 1) + c1 * (t - 1) * (t - 1);
    }

    private static float easeInOutPoly(float t) {
        if (t < 0f) t = 0f; else if (t > 1f) t = 1f;
        // Cubic ease-in-out, clamped to [0,1] and passing 0.5 at t = 0.5.
        if (t < 0.5f) return 4f * t * t * t;
        float u = -2f * t + 2f;
        return 1f - u * u * u * 0.5f;
    }

    /**
     * Rises on a cubic ease-out to 1.08 at p = 0.6, then smoothsteps back down to 1 at p = 1.
     */
    private static float pop(float p) {
        if (p <= 0) return 0f;
        if (p >= 1) return 1f;
        float a = 0.6f;
        if (p < a) return 1.08f * (1 - (1 - p / a) * (1 - p / a) * (1 - p / a));
        float t = (p - a) / (1 - a);
        return 1.08f - 0.08f * t * t * (3 - 2 * t);
    }

    /**
     * Starts at 0.92, eases to 1.04 by p = 0.45, then smoothsteps back to 1.
     */
    private static float popScale(float p) {
        if (p >= 1) return 1f;
        if (p < 0.45f) {
            float t = p / 0.45f;
            return 0.92f + 0.12f * (1 - (1 - t) * (1 - t));
        }
        float t = (p - 0.45f) / 0.55f;
        return 1.04f - 0.04f * t * t * (3 - 2 * t);
    }

    // Row position of the sweeping front, from just below the grid to past its top.
    private float front(Code to, float p) {
        // p = 0 gives row -1.5 and p = 1 gives gridSize + 4.5, so 29.5 on a 25-module grid.
        float t = 1 - (1 - p) * (1 - p) * ((1 - p) * 0.45f + 0.55f);
        return -1.5f + t * (to.gridSize + 6);
    }

    public void draw(Canvas canvas, float left, float top, float size) {
        long now = System.currentTimeMillis();
        // dt is in seconds, 16 ms on the first frame and capped at 50 ms so a stall doesn't make
        // particles jump.
        float dt = lastFrame == 0 ? 0.016f : Math.min(0.05f, (now - lastFrame) / 1000f);
        lastFrame = now;
        // lastFrame is updated before this early return, so time doesn't build up while nothing is
        // shown.
        if (current == null) return;
        // On a hardware canvas where the intro shouldn't play, an assemble finishes at once.
        if (mode == MODE_ASSEMBLE && progress < 1 && canvas.isHardwareAccelerated() && !introPlays()) {
            if (swapStart == 0) swapStart = now;
            progress = 1f;
            introing = false;
        }
        long duration = mode == MODE_ASSEMBLE ? ASSEMBLE_MS : BURST_MS;
        // Saved so the spring path can never move progress backward.
        float keep = progress;
        // The first frame of a transition stamps swapStart; an assemble's start is pushed into the
        // future by assembleDelay, so progress starts negative.
        if (progress < 1f && swapStart == 0) swapStart = now + (mode == MODE_ASSEMBLE ? assembleDelay : 0);
        if (mode == MODE_ASSEMBLE && (buildOverride >= 0 || introing)) {
            if (introAt == 0) introAt = now;
            introing = true;
            // Once entered, this path stays active through introing until the curve reaches 1.
            progress = Math.max(keep, introProgress(now - introAt));
            if (progress >= 1f) introing = false;
        } else if (progress < 1f) progress = Math.min(1f, (now - swapStart) / (float) duration);

        maskPaint.setColorFilter(filter);
        cardCx = left + size / 2;
        cardCy = top + size / 2;
        codeSize = size;
        codeTop = top;
        // Assemble draws the halftone build, burst explodes the old code and pops in the new one,
        // and everything else is either a dust swap or the plain code.
        if (mode == MODE_ASSEMBLE && progress < 1f) {
            drawAssemble(canvas, current, left, top, size, progress);
        } else if (mode == MODE_BURST && previous != null && progress < 1f) {
            if (burstPending) {
                burstPending = false;
                burstAll(previous, left, top, size);
            }
            // The new code assembles over the first 92% of the burst; at progress 0.46, ap is 0.5,
            // and past 0.92 ap exceeds 1 and popScale returns 1.
            float ap = Math.max(0f, progress / 0.92f);
            if (ap > 0) {
                float s = popScale(ap);
                canvas.save();
                canvas.scale(s, s, cardCx, cardCy);
                drawAssemble(canvas, current, left, top, size, ap);
                canvas.restore();
            }
        } else {
            if (progress < 1f && previous != null) {
                drawSwap(canvas, left, top, size);
            } else {
                drawCode(canvas, current, left, top, size, Float.NaN, true);
            }
        }
        // Particles are drawn last, on top of the code, and keep moving after the transition ends.
        drawParticles(canvas, dt);
    }

    /**
     * A full draw copies the whole code area of the mask, tinted by maskPaint's filter.
     */
    private void drawCode(Canvas c, Code q, float left, float top, float size, float except, boolean full) {
        if (full) {
            dst.set(left, top, left + size, top + size);
            c.drawBitmap(q.mask, q.maskSrc, dst, maskPaint);
        }
    }

    private void drawSwap(Canvas c, float left, float top, float size) {
        Code O = previous, N = current;
        prepareHalftone(O); prepareHalftone(N);
        // Only cells in the halftone tables are drawn, so the larger of the two halftone counts
        // bounds the quads in either pass.
        int cap = Math.max(O.halftoneCount, N.halftoneCount);
        ensureBuffers(cap);
        // Shaders are cached per bitmap and rebuilt only when a different Code arrives.
        if (oldShaderFor != O.mask) {
            oldShader = new BitmapShader(O.mask, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            oldPaint.setShader(oldShader); oldShaderFor = O.mask;
        }
        if (maskShaderFor != N.mask) {
            maskShader = new BitmapShader(N.mask, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            modPaint.setShader(maskShader); maskShaderFor = N.mask;
        }
        int rgb = rgb();
        float fOld = front(O, progress), fNew = front(N, progress);
        // Factors that convert mask pixels to screen pixels for each code.
        float sOld = size / O.size, sNew = size / N.size;
        int n = 0;
        for (int i = 0; i < O.halftoneCount; i++) {
            if (!O.halftoneOn[i]) continue;
            int sx = O.halftoneSrc[i * 4], sy = O.halftoneSrc[i * 4 + 1], gi = sy * O.gridSize + sx;
            // An old module's threshold is its row counted from the bottom plus up to 3.2 rows of
            // noise, so bottom rows leave first along a ragged edge.
            float ft = (O.gridSize - 1 - sy) + O.noise[gi] * 3.2f;
            // Once the front passes a module it emits particles once and is no longer drawn.
            if (fOld > ft) {
                if (!spawned[gi]) {
                    spawned[gi] = true;
                    spawn(left + (O.pad + (sx + .5f) * O.cell) * sOld, top + (O.pad + (sy + .5f) * O.cell) * sOld, O.cell * sOld);
                }
                continue;
            }
            // Within 2.2 rows of the front a module lifts up to 1.5 dp, wobbles up to 1.4 dp
            // sideways and fades by up to 25%.
            float dt2 = Math.min(1f, (ft - fOld) / 2.2f);
            float lift = 1f - dt2, wx = 0f;
            if (lift > 0) wx = (float) Math.sin(sx * 13 + sy * 7 + progress * 60f) * AndroidUtilities.dpf2(1.4f) * lift;
            float wy = -lift * AndroidUtilities.dpf2(1.5f);
            float cx0 = O.pad + sx * O.cell, cy0 = O.pad + sy * O.cell, cx1 = cx0 + O.cell, cy1 = cy0 + O.cell;
            // Texture coordinates stay in mask pixels because the BitmapShader samples the bitmap
            // in its own pixel space.
            quad(oldVerts, oldTex, oldColors, n, left + cx0 * sOld + wx, top + cy0 * sOld + wy, left + cx1 * sOld + wx, top + cy1 * sOld + wy, cx0, cy0, cx1, cy1, (int) ((1f - lift * .25f) * 255) << 24 | rgb);
            n++;
        }
        int m = 0; boolean allDone = true;
        for (int i = 0; i < N.halftoneCount; i++) {
            if (!N.halftoneOn[i]) continue;
            int sx = N.halftoneSrc[i * 4], sy = N.halftoneSrc[i * 4 + 1], gi = sy * N.gridSize + sx;
            // The extra 1.6 rows make new modules appear only behind the departing ones.
            float fn = (N.gridSize - 1 - sy) + N.noise[gi] * 3.2f + 1.6f;
            if (fNew <= fn) { allDone = false; continue; }
            float dt2 = Math.min(1f, (fNew - fn) / 2.4f);
            float cx0 = N.pad + sx * N.cell, cy0 = N.pad + sy * N.cell, cx1 = cx0 + N.cell, cy1 = cy0 + N.cell;
            // Scale runs from 0.35 to 1 with overshoot, the quad is shrunk about the cell center,
            // and alpha is full by dt2 = 0.4.
            float sc = backOut(dt2) * 0.65f + 0.35f;
            // A settled module snaps to its exact full-size cell at full opacity.
            if (dt2 >= 1f || (dt2 > .4f && Math.abs(sc - 1f) < 0.01f)) {
                quad(modVerts, modTex, modColors, m, left + cx0 * sNew, top + cy0 * sNew, left + cx1 * sNew, top + cy1 * sNew, cx0, cy0, cx1, cy1, 0xFF000000 | rgb);
            } else {
                float cx = (cx0 + cx1) / 2 * sNew + left, cy = (cy0 + cy1) / 2 * sNew + top, h = N.cell / 2 * sNew * sc;
                quad(modVerts, modTex, modColors, m, cx - h, cy - h, cx + h, cy + h, cx0, cy0, cx1, cy1, (int) (Math.min(1f, dt2 * 2.5f) * 255) << 24 | rgb);
                allDone = false;
            }
            m++;
        }
        // When nothing of the old code remains and every new module has settled, the swap ends
        // early and the plain bitmap is drawn.
        if (n == 0 && allDone) {
            progress = 1f;
            dst.set(left, top, left + size, top + size);
            c.drawBitmap(N.mask, N.maskSrc, dst, maskPaint);
            return;
        }
        if (n > 0) c.drawVertices(Canvas.VertexMode.TRIANGLES, n * 8, oldVerts, 0, oldTex, 0, oldColors, 0, quadIdx, 0, n * 6, oldPaint);
        if (m > 0) c.drawVertices(Canvas.VertexMode.TRIANGLES, m * 8, modVerts, 0, modTex, 0, modColors, 0, quadIdx, 0, m * 6, modPaint);

        // The logo square is missing from the halftone tables, so it is drawn separately by
        // clipping the full new mask to that square.
        float lx0 = left + (N.pad + N.logoFrom * N.cell) * sNew;
        float ly0 = top + (N.pad + N.logoFrom * N.cell) * sNew;
        float lx1 = left + (N.pad + N.logoTo * N.cell) * sNew;
        float ly1 = top + (N.pad + N.logoTo * N.cell) * sNew;
        c.save();
        c.clipRect(lx0, ly0, lx1, ly1);
        dst.set(left, top, left + size, top + size);
        c.drawBitmap(N.mask, N.maskSrc, dst, maskPaint);
        c.restore();
    }

    /**
     * Cells in the logo square are skipped; edges round outward so neighbouring cells overlap
     * rather than leave gaps, the cell is scaled about its center, and alpha is reset afterwards
     * because maskPaint is shared.
     */
    private void drawCell(Canvas c, Code q, int x, int y, float left, float top, float sc, float cellScale, float alpha) {
        if (x >= q.logoFrom && x < q.logoTo && y >= q.logoFrom && y < q.logoTo) return;
        int x0 = (int) (q.pad + x * q.cell), y0 = (int) (q.pad + y * q.cell);
        int x1 = (int) Math.ceil(q.pad + (x + 1) * q.cell), y1 = (int) Math.ceil(q.pad + (y + 1) * q.cell);
        src.set(x0, y0, x1, y1);
        float cx = left + (x0 + x1) / 2f * sc, cy = top + (y0 + y1) / 2f * sc;
        float w = (x1 - x0) / 2f * sc * cellScale, h = (y1 - y0) / 2f * sc * cellScale;
        dst.set(cx - w, cy - h, cx + w, cy + h);
        maskPaint.setAlpha((int) (alpha * 255));
        c.drawBitmap(q.mask, src, dst, maskPaint);
        maskPaint.setAlpha(255);
    }

    /**
     * True for the three 7 by 7 corner blocks: top-left, top-right and bottom-left.
     */
    private static boolean inFinder(Code q, int x, int y) {
        return (x < 7 && y < 7) || (x >= q.gridSize - 7 && y < 7) || (x < 7 && y >= q.gridSize - 7);
    }

    /**
     * Assemble mode uses the halftone build; the burst path below pops cells outward from the
     * center.
     */
    private void drawAssemble(Canvas c, Code q, float left, float top, float size, float p) {
        if (mode == MODE_ASSEMBLE) {
            drawVariant(c, q, left, top, size, p);
            return;
        }
        float sc = size / q.size, gc = (q.gridSize - 1) / 2f, maxD = gc * 1.4142f;
        for (int y = 0; y < q.gridSize; y++) {
            for (int x = 0; x < q.gridSize; x++) {
                int gi = y * q.gridSize + x;
                if (!q.dark[gi]) continue;
                if (inFinder(q, x, y)) continue;
                // Delay grows from 0.05 at the center to about 0.63 at the corners; with the 0.367
                // span, cells finish by about p = 1.
                float delay = (float) Math.hypot(x - gc, y - gc) / maxD * 0.52f + 0.05f + q.noise[gi] * 0.06f;
                float u = (p - delay) / 0.367f;
                if (u <= 0) continue;
                // Cubic ease-out of the cell's local time.
                float a = u >= 1 ? 1 : 1 - (1 - u) * (1 - u) * (1 - u);
                float cellScale = mode == MODE_ASSEMBLE ? (0.4f + 0.6f * a) : pop(u);
                // Alpha is full by u = 1/6, well before the pop settles.
                float alpha = mode == MODE_ASSEMBLE ? a : Math.min(1f, u * 6f);
                drawCell(c, q, x, y, left, top, sc, cellScale, alpha);
            }
        }
        // Finder cells were skipped above and are drawn here as whole blocks.
        drawFinders(c, q, left, top, size, p);
    }

    /**
     * Fractional part, in [0,1).
     */
    private static float fract(float v) { return v - (float) Math.floor(v); }
    /**
     * Clamps u to [0,1], then applies a cubic ease-out.
     */
    private static float easeOut(float u) { float t = 1f - Math.max(0f, Math.min(1f, u)); return 1f - t * t * t; }

    // Strip of white rounded squares, from near-circle to near-square, used as dot sprites.
    private static synchronized Bitmap atlas() {
        if (atlas != null) return atlas;
        int n = 8;
        atlas = Bitmap.createBitmap(ATLAS_CELL * n, ATLAS_CELL, Bitmap.Config.ARGB_8888);
        Canvas ac = new Canvas(atlas);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFFFFFFFF);
        RectF r = new RectF();
        for (int t = 0; t < n; t++) {
            // Each sprite is inset 1.5 px into a 48-px cell, giving a 45-px square; radius 22.5 at
            // t = 0 makes a circle and t = 7 gives 6.75.
            float radius = (1f - t * 0.7f / 7f) * 22.5f;
            r.set(t * ATLAS_CELL + 1.5f, 1.5f, t * ATLAS_CELL + ATLAS_CELL - 1.5f, ATLAS_CELL - 1.5f);
            ac.drawRoundRect(r, radius, radius, p);
        }
        return atlas;
    }

    /**
     * Reused vertex buffers: 8 floats per quad (four corners of x and y), 4 colors and 6 indices
     * per quad.
     */
    private float[] oldVerts, oldTex, modVerts, modTex;
    private int[] oldColors, modColors;
    private short[] quadIdx;
    private BitmapShader oldShader, maskShader;
    private Bitmap oldShaderFor, maskShaderFor;
    private final Paint oldPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint modPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * The buffers only grow; the index pattern is written once per size, since it depends only on
     * quad position.
     */
    private void ensureBuffers(int quadCap) {
        if (oldVerts == null || oldVerts.length < quadCap * 8) {
            oldVerts = new float[quadCap * 8]; oldTex = new float[quadCap * 8]; oldColors = new int[quadCap * 4];
            modVerts = new float[quadCap * 8]; modTex = new float[quadCap * 8]; modColors = new int[quadCap * 4];
            quadIdx = new short[quadCap * 6];
            for (int i = 0; i < quadCap; i++) {
                int b = i * 4;
                // Two triangles, (0,1,2) and (0,2,3), over the corners in the order quad writes
                // them: top-left, top-right, bottom-right, bottom-left.
                quadIdx[i * 6] = (short) b; quadIdx[i * 6 + 1] = (short) (b + 1); quadIdx[i * 6 + 2] = (short) (b + 2);
                quadIdx[i * 6 + 3] = (short) b; quadIdx[i * 6 + 4] = (short) (b + 2); quadIdx[i * 6 + 5] = (short) (b + 3);
            }
        }
    }

    /**
     * Writes slot i: screen rectangle a to b, texture rectangle s to e, and the same color on all
     * four corners.
     */
    private static void quad(float[] v, float[] t, int[] cl, int i, float ax, float ay, float bx, float by, float sx, float sy, float ex, float ey, int color) {
        int b = i * 8;
        v[b] = ax; v[b + 1] = ay; v[b + 2] = bx; v[b + 3] = ay; v[b + 4] = bx; v[b + 5] = by; v[b + 6] = ax; v[b + 7] = by;
        t[b] = sx; t[b + 1] = sy; t[b + 2] = ex; t[b + 3] = sy; t[b + 4] = ex; t[b + 5] = ey; t[b + 6] = sx; t[b + 7] = ey;
        int c = i * 4;
        cl[c] = color; cl[c + 1] = color; cl[c + 2] = color; cl[c + 3] = color;
    }

    private void drawHalftone(Canvas c, Code N, float left, float top, float size, float p) {
        prepareHalftone(N);
        // Capacity covers up to one dot per table cell, one module per dark cell and the
        // logo-square cells, so the combined copy below fits.
        ensureBuffers(N.halftoneCount * 2 + N.gridSize * N.gridSize);
        if (maskShaderFor != N.mask) {
            maskShader = new BitmapShader(N.mask, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            modPaint.setShader(maskShader); maskShaderFor = N.mask;
        }
        int rgb = rgb();
        float sNew = size / N.size;
        int n = 0, m = 0;
        boolean allDone = true;
        // The whole layer fades in over the first 10% of p; a negative p from a pending delay
        // keeps it at 0.
        float groutA = Math.min(1f, Math.max(0f, p) / 0.10f);
        float ds = N.cell * 0.5f * sNew;
        for (int i = 0; i < N.halftoneCount; i++) {
            // Each cell animates over a span of 0.434 after its delay; the latest delay of about
            // 0.56 still finishes by p = 1.
            float u = (p - N.hdelay[i]) / 0.434f;
            float e = easeInOutPoly(u);
            float ecx = left + N.halftoneCx[i] * sNew, ecy = top + N.halftoneCy[i] * sNew;
            if (N.halftoneOn[i]) {
                // fl runs 0 to 1 over the last quarter of e, fading the dot out while the real
                // module fades in.
                float fl = e > 0.75f ? (e - 0.75f) * 4f : 0f;
                if (fl < 1f) {
                    float pScale = 0.2f + 0.8f * e;
                    float h = ds * pScale;
                    // Sprite index rounds e * 7, from round to squarest; e = 0.5 picks sprite 3.
                    int fi = Math.min(7, (int) (e * 7 + 0.5f));
                    float a = (1f - fl) * groutA;
                    if (a > 0.004f) {
                        quad(oldVerts, oldTex, oldColors, n++, ecx - h, ecy - h, ecx + h, ecy + h,
                                fi * ATLAS_CELL, N.atlasY, (fi + 1) * ATLAS_CELL, N.atlasY + ATLAS_CELL, (int) (a * 255) << 24 | rgb);
                    }
                    allDone = false;
                }
                if (fl > 0f) {
                    int sx = N.halftoneSrc[i * 4], sy = N.halftoneSrc[i * 4 + 1];
                    float cx0 = N.pad + sx * N.cell, cy0 = N.pad + sy * N.cell, cx1 = cx0 + N.cell, cy1 = cy0 + N.cell;
                    quad(modVerts, modTex, modColors, m++, left + cx0 * sNew, top + cy0 * sNew, left + cx1 * sNew, top + cy1 * sNew,
                            cx0, cy0, cx1, cy1, (int) (groutA * 255) << 24 | rgb);
                }
            } else {
                // Light cells start as a dot of 0.2 of a half-cell and shrink to nothing, fading
                // after e = 0.7.
                if (e < 1f) allDone = false;
                float pScale = 0.2f * (1f - e);
                float gFade = e < 0.7f ? 1f : 1f - (e - 0.7f) / 0.3f;
                float a = 0.9f * groutA * gFade;
                if (pScale > 0.01f && a > 0.004f) {
                    float h = ds * pScale;
                    quad(oldVerts, oldTex, oldColors, n++, ecx - h, ecy - h, ecx + h, ecy + h,
                            0, N.atlasY, ATLAS_CELL, N.atlasY + ATLAS_CELL, (int) (a * 255) << 24 | rgb);
                }
            }
        }
        // Dark modules in the logo square fade in with an ease-out between p = 0.05 and p = 0.5.
        float iu = easeOut((p - 0.05f) / 0.45f);
        if (iu > 0f) {
            for (int y = N.logoFrom; y < N.logoTo; y++) {
                for (int x = N.logoFrom; x < N.logoTo; x++) {
                    if (!N.dark[y * N.gridSize + x]) continue;
                    float cx0 = N.pad + x * N.cell, cy0 = N.pad + y * N.cell;
                    quad(modVerts, modTex, modColors, m++, left + cx0 * sNew, top + cy0 * sNew,
                            left + (cx0 + N.cell) * sNew, top + (cy0 + N.cell) * sNew,
                            cx0, cy0, cx0 + N.cell, cy0 + N.cell,
                            (int) (groutA * 255 * iu) << 24 | rgb);
                }
            }
        }

        // When every dot is done and the fade-in is complete, the plain bitmap is drawn instead.
        if (allDone && groutA >= 1f) {
            dst.set(left, top, left + size, top + size);
            c.drawBitmap(N.mask, N.maskSrc, dst, maskPaint);
            return;
        }
        if (n > 0) {
            // Dots are appended after the module quads in the same buffers, so a single
            // drawVertices call draws both with dots on top.
            System.arraycopy(oldVerts, 0, modVerts, m * 8, n * 8);
            System.arraycopy(oldTex, 0, modTex, m * 8, n * 8);
            System.arraycopy(oldColors, 0, modColors, m * 4, n * 4);
        }
        int total = m + n;
        if (total > 0) c.drawVertices(Canvas.VertexMode.TRIANGLES, total * 8, modVerts, 0, modTex, 0, modColors, 0, quadIdx, 0, total * 6, modPaint);
    }

    private void drawVariant(Canvas c, Code q, float left, float top, float size, float p) {
        drawHalftone(c, q, left, top, size, p);
    }

    private void drawFinders(Canvas c, Code q, float left, float top, float size, float p) {
        float sc = size / q.size;
        for (int f = 0; f < 3; f++) {
            int fx = f == 1 ? q.gridSize - 7 : 0, fy = f == 2 ? q.gridSize - 7 : 0;
            // All three finders share the same timing; pop reaches its peak at p of about 0.19 and
            // returns 1 from p = 0.32 on.
            float fu = p / 0.32f;
            if (fu <= 0) continue;
            float x0 = left + (q.pad + fx * q.cell) * sc, y0 = top + (q.pad + fy * q.cell) * sc;
            float x1 = left + (q.pad + (fx + 7) * q.cell) * sc, y1 = top + (q.pad + (fy + 7) * q.cell) * sc;
            float s = pop(fu);
            c.save();
            c.scale(s, s, (x0 + x1) / 2, (y0 + y1) / 2);
            // The clip is one pixel wider on each side to keep the block's antialiased edges.
            c.clipRect(x0 - 1, y0 - 1, x1 + 1, y1 + 1);
            dst.set(left, top, left + size, top + size);
            maskPaint.setAlpha(255);
            c.drawBitmap(q.mask, q.maskSrc, dst, maskPaint);
            c.restore();
        }
        maskPaint.setAlpha(255);
    }

    /**
     * Returns the next free slot, or -1 when the pool is full.
     */
    private int add() {
        if (pcount >= CAP) return -1;
        return pcount++;
    }

    private void spawn(float bx, float by, float sz) {
        float dx = bx - cardCx, dy = by - cardCy, d = Math.max(1f, (float) Math.hypot(dx, dy));
        float nx = dx / d, ny = dy / d;
        float r = rnd.nextFloat();
        // 12% of modules emit 2 particles, 58% emit 3 and 30% emit 5.
        int n = r < 0.12f ? 2 : (r < 0.70f ? 3 : 5);
        for (int k = 0; k < n; k++) {
            int i = add();
            if (i < 0) break;
            float sparkRoll = rnd.nextFloat();
            // The first particle is never a spark, so every module leaves at least one square.
            boolean spark = k > 0 && sparkRoll < 0.30f;
            pkind[i] = (byte) (spark ? 2 : (rnd.nextFloat() < 0.14f ? 1 : 0));
            px[i] = bx + (rnd.nextFloat() - 0.5f) * sz * 0.5f;
            py[i] = by + (rnd.nextFloat() - 0.5f) * sz * 0.5f;
            if (spark) { psize[i] = AndroidUtilities.dpf2(0.9f + rnd.nextFloat() * 0.9f); }
            else psize[i] = (k == 0 && r < 0.12f) ? (1.25f + rnd.nextFloat() * 0.45f) * sz : (0.30f + rnd.nextFloat() * 0.55f) * sz;
            float out = AndroidUtilities.dp(110) + rnd.nextFloat() * AndroidUtilities.dp(150);
            float rt = 0.45f + rnd.nextFloat() * 0.35f;
            pvx[i] = out * nx * rt + (rnd.nextFloat() - 0.5f) * AndroidUtilities.dp(90);
            // Velocity is an outward share rt of the speed plus an upward part out * (1 - rt) and
            // 30 dp more; screen y grows downward, so negative means up.
            pvy[i] = out * ny * rt - out * (1 - rt) - AndroidUtilities.dp(30);
            plife[i] = 0.30f + rnd.nextFloat() * 0.20f;
            page[i] = 0; prot[i] = rnd.nextFloat() * 90;
            pvr[i] = (rnd.nextFloat() - 0.5f) * 720f;
            // NaN marks a dust particle for drawParticles.
            pfloor[i] = Float.NaN;
        }
    }

    private void burstAll(Code O, float left, float top, float size) {
        float sc = size / O.size;
        for (int y = 0; y < O.gridSize; y++) {
            for (int x = 0; x < O.gridSize; x++) {
                if (!O.dark[y * O.gridSize + x]) continue;
                if (x >= O.logoFrom && x < O.logoTo && y >= O.logoFrom && y < O.logoTo) continue;
                // About 40% of dark modules are skipped to thin the burst.
                if (rnd.nextFloat() < 0.40f) continue;
                int i = add();
                if (i < 0) return;
                float bx = left + (O.pad + (x + 0.5f) * O.cell) * sc;
                float by = top + (O.pad + (y + 0.5f) * O.cell) * sc;
                float dx = bx - cardCx, d = Math.max(1f, Math.abs(dx));
                float out = AndroidUtilities.dp(1000) + rnd.nextFloat() * AndroidUtilities.dp(900);
                // Direction is within 18 degrees of straight up, plus a sideways push away from
                // the center that reaches full weight at half the code's size.
                float ang = (float) Math.toRadians((rnd.nextFloat() - 0.5f) * 36), wgt = Math.min(1f, d / (size * 0.5f));
                pkind[i] = (rnd.nextFloat() < 0.12f) ? (byte) 1 : 0;
                px[i] = bx; py[i] = by;
                psize[i] = O.cell * sc * (0.7f + rnd.nextFloat() * 0.6f);
                pvx[i] = out * (float) Math.sin(ang) + Math.signum(dx) * wgt * out * 0.18f;
                pvy[i] = -out * (float) Math.cos(ang);
                plife[i] = 0.24f + rnd.nextFloat() * 0.06f;
                // rows are released in bands of four, bottom first
                page[i] = -((O.gridSize - 1 - y) / 4) * 0.018f;
                prot[i] = rnd.nextFloat() * 90;
                pvr[i] = (rnd.nextFloat() - 0.5f) * 720f;
                // Any non-NaN value marks a burst particle.
                pfloor[i] = 1f;
            }
        }
    }

    private void drawParticles(Canvas c, float dt) {
        // Walks backwards so a dead particle can be replaced by the last one without skipping it.
        for (int i = pcount - 1; i >= 0; i--) {
            page[i] += dt;
            if (page[i] >= plife[i]) {
                pcount--;
                px[i] = px[pcount]; py[i] = py[pcount]; pvx[i] = pvx[pcount]; pvy[i] = pvy[pcount];
                psize[i] = psize[pcount]; plife[i] = plife[pcount]; page[i] = page[pcount];
                prot[i] = prot[pcount]; pvr[i] = pvr[pcount]; pfloor[i] = pfloor[pcount]; pkind[i] = pkind[pcount];
                continue;
            }
            // Burst particles with negative age are held in place as solid squares until their
            // band is released.
            boolean burst = !Float.isNaN(pfloor[i]), shatter = burst && page[i] < 0;
            if (shatter) {
                particlePaint.setColor(color);
                particlePaint.setAlpha(255);
                float s = psize[i];
                dst.set(px[i] - s / 2, py[i] - s / 2, px[i] + s / 2, py[i] + s / 2);
                c.drawRoundRect(dst, s * 0.30f, s * 0.30f, particlePaint);
                continue;
            }
            if (burst) {
                float dk = Math.max(0f, 1f - 6.5f * dt);
                // Burst particles lose speed at about 6.5 per second and accelerate upward at 260
                // dp per second squared.
                pvx[i] *= dk; pvy[i] = pvy[i] * dk - (float) AndroidUtilities.dp(260) * dt;
            } else {
                pvy[i] -= (float) AndroidUtilities.dp(20) * dt;
                pvx[i] *= 1f - 2.4f * dt; pvy[i] *= 1f - 3.0f * dt;
                // Dust particles more than 56 dp above the card are slowed further.
                if (!card.isEmpty() && py[i] < card.top - AndroidUtilities.dp(56)) pvy[i] *= 0.85f;
            }
            px[i] += pvx[i] * dt; py[i] += pvy[i] * dt; prot[i] += pvr[i] * dt;
            float aProg = page[i] / plife[i];
            // Burst alpha stays full for the first 35% of life and then falls linearly; dust fades
            // in over 8% and out over the rest.
            float a = burst ? (aProg < .35f ? 1f : 1f - (aProg - .35f) / .65f) : (aProg < .08f ? aProg / .08f : 1f - (aProg - .08f) / .92f);
            if (!burst && !card.isEmpty()) {
                float gap = card.top - AndroidUtilities.dp(56) - py[i];
                if (gap > 0) a *= Math.max(0f, 1f - gap / AndroidUtilities.dp(24));
            }
            // Particles shrink to 65% for bursts and 15% for dust by the end of their lives.
            float sq = 1f - (1f - (1 - aProg) * (1 - aProg)) * (burst ? 0.35f : 0.85f);
            float sz = psize[i] * sq;
            if (pkind[i] == 2) {
                particlePaint.setColor(0xFFFFFFFF);
                particlePaint.setAlpha((int) (a * 255 * 0.9f));
                c.drawCircle(px[i], py[i], sz, particlePaint);
                particlePaint.setAlpha((int) (a * 255 * 0.22f));
                c.drawCircle(px[i], py[i], sz * 2.6f, particlePaint);
                continue;
            }
            float d = 0;
            if (!card.isEmpty()) {
                float ddx = Math.max(card.left - px[i], Math.max(0, px[i] - card.right));
                float ddy = Math.max(card.top - py[i], Math.max(0, py[i] - card.bottom));
                // d ramps from 0 to 1 over 36 dp outside the card and sets how far the color
                // blends toward white.
                d = Math.min(1f, Math.max(ddx, ddy) / AndroidUtilities.dp(36));
            }
            particlePaint.setColor(d > 0 ? mixOklab(color, 0xFFFFFFFF, d) : color);
            particlePaint.setAlpha((int) (a * 255));
            c.save();
            c.rotate(prot[i], px[i], py[i]);
            dst.set(px[i] - sz / 2, py[i] - sz / 2, px[i] + sz / 2, py[i] + sz / 2);
            c.drawRoundRect(dst, sz * 0.30f, sz * 0.30f, particlePaint);
            if (pkind[i] == 1) {
                // The flash follows a sine, peaking at aProg = 0.3125 and gone by 0.625.
                float k = (float) Math.sin(Math.min(1f, aProg * 1.6f) * Math.PI);
                particlePaint.setColor(0xFFFFFFFF);
                particlePaint.setAlpha((int) (a * 200 * k));
                c.drawRoundRect(dst, sz * 0.30f, sz * 0.30f, particlePaint);
            }
            c.restore();
        }
    }

    /**
     * Standard sRGB transfer functions between encoded and linear values.
     */
    private static float srgbToLin(float c) { return c <= 0.04045f ? c / 12.92f : (float) Math.pow((c + 0.055f) / 1.055f, 2.4f); }
    private static float linToSrgb(float c) { return c <= 0.0031308f ? 12.92f * c : 1.055f * (float) Math.pow(c, 1 / 2.4f) - 0.055f; }
    private static int clamp255(float v) { return Math.max(0, Math.min(255, Math.round(v * 255f))); }

    /**
     * Interpolates in the cube-root LMS space, which maps linearly to Oklab, so it matches
     * interpolating in Oklab; the result is converted back to clamped sRGB, and alpha is mixed
     * linearly.
     */
    static int mixOklab(int a, int b, float t) {
        if (t <= 0f) return a;
        if (t >= 1f) return b;
        float r1 = srgbToLin(Color.red(a) / 255f), g1 = srgbToLin(Color.green(a) / 255f), b1 = srgbToLin(Color.blue(a) / 255f);
        float r2 = srgbToLin(Color.red(b) / 255f), g2 = srgbToLin(Color.green(b) / 255f), b2 = srgbToLin(Color.blue(b) / 255f);
        float l1 = (float) Math.cbrt(0.4122214708f * r1 + 0.5363325363f * g1 + 0.0514459929f * b1);
        float m1 = (float) Math.cbrt(0.2119034982f * r1 + 0.6806995451f * g1 + 0.1073969566f * b1);
        float s1 = (float) Math.cbrt(0.0883024619f * r1 + 0.2817188376f * g1 + 0.6299787005f * b1);
        float l2 = (float) Math.cbrt(0.4122214708f * r2 + 0.5363325363f * g2 + 0.0514459929f * b2);
        float m2 = (float) Math.cbrt(0.2119034982f * r2 + 0.6806995451f * g2 + 0.1073969566f * b2);
        float s2 = (float) Math.cbrt(0.0883024619f * r2 + 0.2817188376f * g2 + 0.6299787005f * b2);
        float l = l1 + (l2 - l1) * t, m = m1 + (m2 - m1) * t, s = s1 + (s2 - s1) * t;
        float ll = l * l * l, mm = m * m * m, ss = s * s * s;
        float rr = +4.0767416621f * ll - 3.3077115913f * mm + 0.2309699292f * ss;
        float gg = -1.2684380046f * ll + 2.6097574011f * mm - 0.3413193965f * ss;
        float bb = -0.0041960863f * ll - 0.7034186147f * mm + 1.7076147010f * ss;
        return Color.argb((int) (Color.alpha(a) + (Color.alpha(b) - Color.alpha(a)) * t), clamp255(linToSrgb(rr)), clamp255(linToSrgb(gg)), clamp255(linToSrgb(bb)));
    }
}
