/*
 * Paints an animated glow, rim and sparkle layer around a rounded rectangle. In dark mode it uses
 * a fixed palette that a shared static accent offset can rotate; in day mode the colours come from
 * setLightAccent or setDayPalette. Each draw call renders the border in one of two ways: with an
 * AGSL RuntimeShader that receives a full set of uniforms every frame on API 33 and later, or with
 * blurred gradient strokes on older devices. It then steps and paints the particle pools on top.
 * Sparks come from word bursts pushed in through emitWord and from rim, pulse and sweep emitters
 * that draw drives through fractional accumulators; day mode adds a second pool of dust around the
 * outline. Animation time counts from construction, and particle motion uses the real gap between
 * draw calls, so particles advance only while draw runs with visible intensity.
 */
package org.telegram.ui.Dictation;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.graphics.BlendMode;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.RuntimeShader;
import android.graphics.Shader;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.graphics.ColorUtils;

import java.util.Random;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.Stardust;

public class DictationGlow {

    /**
     * Per pixel, the shader measures signed distance d to the rounded rectangle, negative inside.
     * It picks a colour from three palette tones, varied by angle around the centre and by time,
     * and builds an outer halo layer (cO, aO) and an inner rim layer (cI, aI). It cross-fades the
     * two over about ±0.7dp of the edge. Optional pulse and sweep highlights are layered on top.
     * Dark mode can then apply hue rotation and saturation. The output is premultiplied and scaled
     * by uIntensity, and a negative uPulse or uSweep switches that effect off.
     */
    private static final String SHADER =
            "uniform float2 uSize;\n" +
                    "uniform float2 uOrigin;\n" +
                    "uniform float uRadius;\n" +
                    "uniform float uTime;\n" +
                    "uniform float uIntensity;\n" +
                    "uniform float uSweep;\n" +
                    "uniform float uDark;\n" +
                    "uniform float uHalo;\n" +
                    "uniform float uDp;\n" +
                    "uniform float uLevel;\n" +
                    "uniform float uPulse;\n" +
                    "uniform float uPulseAng;\n" +
                    "uniform float3 uL0;\n" +
                    "uniform float3 uL1;\n" +
                    "uniform float3 uL2;\n" +
                    "uniform float3 uLHi;\n" +

                    "uniform float uHaloW;\n" +

                    "uniform float uHaloS;\n" +

                    "uniform float uLift;\n" +

                    "uniform float uRimW;\n" +

                    "uniform float uRimB;\n" +
                    "uniform float3 uRim;\n" +

                    "uniform float uThin;\n" +

                    "uniform float uNStroke;\n" +
                    "uniform float uNGlow;\n" +
                    "uniform float uNSat;\n" +
                    "uniform float uHue;\n" +

                    "float3 hueShift(float3 c, float h) {\n" +
                    "  float mx = max(c.r, max(c.g, c.b)), mn = min(c.r, min(c.g, c.b)), d = mx - mn;\n" +
                    "  if (d < 0.0001) return c;\n" +
                    "  float hh = mx == c.r ? (c.g - c.b) / d : (mx == c.g ? 2.0 + (c.b - c.r) / d : 4.0 + (c.r - c.g) / d);\n" +
                    "  hh = fract(hh / 6.0 + h);\n" +
                    "  float3 k = clamp(abs(fract(hh + float3(1.0, 2.0 / 3.0, 1.0 / 3.0)) * 6.0 - 3.0) - 1.0, 0.0, 1.0);\n" +
                    "  return mx * mix(float3(1.0), k, d / mx);\n" +
                    "}\n" +

                    "float sdRound(float2 p, float2 b, float r) {\n" +
                    "  float2 q = abs(p) - b + r;\n" +
                    "  return length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - r;\n" +
                    "}\n" +

                    "float hotAt(float a, float t) {\n" +
                    "  float h = 0.5 + 0.5 * sin(a * 2.0 + t * 1.15) * sin(a * 3.0 - t * 0.73 + 1.7);\n" +
                    "  h = smoothstep(0.15, 1.0, h);\n" +
                    "  return clamp(h * (0.75 + 0.6 * uLevel) + 0.12 * uLevel, 0.0, 1.0);\n" +
                    "}\n" +

                    "half4 main(float2 fc) {\n" +
                    "  float2 hs = uSize * 0.5;\n" +
                    "  float2 c = uOrigin + hs;\n" +
                    "  float2 p = fc - c;\n" +
                    "  float d = sdRound(p, hs, uRadius);\n" +
                    "  float t = uTime;\n" +
                    "  float2 uv = (fc - uOrigin) / max(uSize.y, 1.0);\n" +
                    "  float ang = atan(p.y / max(hs.y, 1.0), p.x / max(hs.x, 1.0));\n" +
                    "  float hot = 0.5 + 0.5 * sin(ang * 2.0 + t * 1.15) * sin(ang * 3.0 - t * 0.73 + 1.7);\n" +
                    "  hot = smoothstep(0.15, 1.0, hot);\n" +
                    "  hot = clamp(hot * (0.75 + 0.6 * uLevel) + 0.12 * uLevel, 0.0, 1.0);\n" +

                    "  float3 cA = mix(uL0, float3(0.12, 0.40, 1.0), uDark);\n" +
                    "  float3 cB = mix(uL1, float3(0.22, 0.86, 1.0), uDark);\n" +
                    "  float3 cC = mix(uL2, float3(0.43, 0.33, 1.0), uDark);\n" +
                    "  float tc = t * uDark;\n" +
                    "  float3 col = mix(cA, cB, 0.5 + 0.5 * sin(ang * 1.0 + tc * 0.9));\n" +
                    "  col = mix(col, cC, 0.5 + 0.5 * sin(ang * 2.0 - tc * 0.6 + uv.x * 1.3));\n" +
                    
                    "  float dO = max(d, 0.0), dI = min(d, 0.0);\n" +

                    "  float aO = 0.0; float3 cO = col;\n" +
                    "  {\n" +

                    "    float hw = mix(uHaloW, 1.0, uDark), hsx = mix(uHaloS, 1.0, uDark);\n" +
                    "    float wav = 1.0 + (1.0 - uDark) * 0.40 * sin(ang * 3.0 + t * 1.3) * sin(ang * 2.0 - t * 0.8 + 1.1);\n" +
                    "    float halo = exp(-dO / (uHalo * mix(0.22, 0.36, uDark) * hw * wav)) * (mix(0.58, 0.22, uDark) + mix(0.42, 0.78, uDark) * hot);\n" +

                    "    halo *= 1.0 - smoothstep(uHalo * 0.7 * hw, uHalo * hw, dO);\n" +
                    "    aO = clamp(halo * mix(1.0 + 0.35 * uLevel, 0.85, uDark) * hsx, 0.0, 1.0);\n" +

