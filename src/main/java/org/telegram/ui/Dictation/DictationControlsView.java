/*
 * Draws a floating dictation overlay and routes taps on it. The overlay has a cancel glyph (a
 * tinted animated bin, or a stroked cross as fallback), a round right button, and an optional
 * "stop island" circle that rises above the button. The right button shows level bars, dots, a
 * spinner or a send icon. Setters only record targets and call invalidate. Each frame, onDraw
 * places every element relative to the anchor views or to the provider's window geometry. It
 * advances AnimatedFloat progress values and a frame-paced clock, and stores hit rects that
 * onTouchEvent tests before calling the Delegate. A self-reposting tick, plus the invalidate at
 * the end of onDraw, keeps frames coming while the view is attached and visible.
 */
package org.telegram.ui.Dictation;

import static org.telegram.messenger.AndroidUtilities.dp;
import static org.telegram.messenger.AndroidUtilities.dpf2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.core.graphics.ColorUtils;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.Components.AnimatedFloat;
import org.telegram.ui.Components.ChatActivityEnterViewAnimatedIconView;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.RLottieDrawable;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;

public class DictationControlsView extends View {

    /**
     * Right-button modes held in rightMode; each one drives its own progress value in onDraw (bars
     * for stop, dots, send icon, spinner for busy).
     */
    public static final int RIGHT_STOP = 0;

    public static final int RIGHT_DOTS = 1;

    public static final int RIGHT_SEND = 2;

    public static final int RIGHT_BUSY = 3;

    /**
     * Length of the circle morph in paced milliseconds; onDraw divides elapsed paced time by it
     * and eases the result with a half-cosine.
     */
    private static final long CM_DURATION = 340;

    /**
     * Receives cancel, stop and right-button taps from onTouchEvent; it is called without a null
     * check, so it must be supplied.
     */
    private final Delegate delegate;

    /**
     * Stroke paint for the fallback cross; its color and alpha also tint and fade the bin
     * drawable.
     */
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Fill of the right button; ringPaint gets the same color in setColors and draws the halo
     * around it.
     */
    private final Paint bluePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Paint for the three level bars or dots; its alpha is rewritten for every bar.
     */
    private final Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Cancel hit target, rebuilt each frame around the drawn glyph and emptied when the glyph is
     * not drawn, so hit() cannot match a stale rect.
     */
    private final RectF cancelRect = new RectF();

    /**
     * Right-button hit target: a 48dp square around the button center as drawn, morph position
     * included.
     */
    private final RectF rightRect = new RectF();

    private final RectF tmp = new RectF();

    /**
     * Output buffer shared by both centerOf calls in onDraw, so each result must be read before
     * the next call overwrites it.
     */
    private final float[] center = new float[2];

    /**
     * Overall appearance progress; onDraw sets the view GONE once it reaches 0 with shown false,
     * and hit() ignores taps until it passes 0.6.
     */
    private final AnimatedFloat shownT = new AnimatedFloat(this, 0, 220, CubicBezierInterpolator.EASE_OUT);

    /**
     * While the cancel glyph is entering, onDraw forces this value from its own 170 ms easeBoth
     * curve on the paced clock instead of letting it animate.
     */
    private final AnimatedFloat cancelT = new AnimatedFloat(this, 0, 320, CubicBezierInterpolator.EASE_OUT_QUINT);

    private final AnimatedFloat stopT = new AnimatedFloat(this, 0, 200, CubicBezierInterpolator.EASE_BOTH);

    private final AnimatedFloat dotsT = new AnimatedFloat(this, 0, 300, CubicBezierInterpolator.EASE_OUT_QUINT);

    private final AnimatedFloat sendT = new AnimatedFloat(this, 0, 200, CubicBezierInterpolator.EASE_BOTH);

    /**
     * Rises toward 1 while a target is pressed; the pressed element shrinks in proportion to it.
     */
    private final AnimatedFloat pressT = new AnimatedFloat(this, 0, 160, CubicBezierInterpolator.EASE_OUT_QUINT);

    private View cancelAnchor;

    private View rightAnchor;

    private Drawable sendDrawable;

    /**
     * Created lazily by cancelBin(); binTint is the last color applied as its filter, so the
     * filter is rebuilt only when the icon color changes.
     */
    private RLottieDrawable cancelBinD;

    private int binTint;

    private boolean shown;

    private boolean cancelShown;

    private int rightMode = RIGHT_STOP;

    /**
     * level trails levelTarget by 20% of the gap each frame; from 0 toward 1 it reads 0.2, 0.36,
     * 0.488 over three frames.
     */
    private float level;

    private float levelTarget;

    /**
     * Halo strength; each frame removes a quarter of it, and the halo is drawn only while it stays
     * above 0.01.
     */
    private float ring;

    /**
     * Smoothed height fraction for each of the three bars, kept between 0.2 and 1 by the clamp on
     * its target.
     */
    private final float[] bar = new float[3];

    /**
     * Target index returned by hit() on ACTION_DOWN (0 cancel, 1 stop island, 2 right button), or
     * -1 when nothing is pressed.
     */
    private int pressed = -1;

    /**
     * Supplies window-space geometry. getSendRestInWindow fills five floats: button center x and
     * y, radius, and the send icon's left and top. getBubbleRectInWindow gives a rect that the
     * stop island is placed above. Returning false makes onDraw fall back to anchor-based
     * positions.
     */
    public interface BubbleProvider {
        boolean getSendRestInWindow(float[] out);

        boolean getBubbleRectInWindow(RectF out);
    }

    /**
     * Fills the dot the cancel glyph flies out of during a morph; its color comes from
     * setMorphFrom.
     */
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Path crossPath = new Path();

    /**
     * Island paints. islandShadow is filled with an almost transparent color so that only its
     * shadow layer shows.
     */
    private final Paint islandFill = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint islandRim = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint islandShadow = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint stopIcon = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint gradPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Cached gem gradient; it is set to null whenever its end colors gradA/gradB change, so
     * drawGem rebuilds it with the new colors.
     */
    private LinearGradient grad;
    private int gradA;
    private int gradB;

    private RadialGradient gemSheen;

    private LinearGradient gemRim;

    private final Paint gemSheenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint gemRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Matrix gemMatrix = new Matrix();

    /**
     * While the right button is in send mode, true fades the gem out through gradOutT.
     */
    private boolean handOffGradient;

    /**
     * Exit state started by beginExit and cleared by setShown(true) or showBusy.
     */
    private boolean exiting;

    private long exitStart;

    /**
     * Exit progress; it fades the cancel glyph, bars and send icon and fades in the mic icon over
     * the button.
     */
    private final AnimatedFloat exitT = new AnimatedFloat(this, 0, 220, CubicBezierInterpolator.EASE_OUT);

    /**
     * Drives the gem fade during hand-off. It is forced to 1 (gem hidden) when a busy-to-send
     * change completes.
     */
    private final AnimatedFloat gradOutT = new AnimatedFloat(this, 0, 420, CubicBezierInterpolator.EASE_BOTH);

    /**
     * Uptime at which the busy-to-send crossfade starts, possibly in the future because of a
     * delay; 0 means none is scheduled.
     */
    private long busyOutStart;

    /**
     * Crossfade length; endBusy keeps it at least 1 so the division in busyOut never divides by
     * zero.
     */
    private long busyOutDuration;

    /**
     * Fade-in of the busy spinner. showBusy forces it to 0 so the spinner grows in.
     */
    private final AnimatedFloat busyT = new AnimatedFloat(this, 0, 260, CubicBezierInterpolator.EASE_OUT);

