/*
 * A fixed-capacity particle system of small glowing dots, stored as parallel per-slot arrays used
 * as a ring buffer. The spawn methods fill the next slot, and setLastPuff and setLastThrow then
 * adjust that same just-spawned slot, so they must follow their spawn call directly. Each draw
 * call first advances every particle by the elapsed time along one of several motion modes. It
 * then sorts the visible dots into buckets by size, hue and alpha tier so each bucket is drawn
 * with a single drawPoints call, followed by two optional glint passes. draw returns false once
 * nothing is alive.
 */
package org.telegram.ui.Components;

import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.animation.AnimationUtils;

import androidx.core.graphics.ColorUtils;

import java.util.Arrays;

import org.telegram.messenger.AndroidUtilities;

public class Stardust {
    public static final int[] PLAIN_BLUE = {0xFF3D9BFF, 0xFF2F86FF, 0xFF4FB0FF, 0xFF2E7BFF,
            0xFF5AB8FF, 0xFF3A8FF5, 0xFF2A74E8, 0xFF62C0FF};
    private static final int[] DARK ={0xFF5FB4FF, 0xFF38C6FF, 0xFF6FE0FF, 0xFFA6DCFF, 0xFF4FD8F0, 0xFF8FA6FF, 0xFF7EC8FF, 0xFFC4EEFF};
    private static final int[] LIGHT ={0xFF178FE5, 0xFF298ACF, 0xFF1E88F0, 0xFF2196F0, 0xFF178FE5, 0xFF1B7FD6, 0xFF2A9CF2, 0xFF4FB2F5};
    /**
     * Both getters return copies, so callers cannot alter the shared DARK and LIGHT tables.
     */
    public static int[] darkPalette() { return DARK.clone(); }
    public static int[] lightPalette() { return LIGHT.clone(); }