                    "    float lift = (1.0 - uDark) * 0.5 * uLift * exp(-dO / (uHalo * 0.32 * hw)) * (1.0 - smoothstep(uHalo * 0.8 * hw, uHalo * 1.1 * hw, dO));\n" +
                    "    cO = (cO * aO + float3(1.0) * lift * (1.0 - aO)) / max(aO + lift * (1.0 - aO), 0.0001);\n" +
                    "    aO = aO + lift * (1.0 - aO);\n" +

                    "    float qb = dO / (0.6 * uDp);\n" +
                    "    float bline = (1.0 - uDark) * exp(-qb * qb) * 0.26;\n" +
                    "    float3 bc = mix(col, uRim, 0.5) * 0.72;\n" +
                    "    cO = (cO * aO + bc * bline) / max(aO + bline, 0.0001);\n" +
                    "    aO = min(1.0, aO + bline);\n" +
                    "    aO *= mix(1.0, uNGlow, uDark);\n" +
                    "  }\n" +

                    "  float aI = 0.0; float3 cI = col;\n" +

                    "  {\n" +
                    "    float mI = smoothstep(0.0, 9.0 * uDp, -dI) * uDark * 0.55;\n" +
                    "    if (mI > 0.0) {\n" +
                    "      float wy = smoothstep(-0.35 * hs.y, 0.35 * hs.y, p.y);\n" +
                    "      float aN = atan(-1.0, p.x / max(hs.x, 1.0)), aS = atan(1.0, p.x / max(hs.x, 1.0));\n" +
                    "      float hb = mix(hotAt(aN, t), hotAt(aS, t), wy);\n" +
                    "      float3 cN = mix(mix(cA, cB, 0.5 + 0.5 * sin(aN + tc * 0.9)), cC, 0.5 + 0.5 * sin(aN * 2.0 - tc * 0.6 + uv.x * 1.3));\n" +
                    "      float3 cS = mix(mix(cA, cB, 0.5 + 0.5 * sin(aS + tc * 0.9)), cC, 0.5 + 0.5 * sin(aS * 2.0 - tc * 0.6 + uv.x * 1.3));\n" +
                    "      hot = mix(hot, hb, mI);\n" +
                    "      col = mix(col, mix(cN, cS, wy), mI);\n" +
                    "    }\n" +
                    "  }\n" +
                    "  {\n" +
                    "    float rim = exp(dI / (mix(0.9 * uRimW, 1.4, uDark) * uDp)) * (mix(0.62, 0.45, uDark) + mix(0.38, 0.55, uDark) * hot) * mix(uRimB, 1.0, uDark);\n" +
                    "    float band = (exp(dI / (11.0 * uDp)) + exp(-(2.0 * hs.y + dI) / (11.0 * uDp))) * (0.25 + 0.75 * hot);\n" +

                    "    float n = sin(uv.x * 3.1 + t * 0.8 + sin(uv.y * 4.0 - t * 0.5) * 1.2) * sin(uv.y * 5.0 - t * 0.6 + sin(uv.x * 2.3 + t * 0.4) * 1.4);\n" +
                    "    n = 0.5 + 0.5 * n; n = n * n;\n" +
                    "    float inner = n * mix(0.0, 0.20, uDark) * (0.7 + 0.5 * uLevel);\n" +

                    "    float rim2 = exp(dI / (mix(1.8, 2.2, uDark) * uDp)) * (0.5 + 0.5 * hot);\n" +

                    "    float thinK = 1.0 - 0.45 * uThin * uDark;\n" +
                    "    aI = rim * mix(0.22, 0.95, uDark) * mix(1.0, uNStroke, uDark) + rim2 * mix(0.02, 0.0, uDark) + (band * mix(0.0, 0.42, uDark) * mix(1.0, uNGlow, uDark) + inner) * thinK;\n" +
                    "    cI = mix(col, mix(uLHi, float3(0.86, 0.95, 1.0), uDark), clamp(rim, 0.0, 1.0) * mix(0.12, 0.55, uDark));\n" +

                    "    cI = mix(cI, uRim, (1.0 - uDark) * clamp(rim * 1.2, 0.0, 1.0) * 0.85);\n" +

                    "    float wf = (1.0 - uDark) * 0.55 * (1.0 - clamp(rim * 1.3 + rim2 * 0.6, 0.0, 1.0));\n" +
                    "    cI = (cI * aI + float3(1.0) * wf) / max(aI + wf, 0.0001);\n" +
                    "    aI += wf;\n" +
                    
                    "    float ql = (dI + 1.4 * uDp) / (0.6 * uDp);\n" +
                    "    float hl = (1.0 - uDark) * exp(-ql * ql) * 0.6;\n" +
                    "    float3 hlc = mix(uLHi, float3(1.0), 0.35);\n" +
                    "    cI = (cI * aI + hlc * hl) / max(aI + hl, 0.0001);\n" +
                    "    aI = min(1.0, aI + hl);\n" +
                    "  }\n" +

                    "  float kx = smoothstep(-0.7 * uDp, 0.7 * uDp, d);\n" +
                    "  float a = mix(aI, aO, kx);\n" +
                    "  float3 outc = (cI * aI * (1.0 - kx) + cO * aO * kx) / max(a, 0.0001);\n" +

                    "  if (uPulse >= 0.0) {\n" +
                    "    float head = uPulseAng + uPulse * 3.77;\n" +
                    "    float da = abs(mod(ang - head + 3.14159, 6.28318) - 3.14159);\n" +

                    "    float seg = exp(-da * da / 0.8) * sin(uPulse * 3.14159);\n" +

                    "    float edge = exp(-abs(d) / (1.6 * uDp));\n" +

                    "    float pa = seg * edge * 0.38;\n" +
                    "    outc = mix(outc, mix(uLHi, float3(0.80, 0.93, 1.0), uDark), clamp(pa / max(a + pa, 0.0001), 0.0, 1.0));\n" +
                    "    a += pa;\n" +
                    "  }\n" +

                    "  if (uSweep >= 0.0) {\n" +
                    "    float x = (fc.x - uOrigin.x) / max(uSize.x, 1.0);\n" +
                    "    float pos = mix(-0.35, 1.35, uSweep);\n" +