    private final Paint spinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF spinRect = new RectF();

    /**
     * Chooses the dark palette, which uses gradient gem and glass-island drawing; it is set by
     * setPalette.
     */
    private boolean dark;

    /**
     * Day palette colors from setDayColors; dayA is the flat gem fill in day mode and dayRim the
     * tint mixed into sampled icon colors.
     */
    private int dayA = 0xFF0E9AA2;

    private int dayB = 0xFF1C7AD2;

    private int dayRim = 0xFF1C7AD2;

    private int dayIconBase = 0xFF8A8F94;

    /**
     * Day icon color with its caller-given alpha kept, while dayIconBase is the same color forced
     * opaque.
     */
    private int dayIconRaw = 0x991B2227;

    /**
     * Buffer for getSendRestInWindow: center x, y, radius, send-icon left, send-icon top, all in
     * window coordinates.
     */
    private final float[] rest = new float[5];

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Rotates and positions a glint's sweep shader to the arc being drawn.
     */
    private final Matrix glintMatrix = new Matrix();

    // Sweep shaders cached per (quantized) glint color
    private final SparseArray<SweepGradient> glintShaders = new SparseArray<>();

    /**
     * When morph is set, the cancel glyph flies in from (morphX, morphY). The point is given in
     * parent coordinates and shifted by this view's left/top.
     */
    private float morphX;
    private float morphY;
    private boolean morph;

    /**
     * Scratch buffer for getLocationInWindow, used wherever window coordinates are converted to
     * local ones.
     */
    private final int[] myLoc = new int[2];

    private static float easeOut3(float t) {
        t = Math.max(0, Math.min(1, t));
        float u = 1 - t;
        return 1 - u * u * u;
    }

    /**
     * Clamped cubic ease-in-out: 0.25 gives 4·0.015625 = 0.0625 and 0.75 gives 1 − 0.5³/2 =
     * 0.9375.
     */
    private static float easeBoth(float t) {
        t = Math.max(0, Math.min(1, t));
        return t < 0.5f ? 4 * t * t * t : 1 - (float) Math.pow(-2 * t + 2, 3) / 2;
    }

    /**
     * When circleMorph is set, the right button grows from a circle at (cmX, cmY) with radius cmR
     * and color cmColor toward its resting place.
     */
    private boolean circleMorph;
    private float cmX;
    private float cmY;
    private float cmR;
    private int cmColor;
    private final int[] micLoc = new int[2];

    /**
     * Starts the exit animation. morph is cleared so the cancel glyph shrinks where it stands, and
     * a white mic drawable is created lazily; onDraw uses it as a fallback when no native mic view
     * is found inside the right anchor.
     */
    public void beginExit() {
        exiting = true;
        morph = false;
        exitStart = SystemClock.uptimeMillis();
        if (micDrawable == null) {
            micDrawable = getResources().getDrawable(R.drawable.input_mic_pressed).mutate();
            micDrawable.setColorFilter(new PorterDuffColorFilter(0xFFffffff, PorterDuff.Mode.SRC_IN));
        }
        invalidate();
    }

    private Drawable micDrawable;