    /**
     * Gives 3 * 8 * 3 = 72 buckets.
     */
    private static final int SIZES = 3, HUES = 8, ALPHAS = 3, BUCKETS = SIZES * HUES * ALPHAS;
    /**
     * During draw this first holds per-bucket counts and is then reused as each bucket's write
     * cursor into pts.
     */
    private final int[] bucketN = new int[BUCKETS];
    /**
     * Start offset of each bucket in pts, counted in floats because points are stored as x,y
     * pairs.
     */
    private final int[] bucketOff = new int[BUCKETS];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG), glitterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private boolean dark;
    public boolean plainBlue;

    public float suckDx, suckDy;

    public float suckSparkle;

    public int[] tones;

    private int[] customPalette;
    /**
     * Kept by reference and read only when tones is null and plainBlue is false; it is indexed by
     * hue 0..7 and must have at least eight entries.
     */
    public void setPalette(int[] p) { customPalette = p; }

    /**
     * Also sets plainBlue to the same value, so setDark(true) selects PLAIN_BLUE and skips glints
     * until plainBlue is cleared. PLUS blending makes the halo passes add light on dark
     * backgrounds.
     */
    public void setDark(boolean d) {
        plainBlue = d; dark = d;
        glitterPaint.setBlendMode(d ? BlendMode.PLUS : BlendMode.SRC_OVER);
    }

    /**
     * For suck particles, glint is decided at spawn with probability suckSparkle, and such glints
     * go to the spts pass instead of gpts.
     */
    public boolean keepSuckColour;

    // entries 0..7 are the tones, 8 is the base colour and 9 the dark flag
    private static int[] tonesCache;
    /**
     * The colour is forced opaque, and each of the eight offsets blends it toward white if
     * positive or toward black if negative. For example, .40 gives 40% white and -.06 gives 6%
     * black. A one-entry static cache keyed by colour and dark flag skips recomputation, and only
     * copies of the first eight entries are returned.
     */
    public static int[] tonesOf(int color, boolean dark) {
        final int c = color | 0xFF000000;
        if (tonesCache != null && tonesCache[8] == c && (tonesCache[9] != 0) == dark) return java.util.Arrays.copyOf(tonesCache, 8);
        final float[] t = dark ? new float[]{0f, .10f, .22f, -.06f, .30f, .14f, -.03f, .40f} : new float[]{0f, -.08f, .10f, -.04f, .18f, -.12f, .05f, .28f};
        final int[] out = new int[10];
        for (int i = 0; i < 8; i++) {
            final float x = t[i];
            out[i] = x >= 0 ? ColorUtils.blendARGB(c, 0xFFFFFFFF, x) : ColorUtils.blendARGB(c, 0xFF000000, -x);
        }
        out[8] = c; out[9] = dark ? 1 : 0;
        tonesCache = out;
        return java.util.Arrays.copyOf(out, 8);
    }

    /**
     * Per-particle arrays have length cap, and the point arrays have 2 * cap floats for x,y pairs.
     */
    private final int cap;
    private final float[] x, y, vx, vy, age, life, phase, hue;
    private final byte[] size;
    private final byte[] glint;
    /**
     * Motion mode: 0 free drift, 1 converge on the target with a wiggle, 2 suck along a bezier
     * curve.
     */
    private final byte[] conv;
    private final boolean[] fixedHue;
    /**
     * Start point (sx, sy) and target (tx, ty) for modes 1 and 2.
     */
    private final float[] tx, ty, sx, sy;
    private final short[] key;
    private final float[] pts;
    private final float[] gpts, spts;

    /**
     * Puff offset (pdx, pdy) and throw control point (mx, my), used only by suck particles.
     */
    private final float[] pdx, pdy, mx, my;
    private final boolean[] thrown;

    private int rng = 0x2F6E2B1;
    private long lastMs;
    private float clock;
    /**
     * alive also counts delayed particles that have not appeared yet; next is the ring cursor used
     * by slot.
     */
    private int alive; private int next;
    private int gN, sN;

    /**
     * Upward acceleration in pixels per second squared, subtracted from vy of drifting particles.
     */
    public float lift = AndroidUtilities.dp(16);

    public Stardust(int capacity) {
        cap = capacity;
        x = new float[cap]; y = new float[cap]; vx = new float[cap]; vy = new float[cap];
        age = new float[cap]; life = new float[cap]; phase = new float[cap]; hue = new float[cap];
        tx = new float[cap]; ty = new float[cap]; sx = new float[cap]; sy = new float[cap];
        size = new byte[cap]; glint = new byte[cap]; conv = new byte[cap]; fixedHue = new boolean[cap];
        key = new short[cap];
        pts = new float[cap * 2];
        gpts = new float[cap * 2]; spts = new float[cap * 2];
        pdx = new float[cap]; pdy = new float[cap];
        mx = new float[cap]; my = new float[cap]; thrown = new boolean[cap];
        paint.setStrokeCap(Paint.Cap.ROUND);
        glitterPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    // xorshift generator, returns a value in [0, 1)
    public float rand() { rng ^= rng << 13; rng ^= rng >>> 17; rng ^= rng << 5; return ((rng >>> 8) / 16777216f); }

    public boolean isAlive() { return alive > 0; }

    /**
     * Resetting lastMs makes the next draw use a fixed first step instead of the time since the
     * last frame.
     */
    public void clear() {
        for (int i = 0; i < cap; i++) life[i] = 0f;
        alive = 0;
        lastMs = 0;
    }

    /**
     * Once full, this overwrites the oldest slot round-robin; alive grows only when the slot was
     * dead, so replacing a live particle keeps the count. With cap 4 and next 3, it returns 3 and
     * next wraps to 0.
     */
    private int slot() {
        int s = next; next = (next + 1) % cap;
        if (life[s] <= 0f) alive++;
        return s;
    }

    /**
     * Lifetime has a 0.05 s floor, and a negative age holds the particle hidden for the delay.
     * Sizes are split about 50% small, 36% medium and 14% large, and about 7% of particles glint.
     */
    private void init(int s, float lifeS, float delay) {
        life[s] = Math.max(0.05f, lifeS);
        age[s] = -delay;
        phase[s] = rand() * 6.2832f; hue[s] = rand() * HUES;
        fixedHue[s] = false;
        float r = rand();
        size[s] = (byte) (r < 0.5f ? 0 : (r < 0.86f ? 1 : 2));
        glint[s] = (byte) (rand() < 0.07f ? 1 : 0);
    }

    public void spawn(float px0, float py0, float pvx, float pvy, float lifeS, float delay) {
        int s = slot(); x[s] = px0; y[s] = py0; vx[s] = pvx; vy[s] = pvy; conv[s] = 0; init(s, lifeS, delay);
    }
    public void spawnConverge(float px0, float py0, float p2x, float p2y, float lifeS, float delay) {
        int s = slot(); x[s] = sx[s] = px0; y[s] = sy[s] = py0; tx[s] = p2x; ty[s] = p2y; vx[s] = vy[s] = 0f; conv[s] = 1; init(s, lifeS, delay);
    }
    /**
     * In suck mode, pvx and pvy act as the bezier control point position in draw, not as a
     * velocity. Puff and throw are reset because the slot may still hold values from an earlier
     * particle.
     */
    public void spawnSuck(float px0, float py0, float pvx, float pvy, float p2x, float p2y, float lifeS, float delay) {
        int s = slot(); x[s] = sx[s] = px0; y[s] = sy[s] = py0; tx[s] = p2x; ty[s] = p2y; vx[s] = pvx; vy[s] = pvy; conv[s] = 2; init(s, lifeS, delay); pdx[s] = pdy[s] = 0f; thrown[s] = false;
                // With keepSuckColour, suckSparkle replaces the 7% glint chance, and glinting dots
                // are forced to the smallest size.
                if (keepSuckColour) { glint[s] = (byte) (rand() < suckSparkle ? 1 : 0); if (glint[s] != 0) size[s] = 0; }
    }

    public void spawnSuck(float px0, float py0, float pvx, float pvy, float p2x, float p2y, float lifeS, float delay, int hueBucket) {
        spawnSuck(px0, py0, pvx, pvy, p2x, p2y, lifeS, delay);
        // next - 1, wrapped, is the slot just filled. The hue is clamped to 0..7, so 12 becomes 7,
        // and fixed so it does not cycle over time.
        int s = (next + cap - 1) % cap; hue[s] = Math.max(0, Math.min(HUES - 1, hueBucket)); fixedHue[s] = true;
    }

    public void setLastPuff(float dx, float dy) {
        int s = (next + cap - 1) % cap;
        pdx[s] = dx; pdy[s] = dy;
    }

    /**
     * The control point's offset from the start scales with life / 3; for example, life 1.5 s with
     * radius 30 gives an offset of 15.
     */
    public void setLastThrow(float mxRadius, float myRadius) {
        int s = (next + cap - 1) % cap;
        thrown[s] = true;
        mx[s] = sx[s] + mxRadius * life[s] / 3f;
        my[s] = sy[s] + myRadius * life[s] / 3f;
    }

    /**
     * When set and draw starts fresh, the first step uses the time since throwT0, clamped to
     * 0.016..0.1 s; it is reset after every draw.
     */
    public long throwT0;

    public int aliveCount() { return alive; }

    public boolean draw(android.graphics.Canvas canvas, float alpha) {
        // Clearing lastMs makes a later restart begin with a fixed step instead of the whole idle
        // gap.
        if (alive <= 0) { lastMs = 0; return false; }
        long now = SystemClock.uptimeMillis();
        float dt;
        if (lastMs == 0) {
            if (throwT0 != 0) {
                dt = Math.max(0.016f, Math.min(0.1f,
                        (AnimationUtils.currentAnimationTimeMillis() - throwT0) / 1000f));
            } else dt = 0.016f;
        } else dt = Math.min(0.05f, (now - lastMs) / 1000f);
        throwT0 = 0;
        lastMs = now;
        clock += dt;
        final float dp = AndroidUtilities.density;
        // Velocity keeps 35% per second regardless of frame rate; at dt 0.016, damp is about
        // 0.983.
        final float damp = (float) Math.pow(0.35, dt);
        for (int k = 0; k < BUCKETS; k++) bucketN[k] = 0;
        gN = 0; sN = 0;
        int n = 0;
        for (int i = 0; i < cap; i++) {
            if (life[i] <= 0f) { key[i] = -1; continue; }
            float a = age[i] += dt;
            if (a >= life[i]) { life[i] = 0f; key[i] = -1; continue; }
            n++;
            // Delayed particles count as alive but get key -1 so they are not drawn.
            if (a < 0) { key[i] = -1; continue; }
            float p = a / life[i];
            float k = phase[i];
            int sz = size[i];
            boolean glints = false;
            float al;
            if (conv[i] == 2 && thrown[i]) {
                // cubic bezier from start through the throw point and control point to the target
                float e = p + 0.8f * p * p * (p - 1f);
                float bo = 1f - e, bs = bo * bo * bo;
                float mpx = 3f * bo * bo * e, vp = 3f * bo * e * e, pe = e * e * e;
                // suckDx and suckDy shift the target live, so in-flight particles follow a moving
                // destination.
                x[i] = bs * sx[i] + mpx * mx[i] + vp * vx[i] + pe * (tx[i] + suckDx);
                y[i] = bs * sy[i] + mpx * my[i] + vp * vy[i] + pe * (ty[i] + suckDy);
                // The puff displacement grows as 1 - exp(-age / 0.045), about 89% after 0.1 s, and
                // is weighted by bo squared so it vanishes near the target.
                if (pdx[i] != 0f || pdy[i] != 0f) { final float f = 1f - (float) Math.exp(-age[i] / 0.045f); final float w = f * bo * bo; x[i] += pdx[i] * w; y[i] += pdy[i] * w; }
                if (e > 0.6f) sz = Math.max(0, sz - 1);
                if (e > 0.85f) sz = 0;
                // Fades in over the first 5% of life and fades out over the last 10% of eased
                // progress.
                al = Math.min(1f, p / 0.05f) * (e > 0.9f ? bo / 0.1f : 1f);
            } else if (conv[i] == 2) {
                // quadratic bezier with the velocity as control point
                float e = (float) Math.pow(p, 2.1);
                float c = 1f - e;
                x[i] = c * c * sx[i] + 2f * c * e * vx[i] + e * e * (tx[i] + suckDx);
                y[i] = c * c * sy[i] + 2f * c * e * vy[i] + e * e * (ty[i] + suckDy);
                if (pdx[i] != 0f || pdy[i] != 0f) { final float f = 1f - (float) Math.exp(-age[i] / 0.045f); final float w = f * c * c; x[i] += pdx[i] * w; y[i] += pdy[i] * w; }
                if (e > 0.55f) sz = Math.max(0, sz - 1);
                if (e > 0.8f) sz = 0;
                // Without keepSuckColour, every suck dot glints once it is past 72% of eased
                // progress.
                glints = !keepSuckColour && e > 0.72f;
                al = Math.min(1f, p / 0.07f) * (e > 0.9f ? c / 0.1f : 1f);
            } else if (conv[i] != 0) {
                // Ease-out cubic toward the target, with a wiggle whose amplitude shrinks from 2.2
                // dp to zero on arrival.
                float c = 1f - p, e = 1f - c * c * c, wig = c * 2.2f * dp;
                x[i] = sx[i] + (tx[i] - sx[i]) * e + wig * (float) Math.sin(k + a * 17f);
                y[i] = sy[i] + (ty[i] - sy[i]) * e + wig * (float) Math.cos(k * 1.3f + age[i] * 15f);
                al = Math.min(1f, p / 0.15f) * (1f - p * p);
            } else {
                vx[i] *= damp; vy[i] = vy[i] * damp - lift * dt;
                x[i] += (vx[i] + 9f * dp * (float) Math.sin(age[i] * 6.5f + k)) * dt;
                y[i] += (vy[i] + 7f * dp * (float) Math.cos(k * 1.7f + age[i] * 5.5f)) * dt;
                // Fades in over the first 7% of life, then fades out.
                al = Math.min(1f, p / 0.07f) * (1f - p) * (1f - p * 0.35f);
            }
            // Twinkle factor oscillates between 0.56 and 1.0.
            float twink = 0.78f + 0.22f * (float) Math.sin(k * 2f + age[i] * 11f);
            al *= twink * alpha;
            // Dots this faint are skipped for drawing but still count as alive.
            if (al < 0.03f) { key[i] = -1; continue; }
            // Unfixed hues cycle through five buckets per second of clock.
            final int shade = fixedHue[i] ? (int) hue[i] : ((int) (hue[i] + clock * 5f) % HUES);
            final int tier = al > 0.66f ? 2 : (al > 0.33f ? 1 : 0);
            // bucket index combines size, hue and alpha tier
            final int b = (sz * HUES + shade) * ALPHAS + tier;
            // The highest bucket index is 71, which fits in a short.
            key[i] = (short) b;
            bucketN[b]++;
            // Glint points are collected only when plainBlue is off.
            if (!plainBlue) {
                if (keepSuckColour && conv[i] == 2) {
                    if (glint[i] != 0 && al > 0.2f && (float) Math.sin(k * 3f + age[i] * 13f) > -0.1f) {
                        spts[sN++] = x[i]; spts[sN++] = y[i];
                    }
                } else if ((glints && al > 0.3f) || (glint[i] != 0 && (float) Math.sin(k * 3f + age[i] * 24f) > 0.35f && al > 0.3f)) {
                    gpts[gN++] = x[i]; gpts[gN++] = y[i];
                }
            }
        }
        alive = n;
        int off = 0;
        // Prefix sum in floats: counts 3, 0, 2 give offsets 0, 6, 6. Counts are zeroed so the next
        // loop can reuse them as cursors.
        for (int b = 0; b < BUCKETS; b++) { bucketOff[b] = off; off += bucketN[b] << 1; bucketN[b] = 0; }
        for (int i = 0; i < cap; i++) {
            int b = key[i];
            if (b < 0 || life[i] <= 0f) continue;
            int o = bucketOff[b] + (bucketN[b] << 1);
            pts[o] = x[i]; pts[o + 1] = y[i];
            bucketN[b]++;
        }
        int[] pal = tones;
        // Palette priority is tones, then plainBlue, then the custom palette, then the dark or
        // light table.
        if (pal == null) pal = plainBlue ? PLAIN_BLUE : (customPalette != null ? customPalette : (dark ? DARK : LIGHT));
        for (int sz = 0; sz < SIZES; sz++) {
            // Stroke widths are 0.6, 1 and 1.5 dp, with a minimum of 1 pixel.
            float cs = (sz == 0 ? 0.6f : (sz == 1 ? 1.0f : 1.5f)) * dp;
            cs = Math.max(1f, cs);
            for (int hu = 0; hu < HUES; hu++)
                for (int a = 0; a < ALPHAS; a++) {
                    int b = (sz * HUES + hu) * ALPHAS + a;
                    if (bucketN[b] == 0) continue;
                    // Tier opacities are 0.30, 0.65 and 1.0; in light mode they are scaled by 1.15
                    // and capped at 1.
                    float op = (0.30f + a * 0.35f) * (1f);
                    // Large dots in dark mode get a faint halo, 2.6 times wider at 14% opacity,
                    // drawn under the core.
                    if (dark && sz == 2 && !plainBlue) {
                        glitterPaint.setColor(pal[hu]);
                        glitterPaint.setAlpha((int) (255 * op * 0.14f));
                        glitterPaint.setStrokeWidth(cs * 2.6f);
                        // The count argument is in floats, hence twice the point count.
                        canvas.drawPoints(pts, bucketOff[b], bucketN[b] << 1, glitterPaint);
                    }
                    paint.setColor(pal[hu]);
                    paint.setAlpha((int) (255 * Math.min(1f, op * (dark ? 1.0f : 1.15f))));
                    paint.setStrokeWidth(cs);
                    canvas.drawPoints(pts, bucketOff[b], bucketN[b] << 1, paint);
                }
        }
        // Each glint is a soft coloured halo with a small white core drawn on top.
        if (gN > 0) {
            glitterPaint.setColor(tones != null ? tones[7] : (dark ? 0xFF8FE2FF : 0xFF5CB8F5));
            glitterPaint.setAlpha(dark ? 90 : 100);
            glitterPaint.setStrokeWidth(dp * (dark ? 2.4f : 2f));
            canvas.drawPoints(gpts, 0, gN, glitterPaint);
            paint.setColor(0xFFFFFFFF); paint.setAlpha(255);
            paint.setStrokeWidth(Math.max(1f, dp * 0.9f));
            canvas.drawPoints(gpts, 0, gN, paint);
        }
        // Sparkles for keepSuckColour suck particles use the palette's eighth tone for the halo.
        if (sN > 0) {
            glitterPaint.setColor(pal[7]);
            glitterPaint.setAlpha(dark ? 80 : 90);
            glitterPaint.setStrokeWidth(dp * 1.9f);
            canvas.drawPoints(spts, 0, sN, glitterPaint);
            paint.setColor(0xFFFFFFFF); paint.setAlpha(dark ? 235 : 255);
            paint.setStrokeWidth(Math.max(1f, dp * 0.75f));
            canvas.drawPoints(spts, 0, sN, paint);
        }
        return true;
    }
}