                    "    float k = (x - pos + (fc.y - c.y) / max(uSize.x, 1.0) * 0.9) / 0.15;\n" +
                    "    float core = exp(-k * k * 1.6);\n" +
                    "    float body = exp(-k * k * 0.22);\n" +
                    "    float trail = k < 0.0 ? exp(k * 0.32) * (1.0 - exp(-k * k * 0.5)) : 0.0;\n" +
                    "    float inside = 1.0 - smoothstep(-1.0, 1.0, d);\n" +
                    "    float near = exp(-max(d, 0.0) / (uHalo * 0.3));\n" +
                    "    float m = inside * mix(0.22, 1.0, uDark) + 0.6 * near * (1.0 - inside);\n" +
                    "    float3 cBand = mix(uL0, float3(0.18, 0.55, 1.0), uDark);\n" +
                    "    float3 cCore = mix(uLHi, float3(0.62, 0.95, 1.0), uDark);\n" +
                    "    float3 cTrail = mix(uL2, float3(0.42, 0.30, 0.95), uDark);\n" +
                    "    float aB = body * 0.30 * m, aC = core * mix(0.30, 0.34, uDark) * m, aT = trail * mix(0.20, 0.26, uDark) * m;\n" +
                    "    float sa = aB + aC + aT;\n" +
                    "    float3 sc = (cBand * aB + cCore * aC + cTrail * aT) / max(sa, 0.0001);\n" +
                    "    outc = mix(outc, sc, clamp(sa / max(a + sa, 0.0001), 0.0, 1.0));\n" +
                    "    a += sa;\n" +
                    "  }\n" +

                    "  if (uDark > 0.5 && uHue != 0.0) outc = hueShift(clamp(outc, 0.0, 1.0), uHue);\n" +

                    "  if (uDark > 0.5 && uNSat != 1.0) { float lu = dot(outc, float3(0.299, 0.587, 0.114)); outc = clamp(mix(float3(lu), outc, uNSat), 0.0, 1.0); }\n" +

                    "  a = clamp(a * uIntensity, 0.0, 1.0);\n" +
                    "  return half4(half3(outc * a), half(a));\n" +
                    "}\n";

    // Held as Object so the class loads on devices without RuntimeShader.
    private Object shader;
    /**
     * Carries the RuntimeShader; draw switches its blend mode between PLUS in dark and SRC_OVER in
     * day on every frame.
     */
    private final Paint shaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Stroke paints and matrix used only by drawFallback when no RuntimeShader is available; their
     * shader, width, blur and alpha are reset on each call.
     */
    private final Paint fallbackHalo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fallbackRim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix fallbackMatrix = new Matrix();
    

    /**
     * One paint is reused for every spark and dust circle; its colour and alpha are set
     * immediately before each drawCircle.
     */
    private final Paint particlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF tmp = new RectF();
    /**
     * Starts in dark mode; this flag picks the shader's uDark, the blend mode, the particle
     * colours and whether day dust runs.
     */
    private boolean dark = true;
    /**
     * Both draw and borderColorAt measure time from this instant, so the CPU colour sample stays
     * in phase with the rendered border.
     */
    private final long t0 = SystemClock.uptimeMillis();

    /**
     * Both particle pools have this fixed capacity. Sparks recycle their oldest slot when full,
     * while dust spawns are dropped.
     */
    private static final int MAX_PARTICLES = 140;
    /**
     * Parallel arrays that form the spark pool: one slot index holds position and velocity in px
     * and px/s, lifetime and age in seconds, radius in px, twinkle phase and a tone from 0 to 2.
     */
    private final float[] px = new float[MAX_PARTICLES];
    private final float[] py = new float[MAX_PARTICLES];
    private final float[] vx = new float[MAX_PARTICLES];
    private final float[] vy = new float[MAX_PARTICLES];
    private final float[] life = new float[MAX_PARTICLES];
    private final float[] age = new float[MAX_PARTICLES];
    private final float[] size = new float[MAX_PARTICLES];
    private final float[] phase = new float[MAX_PARTICLES];
    private final int[] tone = new int[MAX_PARTICLES];
    private final boolean[] alive = new boolean[MAX_PARTICLES];
    private final Random random = new Random();
    /**
     * The bubble outline as a path, rebuilt only when the bubble rect differs from lastBubble, and
     * used to clip sparks and inward dust.
     */
    private final android.graphics.Path clip = new android.graphics.Path();
    private final RectF lastBubble = new RectF();
    /**
     * Uptime of the previous particle step; 0 means there was none, so the next step assumes a 16
     * ms frame instead of measuring a gap.
     */
    private long lastFrame;
    /**
     * Fractional spawn counters: each frame adds rate × dt, and every whole unit spawns one
     * particle, so low rates still emit over several frames.
     */
    private float rimEmit;
    private float pulseEmit;
    /**
     * A negative pulse means no pulse: both the shader branch and pulse-spark emission test for
     * pulse >= 0.
     */
    private float pulse = -1f, pulseAng;

    // Day-mode border colours as RGB triples: three tones, then the highlight.
    private final float[] light = {0.08f, 0.73f, 0.76f,
            0.10f, 0.74f, 0.52f,
            0.19f, 0.60f, 0.93f,
            0.72f, 0.98f, 0.90f};
    // Three day-mode sparkle colors, kept in sync with the border palette.
    private final int[] lightSpark = {0xFF14B3B6, 0xFF1FB487, 0xFF2D9FE3};
    private final int[] dayPal = new int[7]; // resolved day palette: 0..2 border tones, 3 highlight, 4 rim

    /**
     * Fills dayPal through DictationGlowConfig.resolve, then copies entries 0 to 2 into the RGB
     * tone triples and the sparkle colours, and entry 3 into the highlight triple. Entry 4 is
     * never copied; draw reads it from dayPal as uRim. This overwrites the same slots as
     * setLightAccent, so whichever was called last decides the day colours.
     */
    public void setDayPalette(int from, int to) {
        DictationGlowConfig.resolve(from, to, dayPal);
        for (int k = 0; k < 3; k++) {
            light[k * 3] = Color.red(dayPal[k]) / 255f;
            light[k * 3 + 1] = Color.green(dayPal[k]) / 255f;
            light[k * 3 + 2] = Color.blue(dayPal[k]) / 255f;
            lightSpark[k] = dayPal[k];
        }
        light[9] = Color.red(dayPal[3]) / 255f;
        light[10] = Color.green(dayPal[3]) / 255f;
        light[11] = Color.blue(dayPal[3]) / 255f;
    }

    /**
     * Returns the live array, not a copy, so a caller sees any later setDayPalette result.
     */
    public int[] getDayPalette() {
        return dayPal;
    }
    private float sweepEmit;

    /**
     * Spawn accumulator and parallel arrays for the day-only dust pool; dIn marks dust that moves
     * inward and is drawn clipped to the bubble.
     */
    private float dustEmit;
    private final float[] dX = new float[MAX_PARTICLES], dY = new float[MAX_PARTICLES];
    private final float[] dVX = new float[MAX_PARTICLES], dVY = new float[MAX_PARTICLES];
    private final float[] dAge = new float[MAX_PARTICLES], dLife = new float[MAX_PARTICLES];
    private final float[] dSize = new float[MAX_PARTICLES], dPh = new float[MAX_PARTICLES];
    private final int[] dTone = new int[MAX_PARTICLES];
    private final boolean[] dAlive = new boolean[MAX_PARTICLES], dIn = new boolean[MAX_PARTICLES];
    /**
     * Scales the shader's uRimB and the fallback rim alpha only in day mode; dark mode uses
     * nStroke instead.
     */
    public float dayRimK = 1f; // day-mode rim brightness multiplier