    /**
     * Sets up the round-capped 2dp cross stroke and a send icon tinted white; setSendIconColor can
     * replace the tint later.
     */
    public DictationControlsView(Context context, Delegate delegate) {
        super(context);
        this.delegate = delegate;
        iconPaint.setStyle(Paint.Style.STROKE);
        iconPaint.setStrokeCap(Paint.Cap.ROUND);
        iconPaint.setStrokeWidth(AndroidUtilities.dpf2(2f));
        whitePaint.setColor(0xFFFFFFFF);
        sendDrawable = context.getResources().getDrawable(R.drawable.send_plane_24).mutate();
        sendDrawable.setColorFilter(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN));
    }

    /**
     * Loads the 28dp bin animation lazily, showing frame 0. binTint is reset so onDraw applies a
     * tint on first use. Any failure returns null, and onDraw then draws the stroked cross;
     * because cancelBinD stays null, the load is tried again on the next call.
     */
    private RLottieDrawable cancelBin() {
        if (cancelBinD == null) {
            try {
                cancelBinD = new RLottieDrawable(
                        R.raw.chat_audio_record_delete_outline,
                        AndroidUtilities.dp(28),
                        AndroidUtilities.dp(28),
                        false,
                        null
                );
                cancelBinD.setAllowDecodeSingleFrame(true);
                cancelBinD.setMasterParent(this);
                cancelBinD.setCurrentFrame(0, false);
                binTint = 0;
            } catch (Throwable e) {
                return null;
            }
        }
        return cancelBinD;
    }

    /**
     * Day palette: a flat circle in dayA (a fixed blue when dayA is 0), and the cached gradient is
     * dropped. Dark palette: builds three shaders when grad is null or the palette changed, then
     * positions them through local matrices each frame. The unit gradient is scaled to 2.6·r,
     * rotated 35° and slid along its axis. A radial sheen sits above center and wobbles sideways.
     * A vertical rim stroke is drawn just inside the edge.
     */
    private void drawGem(Canvas canvas, float x, float y, float r, float a, long now) {
        if (!dark) {
            gradPaint.setShader(null);
            gradPaint.setColor(dayA == 0 ? 0xFF3A8EE6 : dayA);
            gradPaint.setAlpha((int) (255 * a));
            canvas.drawCircle(x, y, r, gradPaint);
            grad = null;
            return;
        }
        if (grad == null || gemDark != dark) {
            gemDark = dark;
            int gm = dark ? DictationGlow.nightTint(0xFF2FB8FF) : 0xFF1592B8;
            grad = new LinearGradient(-1f, 0f, 1f, 0f, new int[]{gradB, gm, gradA}, null, Shader.TileMode.MIRROR);
            gradPaint.setShader(grad);
            gemSheen = new RadialGradient(0f, 0f, 1f,
                    new int[]{0x2EFFFFFF, 0x1FFFFFFF, 0x0DFFFFFF, 0x00FFFFFF},
                    new float[]{0f, 0.35f, 0.7f, 1f},
                    Shader.TileMode.CLAMP);
            gemSheenPaint.setShader(gemSheen);
            gemRim = new LinearGradient(0f, -1f, 0f, 1f,
                    new int[]{0x40FFFFFF, 0x0AFFFFFF, 0x14FFFFFF},
                    new float[]{0f, 0.6f, 1f}, Shader.TileMode.CLAMP);
            gemRimPaint.setShader(gemRim);
            gemRimPaint.setStyle(Paint.Style.STROKE);
        }
        // Phase repeats every 5000 ms of uptime; at 7500 ms it is 0.5, a shift of 2 gradient units
        // that MIRROR tiling turns into a seamless sweep.
        float t = (now % 5000) / 5000f;
        gemMatrix.setTranslate(t * 4f, 0f);
        gemMatrix.postScale(2.6f * r, 2.6f * r);
        gemMatrix.postRotate(35f);
        gemMatrix.postTranslate(x, y);
        grad.setLocalMatrix(gemMatrix);
        gradPaint.setAlpha((int) (255 * a));
        canvas.drawCircle(x, y, r, gradPaint);
        // Sheen drifts by up to 6% of the radius, one full sine period per 5000 ms cycle.
        float ox = (float) Math.sin(t * Math.PI * 2) * r * 0.06f;
        gemMatrix.setScale(1.35f * r, 0.62f * r);
        gemMatrix.postTranslate(x + ox, y - r * 0.62f);
        gemSheen.setLocalMatrix(gemMatrix);
        gemSheenPaint.setAlpha((int) (255 * a));
        canvas.drawCircle(x, y, r, gemSheenPaint);
        gemMatrix.setScale(r, r);
        gemMatrix.postTranslate(x, y);
        gemRim.setLocalMatrix(gemMatrix);
        gemRimPaint.setStrokeWidth(Math.max(1f, AndroidUtilities.dpf2(0.8f)));
        gemRimPaint.setAlpha((int) (255 * a));
        canvas.drawCircle(x, y, r - AndroidUtilities.dpf2(0.4f), gemRimPaint);
    }

    /**
     * Returns the first laid-out animated icon child of the right anchor; during exit, onDraw
     * draws that real view inside the button.
     */
    private View findNativeMic() {
        if (!(rightAnchor instanceof ViewGroup)) {
            return null;
        }
        ViewGroup g = (ViewGroup) rightAnchor;
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (v instanceof ChatActivityEnterViewAnimatedIconView && v.getWidth() > 0) {
                return v;
            }
        }
        return null;
    }

    /**
     * A null argument disables the morph. Otherwise the window-space x, y, radius are made local
     * by subtracting this view's window location, so the view must already be placed. cmStart is
     * reset so the morph clock starts on the next drawn frame.
     */
    public void setCircleMorph(float[] fromPadWindowXYR, int color) {
        circleMorph = fromPadWindowXYR != null;
        if (circleMorph) {
            getLocationInWindow(myLoc);
            cmX = fromPadWindowXYR[0] - myLoc[0];
            cmY = fromPadWindowXYR[1] - myLoc[1];
            cmR = fromPadWindowXYR[2];
            cmColor = color;
            cmStart = 0;
            cmLogFrames = 0;
            if (micDrawable == null) {
                micDrawable = getResources().getDrawable(R.drawable.input_mic_pressed).mutate();
            }
            micDrawable.setColorFilter(new PorterDuffColorFilter(0xFFffffff, PorterDuff.Mode.SRC_IN));
        }
    }

    private long cmStart;

    private int cmLogFrames;

    /**
     * Draws a 140° arc centered on angleDeg. Its stroke is a sweep gradient that is transparent at
     * the arc start, peaks at 21/108·360° = 70° (the arc's middle once rotated by angleDeg − 70),
     * and is transparent again at 42/108·360° = 140°, the arc's end.
     */
    private void drawGlint(Canvas canvas, float cx, float cy, float r, float angleDeg, int argb, float a) {
        if (a <= 0.01f) {
            return;
        }
        // Low three bits of each channel are masked and the color made opaque, so near-identical
        // colors share one cached shader; the whole cache is cleared once it holds more than 256.
        int c = 0xFF000000 | (argb & 0x00F8F8F8);
        SweepGradient sg = glintShaders.get(c);
        if (sg == null) {
            int c0 = c & 0x00FFFFFF;
            sg = new SweepGradient(0f, 0f,
                    new int[]{c0, c, c0, c0},
                    new float[]{0f, 21f / 108f, 42f / 108f, 1f});
            if (glintShaders.size() > 256) {
                glintShaders.clear();
            }
            glintShaders.put(c, sg);
        }
        glintMatrix.setRotate(angleDeg - 70f);
        glintMatrix.postTranslate(cx, cy);
        sg.setLocalMatrix(glintMatrix);
        rimPaint.setShader(sg);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeCap(Paint.Cap.BUTT);
        rimPaint.setStrokeWidth(Math.max(1f, AndroidUtilities.dpf2(1.1f)));
        rimPaint.setColor(0xFFFFFFFF);
        rimPaint.setAlpha((int) (255 * Math.min(1f, a)));
        tmp.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawArc(tmp, angleDeg - 70f, 140f, false, rimPaint);
        rimPaint.setShader(null);
    }

    /**
     * Dark palette: the sampled color blended 40% toward white. Day palette: the sample mixed
     * half-and-half with dayRim, then dayIconBase moved toward it by DictationGlowConfig value 11.
     */
    private int lightBorderTone(int s) {
        if (dark) {
            return ColorUtils.blendARGB(s, 0xFFFFFFFF, 0.4f);
        }
        int gemTint = ColorUtils.blendARGB(s, dayRim, 0.5f);
        return ColorUtils.blendARGB(dayIconBase, gemTint, DictationGlowConfig.get(11));
    }

    /**
     * In the day palette the tint weight is config value 11 times reflectK clamped to 0..1. At or
     * below 0.004 the raw day icon color is returned with its own alpha.
     */
    private int crossTone(int s) {
        if (dark) {
            return lightBorderTone(s);
        }
        float k = DictationGlowConfig.get(11) * Math.max(0f, Math.min(1f, reflectK));
        if (k <= 0.004f) {
            return dayIconRaw;
        }
        int gemTint = 0xFF000000 | ColorUtils.blendARGB(s, dayRim, 0.5f);
        return ColorUtils.blendARGB(dayIconRaw, gemTint, k);
    }

    private boolean gemDark;

    public void setBorderColorSource(BorderColorSource source) {
        borderColorSource = source;
    }

    /**
     * Radius and shadow are zeroed because drawStopIsland cuts the glass to a circle and draws its
     * own shadow.
     */
    public void setStopGlass(BlurredBackgroundDrawable d) {
        stopGlass = d;
        if (d != null) {
            d.setRadius(0);
            d.setShadowAlpha(0f);
        }
    }

    /**
     * Jumps straight to a fully shown right button in busy mode and restarts the spinner clock.
     * cancelT, stopT and dotsT are forced to 0, busyT to 0 so the spinner fades in, and gradOutT
     * to 1; since hand-off is off, gradOutT then eases to 0 and the gem fades in.
     */
    public void showBusy() {
        spinStart = SystemClock.uptimeMillis();
        setVisibility(VISIBLE);
        shown = true;
        cancelShown = false;
        morph = false;
        circleMorph = false;
        exiting = false;
        exitT.force(0f);
        stopIsland = false;
        handOffGradient = false;
        shownT.force(1f);
        cancelT.force(0f);
        stopT.force(0f);
        dotsT.force(0f);
        sendT.force(1f);
        busyT.force(0f);
        busyOutStart = 0;
        gradOutT.force(1f);
        rightMode = RIGHT_BUSY;
        invalidate();
    }

    /**
     * Schedules the busy-to-send crossfade to start after delayMs and last durMs. It does nothing
     * unless the button is currently busy.
     */
    public void endBusy(long delayMs, long durMs) {
        if (rightMode != RIGHT_BUSY) {
            return;
        }
        busyOutStart = SystemClock.uptimeMillis() + delayMs;
        busyOutDuration = Math.max(1, durMs);
        invalidate();
    }

    // Progress of the busy -> send transition, or -1 when none is running
    private float busyOut(long now) {
        if (busyOutStart == 0) {
            return -1f;
        }
        // Before the start time the raw fraction is negative and clamps to 0, so the busy look
        // holds until the delay ends.
        float p = Math.max(0, Math.min(1, (float) (now - busyOutStart) / busyOutDuration));
        if (p >= 1f) {
            // On completion it switches to send with hand-off and forces gradOutT, busyT and sendT
            // to their end values, so nothing jumps once busyOut starts returning -1.
            busyOutStart = 0;
            rightMode = RIGHT_SEND;
            handOffGradient = true;
            gradOutT.force(1f);
            busyT.force(0f);
            sendT.force(1f);
            return 1f;
        }
        return CubicBezierInterpolator.EASE_BOTH.getInterpolation(p);
    }

    /**
     * Hides immediately with no fade, skipping the GONE transition in onDraw.
     */
    public void hideInstantly() {
        shown = false;
        cancelShown = false;
        shownT.force(0f);
        cancelT.force(0f);
        setVisibility(GONE);
    }

    public void setSendIconColor(int color) {
        sendDrawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    }

    public interface BorderColorSource {

        int colorAtWindow(float windowX, float windowY);
    }

    private BubbleProvider bubbleProvider;

    private BorderColorSource borderColorSource;

    private BlurredBackgroundDrawable stopGlass;

    private Paint stopMask;

    private boolean stopIsland;

    private final AnimatedFloat stopIslandT = new AnimatedFloat(this, 0, 320, new CubicBezierInterpolator(0.25f, 0.1f, 0.25f, 1f));

    private final RectF stopRect = new RectF();

    private float stopLastX, stopLastY;

    private final AnimatedFloat stopIslandOutT = new AnimatedFloat(this, 0, 150, CubicBezierInterpolator.EASE_OUT);

    private float stopOutFromV;

    private final RectF bubbleWin = new RectF();

    public void setBubbleProvider(BubbleProvider provider) {
        bubbleProvider = provider;
    }

    /**
     * Turning on resets both progress values to 0, so the island rises from the button. Turning
     * off freezes position progress in stopOutFromV and lets stopIslandOutT shrink and fade the
     * island where it is.
     */
    public void setStopIsland(boolean on) {
        if (stopIsland == on) {
            return;
        }
        stopIsland = on;
        if (on) {
            stopIslandT.force(0f);
            stopIslandOutT.force(0f);
        } else {
            stopOutFromV = stopIslandT.get();
            stopIslandT.force(stopOutFromV);
        }
        invalidate();
    }

    /**
     * Opaque base for tone blending, with the caller's alpha kept for the unblended icon color.
     */
    public void setDayIconBase(int argb) {
        dayIconBase = 0xFF000000 | argb;
        dayIconRaw = argb;
    }

    /**
     * Gradient ends are refreshed only while the day palette is active; the dark palette keeps its
     * own ends.
     */
    public void setDayColors(int t, int m, int icon) {
        dayA = t;
        dayB = m;
        dayRim = icon;
        if (!dark) {
            gradA = t;
            gradB = m;
            grad = null;
            invalidate();
        }
    }

    /**
     * Dark ends come from DictationGlow.nightTint, day ends from dayA/dayB. Clearing grad forces
     * drawGem to rebuild with the new ends.
     */
    public void setPalette(boolean dark, int iconTone) {
        this.dark = dark;
        gradA = dark ? DictationGlow.nightTint(0xFF2F7BFF) : dayA;
        gradB = dark ? DictationGlow.nightTint(0xFF8E5BFF) : dayB;
        grad = null;
        islandFill.setColor(dark ? 0x66303640 : 0xA6FFFFFF);
        islandRim.setStyle(Paint.Style.STROKE);
        islandRim.setStrokeWidth(AndroidUtilities.dpf2(0.66f));
        islandRim.setColor(dark ? 0x26FFFFFF : 0x1A000000);
        islandShadow.setColor(0x01000000);
        islandShadow.setShadowLayer(AndroidUtilities.dpf2(1f), 0, AndroidUtilities.dpf2(0.33333334f), dark ? 0x66000000 : 0x33000000);
        stopIcon.setColor(iconTone);
        invalidate();
    }

    /**
     * A null argument cancels the fly-in; the point is in parent coordinates.
     */
    public void setMorphFrom(float[] dotXY, int color) {
        morph = dotXY != null;
        if (morph) {
            morphX = dotXY[0] - getLeft();
            morphY = dotXY[1] - getTop();
            dotPaint.setColor(color);
        }
    }

    /**
     * Both views must sit under this view's parent, or centerOf cannot place them and the element
     * is skipped that frame.
     */
    public void setAnchors(View cancel, View right) {
        cancelAnchor = cancel;
        rightAnchor = right;
    }

    // Keeps redrawing every animation frame while attached and visible
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Cleared first so that once the view is detached or hidden, a later startTick can
            // post it again.
            tickPosted = false;
            if (isAttachedToWindow() && getVisibility() == VISIBLE) {
                invalidate();
                tickPosted = true;
                postOnAnimation(this);
            }
        }
    };

    private boolean tickPosted;

    public void setColors(int iconArgb, int blueArgb) {
        iconPaint.setColor(iconArgb);
        bluePaint.setColor(blueArgb);
        ringPaint.setColor(blueArgb);
        invalidate();
    }

    /**
     * tickPosted keeps only one frame callback queued at a time.
     */
    private void startTick() {
        if (!tickPosted && isAttachedToWindow()) {
            tickPosted = true;
            postOnAnimation(tick);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getVisibility() == VISIBLE) {
            startTick();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes the pending tick so a detached view does not keep posting frames.
        removeCallbacks(tick);
        tickPosted = false;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Restarts only when this view itself is visible, not just when an ancestor's visibility
        // changed.
        if (visibility == VISIBLE && getVisibility() == VISIBLE) {
            startTick();
        }
    }

    /**
     * Showing resets to stop mode with the cancel glyph entering from the next frame. shownT
     * starts at 1 during a circle morph, so the morph carries the entrance instead of the
     * scale-in. Hiding only clears the flags; onDraw fades shownT out and then sets GONE.
     */
    public void setShown(boolean value) {
        if (shown == value && cancelShown == value) {
            return;
        }
        shown = value;
        cancelShown = value;
        if (value) {
            setVisibility(VISIBLE);
            startTick();
            cancelT.force(0f);
            exiting = false;
            handOffGradient = false;
            exitT.force(0f);
            cancelStart = 0;
            shownT.force(circleMorph ? 1f : 0f);
            rightMode = RIGHT_STOP;
            stopT.force(1f);
            dotsT.force(0f);
            sendT.force(0f);
        }
        invalidate();
    }

    /**
     * Hiding the cancel glyph also ends its fly-in, so any later fade happens at the anchor.
     */
    public void setCancelShown(boolean value) {
        cancelShown = value;
        if (!value) {
            morph = false;
        }
        invalidate();
    }

    public int getRightMode() {
        return rightMode;
    }

    public void setHandOff(boolean on) {
        handOffGradient = on;
        invalidate();
    }

    public void setRightMode(int mode) {
        if (rightMode == mode) {
            return;
        }
        rightMode = mode;
        invalidate();
    }

    /**
     * Only stores the target; onDraw eases level toward it each frame.
     */
    public void setLevel(float v) {
        levelTarget = v;
    }

    /**
     * Public tuning: reflectK, clamped to 0..1, weights sampled tints on the cross, stop icon and
     * glints; reflectBoost goes to GlassLight and raises the glint blend from 0.8 to 1.0.
     */
    public float reflectK;

    public float reflectBoost;

    private long spinStart;

    /**
     * Paced time at which the cancel entrance began; 0 means it starts on the next frame.
     */
    private long cancelStart;

    /**
     * Smoothstep: 0.25 gives 0.0625·2.5 = 0.15625 and 0.5 gives 0.5.
     */
    private static float smooth01(float t) {
        return t * t * (3f - 2f * t);
    }

    // Center of v expressed in this view's coordinates; v must be inside our parent
    private boolean centerOf(View v, float[] out) {
        if (v == null || v.getWidth() == 0) {
            return false;
        }
        float x = v.getWidth() / 2f;
        float y = v.getHeight() / 2f;
        View cur = v;
        ViewParent parent = getParent();
        // Sums left plus translation up the chain until reaching our parent. Example: v is 40 wide
        // at left 10 inside a container that is our parent, so x = 20 + 10 = 30, and the result is
        // 30 − getLeft(). If the parent is never reached, false.
        while (cur != null) {
            if (cur == parent) {
                out[0] = x - getLeft();
                out[1] = y - getTop();
                return true;
            }
            x += cur.getLeft() + cur.getTranslationX();
            y += cur.getTop() + cur.getTranslationY();
            ViewParent p = cur.getParent();
            cur = p instanceof View ? (View) p : null;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Going GONE also stops the tick, because tick checks visibility.
        float sh = shownT.set(shown);
        if (sh <= 0 && !shown) {
            setVisibility(GONE);
            return;
        }
        level += (levelTarget - level) * 0.2f;
        long nowReal = SystemClock.uptimeMillis();
        float press = pressT.set(pressed >= 0);
        // Frame-paced clock: advances by at most 20 ms per frame
        long nowTick = SystemClock.uptimeMillis();
        if (lastPaceFrame == 0) {
            lastPaceFrame = nowTick;
        }
        // Each frame adds at most 20 ms, so after a 100 ms stall animations move on by only 20 ms
        // instead of jumping.
        paceMs += Math.min(20, nowTick - lastPaceFrame);
        lastPaceFrame = nowTick;
        long now = paceMs;
        // Storing now + 1 keeps the value nonzero, so the morph clock is set only once, on the
        // first drawn frame.
        if (cmStart == 0) {
            cmStart = now + 1;
        }
        long cancelStart = this.cancelStart == 0 ? (this.cancelStart = now + 1) : this.cancelStart;
        // Entrance over 170 paced ms; at 85 ms ct is 0.5 and easeBoth gives 0.5.
        if (cancelShown && !exiting) {
            float ct = (now - cancelStart) / 170f;
            cancelT.force(easeBoth(ct));
        }
        // During exit the glyph fades from its current value by (1 − exitT); otherwise cancelT
        // animates toward cancelShown.
        float ce = exiting ? cancelT.get() * (1f - exitT.set(true)) : cancelT.set(cancelShown);
        // During a fly-in the glyph ignores shownT, so it is visible while the rest is still
        // appearing.
        ce *= morph && cancelShown ? 1f : sh;
        if ((ce > 0 || (morph && cancelShown)) && centerOf(cancelAnchor, center)) {
            float cx = center[0];
            float cy = center[1];
            cancelRect.set(
                    cx - dp(22),
                    cy - dp(22),
                    cx + dp(22),
                    cy + dp(22)
            );
            float ex = exiting ? exitT.get() : 0f;
            float rot;
            float crossScale;
            // Exit turns the glyph up to 30° and shrinks it to 0.6. A fly-in moves it from the
            // dot, turns it from −90° to 0 and grows it from 0.35. Otherwise it scales 0.5 to 1
            // with overshoot.
            if (exiting) {
                cx = center[0];
                cy = center[1];
                rot = 30f * ex;
                crossScale = AndroidUtilities.lerp(1f, 0.6f, ex);
            } else if (morph && cancelShown) {
                float t = ce;
                cx = AndroidUtilities.lerp(morphX, cx, t);
                cy = AndroidUtilities.lerp(morphY, cy, t);
                // The dot fades over the first 55% of the flight; at t = 0.275 ct is 0.5, so the
                // dot has half alpha and radius 5dp·0.675.
                float ct = t / 0.55f;
                float dotA = 1f - Math.min(1f, ct);
                if (dotA > 0) {
                    dotPaint.setAlpha((int) (255 * dotA));
                    float dScale = AndroidUtilities.lerp(1f, 0.35f, Math.min(1f, ct));
                    canvas.drawCircle(cx, cy, AndroidUtilities.dpf2(5f) * dScale, dotPaint);
                }
                rot = -90f * (1f - t);
                crossScale = AndroidUtilities.lerp(0.35f, 1f, t);
            } else {
                rot = 0f;
                crossScale = AndroidUtilities.lerp(0.5f, 1f, CubicBezierInterpolator.EASE_OUT_BACK.getInterpolation(ce));
            }
            float sPress = press;
            // A press on the cancel target shrinks it by up to 12%.
            crossScale *= pressed == 0 ? (1f - 0.12f * sPress) : 1f;
            int oldColor = iconPaint.getColor();
            if (borderColorSource != null) {
                getLocationInWindow(myLoc);
                int c = borderColorSource.colorAtWindow(myLoc[0] + cx, myLoc[1] + cy);
                // A sampled color of 0 means nothing was sampled, so the configured icon color
                // stays.
                if (c != 0) {
                    iconPaint.setColor(crossTone(c));
                }
            }
            int oldA = iconPaint.getAlpha();
            // While entering, alpha is full once ce reaches 0.625, since 0.625·1.6 = 1.
            iconPaint.setAlpha((int) (oldA * (exiting ? (1f - ex) : Math.min(1f, ce * 1.6f))));
            float s = dpf2(6.2f) * crossScale;
            canvas.save();
            RLottieDrawable bin = cancelBin();
            if (bin != null) {
                // The bin turns by only a quarter of rot, so at most 7.5° on exit, while the cross
                // turns by the full amount.
                canvas.rotate(rot * 0.25f, cx, cy);
                canvas.scale(crossScale, crossScale, cx, cy);
                if (binTint != iconPaint.getColor()) {
                    binTint = iconPaint.getColor();
                    // The filter color is forced opaque; fading is done separately through
                    // setAlpha.
                    bin.setColorFilter(new PorterDuffColorFilter(0xFF000000 | binTint, PorterDuff.Mode.SRC_IN));
                }
                int bs = dp(14);
                bin.setBounds((int) cx - bs, (int) cy - bs, (int) cx + bs, (int) cy + bs);
                bin.setAlpha(iconPaint.getAlpha());
                bin.draw(canvas);
            } else {
                canvas.rotate(rot, cx, cy);
                crossPath.rewind();
                crossPath.moveTo(cx - s, cy - s);
                crossPath.lineTo(cx + s, cy + s);
                crossPath.moveTo(cx - s, cy + s);
                crossPath.lineTo(cx + s, cy - s);
                canvas.drawPath(crossPath, iconPaint);
            }
            canvas.restore();
            // setColor also restores the alpha changed above, because alpha is part of the color.
            iconPaint.setColor(oldColor);
        } else {
            cancelRect.setEmpty();
        }
        // Drawn before the button and positioned from lastBtnX/lastBtnY stored on the previous
        // frame, so it sits beneath the button.
        drawStopIsland(canvas, sh);
        if (centerOf(rightAnchor, center)) {
            float s = dpf2(3f);
            // Default center: a 19dp-radius circle inset 3dp from the anchor's bottom-right
            // corner.
            float ox = center[0] + rightAnchor.getWidth() / 2f - s - dpf2(19f);
            float oy = center[1] + rightAnchor.getHeight() / 2f - s - dpf2(19f);
            float r = dpf2(19f);
            float cx, cy;
            int rox = 0, roy = 0;
            // When the provider answers, center, radius and send-icon origin all come from it,
            // converted from window to local coordinates.
            boolean sameReceipt = bubbleProvider != null && bubbleProvider.getSendRestInWindow(rest);
            if (sameReceipt) {
                getLocationInWindow(myLoc);
                cx = rest[0] - myLoc[0];
                cy = rest[1] - myLoc[1];
                r = rest[2];
                rox = (int) rest[3] - myLoc[0];
                roy = (int) rest[4] - myLoc[1];
            } else {
                cx = ox;
                cy = oy;
            }
            float stopT = this.stopT.set(rightMode == RIGHT_STOP);
            float dotsT = this.dotsT.set(rightMode == RIGHT_DOTS);
            // Uses real uptime and may switch rightMode to send on its final frame.
            float bo = busyOut(nowReal);
            float sendT = bo >= 0 ? bo : this.sendT.set(rightMode == RIGHT_SEND);
            // Scale-in from 0.7 with overshoot; during a circle morph or exit the button keeps
            // full size.
            float k = AndroidUtilities.lerp(0.7f, 1f, CubicBezierInterpolator.EASE_OUT_BACK.getInterpolation(Math.min(1f, sh)));
            float hitK = circleMorph || exiting ? 1f : k;
            hitK *= (pressed == 2 ? (1f - 0.08f * press) : 1f);
            float rr = r * hitK;
            // Half-cosine morph progress: 170 paced ms into 340 gives cmp 0.5 and t 0.5.
            float cmp = Math.max(0f, Math.min(1f, (now - cmStart) / (float) CM_DURATION));
            float t = circleMorph ? (float) (0.5 - 0.5 * Math.cos(cmp * Math.PI)) : 1f;
            // Stores the resting center, not the morphing one, for the island to rise from.
            lastBtnX = cx;
            lastBtnY = cy;
            float pcx, pcy, prr;
            if (t < 1f) {
                pcx = AndroidUtilities.lerp(cmX, cx, t);
                pcy = AndroidUtilities.lerp(cmY, cy, t);
                prr = AndroidUtilities.lerp(cmR, rr, t);
            } else {
                pcx = cx;
                pcy = cy;
                prr = rr;
            }
            rightRect.set(
                    pcx - dp(24),
                    pcy - dp(24),
                    pcx + dp(24),
                    pcy + dp(24)
            );
            // Normally fades in 1.6× faster than shownT; during a morph or exit it stays at full
            // while shown.
            float ga = sh;
            if (!circleMorph && !exiting) {
                ga = Math.min(1f, sh * 1.6f);
            } else if (shown) {
                ga = 1f;
            }
            float e = exiting ? exitT.set(true) : 0f;
            ring += (0f - ring) * 0.25f;
            if (ring > 0.01f) {
                float ringR = prr + dpf2(0.8f) + dpf2(1.8f) * ring + dpf2(0.3f) * (float) Math.sin(nowReal / 240.0);
                ringPaint.setAlpha((int) (255 * ga * (0.22f + 0.3f * ring)));
                canvas.drawCircle(pcx, pcy, ringR, ringPaint);
            }
            // When fading during exit, the button is drawn into an alpha layer so overlapping
            // parts fade as one image.
            boolean useLayer = exiting && ga < 1f;
            int save = -1;
            float a = ga;
            if (useLayer) {
                a = 1f;
                save = canvas.saveLayerAlpha(
                        pcx - prr - dp(2),
                        pcy - prr - dp(2),
                        pcx + prr + dp(2),
                        pcy + prr + dp(2),
                        (int) (255 * ga)
                );
            }
            int oldA = bluePaint.getAlpha();
            int oldC = bluePaint.getColor();
            int drawC = oldC;
            if (t < 1f) {
                // The fill shifts from the source circle's color to the button color as the morph
                // proceeds.
                drawC = ColorUtils.blendARGB(cmColor, oldC, t);
                bluePaint.setColor(drawC);
            }
            bluePaint.setAlpha((int) (oldA * a));
            canvas.drawCircle(pcx, pcy, prr, bluePaint);
            bluePaint.setColor(oldC);
            bluePaint.setAlpha(oldA);
            boolean handOff = rightMode == RIGHT_SEND && handOffGradient;
            // Gem opacity factor: the inverse of the busy crossfade when one is running, otherwise
            // the inverse of exit progress, otherwise the inverse of the hand-off fade.
            float ho = bo >= 0 ? (1f - bo) : (exiting ? (1f - e) : (1f - gradOutT.set(handOff)));
            // Multiplying by t makes the gem grow in with the circle morph.
            float gemA = a * t * ho;
            if (gemA > 0.01f && gradA != 0) {
                drawGem(canvas, pcx, pcy, prr, gemA, nowReal);
            }
            // The source mic fades and shrinks to 0.6 over the first half of the morph.
            if (t < 1f && micDrawable != null) {
                float mt = t / 0.5f;
                float mA = 1f - Math.min(1f, mt);
                if (mA > 0) {
                    int w = micDrawable.getIntrinsicWidth();
                    int h = micDrawable.getIntrinsicHeight();
                    float ms = AndroidUtilities.lerp(1f, 0.6f, Math.min(1f, mt));
                    canvas.save();
                    canvas.scale(ms, ms, pcx, pcy);
                    micDrawable.setBounds((int) (pcx - w / 2f), (int) (pcy - h / 2f),
                            (int) (pcx - w / 2f) + w, (int) (pcy - h / 2f) + h);
                    micDrawable.setAlpha((int) (255 * mA));
                    micDrawable.draw(canvas);
                    canvas.restore();
                }
            }
            // Bars start appearing at t = 0.4 and are full at 1; at t = 0.7 wi is 0.5.
            float wi = t >= 1f ? 1f : Math.max(0f, (t - 0.4f) / 0.6f);
            // On exit, the real mic view is drawn into the button, scaled 0.6 to 1 and faded in by
            // exit progress; without one, the white mic drawable is used.
            View nativeMic = exiting ? findNativeMic() : null;
            if (exiting && nativeMic != null && e > 0) {
                nativeMic.getLocationInWindow(micLoc);
                getLocationInWindow(myLoc);
                float ms = AndroidUtilities.lerp(0.6f, 1f, e);
                int sl = canvas.saveLayerAlpha(pcx - prr, pcy - prr, pcx + prr, pcy + prr, (int) (255 * e * a));
                canvas.scale(ms, ms, pcx, pcy);
                // Translating puts the view's own origin so that its center lands on the button
                // center.
                canvas.translate(pcx - nativeMic.getWidth() / 2f, pcy - nativeMic.getHeight() / 2f);
                nativeMic.draw(canvas);
                canvas.restoreToCount(sl);
            } else if (exiting && micDrawable != null && e > 0) {
                int w = micDrawable.getIntrinsicWidth();
                int h = micDrawable.getIntrinsicHeight();
                float ms = AndroidUtilities.lerp(0.6f, 1f, e);
                canvas.save();
                canvas.scale(ms, ms, pcx, pcy);
                micDrawable.setBounds((int) (pcx - w / 2f), (int) (pcy - h / 2f),
                        (int) (pcx - w / 2f) + w, (int) (pcy - h / 2f) + h);
                micDrawable.setAlpha((int) (255 * e * a));
                micDrawable.draw(canvas);
                canvas.restore();
            }
            if (save >= 0) {
                canvas.restoreToCount(save);
            }
            float set = stopT + dotsT;
            if (stopT > 0 || dotsT > 0) {
                // dotsPart is the dots share of the combined stop and dots progress, so bars morph
                // smoothly into short dots.
                float dotsPart = dotsT / Math.max(0.001f, set);
                for (int i = 0; i < 3; i++) {
                    // Target height is 0.28 plus level-scaled wobble and a small idle wave. It is
                    // clamped to 0.2..1 and the bar moves 30% of the way each frame.
                    float target = 0.28f + level * (0.62f + 0.18f * (float) Math.sin(nowReal / (150 + i * 37.0) + i * 1.9)) + 0.05f * (float) Math.sin(nowReal / 260.0 + i);
                    bar[i] += (Math.max(0.2f, Math.min(1f, target)) - bar[i]) * 0.3f;
                    // In dots mode each dot pulses alpha between 0.55 and 1, phase-shifted per
                    // index.
                    float ba = 0.45f * (float) Math.max(0, Math.sin(nowReal / 200.0 - i * 0.9)) + 0.55f;
                    float w = dpf2(3.2f) * hitK;
                    float maxH = dpf2(6.5f) + dpf2(10f) * bar[i];
                    float h = AndroidUtilities.lerp(maxH, dpf2(4.2f), dotsPart) * hitK;
                    float gap = AndroidUtilities.lerp(dpf2(6f), dpf2(6.5f), dotsPart) * hitK;
                    float bx = pcx + (i - 1) * gap;
                    tmp.set(bx - w / 2, pcy - h / 2, bx + w / 2, pcy + h / 2);
                    whitePaint.setAlpha((int) (255 * ga * wi * (1f - e) * Math.max(stopT, dotsT) * AndroidUtilities.lerp(1f, ba, dotsPart)));
                    canvas.drawRoundRect(tmp, w / 2, w / 2, whitePaint);
                }
            }
            float busyA = bo >= 0 ? 1f - bo : busyT.set(rightMode == RIGHT_BUSY);
            if (busyA > 0.01f) {
                spinPaint.setStyle(Paint.Style.STROKE);
                spinPaint.setStrokeCap(Paint.Cap.ROUND);
                spinPaint.setStrokeWidth(dpf2(2f));
                spinPaint.setColor(0xFFFFFFFF);
                spinPaint.setAlpha((int) (255 * busyA * ga));
                float sr = dpf2(8.5f) * AndroidUtilities.lerp(0.7f, 1f, busyA);
                spinRect.set(pcx - sr, pcy - sr, pcx + sr, pcy + sr);
                // Each 1400 ms cycle grows the arc head, then pulls the tail after it
                long e2 = nowReal - spinStart;
                long cycle = e2 / 1400;
                float ph = (e2 % 1400) / 1400f * 2f;
                float e0 = smooth01(Math.min(1f, ph));
                float e1 = smooth01(Math.max(0f, ph - 1f));
                // Adds five whole turns per 6000 ms on top of the per-cycle shift.
                float rot = (e2 % 6000) / 6000f * 360f * 5f;
                // Each cycle shifts the arc by 220°. After 18 cycles that is 3960° = 11 full
                // turns, so the pattern wraps without a jump.
                float base = (cycle % 18) * 220f;
                float tail = base + 220f * e1;
                float head = base + 220f * e0 + 30f;
                canvas.drawArc(spinRect, (rot + tail) % 360f, head - tail, false, spinPaint);
            }
            if (sendT > 0) {
                int sw = sendDrawable.getIntrinsicWidth();
                int sh2 = sendDrawable.getIntrinsicHeight();
                // Without provider data the icon is centered on the button; with it, it is placed
                // at the reported origin to line up with the real send icon.
                if (!sameReceipt) {
                    rox = (int) (pcx - sw / 2f);
                    roy = (int) (pcy - sh2 / 2f);
                }
                sendDrawable.setBounds(rox, roy, rox + sw, roy + sh2);
                float es = exiting ? (1f - e) : 1f;
                // Grows from 0.6 to full size with sendT and shrinks back on exit.
                float ss = AndroidUtilities.lerp(0.6f, 1f, sendT * es) * hitK;
                canvas.save();
                if (ss != 1f) {
                    canvas.scale(ss, ss, rox + sw / 2f, roy + sh2 / 2f);
                }
                sendDrawable.setAlpha((int) (255 * sendT * es * ga));
                sendDrawable.draw(canvas);
                canvas.restore();
            }
        }
        // Requests another frame every time, so drawing continues until onDraw sets the view GONE.
        invalidate();
    }

    private void drawStopIsland(Canvas canvas, float sh) {
        // Position progress; after hiding, the frozen stopOutFromV is used, so the island does not
        // travel back.
        float v = stopIsland ? stopIslandT.set(true) : stopOutFromV;
        float o = stopIslandOutT.set(!stopIsland);
        // Skipped once fully faded out, when barely started, or before any button position has
        // been stored.
        if ((!stopIsland && o >= 1f) || v <= 0.005f || lastBtnX == 0) {
            stopRect.setEmpty();
            return;
        }
        float cxt = lastBtnX;
        // Target center sits 19 + 9 + 18 dp above the button center, or 9 + 18 dp above the
        // bubble's top when the provider supplies a bubble.
        float cyt = lastBtnY - dp(19) - dp(9) - dp(18);
        if (bubbleProvider != null && bubbleProvider.getBubbleRectInWindow(bubbleWin)) {
            getLocationInWindow(myLoc);
            cyt = bubbleWin.top - myLoc[1] - dp(9) - dp(18);
        }
        // During a circle morph the island rises from the morph source instead of the button.
        float ox = circleMorph ? cmX : lastBtnX;
        float oy = circleMorph ? cmY : lastBtnY;
        float x = AndroidUtilities.lerp(ox, cxt, v);
        float y = AndroidUtilities.lerp(oy, cyt, v);
        float cx, cy;
        // Stores the live position so that, when hidden, the island shrinks where it last was.
        if (stopIsland) {
            cx = stopLastX = x;
            cy = stopLastY = y;
        } else if (stopLastX != 0) {
            cx = stopLastX;
            cy = stopLastY;
        } else {
            cx = x;
            cy = y;
        }
        float s = stopIsland ? 1f : AndroidUtilities.lerp(1f, 0.6f, o);
        float baseR = circleMorph ? Math.min(cmR, dpf2(26f)) : dpf2(19f);
        // Radius moves from the base to 18dp, shrinks 8% when pressed, and shrinks to 0.6 on exit.
        float rr = AndroidUtilities.lerp(baseR, dpf2(18f), Math.min(1f, v)) * (pressed == 1 ? (1f - 0.08f * pressT.get()) : 1f) * s;
        // Opacity reaches full at v = 0.667 and fades with exit progress while hidden.
        float op = Math.min(1f, v * 1.5f) * (stopIsland ? 1f : (1f - o));
        stopRect.set(cx - dp(22), cy - dp(22), cx + dp(22), cy + dp(22));
        if (!dark) {
            // Day shadow fades with the square of the remaining exit, so it disappears before the
            // fill.
            islandShadow.setShadowLayer(dpf2(8f), 0, dpf2(2f), ColorUtils.setAlphaComponent(0xFF000000, (int) (41 * op * (stopIsland ? 1f : (1f - o) * (1f - o)))));
        } else {
            islandShadow.setShadowLayer(dpf2(1f), 0, dpf2(0.33333334f), ColorUtils.setAlphaComponent(0xFF000000, (int) ((dark ? 102 : 51) * op)));
        }
        islandShadow.setColor(0x01000000);
        stopClip.rewind();
        stopClip.addCircle(cx, cy, rr, Path.Direction.CW);
        canvas.save();
        // Clipping out the circle keeps the nearly transparent fill off the interior, so only the
        // shadow ring outside shows.
        canvas.clipOutPath(stopClip);
        canvas.drawCircle(cx, cy, rr, islandShadow);
        canvas.restore();
        if (stopGlass != null) {
            int gp = dp(6);
            // The day palette squares op on exit, so the glass fades faster than the fill.
            int save = canvas.saveLayerAlpha(cx - rr - gp - 2, cy - rr - gp - 2, cx + rr + gp + 2, cy + rr + gp + 2, (int) (255 * (stopIsland || dark ? op : op * op)));
            stopGlass.setBounds((int) (cx - rr) - gp, (int) (cy - rr) - gp, (int) (cx + rr) + gp, (int) (cy + rr) + gp);
            stopGlass.setAlpha(255);
            stopGlass.draw(canvas);
            if (stopMask == null) {
                stopMask = new Paint(Paint.ANTI_ALIAS_FLAG);
                stopMask.setColor(0xFF000000);
                stopMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            }
            // Erase the glass outside the circle
            stopClip.rewind();
            stopClip.addCircle(cx, cy, rr, Path.Direction.CW);
            // Inverse fill marks everything outside the circle, and DST_OUT with the clip rect
            // erases the glass there inside the layer.
            stopClip.setFillType(Path.FillType.INVERSE_WINDING);
            canvas.save();
            canvas.clipRect(cx - rr - gp - 2, cy - rr - gp - 2, cx + rr + gp + 2, cy + rr + gp + 2);
            canvas.drawPath(stopClip, stopMask);
            canvas.restore();
            // stopClip is reused on the next frame, so its fill type is put back.
            stopClip.setFillType(Path.FillType.WINDING);
            canvas.restoreToCount(save);
        }
        if (!dark) {
            // Day palette: a fixed translucent white fill and a thin dark rim. The paints'
            // original colors and width are restored afterwards.
            int ofc = islandFill.getColor();
            islandFill.setColor(0xC4FFFFFF);
            islandFill.setAlpha((int) (196 * op));
            canvas.drawCircle(cx, cy, rr, islandFill);
            islandFill.setColor(ofc);
            int oc = islandRim.getColor();
            float ow = islandRim.getStrokeWidth();
            islandRim.setColor(0x17000000);
            islandRim.setAlpha((int) (23 * op));
            islandRim.setStrokeWidth(Math.max(1f, AndroidUtilities.dpf2(0.5f)));
            canvas.drawCircle(cx, cy, rr, islandRim);
            islandRim.setStrokeWidth(ow);
            islandRim.setColor(oc);
        }
        if (dark) {
            int fa = islandFill.getAlpha();
            islandFill.setAlpha((int) (fa * op));
            canvas.drawCircle(cx, cy, rr, islandFill);
            islandFill.setAlpha(fa);
            GlassLight.drawReflection(canvas, cx - rr, cy - rr, cx + rr, cy + rr, rr, dark, reflectK * op, reflectBoost);
            float k1 = Math.min(1f, reflectK);
            k1 = Math.max(0f, k1);
            // -1 is white, used when no sample is taken; otherwise the top and bottom glints take
            // tones sampled at the circle's top and bottom edges.
            int gTop = -1, gBot = -1;
            if (k1 > 0.01f && borderColorSource != null) {
                getLocationInWindow(myLoc);
                int ct = borderColorSource.colorAtWindow(cx + myLoc[0], myLoc[1] + cy - rr);
                int cb = borderColorSource.colorAtWindow(cx + myLoc[0], myLoc[1] + cy + rr);
                float to = 0.8f + 0.2f * reflectBoost;
                if (ct != 0) gTop = ColorUtils.blendARGB(0xFFFFFFFF, lightBorderTone(ct), to * k1);
                if (cb != 0) gBot = ColorUtils.blendARGB(0xFFFFFFFF, lightBorderTone(cb), to * k1);
            }
            // The top glint is stronger than the bottom one, giving light from above.
            drawGlint(canvas, cx, cy, rr - dpf2(0.6f), -90f, gTop, op * (dark ? 0.85f : 0.95f));
            drawGlint(canvas, cx, cy, rr - dpf2(0.6f), 90f, gBot, op * (dark ? 0.35f : 0.45f));
        }
        float ir = (stopIsland ? v : o);
        // The icon appears after v = 0.15 and is full at 0.75 (v = 0.45 gives 0.5); on exit it is
        // gone by 40% of the out progress.
        float io = Math.max(0f, Math.min(1f, (v - 0.15f) / 0.6f)) * op * (!stopIsland ? Math.max(0f, 1f - ir / 0.4f) : 1f);
        if (io > 0) {
            if (borderColorSource != null) {
                getLocationInWindow(myLoc);
                int cc = borderColorSource.colorAtWindow(cx + myLoc[0], cy + myLoc[1]);
                if (cc != 0) stopIcon.setColor(crossTone(cc));
            }
            int ia = stopIcon.getAlpha();
            stopIcon.setAlpha((int) (ia * io));
            // While rising, the icon grows from half size; on exit it shrinks with the island.
            float ir2 = dpf2(5.5f) * (stopIsland ? AndroidUtilities.lerp(0.5f, 1f, io) : s);
            tmp.set(cx - ir2, cy - ir2, cx + ir2, cy + ir2);
            canvas.drawRoundRect(tmp, dpf2(2.4f), dpf2(2.4f), stopIcon);
            stopIcon.setAlpha(ia);
        }
    }

    private final Path stopClip = new Path();

    private float lastBtnX, lastBtnY;

    private long lastPaceFrame;

    private long paceMs;

    // 1 = stop island, 0 = cancel, 2 = right button, -1 = nothing
    private int hit(float x, float y) {
        // The island is tested first and even when the main controls are hidden, but only once it
        // is more than 70% in.
        if (stopIsland && !stopRect.isEmpty() && stopIslandT.get() > 0.7f && stopRect.contains(x, y)) {
            return 1;
        }
        // Cancel and right button take taps only after 60% of the appearance and while shown.
        if (shownT.get() < 0.6f || !shown) {
            return -1;
        }
        if (!cancelRect.isEmpty() && cancelShown && cancelRect.contains(x, y)) {
            return 0;
        }
        if (rightRect.contains(x, y)) {
            return 2;
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!shown) {
            return false;
        }
        int act = e.getActionMasked();
        if (act == MotionEvent.ACTION_DOWN) {
            pressed = hit(e.getX(), e.getY());
            invalidate();
            return pressed >= 0;
        } else if (act == MotionEvent.ACTION_UP) {
            int h = hit(e.getX(), e.getY());
            int p = pressed;
            pressed = -1;
            invalidate();
            if (p >= 0 && p == h) {
                try {
                    performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                } catch (Exception ignored) {
                }
                if (p == 0) {
                    delegate.onCancel();
                } else if (p == 1) {
                    delegate.onStop();
                } else {
                    delegate.onRightButton();
                }
            }
            return true;
        } else if (act == MotionEvent.ACTION_CANCEL) {
            pressed = -1;
            invalidate();
        }
        return pressed >= 0;
    }

    public interface Delegate {
        void onCancel();

        void onRightButton();

        void onStop();
    }
}