    /**
     * Derives three day tones from the accent's hue at fixed saturations and values. Example: an
     * accent of hue 30 gives hues 8, −15 and 38; the −15 wraps to 345 through (h + 360) % 360. An
     * accent with saturation under 0.25, or a hue between 190 and 228, ignores its own hue and
     * gets the fixed set 181, 163, 203. Sparkle colours use the same hues at saturation 0.95 and
     * value 0.70.
     */
    public void setLightAccent(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        float h = hsv[0];
        float[] hh;
        if (hsv[1] < 0.25f || (h >= 190f && h <= 228f)) {
            hh = new float[]{181f, 163f, 203f};
        } else {
            hh = new float[]{h - 22f, h - 45f, h + 8f};
        }
        float[] sat = {1.00f, 0.96f, 0.92f};
        float[] val = {0.80f, 0.72f, 0.94f};
        for (int k = 0; k < 3; k++) {
            int c = Color.HSVToColor(new float[]{(hh[k] + 360f) % 360f, sat[k], val[k]});
            light[k * 3] = Color.red(c) / 255f;
            light[k * 3 + 1] = Color.green(c) / 255f;
            light[k * 3 + 2] = Color.blue(c) / 255f;
            lightSpark[k] = Color.HSVToColor(new float[]{(hh[k] + 360f) % 360f, 0.95f, 0.70f});
        }
        // The highlight uses the second tone's hue, lightened to saturation 0.45 at full value,
        // and feeds uLHi.
        int hot = Color.HSVToColor(new float[]{(hh[1] + 360f) % 360f, 0.45f, 1.0f});
        light[9] = Color.red(hot) / 255f;
        light[10] = Color.green(hot) / 255f;
        light[11] = Color.blue(hot) / 255f;
    }

    /**
     * The fraction moves the pulse head; both shader and sparks place it at ang + frac × 3.77
     * radians. Passing a negative fraction stops the pulse.
     */
    public void setPulse(float frac, float ang) {
        pulse = frac;
        pulseAng = ang;
    }

    /**
     * The dark palette's reference hue. Accent offsets are measured from it, and nightHued
     * rebuilds hues relative to it.
     */
    private static final float STOCK_HUE = 205f;
    /**
     * Static, so one setNightAccent call retints every instance and every static tint helper at
     * once.
     */
    private static float hueDeg;

    // CPU-side approximation of the shader's border colour at point (x, y) on the bubble outline.
    public int borderColorAt(float x, float y, RectF b) {
        // Returns 0, a fully transparent colour, when there is no bubble or it has no area.
        if (b == null || b.width() <= 0f || b.height() <= 0f) return 0;
        // Reproduces draw's time value, including the one-hour wrap and the day-mode speed factor,
        // so the sampled colour matches the frame on screen.
        float t = ((SystemClock.uptimeMillis() - t0) % 3_600_000L) / 1000f * (dark ? 1f : DictationGlowConfig.get(8));
        float hs = b.width() / 2f;
        // Normalises by half width and half height before atan2, as the shader does, so angles
        // follow the bubble's ellipse rather than its raw pixels.
        float ang = (float) Math.atan2((y - b.centerY()) / Math.max(b.height() / 2f, 1f), (x - b.centerX()) / Math.max(hs, 1f));
        float uvx = (x - b.left) / Math.max(b.height(), 1f);
        float r0, g0, bl0, r1, g1, b1, r2, g2, b2;
        if (dark) {
            r0 = 0.12f; g0 = 0.40f; bl0 = 1.00f;
            r1 = 0.22f; g1 = 0.86f; b1 = 1.00f;
            r2 = 0.43f; g2 = 0.33f; b2 = 1.00f;
        } else {
            r0 = light[0]; g0 = light[1]; bl0 = light[2];
            r1 = light[3]; g1 = light[4]; b1 = light[5];
            r2 = light[6]; g2 = light[7]; b2 = light[8];
        }
        // The two mixes mirror the shader's col: blend tone 0 to tone 1 by f, then blend toward
        // tone 2 by h. Halo, rim, hot spots and pulse are left out, so this is only the base
        // colour.
        float tc = dark ? t : 0f;
        float f = 0.5f + 0.5f * (float) Math.sin(ang * 1.0f + tc * 0.9f);
        float h = 0.5f + 0.5f * (float) Math.sin(ang * 2.0f - tc * 0.6f + uvx * 1.3f);
        float rr = r0 + (r1 - r0) * f, gg = g0 + (g1 - g0) * f, bb = bl0 + (b1 - bl0) * f;
        r0 = rr + (r2 - rr) * h; g0 = gg + (g2 - gg) * h; bl0 = bb + (b2 - bb) * h;
        // Only the upper bound is clamped; every input is a mix of components already in 0..1.
        int c = Color.rgb(Math.round(Math.min(1f, r0) * 255f), Math.round(Math.min(1f, g0) * 255f), Math.round(Math.min(1f, bl0) * 255f));
        // Dark colours are hue-rotated on the CPU through nightTint, standing in for the shader's
        // hueShift.
        return dark ? nightTint(c) : c;
    }

    /**
     * Dark-mode multipliers passed to the shader as uNStroke, uNGlow and uNSat; the fallback also
     * uses nGlow and nStroke as alpha factors.
     */
    private float nStroke = 1f, nGlow = 1f, nSat = 1f;
    public void setNightTune(float stroke, float glow, float sat) { nStroke = stroke; nGlow = glow; nSat = sat; }

    /**
     * Stores the accent's hue offset from STOCK_HUE, wrapped into −180..180. Example: hue 265
     * gives 60; hue 210 gives 5, which falls under the 12-degree dead zone and becomes 0. An
     * accent of 0, or one with saturation or value under 0.25, resets the offset to 0. The alpha
     * byte is forced opaque before conversion.
     */
    public static void setNightAccent(int accent) {
        float h = 0f;
        if (accent != 0) {
            float[] hsv = new float[3];
            Color.colorToHSV(accent | 0xFF000000, hsv);
            if (hsv[1] >= 0.25f && hsv[2] >= 0.25f) {
                h = hsv[0] - STOCK_HUE;
                while (h > 180f) h -= 360f;
                while (h < -180f) h += 360f;
                if (Math.abs(h) < 12f) h = 0f;
            }
        }
        hueDeg = h;
    }

    /**
     * Sets the hue outright to STOCK_HUE + offset and drops the input's own hue, keeping its
     * saturation, value and alpha. Example: an offset of 60 makes any colour hue 265.
     */
    public static int nightHued(int color) {
        if (hueDeg == 0f) return color;
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[0] = (((hueDeg + STOCK_HUE) % 360f) + 360f) % 360f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    // Current night hue offset, usable as a cache key.
    public static float nightHueKey() { return hueDeg; }

    // Night-tinted Stardust palette; null when no tint applies.
    public static int[] themeTones(boolean dark) {
        // Returns null when the offset is 0, so callers can keep the untinted palette.
        if (hueDeg == 0f) return null;
        int[] t = dark ? Stardust.darkPalette() : Stardust.lightPalette();
        // Tints the array that Stardust returned, element by element, and hands back that same
        // array.
        for (int i = 0; i < t.length; i++) t[i] = nightTint(t[i]);
        return t;
    }

    // Shift a color's hue by the accent's offset from the stock hue. Zero-safe, alpha kept.
    public static int hueTo(int color, int accent) {
        if (accent == 0) return color;
        float[] hsv = new float[3];
        Color.colorToHSV(accent | 0xFF000000, hsv);
        // Uses the same thresholds as setNightAccent, but works from the given accent and never
        // reads or writes the static offset.
        if (hsv[1] < 0.25f || hsv[2] < 0.25f) return color;
        float h = hsv[0] - STOCK_HUE;
        while (h > 180f) h -= 360f;
        while (h < -180f) h += 360f;
        if (Math.abs(h) < 12f) return color;
        float[] o = new float[3];
        Color.colorToHSV(color, o);
        // Rotates by the offset and wraps into 0..360. Example: colour hue 100 with accent hue
        // 135, an offset of −70, gives hue 30.
        o[0] = (((o[0] + h) % 360f) + 360f) % 360f;
        return Color.HSVToColor(Color.alpha(color), o);
    }

    /**
     * Rotates the hue by the stored offset rather than replacing it. Example: with an offset of
     * 60, hue 220 becomes 280, and hue 340 becomes 400, which wraps to 40.
     */
    public static int nightTint(int color) {
        if (hueDeg == 0f) return color;
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[0] = (((hsv[0] + hueDeg) % 360f) + 360f) % 360f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * RuntimeShader exists only from API 33. If construction throws, the shader stays null and
     * every draw takes the fallback path.
     */
    public DictationGlow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                RuntimeShader s = new RuntimeShader(SHADER);
                shader = s;
                shaderPaint.setShader(s);
            } catch (Throwable ignored) {
                shader = null;
            }
        }
        fallbackHalo.setStyle(Paint.Style.STROKE);
        fallbackRim.setStyle(Paint.Style.STROKE);
    }

    /**
     * Only switches the mode flag; particles already alive keep moving and take the new mode's
     * colours on the next draw.
     */
    public void setDark(boolean dark) {
        if (this.dark == dark) return;
        this.dark = dark;
    }

    /**
     * Draws the border layer, from the shader or the fallback, and then the particles on top.
     * sweep and pulse are fractions of their animation, negative when inactive; level is expected
     * in 0..1.
     */
    public void draw(Canvas canvas, RectF bubble, float corner, float intensity, float sweep, float level) {
        // Clearing lastFrame makes the next visible frame step by 16 ms rather than by the whole
        // hidden gap. Particles are frozen while this early return is taken.
        if (intensity <= 0.001f || bubble.width() <= 0 || bubble.height() <= 0) {
            lastFrame = 0;
            return;
        }
        // Wrapping uptime once an hour keeps the float seconds small enough to animate smoothly.
        float sec = ((SystemClock.uptimeMillis() - t0) % 3_600_000L) / 1000f;
        float t = sec * (dark ? 1f : DictationGlowConfig.get(8));
        // level is clamped to 0..1 here. Example: day mode at level 0.5 gives 26 + 10 × 0.5 =
        // 31dp; dark mode tops out at 30dp.
        float halo = dp(26) + dp(dark ? 4f : 10f) * Math.max(0f, Math.min(1f, level));

        if (shader != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            RuntimeShader s = (RuntimeShader) shader;
            s.setFloatUniform("uSize", bubble.width(), bubble.height());
            s.setFloatUniform("uOrigin", bubble.left, bubble.top);
            // Capping the radius at half the height keeps sdRound a valid stadium when corner is
            // larger than the bubble allows.
            s.setFloatUniform("uRadius", Math.min(corner, bubble.height() / 2f));
            s.setFloatUniform("uTime", t);
            s.setFloatUniform("uIntensity", intensity);
            s.setFloatUniform("uSweep", sweep);
            s.setFloatUniform("uDark", dark ? 1f : 0f);
            // fade runs from 0 at a height of 52dp to 1 at 70dp, and uThin is 1 minus its
            // smoothstep. Example: a 61dp bubble gives fade 0.5, smoothstep 0.5, uThin 0.5. The
            // shader uses it only in dark mode, to damp the inner band and noise.
            float fade = Math.max(0f, Math.min(1f, (bubble.height() - dp(52)) / (dp(70) - dp(52))));
            // Passed as a fraction of a full turn because the shader's hueShift works in 0..1 hue
            // units.
            s.setFloatUniform("uHue", hueDeg / 360f);
            s.setFloatUniform("uNStroke", nStroke);
            s.setFloatUniform("uNGlow", nGlow);
            s.setFloatUniform("uNSat", nSat);
            s.setFloatUniform("uThin", 1f - fade * fade * (3f - 2f * fade));
            s.setFloatUniform("uHalo", halo);
            s.setFloatUniform("uDp", AndroidUtilities.density);
            s.setFloatUniform("uLevel", level);
            s.setFloatUniform("uPulse", pulse);
            s.setFloatUniform("uPulseAng", pulseAng);
            s.setFloatUniform("uL0", light[0], light[1], light[2]);
            s.setFloatUniform("uL1", light[3], light[4], light[5]);
            s.setFloatUniform("uL2", light[6], light[7], light[8]);
            s.setFloatUniform("uLHi", light[9], light[10], light[11]);
            s.setFloatUniform("uHaloW", DictationGlowConfig.get(3));
            s.setFloatUniform("uHaloS", DictationGlowConfig.get(4));
            s.setFloatUniform("uLift", DictationGlowConfig.get(5));
            s.setFloatUniform("uRimW", DictationGlowConfig.get(6));
            // Only the day multiplier changes here; in dark mode the shader mixes uRimB toward 1
            // anyway.
            s.setFloatUniform("uRimB", DictationGlowConfig.get(7) * (dark ? 1f : dayRimK));
            // dayPal[4] reaches the shader directly, since setDayPalette never copies it into
            // light.
            s.setFloatUniform("uRim", Color.red(dayPal[4]) / 255f, Color.green(dayPal[4]) / 255f, Color.blue(dayPal[4]) / 255f);
            // The shader output is premultiplied, so PLUS adds light over dark backgrounds and
            // SRC_OVER composites normally in day mode.
            shaderPaint.setBlendMode(dark ? BlendMode.PLUS : BlendMode.SRC_OVER);
            // The rect grows by the halo on every side so that fragments exist where the outer
            // glow falls off.
            canvas.drawRect(bubble.left - halo, bubble.top - halo, bubble.right + halo, bubble.bottom + halo, shaderPaint);
        } else {
            drawFallback(canvas, bubble, corner, intensity, sweep, level, t);
        }
        drawParticles(canvas, bubble, corner, intensity, sweep, level);
    }

    private void drawFallback(Canvas canvas, RectF b, float corner, float intensity, float sweep, float level, float t) {
        // Fallback colours are fixed; the dark ones follow the night accent through nightTint,
        // while the day ones ignore setLightAccent.
        int c0 = dark ? nightTint(0xFF1F6BFF) : 0xFF2EC4C6;
        int c1 = dark ? nightTint(0xFF38D8FF) : 0xFF3CC9A0;
        int c2 = dark ? nightTint(0xFF6E55FF) : 0xFF4FB3F0;
        // The gradient spans the bubble width with the first colour repeated at the end and mirror
        // tiling, so the band has no hard seam when it rotates.
        LinearGradient g = new LinearGradient(0, 0, b.width(), 0, new int[]{c0, c1, c2, c0}, null, Shader.TileMode.MIRROR);
        fallbackMatrix.reset();
        // Rotates 40 degrees per second of animation time around the bubble's centre in local
        // coordinates, then moves it to the bubble's origin.
        fallbackMatrix.postRotate(t * 40f, b.width() / 2f, b.height() / 2f);
        fallbackMatrix.postTranslate(b.left, b.top);
        g.setLocalMatrix(fallbackMatrix);

        fallbackHalo.setShader(g);
        fallbackHalo.setStrokeWidth(dp(10));
        fallbackHalo.setMaskFilter(new BlurMaskFilter(dp(12), BlurMaskFilter.Blur.NORMAL));
        // Example: in day mode at intensity 1 and level 1, alpha = 255 × 0.45 × 1.0 ≈ 114; at
        // level 0 the factor is 0.8, giving about 91.
        fallbackHalo.setAlpha((int) (255 * Math.min(1f, intensity * (dark ? 0.70f * nGlow : 0.45f) * (0.8f + 0.2f * level))));
        canvas.drawRoundRect(b, corner, corner, fallbackHalo);

        fallbackRim.setShader(g);
        fallbackRim.setStrokeWidth(dp(1.3f));
        fallbackRim.setAlpha((int) (255 * Math.min(1f, intensity * 0.9f * (dark ? nStroke : dayRimK))));
        tmp.set(b);
        // Insetting by 0.6dp puts most of the 1.3dp stroke, which is centred on the path, just
        // inside the bubble edge.
        tmp.inset(dp(0.6f), dp(0.6f));
        canvas.drawRoundRect(tmp, corner, corner, fallbackRim);
    }

    /**
     * Returns the first dead slot. When all are alive it returns the one with the highest age /
     * life ratio, the one nearest expiry, so spawning always succeeds by overwriting. life is
     * always positive here because every spawn passes at least 0.35 s.
     */
    private int freeSlot() {
        int oldest = 0;
        float ratio = -1f;
        for (int i = 0; i < MAX_PARTICLES; i++) {
            if (!alive[i]) return i;
            float r = age[i] / life[i];
            if (r > ratio) {
                ratio = r;
                oldest = i;
            }
        }
        return oldest;
    }

    /**
     * Velocity is in px/s, and the size argument is converted from dp. A random phase offsets each
     * twinkle, and the tone picks one of three colour slots.
     */
    private void spawnAt(float x, float y, float ax, float ay, float lifeSec, float sizeDp) {
        int i = freeSlot();
        px[i] = x;
        py[i] = y;
        vx[i] = ax;
        vy[i] = ay;
        life[i] = lifeSec;
        age[i] = 0f;
        size[i] = dp(sizeDp);
        phase[i] = random.nextFloat() * 6.28f;
        tone[i] = random.nextInt(3);
        alive[i] = true;
    }

    /**
     * Spawns n = 2 + floor(level × 2.5), plus one more half the time; level 1 gives 4 or 5 sparks.
     * They start across the word box, in its lower 85 percent, and move within ±1.1 rad of
     * straight up at 3 to 10 dp/s.
     */
    public void emitWord(float left, float top, float right, float bottom, float level) {
        int n = 2 + (int) (level * 2.5f) + (random.nextFloat() < 0.5f ? 1 : 0);
        for (int k = 0; k < n; k++) {
            float x = left + random.nextFloat() * Math.max(1f, right - left);
            float y = top + (0.15f + 0.85f * random.nextFloat()) * (bottom - top);
            float sp = dp(3f + random.nextFloat() * 7f);
            double a = -Math.PI / 2 + (random.nextFloat() - 0.5f) * 2.2f;
            spawnAt(x, y, (float) Math.cos(a) * sp, (float) Math.sin(a) * sp,
                    0.45f + random.nextFloat() * 0.55f, 0.55f + random.nextFloat() * 0.5f);
        }
    }

    private void spawnRim(RectF b, float level) {
        float w = b.width(), h = b.height();
        // Picks a point along the perimeter walked clockwise: top edge, right side, bottom edge
        // from right to left, then left side from bottom to top. Each point is pushed 1 to 5 dp
        // inward.
        float p = random.nextFloat() * 2f * (w + h);
        float off = dp(1f) + random.nextFloat() * dp(4f);
        float bx, by;
        if (p < w) {
            bx = b.left + p;
            by = b.top + off;
        } else if (p < w + h) {
            bx = b.right - off;
            by = b.top + (p - w);
        } else if (p < 2f * w + h) {
            bx = b.right - (p - w - h);
            by = b.bottom - off;
        } else {
            bx = b.left + off;
            by = b.bottom - (p - 2f * w - h);
        }
        // The clamp keeps sparks 10dp from the sides and 2dp from the top and bottom, out of the
        // rounded corners where the clip would hide them.
        bx = Math.max(b.left + dp(10), Math.min(b.right - dp(10), bx));
        by = Math.max(b.top + dp(2), Math.min(b.bottom - dp(2), by));
        float sp = dp(1.5f + random.nextFloat() * 3.5f);
        double a = random.nextFloat() * Math.PI * 2;
        // Each spark gets a random direction at 1.5 to 5 dp/s with a constant 1dp/s upward bias,
        // and lives 0.9 to 2 s.
        spawnAt(bx, by, (float) Math.cos(a) * sp, (float) Math.sin(a) * sp - dp(1f),
                0.9f + random.nextFloat() * 1.1f, 0.3f + random.nextFloat() * 0.38f);
    }

    private void spawnPulseSpark(RectF b) {
        // Uses the shader's pulse head angle and scatters up to 0.5 rad behind it.
        double a = pulseAng + pulse * 3.77f - random.nextFloat() * 0.5f;
        float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
        // Scales the unit direction out to the unit square, so the point lands on the rectangle's
        // edge in the same normalised space as the shader's angle. Example: a = π/4 gives s ≈
        // 1.414, which reaches the corner.
        float s = 1f / Math.max(Math.abs(ca), Math.abs(sa));
        float bx = b.centerX() + ca * s * b.width() / 2f;
        float by = b.centerY() + sa * s * b.height() / 2f;
        bx = Math.max(b.left + dp(6), Math.min(b.right - dp(6), bx));
        by = Math.max(b.top + dp(1), Math.min(b.bottom - dp(1), by));
        float sp = dp(4f + random.nextFloat() * 8f);
        // The velocity is the outward direction rotated by about 53 degrees (0.6 and 0.8), so
        // sparks leave at a slant instead of straight out.
        spawnAt(bx, by, (ca * 0.6f + sa * 0.8f) * sp, (sa * 0.6f - ca * 0.8f) * sp,
                0.4f + random.nextFloat() * 0.3f, 0.3f + random.nextFloat() * 0.35f);
    }

    private void spawnSweep(RectF b, float sweep) {
        float t = random.nextFloat();
        float yy = b.top + dp(4) + t * (b.height() - dp(8));
        float slant = (yy - b.centerY()) * 0.9f;
        // head matches the shader's sweep position, mix(−0.35, 1.35, sweep) = −0.35 + 1.7 × sweep.
        float head = -0.35f + sweep * 1.7f;
        // Subtracting the slant follows the shader's tilted band, where the centre sits at pos −
        // 0.9 × (y − cy) / width. The random offset of up to 70dp places sparks mostly behind the
        // head, in the trail.
        float bx = b.left + head * b.width() - slant - random.nextFloat() * dp(70) + dp(12);
        float sp = dp(2f + random.nextFloat() * 6f);
        // The horizontal factor runs from −0.3 to 0.7, so most sweep sparks drift in the direction
        // of travel.
        spawnAt(bx, yy, (random.nextFloat() - 0.3f) * sp,
                sp * (random.nextFloat() - 0.5f),
                0.35f + random.nextFloat() * 0.45f, 0.32f + random.nextFloat() * 0.45f);
    }

    private void drawParticles(Canvas canvas, RectF b, float corner, float intensity, float sweep, float level) {
        long now = SystemClock.uptimeMillis();
        // The step is capped at 50 ms so a long stall cannot teleport particles or release a flood
        // of spawns at once.
        float dt = lastFrame == 0 ? 0.016f : Math.min(0.05f, (now - lastFrame) / 1000f);
        lastFrame = now;

        if (intensity > 0.3f) {
            // Sweep sparks appear at 95 per second, only while the sweep is in its middle 90
            // percent.
            if (sweep >= 0f && sweep > 0.05f && sweep < 0.95f) {
                sweepEmit += dt * 95f;
                while (sweepEmit >= 1f) {
                    sweepEmit -= 1f;
                    spawnSweep(b, sweep);
                }
            }
            if (pulse >= 0f) {
                // The rate follows sin(pulse × π), peaking at 32 per second halfway through the
                // pulse and falling to zero at both ends.
                pulseEmit += dt * 32f * (float) Math.sin(pulse * Math.PI);
                while (pulseEmit >= 1f) {
                    pulseEmit -= 1f;
                    spawnPulseSpark(b);
                }
            }
            // The rim rate is 2 per second during a sweep, otherwise 3.6 + 3 × level. A random
            // factor from 0.6 to 1.4 applied each frame keeps the spacing uneven.
            rimEmit += dt * ((sweep >= 0f ? 2f : 3.6f + 3f * level)) * (0.6f + 0.8f * random.nextFloat());
            while (rimEmit >= 1f) {
                rimEmit -= 1f;
                spawnRim(b, level);
            }
        }

        // The clip path is cached and keyed only on the bubble rect.
        if (!lastBubble.equals(b)) {
            lastBubble.set(b);
            clip.rewind();
            clip.addRoundRect(b, corner, corner, android.graphics.Path.Direction.CW);
        }

        // Dust is drawn before the clipped sparks, and its outward part is unclipped, so it can
        // drift outside the bubble.
        if (!dark) drawDust(canvas, b, corner, intensity, level, dt);
        canvas.save();
        canvas.clipPath(clip);
        for (int i = 0; i < MAX_PARTICLES; i++) {
            if (!alive[i]) continue;
            // Particles age and move only here, so their motion is tied to draw calls and the dt
            // above.
            age[i] += dt;
            if (age[i] >= life[i]) {
                alive[i] = false;
                continue;
            }
            px[i] += vx[i] * dt;
            py[i] += vy[i] * dt;
            // Velocity is damped by a linear drag of about 0.8 per second: at dt = 0.016 it keeps
            // 98.7 percent each frame.
            vx[i] *= 1f - dt * 0.8f;
            vy[i] *= 1f - dt * 0.8f;
            float nl = age[i] / life[i];
            // Alpha rises over the first 12 percent of life, then falls as 1 − nl². Example: nl =
            // 0.5 gives 1 × 0.75 = 0.75; the twinkle then scales that by 0.6 to 1.
            float fadeIn = Math.min(1f, nl / 0.12f);
            float fade = fadeIn * (1f - nl * nl);
            float tw = 0.6f + 0.4f * (float) Math.sin(phase[i] + age[i] * 14f);
            float alpha = fade * tw * intensity;
            // Nearly invisible sparks skip both draws, but they have still aged and moved this
            // frame.
            if (alpha <= 0.02f) continue;
            int core;
            int glow;
            // Dark sparks use fixed tones passed through nightTint. Day sparks take their core
            // from lightSpark and share one fixed glow colour.
            if (dark) {
                int coreBase = tone[i] == 0 ? 0xFFFFFFFF : (tone[i] == 1 ? 0xFFBFE6FF : 0xFFD2C4FF);
                core = nightTint(coreBase);
                glow = nightTint(tone[i] == 2 ? 0xFF9A7BFF : 0xFF6FB6FF);
            } else {
                core = lightSpark[tone[i]];
                glow = 0xFF9FF0DA;
            }
            particlePaint.setColor(glow);
            particlePaint.setAlpha((int) (255 * alpha * (dark ? 0.22f : 0.18f)));
            // A faint circle 2.4 times the size gives the soft glow, then a brighter core circle
            // is painted over it.
            canvas.drawCircle(px[i], py[i], size[i] * 2.4f, particlePaint);
            particlePaint.setColor(core);
            particlePaint.setAlpha((int) (255 * Math.min(1f, alpha * (dark ? 1f : 0.85f))));
            canvas.drawCircle(px[i], py[i], size[i], particlePaint);
        }
        canvas.restore();
    }

    private void spawnDust(RectF b, float corner) {
        // Takes the first dead dust slot and gives up when none is free, unlike sparks, which
        // recycle.
        int i = -1;
        for (int k = 0; k < MAX_PARTICLES; k++)
            if (!dAlive[k]) {
                i = k;
                break;
            }
        if (i < 0) return;
        // Models the outline as a stadium with end radius r. Its length is two straight runs plus
        // the two half circles, 2πr. p picks a point uniformly along it, with (nx, ny) as the
        // outward normal.
        float r = Math.min(corner, b.height() / 2f);
        float straight = Math.max(0f, b.width() - 2f * r);
        float p = random.nextFloat() * (2f * straight + (float) (r * Math.PI * 2));
        float ox, oy, nx, ny;
        if (p < straight) {
            ox = b.left + r + p;
            oy = b.top;
            nx = 0f;
            ny = -1f;
        } else if (p < 2f * straight) {
            ox = b.right - r - (p - straight);
            oy = b.bottom;
            nx = 0f;
            ny = 1f;
        } else {
            // Position along the two end caps: the first half goes to the right cap, the rest to the left.
            double a = (p - 2f * straight) / r;
            double ang;
            float cx;
            // The right cap starts at angle −π/2, the top, and sweeps through 0 to π/2, the
            // bottom. The left cap continues from π/2 through π back up to 3π/2.
            if (a < Math.PI) {
                ang = a - Math.PI / 2;
                cx = b.right - r;
            } else {
                ang = a - Math.PI + Math.PI / 2;
                cx = b.left + r;
            }
            nx = (float) Math.cos(ang);
            ny = (float) Math.sin(ang);
            oy = b.centerY() + r * ny;
            ox = nx * r + cx;
        }
        // 30 percent of dust moves inward at 3 to 7 dp/s and the rest outward at 6 to 18 dp/s.
        // Both get ±3 dp/s of sideways drift along the tangent (−ny, nx).
        boolean inward = random.nextFloat() < 0.3f;
        float sp = dp(inward ? 3f + random.nextFloat() * 4f : 6f + random.nextFloat() * 12f);
        float perp = (random.nextFloat() - 0.5f) * dp(6f);
        dX[i] = ox;
        dY[i] = oy;
        dVX[i] = (inward ? -nx : nx) * sp + (-ny) * perp;
        dVY[i] = (inward ? -ny : ny) * sp + nx * perp;
        dAge[i] = 0f;
        dLife[i] = 1.1f + random.nextFloat() * 1.2f;
        // Uses the float dp conversion, since these radii are fractions of a dp.
        dSize[i] = AndroidUtilities.dpf2(0.55f + random.nextFloat() * 0.6f);
        dPh[i] = random.nextFloat() * 6.28f;
        dTone[i] = random.nextInt(3);
        dIn[i] = inward;
        dAlive[i] = true;
    }

    private void drawDust(Canvas canvas, RectF b, float corner, float intensity, float level, float dt) {
        if (intensity > 0.3f) {
            // Dust rate is 30 + 55 × level per second, so a full level gives 85 spawns per second.
            dustEmit += dt * (30f + 55f * level);
            while (dustEmit >= 1f) {
                dustEmit -= 1f;
                spawnDust(b, corner);
            }
        }
        // Pass 0 steps and draws outward dust without clipping. Pass 1 draws inward dust inside
        // the bubble clip, without stepping it.
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 1) {
                canvas.save();
                canvas.clipPath(clip);
            }
            for (int i = 0; i < MAX_PARTICLES; i++) {
                if (!dAlive[i] || dIn[i] != (pass == 1)) continue;
                if (pass == 0) {
                    dAge[i] += dt;
                    if (dAge[i] >= dLife[i]) {
                        dAlive[i] = false;
                        continue;
                    }
                    dX[i] += dVX[i] * dt;
                    dY[i] += dVY[i] * dt;
                    dVX[i] *= 1f - dt * 0.6f;
                    dVY[i] *= 1f - dt * 0.6f;
                }
                float nl = dAge[i] / dLife[i];
                // Fades in over the first 15 percent of life, then falls as (1 − nl)². Example: nl
                // = 0.5 gives 1 × 0.25.
                float fade = Math.min(1f, nl / 0.15f) * (1f - nl) * (1f - nl);
                float tw = 0.7f + 0.3f * (float) Math.sin(dPh[i] + dAge[i] * 9f);
                float alpha = fade * tw * intensity;
                if (alpha <= 0.02f) continue;
                // Inward dust keeps more of its tone, 30 percent white. Outward dust is washed to
                // 82 percent white so it reads as pale motes against the surroundings.
                int col = dIn[i]
                        ? ColorUtils.blendARGB(lightSpark[dTone[i]], 0xFFFFFFFF, 0.30f)
                        : ColorUtils.blendARGB(lightSpark[dTone[i]], 0xFFFFFFFF, 0.82f);
                particlePaint.setColor(col);
                particlePaint.setAlpha((int) (255 * Math.min(1f, alpha * (dIn[i] ? 0.8f : 1f))));
                canvas.drawCircle(dX[i], dY[i], dSize[i], particlePaint);
            }
            if (pass == 1) canvas.restore();
        }

        // Inward dust is stepped here after it has been drawn, so every dust particle advances
        // exactly once per frame.
        for (int i = 0; i < MAX_PARTICLES; i++) {
            if (!dAlive[i] || !dIn[i]) continue;
            dAge[i] += dt;
            if (dAge[i] >= dLife[i]) {
                dAlive[i] = false;
                continue;
            }
            dX[i] += dVX[i] * dt;
            dY[i] += dVY[i] * dt;
            dVX[i] *= 1f - dt * 0.6f;
            dVY[i] *= 1f - dt * 0.6f;
        }
    }

    /**
     * Kills every spark and dust particle. The spawn accumulators and lastFrame keep their values.
     */
    public void resetParticles() {
        for (int i = 0; i < MAX_PARTICLES; i++) dAlive[i] = false;
        for (int i = 0; i < MAX_PARTICLES; i++) alive[i] = false;
    }

    /**
     * A colour counts as dark when its perceived brightness is below the midpoint.
     */
    public static boolean isDark(int color) {
        return AndroidUtilities.computePerceivedBrightness(color) < 0.5f;
    }

    /**
     * Scales only the alpha channel, truncating. Example: alpha 128 with f = 0.5 gives 64, with
     * RGB unchanged.
     */
    static int alpha(int color, float f) {
        return Color.argb((int) (Color.alpha(color) * f), Color.red(color), Color.green(color), Color.blue(color));
    }
}
