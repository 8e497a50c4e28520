/*
 * Draws a full-screen dictation overlay: a blurred, tinted copy of the sibling views behind it,
 * the live transcript in a centred column, a language pill near the top and an island of edit,
 * revert and send pills above the input. The host drives it through show, setText, setLevel,
 * setListening and rebuildTo, then ends it with hide or flyTo. onDraw advances every animation
 * from SystemClock time and invalidates itself each frame until an exit posts its cleanup and
 * calls Delegate.onHidden. setText diffs each transcript against the shown one and attaches
 * per-word FadeSpan objects, which read static frame-time and tint fields that onDraw and
 * updateColors set. Taps are resolved against the same rectangles the draw pass computes, and the
 * matching Delegate callback is posted.
 */
package org.telegram.ui.VoiceLive;

import static org.telegram.messenger.AndroidUtilities.dp;
import static org.telegram.messenger.AndroidUtilities.dpf2;
import static org.telegram.messenger.AndroidUtilities.lerp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RecordingCanvas;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import androidx.core.graphics.ColorUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AnimatedEmojiDrawable;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Dictation.DictationOverlay;

/**
 * Starts GONE. show() makes it visible and resets all per-session state, and only the posted exit
 * cleanup sets it GONE again. The backdrop is built from this view's lower siblings, so it has to
 * sit in a ViewGroup to blur anything.
 */
public class VoiceLiveOverlay extends View {

    /**
     * Host callbacks and geometry queries. getInputTop and getPauseCenterY are read on every
     * frame, and the click callbacks run from a posted runnable only while the overlay is still
     * showing.
     */
    public interface Delegate {
        // top of the input area, in parent coordinates
        float getInputTop();

        /** Y of the pause control in parent coordinates, or -1 when unknown. */
        default float getPauseCenterY() { return -1; }
        void onEditClick();
        void onSendClick();
        void onHidden();

        /**
         * Default no-ops, so a host without language or settings screens need not implement them.
         */
        default void onLanguageClick() {}
        default void onSettingsClick() {}
        /** Opens the edit menu anchored at the edit pill's rect. */
        void onEditMenuClick(RectF pillGlobalRect);
        /** Revert a style rewrite back to the raw dictation. */
        default void onRevertClick() {}
    }

    /**
     * The backdrop is recorded at a quarter of the view size and drawn back enlarged; the literal
     * scale(4f) calls in the placeholder and glass-pill paths match this value.
     */
    private final static float SCALE = 0.25f; // blur-buffer downscale
    /**
     * Full-strength blur radius as seen on screen. drawBlurred multiplies it by SCALE because the
     * effect runs on the reduced buffer.
     */
    private final static float BLUR_DP = 30f;

    /**
     * Durations in ms. FLY_MS is the whole fly-out, REBUILD_SWEEP the left-to-right sweep of a
     * rewrite, FADE_MS one word's reveal, TINT_MS the accent-to-text tint settle, and STAGGER_MS
     * the delay between consecutive new words.
     */
    private final static long FLY_MS = 620;
    private final static long REBUILD_SWEEP = 520;
    private final static long FADE_MS = 360;
    private final static long TINT_MS = 1900;
    private final static long STAGGER_MS = 45;

    /**
     * Static so the static span classes can read them. frameNow is set at the top of each onDraw,
     * so every FadeSpan in a frame measures progress against the same instant; the tint values
     * come from updateColors.
     */
    private static long frameNow;
    private static int tintText, tintAccent;
    private static float tintGlow;
    /**
     * BACK_CURVE times the backdrop, QUINT the text and island entrance, OUT_CURVE the exits,
     * PILLS_IN the overshooting pop of the pills, and FLY_CURVE the fly-out path.
     */
    private static final CubicBezierInterpolator BACK_CURVE = new CubicBezierInterpolator(.4f, 0, .2f, 1);
    private static final CubicBezierInterpolator QUINT = CubicBezierInterpolator.EASE_OUT_QUINT;
    private static final CubicBezierInterpolator OUT_CURVE = new CubicBezierInterpolator(.4f, 0, 1f, 1f);
    private static final Interpolator PILLS_IN = new OvershootInterpolator(1.3f);
    private static final CubicBezierInterpolator FLY_CURVE = new CubicBezierInterpolator(.3f, 0, .1f, 1f);

    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint placeholderPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint scrimPaint = new Paint();
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Vertical alpha ramp over a unit height, dense at 0 and clear at 1. drawFade stretches it to
     * each edge rectangle through fadeMatrix and draws it with DST_OUT, so it erases text rather
     * than painting over it.
     */
    private final android.graphics.LinearGradient fadeShader = new android.graphics.LinearGradient(0, 0, 0, 1,
        new int[] {0xDC000000, 0xC0000000, 0x80000000, 0x38000000, 0x0C000000, 0x00000000},
        new float[] {0f, .18f, .42f, .66f, .86f, 1f}, android.graphics.Shader.TileMode.CLAMP);
    private final android.graphics.Matrix fadeMatrix = new android.graphics.Matrix();
    private final String LISTENING = LocaleController.getString(R.string.SpeechToTextListening);
    /**
     * setPlaceholder(null) falls back to LISTENING. The placeholder is drawn whenever there is no
     * non-blank transcript.
     */
    private String placeholder = LISTENING;
    private final String DETECTING = LocaleController.getString(R.string.SpeechToTextDetecting);
    /**
     * Refreshed by drawLanguagePill on every frame and read by hitLanguage. langMainRect is the
     * globe-and-label part, and gearRect is the settings part to its right.
     */
    private final RectF langRect = new RectF();
    private final RectF langMainRect = new RectF();
    private final RectF gearRect = new RectF();
    private final android.graphics.Matrix listenMatrix = new android.graphics.Matrix();

    private StaticLayout placeholderLayout;

    private final Theme.ResourcesProvider rp;
    private final Delegate delegate;

    /**
     * Only drawBlurred assigns it, and it creates a RenderNode there; every cast below sits on
     * that path or behind an API 31 check.
     */
    private Object backdrop; // RenderNode once prepared (API 31+)
    private int layoutWidth;
    /**
     * -1 forces drawBlurred to set a blur effect on its next pass.
     */
    private float lastBlur = -1;
    private int accent = 0xFF3A8FE5;
    private int textColor;
    private boolean dark;
    private int fillColor, shadowColor, shadowAlphaSet = -1, glowKey;

    private String shownText = "";
    private StaticLayout layout;
    private boolean busy;
    private long busyStart;

    /**
     * One reveal range over shownText. start includes any whitespace before the word, and end is
     * the word's end. startTime may lie in the future to stagger words. from is the reveal already
     * shown before that time: 0 for new words, 1 for words that were visible and only re-tint.
     */
    private static final class Fade {
        int start, end;
        long startTime;
        float from;
    }

    private final ArrayList<Fade> fades = new ArrayList<>();

    private long lastTextChange;
    private boolean snap = true; // first paint: jump straight into place, no spring
    private boolean snapText;
    private boolean holdForRestyle; // keep the text planted while a restyle is pending
    /**
     * topCur is the eased text top and topGoal its target, which only moves up until a reset.
     * pillsY is the eased island top, and lastLineTop is the text's bottom line from the previous
     * frame. A value of -1 means not computed yet.
     */
    private float topCur = -1, topGoal = -1, pillsY = -1, lastLineTop = -1;
    private boolean pillsDocked; // reached the pause line: stop rising for the rest of the show
    private boolean follow = true;
    /**
     * scroll is the upward text offset in px. viewport is the eased visible text height, and
     * viewportMax is its target, which only grows until a reset. followMax is the auto-scroll
     * offset that keeps the last line in view.
     */
    private float scroll, viewport, viewportMax, followMax;
    /**
     * Line step and single-line height measured from probe layouts. They are zeroed when the width
     * changes, so onDraw measures them again.
     */
    private float probeStep, probeLine1;

    private long lastFrame;

    private boolean listening = true;
    private float listeningT = 1f;
    /**
     * level eases toward levelTarget inside drawIndicator; setLevel only writes the target.
     */
    private float level, levelTarget;
    private long lastRecord;
    private float indX, indY;
    /**
     * Window y of this view, used to keep content below the status bar. -1 makes onDraw read it
     * again.
     */
    private int topInWindow = -1;

    private final RectF textRect = new RectF();
    private final RectF island = new RectF();
    private final RectF editRect = new RectF();
    private final RectF sendRect = new RectF();
    private final RectF editMainRect = new RectF();
    private final RectF menuRect = new RectF();
    private float islandScale = 1f; // follows vIsland; scales the pills
    private int pressed = -1;
    /**
     * Eased press feedback per hit index: 0 edit label, 1 send, 2 edit menu, 3 revert, 4 language,
     * 5 settings.
     */
    private final float[] pressT = new float[6];
    private final Drawable editIcon, sendIcon;
    private Drawable styleIcon;
    private String styleLabel;
    private String languageName, pendingText; // pendingText: text held back while the edit pill is hidden
    private boolean editHidden, langHidden;
    private float editMainWAnim = 0; // eased edit label width
    private float languageKnownT; // 0 while DETECTING, 1 once received
    private float langLabelW; // eased pill width, so growing labels expand in
    private Drawable globeIcon, gearIcon, revertIcon;
    private float revertK; // eases with styleIcon so the pill doesn't jump in
    private final RectF revertRect = new RectF();
    private float editMenuK;
    /**
     * When set, the island rests at the delegate's pause control instead of above the input.
     * rebuildTo sets it while a restyle hold is on, and show clears it.
     */
    private boolean review;
    /**
     * Index where the dimmed unstable tail begins, or -1 when the whole transcript is stable.
     */
    private int stableLen = -1;
    private float spinnerW;
    private final Paint spinnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Eased 0..1 presence of real text. It cross-fades the placeholder out and brings the pill
     * contents to full alpha.
     */
    private float hasTextT;
    private String[] detected;

    private final String editLabel, sendLabel;
    /**
     * flingV is in px per ms and is positive when the content scrolls toward its end, which
     * increases scroll.
     */
    private float downX, downY, lastY, flingV;
    private boolean scrolling, dragging;
    private final int touchSlop;
    private VelocityTracker velocity;

    /**
     * Together these pick the branch of onDraw's timeline: flying for the fly-out, showing for the
     * entrance, and neither for the hide fade.
     */
    private boolean showing;
    private long shownAt;
    private boolean flying;
    private long flyStart;
    private final RectF flyField = new RectF();
    private float flyScale = 1f;
    /**
     * Each particle is a float array laid out as noted in rebuildTo. drawDust removes each one
     * once its life has elapsed.
     */
    private final java.util.ArrayList<float[]> dust = new java.util.ArrayList<>();
    private final Paint dustPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint eraser = new Paint();

    /**
     * rebuildStart drives the sweep of oldLayout, and oldOriginY pins that old text where it was
     * on screen.
     */
    private long rebuildStart;
    /**
     * Time base for the dust start times, so they stay small enough for float precision.
     */
    private long dustEpoch;
    private StaticLayout oldLayout;
    private float oldOriginY;
    private boolean rebuildWave;
    private final Path chevronPath = new Path();
    private final Paint chevronStroke = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Time when text first appeared and the pills began popping in; 0 means they have not started.
     */
    private long pillsAt;
    private float pillsT;
    private float curPillScale = 1f;

    /**
     * Set in updateColors. It needs API 31 and a device that is not in the low performance class.
     */
    private boolean blurOk;
    private Paint pillVibrant, vibrantPaint, pillVibrantDay;
    private boolean vibrantDark;
    private Object listenNodeObj;
    private int listenGradAccent;
    private boolean listenGradDark;
    private android.graphics.LinearGradient listenGrad;

    /**
     * Scratch copy that drawLanguagePill uses to restore island after borrowing it.
     */
    private final RectF island0 = new RectF();
    private final Paint glassLight = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glassReflect = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final android.graphics.Path clipPill = new android.graphics.Path();
    private final Paint sideRim = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Visibility 0..1 of the backdrop, text and island, derived on every frame from the current
     * timeline. islandDy is the island's vertical slide offset.
     */
    private float vBack, vText, vIsland;
    private float islandDy;

    private boolean hideDone;
    private long hiddenAt;
    /**
     * Levels captured when an exit starts, so the exit fades from wherever the entrance had
     * reached.
     */
    private float hideBack0, hideText0, hideIsland0;

    /**
     * Text sizes and icons are fixed here. Colours are not, because updateColors runs on every
     * show(). The icons are mutated so tinting them leaves other users of the same resources
     * untouched.
     */
    public VoiceLiveOverlay(Context context, Theme.ResourcesProvider rp, Delegate delegate) {
        super(context);
        this.rp = rp;
        this.delegate = delegate;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        textPaint.setTextSize(dp(21));
        placeholderPaint.setTextSize(dp(21));
        labelPaint.setTextSize(dp(14));
        labelPaint.setTypeface(AndroidUtilities.bold());
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(dpf2(.66f));
        fadePaint.setShader(fadeShader);
        fadePaint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_OUT));
        editIcon = context.getResources().getDrawable(R.drawable.msg_edit).mutate();
        sendIcon = context.getResources().getDrawable(R.drawable.send_plane_24).mutate();
        editLabel = LocaleController.getString(R.string.Edit);
        sendLabel = LocaleController.getString(R.string.SpeechToTextSendAsText);
        setVisibility(GONE);
    }

    private String pillLabel() { return editLabel; }

    public void setStyleLabel(String label) { this.styleLabel = label; invalidate(); }

    /** Shows the active style's icon in the edit pill; animated emoji are attached to this view. */
    public void setStyleIcon(Drawable d) {
        // The previous animated emoji is detached before the swap so it no longer invalidates this
        // view. show() passes null here to drop it.
        if (styleIcon instanceof AnimatedEmojiDrawable) ((AnimatedEmojiDrawable) styleIcon).removeView(this);
        styleIcon = d;
        if (styleIcon instanceof AnimatedEmojiDrawable) ((AnimatedEmojiDrawable) styleIcon).addView(this);
        invalidate();
    }

    public void setPlaceholder(String text) {
        // An equal string returns early so the layout is not rebuilt.
        if (text == null) text = LISTENING;
        if (text.equals(placeholder)) return;
        placeholder = text;
        // Before the first size change there is no width; onSizeChanged builds the layout then.
        if (layoutWidth > 0) placeholderLayout = buildLayout(text, placeholderPaint);
        invalidate();
    }

    public void setDetected(String[] labels) { this.detected = labels; invalidate(); }

    public void setLanguage(CharSequence name) {
        languageName = name == null ? null : name.toString();
        // While the text is hidden, the pill jumps straight to its new state. Once visible,
        // drawLanguagePill eases the label alpha and width instead.
        if (vText < .01f) {
            languageKnownT = languageName != null ? 1f : 0f;
            langLabelW = 0;
        }
        invalidate();
    }

    /** Re-blurs the backdrop node more strongly; used to fill the placeholder text. */
    private RenderNode listenNode(RenderNode src) {
        // The node and its blur effect are created once, and each call re-records src so it
        // matches the latest backdrop. The radii are in quarter-scale buffer pixels and blur more
        // horizontally than vertically.
        RenderNode out = (RenderNode) listenNodeObj;
        if (out == null) {
            out = new RenderNode("VoiceLiveListen");
            listenNodeObj = out;
            out.setRenderEffect(RenderEffect.createBlurEffect(dp(90) * .25f, dp(24) * .25f, android.graphics.Shader.TileMode.CLAMP));
        }
        out.setPosition(0, 0, src.getWidth(), src.getHeight());
        RecordingCanvas c = out.beginRecording(src.getWidth(), src.getHeight());
        try { c.drawRenderNode(src); } finally { out.endRecording(); }
        return out;
    }

    /** Keeps the text planted while a restyle is pending. */
    public void setReview(boolean review) { this.holdForRestyle = review; invalidate(); }

    /**
     * Alpha is forced to opaque. The backdrop glow reads accent on every frame, but tintAccent is
     * derived from it only in updateColors, which show() calls.
     */
    public void setAccent(int argb) { this.accent = 0xFF000000 | argb; }

    public void show() {
        // The theme is read again on each show. Everything after this returns the overlay to an
        // empty, listening session.
        updateColors();
        shownText = "";
        stableLen = -1;
        layout = null;
        fades.clear();
        follow = true; flingV = 0; scroll = 0; viewportMax = 0; followMax = 0;
        topCur = -1; topGoal = -1; pillsY = -1; pillsDocked = false; styleLabel = null; setStyleIcon(null); review = false; holdForRestyle = false;
        pendingText = null;
        editHidden = false;
        busy = false; oldLayout = null; dust.clear(); textPaint.setShader(null); pillsAt = 0; pillsT = 0;
        snap = true; levelTarget = 0; level = 0; listening = true; listeningT = 1f; hasTextT = 0; pressed = -1; Arrays.fill(pressT, 0); languageName = null; languageKnownT = 0; langLabelW = 0; langHidden = false; langRect.setEmpty(); setPlaceholder(null);
        showing = true;
        flying = false;
        // shownAt is the zero point of the entrance timeline. lastFrame 0 makes the first frame
        // use a 16 ms step, and lastRecord 0 forces a fresh backdrop recording.
        shownAt = SystemClock.uptimeMillis();
        lastFrame = 0;
        lastRecord = 0;
        setVisibility(VISIBLE);
        invalidate();
    }

    public void restartText() {
        // Keeps the session's language, style and review state and clears only the transcript and
        // layout targets. A transcript buffered behind the open edit menu is dropped, so the old
        // text cannot come back when the menu closes.
        if (editHidden) pendingText = null;
        shownText = "";
        stableLen = -1;
        layout = null;
        fades.clear();
        follow = true; flingV = 0; scroll = 0; viewportMax = 0; followMax = 0;
        topCur = -1; topGoal = -1; pillsY = -1; pillsDocked = false; pillsAt = 0; pillsT = 0;
        // The next text jumps into place instead of easing from the old position.
        snap = true;
        listening = true;
        invalidate();
    }

    /**
     * Flies the transcribed text toward dst, scaled to the given text size. Returns the
     * delay after which the caller may take over, or 0 when the overlay just hides.
     */
    public long flyTo(RectF dst, float scaleToComposer) {
        // With nothing visible to fly, this falls back to the plain hide and reports no delay.
        if (!showing || layout == null || shownText.trim().isEmpty()) {
            hide();
            return 0;
        }
        showing = false;
        flying = true;
        hideDone = false;
        flyStart = SystemClock.uptimeMillis();
        flyField.set(dst);
        // This is the ratio of the target text size to the overlay's own size. For example, a
        // composer size of 16 px against a 21 px text paint gives about .76.
        flyScale = scaleToComposer / textPaint.getTextSize();
        hideBack0 = vBack;
        // hideText0 is not captured because the text stays at full visibility during the flight
        // and drawFlight fades it itself.
        hideIsland0 = vIsland;
        pressed = -1;
        follow = false; flingV = 0;
        try { performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP); } catch (Throwable ignore) {}
        invalidate();
        // The result is 458 ms (620 × .74), the point where drawFlight starts fading the text out.
        return (long) (FLY_MS * .74f);
    }

    public void hide() {
        // A running fly-out owns the exit. When already hidden and not visible, onHidden is
        // reported at once; when an exit is still running, its own cleanup reports it.
        if (flying) return;
        if (!showing) {
            if (getVisibility() != VISIBLE) delegate.onHidden();
            return;
        }
        showing = false;
        hideDone = false;
        hiddenAt = SystemClock.uptimeMillis();
        hideBack0 = vBack;
        hideText0 = vText;
        hideIsland0 = vIsland;
        pressed = -1;
        invalidate();
    }

    /**
     * Only stores the clamped target. The per-frame invalidate in onDraw picks it up, and
     * drawIndicator eases toward it.
     */
    public void setLevel(float value) { this.levelTarget = Math.max(0, Math.min(1, value)); }

    public void setListening(boolean listening) {
        this.listening = listening;
        invalidate();
    }

    /** Update the transcript; changed words fade in. */
    public void setText(String text) { setText(text, -1); }

    /** Characters from stableLen on are still unstable and drawn dimmed. */
    public void setText(String text, int stableLen) {
        if (text == null) text = "";
        // A stable length at or past the end means everything is stable. That is stored as -1, so
        // no dimmed span is attached.
        if (stableLen < 0 || stableLen >= text.length()) stableLen = -1;
        if (stableLen != this.stableLen) {
            this.stableLen = stableLen;
            // A change of stable length alone still needs the spans rebuilt, even when the text is
            // unchanged.
            if (text.equals(shownText) && !editHidden) { rebuildText(); invalidate(); }
        }
        // While the edit menu covers the pill, only the latest text is kept.
        // setEditPillHidden(false) applies it later.
        if (editHidden) { pendingText = text; return; }
        if (text.equals(shownText)) return;
        long now = SystemClock.uptimeMillis();
        String old = shownText;
        // common is the length of the shared prefix. For "hello world" to "hello there" it is 6,
        // so only the range from index 6 gets new fades.
        int cp = Math.min(old.length(), text.length()), common = 0;
        while (common < cp && old.charAt(common) == text.charAt(common)) common++;

        // Keep recent fades that start inside the common prefix, trimmed to it.
        ArrayList<Fade> prev = new ArrayList<>(fades);
        // Fades starting at or after the prefix are replaced below. Fades older than 1950 ms are
        // dropped because their TINT_MS tint has settled. A fade that straddles the prefix end is
        // cut back to it.
        for (int i = fades.size() - 1; i >= 0; i--) {
            Fade f = fades.get(i);
            if (f.start >= common || now - f.startTime > 1950) fades.remove(i);
            else if (f.end > common) f.end = common;
        }
        // Splits the changed tail into runs of leading whitespace plus one word. wave counts the
        // runs to stagger them.
        int wave = 0, from = common;
        boolean changed = false;
        while (from < text.length()) {
            int s = from, e;
            while (s < text.length() && Character.isWhitespace(text.charAt(s))) s++;
            e = s;
            while (e < text.length() && !Character.isWhitespace(text.charAt(e))) e++;
            Fade f = new Fade();
            f.start = from; f.end = e;
            // New words step by 45 ms, capped at the sixth word: wave 0 starts now, and wave 5 and
            // beyond at now + 225. In rebuild mode words start 200 ms later and step 28 ms without
            // a cap.
            f.startTime = rebuildWave ? now + 200 + wave * 28L : now + Math.min(wave, 5) * STAGGER_MS;
            f.from = 0;
            if (!rebuildWave && from < old.length()) {
                // Already visible: unchanged words keep their previous tint timing, and
                // from the first changed word on the tint restarts.
                f.from = 1f;
                // Continuing the example, "world" and "there" differ after normalising. That word
                // and every later one restart their tint now, with reveal already at 1 so they
                // never blink out.
                if (!changed && !sameWord(old, text, from, e)) changed = true;
                // Words before the first real change keep the timing of the fade that covered
                // them, so re-sent unchanged words do not flash again.
                f.startTime = changed ? now : prevFadeStart(prev, from, now);
            }
            fades.add(f);
            from = e;
            wave++;
        }
        shownText = text;
        // onDraw holds the previous follow offset for 900 ms after this change.
        lastTextChange = now;
        rebuildText();
        invalidate();
    }

    /** Whether the word starting at start is unchanged, ignoring case and punctuation. */
    private static boolean sameWord(String a, String b, int start, int end) {
        // The old word's end is found by scanning from start to its own next whitespace, since its
        // length can differ from the new word's. "Hello," and "hello" both normalise to "hello"
        // and count as unchanged.
        int ea = start; while (ea < a.length() && Character.isWhitespace(a.charAt(ea))) ea++;
        while (ea < a.length() && !Character.isWhitespace(a.charAt(ea))) ea++;
        String wa = norm(a.substring(start, ea));
        String wb = norm(b.substring(start, end));
        return wa.equals(wb);
    }

    /**
     * Keeps only letters and digits, lower-cased, so case and punctuation edits from the
     * recogniser do not count as changes.
     */
    private static String norm(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isLetterOrDigit(c)) sb.append(Character.toLowerCase(c));
        }
        return sb.toString();
    }

    /** Start time of the previous fade covering char start, or an already settled time if none. */
    private long prevFadeStart(ArrayList<Fade> prev, int start, long now) {
        // The max with start + 1 lets a fade trimmed to zero length still claim its first
        // character. Without a match, the returned time is 2000 ms ago, past TINT_MS, so FadeSpan
        // draws the word fully settled.
        for (Fade f : prev) if (f.start <= start && start < Math.max(f.end, f.start + 1)) return f.startTime;
        return now - TINT_MS - 100;
    }

    private void rebuildText() {
        // No layout can be built without a width; onSizeChanged calls this again once there is
        // one. Empty text clears the layout so onDraw shows the placeholder.
        if (layoutWidth <= 0) return;
        if (shownText.isEmpty()) { layout = null; return; }
        SpannableString ss = new SpannableString(shownText);
        for (Fade f : fades) {
            // Fades reaching past the current text are skipped, because setSpan throws for an end
            // beyond the length.
            if (f.end > f.start && f.end <= ss.length()) ss.setSpan(new FadeSpan(f), f.start, f.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE | (1 << Spanned.SPAN_PRIORITY_SHIFT));
        }
        // The unstable tail is drawn dimmed.
        if (stableLen >= 0 && stableLen < ss.length()) ss.setSpan(new InProgressSpan(), stableLen, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        layout = buildLayout(ss, textPaint);
    }

    /** Unstable text: plain text colour at half opacity, no glow. */
    private static final class InProgressSpan extends CharacterStyle implements UpdateAppearance {
        /**
         * Halves the paint's current alpha rather than setting a fixed one, so the vText layer and
         * the fly-out fade still apply.
         */
        @Override public void updateDrawState(TextPaint tp) {
            int a = tp.getAlpha();
            tp.setColor(tintText);
            tp.setAlpha(a / 2);
            tp.clearShadowLayer();
        }
    }

    /** Per-word fade-in with an accent tint that settles into the text colour. */
    private static final class FadeSpan extends CharacterStyle implements UpdateAppearance {
        private final Fade f;

        /**
         * The span keeps the Fade object itself, so rebuildTo can rewrite startTime after the
         * layout is built and the next draw uses the new time without rebuilding spans.
         */
        FadeSpan(Fade f) { this.f = f; }

        @Override public void updateDrawState(TextPaint tp) {
            // f is elapsed time over FADE_MS. Before the start the reveal holds at from; after
            // that it eases with a cubic ease-out to 1 over 360 ms.
            float f = (frameNow - this.f.startTime) / (float) FADE_MS;
            float reveal = f <= 0 ? this.f.from : f >= 1 ? 1 : this.f.from + (1 - this.f.from) * (1 - (float) Math.pow(1 - f, 3));
            // The tint waits out the first 20% of TINT_MS (380 ms), then moves from accent to text
            // colour over the remaining 1520 ms with a smoothstep. At 1140 ms the linear value is
            // .5, and smoothstep keeps it at .5.
            float t = clamp01(((frameNow - this.f.startTime) / (float) TINT_MS - .2f) / .8f);
            t = t * t * (3 - 2 * t);
            int a = tp.getAlpha();
            tp.setColor(ColorUtils.blendARGB(tintAccent, tintText, t));
            tp.setAlpha((int) (a * reveal));
            // The glow fades with the tint and the reveal and is peak .55 alpha of the accent.
            // Once settled, no shadow is set.
            if (t < 1f) tp.setShadowLayer(tintGlow, 0, 0, Theme.multAlpha(tintAccent, (1f - t) * .55f * reveal));
        }
    }

    /**
     * Text, placeholder and probes all use this builder, so they share the width and the 4 dp
     * extra line spacing. The probe metrics therefore match the real text.
     */
    private StaticLayout buildLayout(CharSequence text, TextPaint paint) {
        StaticLayout.Builder b = StaticLayout.Builder.obtain(text, 0, text.length(), paint, layoutWidth)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(dp(4), 1f)
            .setIncludePad(false);
        return b.build();
    }

    private void updateColors() {
        // Dark mode is inferred from the perceived brightness of the window background, not from a
        // theme flag.
        dark = AndroidUtilities.computePerceivedBrightness(Theme.getColor(Theme.key_windowBackgroundWhite, rp)) < .5f;
        textColor = Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, rp);
        textColor = 0xFF000000 | textColor;
        textPaint.setColor(textColor);
        tintText = textColor;
        // The word tint is lifted toward white on dark backgrounds and pulled 32% toward the text
        // colour on light ones.
        tintAccent = dark ? ColorUtils.blendARGB(accent, 0xFFFFFFFF, .12f) : ColorUtils.blendARGB(accent, textColor, .32f);
        tintGlow = dp(7);
        placeholderPaint.setColor(Theme.multAlpha(textColor, dark ? .42f : .36f));
        // blurOk decides whether drawBackdrop blurs at all. Without it only the denser wash is
        // drawn.
        blurOk = Build.VERSION.SDK_INT >= 31 && SharedConfig.getDevicePerformanceClass() != SharedConfig.PERFORMANCE_CLASS_LOW;
        fillColor = dark ? 0xE6262A31 : 0xE0E9ECF0;
        shadowColor = dark ? 0x66000000 : 0x24000000;
        // Resetting glowKey makes drawBackdrop rebuild its cached glow shader with the new
        // colours.
        shadowAlphaSet = -1;
        glowKey = 0;

        rimPaint.setColor(dark ? 0 : 0x14000000);
    }

    /**
     * The text wraps 14 dp inside each side of the column. A 360 dp wide view gives a column left
     * of 28 dp, a column width of 304 dp and a layoutWidth of 276 dp.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int width = (int) (columnWidth(w) - dp(28));
        if (width != layoutWidth && width > 0) {
            layoutWidth = width;
            // Probe metrics and both layouts depend on the width, so they are redone only when it
            // actually changes.
            probeLine1 = 0; probeStep = 0;
            placeholderLayout = buildLayout(placeholder, placeholderPaint);
            rebuildText();
        }
        // A resize can move the view within the window, so its window offset is read again on the
        // next frame.
        topInWindow = -1;
        // The blur only captures siblings drawn behind this view, so the overlay has to
        // cover its parent fully.
        if (getParent() instanceof View) {
            View parent = (View) getParent();
            boolean full = getTop() == 0 && h == parent.getHeight();
            Log.d("VoiceLive", "overlay bounds top=" + getTop() + " h=" + h
                + " parent h=" + parent.getHeight()
                + (full ? " (full-screen ok)" : "  \u2190 NOT full-screen: a strip stays unblurred"));
        }
    }

    // Text column: centred, limited to about 560dp.
    private static float columnWidth(int width) { return width - columnLeft(width) * 2f; }

    /**
     * The margin is at least 28 dp. On a view wider than 616 dp, the column is 560 dp wide and
     * centred; an 800 dp view gives a left of 120 dp.
     */
    private static float columnLeft(int width) { return Math.max(dp(28), (width - dp(560)) / 2f); }

    /**
     * Exponential approach that does not depend on frame rate: each frame the remaining gap
     * shrinks by exp(-dt/ms), so ms acts as a time constant. From 0 toward 1 with dt 16 and ms 160
     * the result is .095, and two 8 ms frames give the same total.
     */
    private static float ease(float cur, float dt, float target, float ms) {
        return cur + (target - cur) * (1 - (float) Math.exp(-dt / ms));
    }

    /**
     * Clamps to the range 0..1; used for all animation progress values.
     */
    private static float clamp01(float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }

    /**
     * Runs every frame while visible and does layout as well as drawing. It advances the show,
     * hide or fly timeline, places the text column, scroll and island, then draws the backdrop,
     * text, island and language pill in that order.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        // dt is clamped to 1..48 ms so a stalled frame does not make eases and flings jump.
        float dt = lastFrame == 0 ? 16 : Math.max(1, Math.min(48, now - lastFrame));
        lastFrame = now;
        // Published before any layout draws, so every FadeSpan in this frame sees the same time.
        frameNow = now;
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;

        // Entrance, exit and fly-out progress.
        float shift;
        boolean animating;
        // The backdrop is gone by t ≈ .87 (1/1.15) and the island by t ≈ .29 (1/3.5), about 177 ms
        // into the 620 ms flight.
        if (flying) {
            float t = clamp01((now - flyStart) / (float) FLY_MS);
            vBack = hideBack0 * (1 - BACK_CURVE.getInterpolation(clamp01(1.15f * t)));
            float k = 3.5f * t;
            vIsland = hideIsland0 * (1 - OUT_CURVE.getInterpolation(clamp01(k)));
            islandDy = dp(8) * clamp01(k);
            vText = 1;
            if (t >= 1) {
                vIsland = 0; vText = 0; vBack = 0;
                // hideDone makes sure the cleanup is posted only once even though frames keep
                // arriving. The check on showing inside it lets a show() that comes first keep the
                // view visible.
                if (!hideDone) {
                    hideDone = true;
                    AndroidUtilities.runOnUIThread(() -> {
                        if (showing) return;
                        flying = false;
                        setVisibility(GONE);
                        releaseBackdrop();
                        delegate.onHidden();
                    });
                }
                return;
            }
            shift = 0;
            animating = true;
        } else if (showing) {
            // Staggered entrance: backdrop over 0–360 ms, text over 60–520 ms, island over 120–640
            // ms. animating stays true until 700 ms, so the blur is recorded again on every frame
            // while content moves.
            long e = now - shownAt;
            vBack = BACK_CURVE.getInterpolation(clamp01(e / 360f));
            vText = QUINT.getInterpolation(clamp01((e - 60) / 460f));
            vIsland = QUINT.getInterpolation(clamp01((e - 120) / 520f));
            shift = (1 - vText) * dp(14);
            islandDy = (1 - vIsland) * dp(18);
            animating = e < 700;
        } else {
            // Exit: text and island fade over 200 ms and the backdrop from 40 to 340 ms, each
            // scaled from its level when hide() ran. At 340 ms the cleanup is posted.
            long e = now - hiddenAt;
            float k = OUT_CURVE.getInterpolation(clamp01(e / 200f));
            float bt = BACK_CURVE.getInterpolation(clamp01((e - 40) / 300f));
            vBack = hideBack0 * (1 - bt);
            vText = hideText0 * (1 - k);
            vIsland = hideIsland0 * (1 - k);
            shift = -dp(6) * k;
            islandDy = dp(6) * k;
            if (e >= 340) {
                vIsland = 0; vText = 0; vBack = 0;
                if (!hideDone) {
                    hideDone = true;
                    AndroidUtilities.runOnUIThread(() -> {
                        if (showing) return;
                        setVisibility(GONE);
                        releaseBackdrop();
                        delegate.onHidden();
                    });
                }
                return;
            }
            animating = true;
        }
        // The island grows from 92% to full size as it fades in; hit testing uses the same scale.
        islandScale = lerp(.92f, 1f, vIsland);

        if (vBack > .001f) {
            drawBackdrop(canvas, vBack, animating, now);
        }

        // Read once per size change, because getLocationInWindow allocates and walks the
        // hierarchy.
        if (topInWindow < 0) { int[] loc = new int[2]; getLocationInWindow(loc); topInWindow = loc[1]; }
        float cx = columnLeft(w);
        float pillH = dp(36), pillGap = dp(16);
        // The delegate gives parent coordinates, so getTop() is subtracted. The result is never
        // below the view's own bottom, and 18 dp of clearance is kept.
        float limitY = Math.min(h, delegate.getInputTop() - getTop()) - dp(18);
        boolean hasText = layout != null && !shownText.trim().isEmpty();
        hasTextT = ease(hasTextT, dt, hasText ? 1 : 0, 60);
        Layout textLayout = hasText ? layout : placeholderLayout;
        float textH = textLayout != null ? textLayout.getHeight() : dp(30);

        // The status bar is avoided only where this view really extends under it. A view starting
        // at window y 0 with a 24 dp status bar gets 32 dp; one starting below it gets 8 dp.
        float screenTop = Math.max(0, AndroidUtilities.statusBarHeight - topInWindow) + dp(8);
        // line2 is the top limit for the text, below the language pill and its gaps.
        float line2 = dp(36) + screenTop + dp(12); // below the language pill
        float textMaxBottom = limitY - pillH - pillGap;
        // Default resting top: 30% of the way down the free space between line2 and textMaxBottom,
        // less 36 dp, and never above line2.
        float topIdeal = Math.max(line2, Math.max(0, textMaxBottom - line2) * .3f + line2 - dp(36));
        // In review the pills sit at the pause control; otherwise a fixed gap above the input.
        float pauseY = delegate.getPauseCenterY() - getTop();
        // The pills' centre line: the pause control in review, otherwise 42 dp above the input.
        float topRest = review && pauseY > 0 ? pauseY : Math.min(h, delegate.getInputTop() - getTop()) - dp(42);
        float textBottom = topRest - pillH / 2;
        // Restyle keeps the planted line position while the request is pending.
        if (holdForRestyle && !review && lastLineTop > 0) textBottom = lastLineTop;
        // Stored every frame. The hold branch above reuses it on the next frame, and the island
        // docks to it.
        lastLineTop = textBottom;
        textMaxBottom = Math.min(textMaxBottom, textBottom - pillGap);

        // Measure line step and first-line height once per width.
        if (probeStep <= 0 && layoutWidth > 0) {
            // Measures the real line step (line top to line top) and the height of a lone line
            // with the same builder and paint as the transcript.
            StaticLayout probeTwo = buildLayout("A\nA", textPaint);
            StaticLayout probeOne = buildLayout("A", textPaint);
            probeStep = probeTwo.getLineTop(1) - probeTwo.getLineTop(0);
            probeLine1 = probeOne.getHeight();
        }
        // Fallback before a width exists: getFontMetrics(null) returns the paint's recommended
        // line spacing.
        float lineStep = probeStep > 0 ? probeStep : textPaint.getFontMetrics(null) + dp(4);
        float line1 = probeLine1 > 0 ? probeLine1 : textPaint.getFontMetrics(null);
        // Snap the ideal top to the line grid so the last line lands on the bottom limit.
        if (lineStep > 0) {
            // Moves topIdeal down onto the line grid so the text's last line ends exactly at the
            // bottom limit. With full 600, topIdeal 200 and step 30, floor(400/30) = 13 steps
            // gives 600 − 390 = 210.
            float full = textMaxBottom - line1;
            if (full > topIdeal) topIdeal = full - (int) Math.floor((full - topIdeal) / lineStep) * lineStep;
        }
        // Once docked the top follows the text height only.
        float topMax = pillsDocked ? Math.max(line2, textMaxBottom - textH) : Math.max(line2, Math.min(topIdeal, textMaxBottom - textH));
        // Never move down during the show.
        topGoal = topGoal < 0 ? topMax : Math.min(topGoal, topMax);
        // The goal is applied directly on a snap frame or the first frame, and eased with a 160 ms
        // time constant otherwise.
        float topTarget = snap || snapText ? topGoal : (topCur < 0 ? topGoal : ease(topCur, dt, topGoal, 160));
        topCur = topTarget;
        // The visible area is at least 64 dp even when the free space is smaller. It only grows
        // while the text grows, so the view never shrinks back mid-show.
        float viewTarget0 = Math.max(dp(64), textMaxBottom - topGoal);
        viewportMax = Math.max(viewportMax, Math.min(textH, viewTarget0));
        viewport = snap || snapText ? viewportMax : ease(viewport, dt, viewportMax, 140);
        float maxScroll = Math.max(0, textH - viewport);
        // Approximate line height, used to cap how far the follow hold may trail.
        float lineH = textPaint.getTextSize() * 1.35f;
        float followTarget = Math.max(0, textH - viewportMax);
        boolean textSettling = now - lastTextChange < 900;
        if (follow && textSettling) {
            // Keep the previous follow offset for a moment, by at most one line.
            followTarget = Math.max(followTarget, Math.min(followMax, lineH + followTarget));
        }
        // While text is settling, a shrinking target holds the previous offset by at most one
        // line. With a previous offset of 120, a new target of 60 and lineH 28, the offset becomes
        // max(60, min(120, 88)) = 88.
        followMax = followTarget;
        // The clamp allows the follow offset too, so a held offset past the current maximum is not
        // cut off.
        float scrollLimit = Math.max(maxScroll, followMax);
        if (follow) {
            scroll = snap || snapText ? followMax : ease(scroll, dt, followMax, 160);
        } else if (!scrolling) {
            if (Math.abs(flingV) > .01f) {
                // Adding flingV·dt moves the frame's distance, and the velocity then decays with a
                // 325 ms time constant until it falls under .01.
                scroll += flingV * dt;
                flingV *= (float) Math.exp(-dt / 325f);
                if (Math.abs(flingV) <= .01f) flingV = 0;
            }
            // Coming within 6 dp of the end while not flinging back toward the start hands control
            // back to auto-follow.
            if (scroll >= maxScroll - dp(6) && flingV >= 0) { follow = true; flingV = 0; }
        }
        scroll = Math.max(0, Math.min(scrollLimit, scroll));

        // textRect is both the drag hit area in onTouchEvent and the bounds of the text layer
        // below.
        textRect.set(cx - dp(12), topCur - dp(8), cx + columnWidth(w) + dp(12), topCur + viewport + dp(8));
        if (flying && layout != null) {
            drawFlight(canvas, cx, topCur, now);
        } else if (vText > .001f && textLayout != null) {
            // The dissolving old text and its dust sit outside the text layer, at the old
            // on-screen origin, so they are not clipped or faded with the new text.
            if (oldLayout != null || !dust.isEmpty()) {
                canvas.save();
                canvas.translate(cx, oldOriginY);
                if (oldLayout != null) drawOldText(canvas, now);
                drawDust(canvas, now);
                canvas.restore();
            }
            // While scrolled, the clip reaches up to the parent's top, so lines glide up off the
            // column instead of being cut at it.
            float cardTop = scroll > .5f ? -getTop() : topCur - dp(4);
            int sc = canvas.saveLayerAlpha(textRect.left, Math.min(textRect.top, cardTop) + shift, textRect.right, textRect.bottom + shift, (int) (255 * vText));
            canvas.translate(0, shift);
            canvas.save();
            // While scrolled, lines glide up to the top of the view instead of being cut at the column.
            float bottom = topCur + Math.max(viewport, viewportMax) + dp(6);
            canvas.clipRect(textRect.left, cardTop, textRect.right, bottom);
            canvas.translate(cx, topCur - scroll);

            // Where available the placeholder is filled with a saturated, blurred copy of the backdrop.
            if (hasTextT < .999f && placeholderLayout != null) {
                // Placeholder opacity fades out as real text arrives.
                float pa = (dark ? .90f : .85f) * (1 - hasTextT);
                if (backdrop != null && Build.VERSION.SDK_INT >= 31 && canvas.isHardwareAccelerated()) {
                    // The layer covers the whole view, expressed in the translated text
                    // coordinates.
                    int sl = canvas.saveLayer(-cx, scroll - topCur - shift, getWidth() - cx, scroll - topCur - shift + getHeight(), null);
                    placeholderPaint.setShader(null);
                    // The placeholder is drawn as a white mask; the next layer keeps only the
                    // pixels it covers.
                    placeholderPaint.setColor(0xFFFFFFFF);
                    placeholderPaint.setAlpha((int) (255 * pa));
                    placeholderLayout.draw(canvas);
                    if (vibrantPaint == null || vibrantDark != dark) {
                        vibrantDark = dark;
                        ColorMatrix cm = new ColorMatrix();
                        cm.setSaturation(2.2f);
                        float c = dark ? 1.45f : .50f; // contrast tuned per theme
                        float o = dark ? 72 : -4;
                        ColorMatrix contrast = new ColorMatrix(new float[] {c, 0, 0, 0, o, 0, c, 0, 0, o, 0, 0, c, 0, o, 0, 0, 0, 1, 0});
                        cm.postConcat(contrast);
                        vibrantPaint = new Paint();
                        vibrantPaint.setColorFilter(new ColorMatrixColorFilter(cm));
                        vibrantPaint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
                    }
                    // This layer composites with SRC_IN through vibrantPaint, so the extra-blurred
                    // backdrop shows only inside the placeholder glyphs, saturated and
                    // contrast-adjusted.
                    int sl2 = canvas.saveLayer(-cx, scroll - topCur - shift, getWidth() - cx, scroll - topCur - shift + getHeight(), vibrantPaint);
                    canvas.save();
                    // Undoes the text translation so the backdrop lines up with the view, then
                    // scales up by 4 because the backdrop was recorded at SCALE.
                    canvas.translate(-cx, scroll - topCur - shift);
                    canvas.scale(4f, 4f);
                    canvas.drawRenderNode(listenNode((RenderNode) backdrop));
                    canvas.restore();
                    canvas.restoreToCount(sl2);
                    canvas.restoreToCount(sl);
                } else {
                    placeholderPaint.setShader(null);
                    placeholderPaint.setColor(Theme.multAlpha(textColor, (dark ? .42f : .36f) * (1 - hasTextT)));
                    placeholderLayout.draw(canvas);
                }
            }
            // The shimmer shader is set only around the transcript draw and removed right after,
            // so the placeholder and probes never pick it up.
            if (busy) applyShimmer(now);
            if (layout != null) layout.draw(canvas);
            if (busy) textPaint.setShader(null);
            if (hasText) drawIndicator(canvas, layout, dt, now);
            canvas.restore();

            // Top/bottom edge fades while the body scrolls.
            if (scroll > .5f) drawFade(canvas, textRect.left, cardTop, textRect.right, topCur + dp(30), false, Math.min(1, scroll / dp(40)));
            // The bottom fade appears only when the reader has scrolled away from the end; while
            // following, the last line is never faded.
            if (!follow && maxScroll - scroll > .5f) drawFade(canvas, textRect.left, topCur + viewport - dp(28), textRect.right, topCur + viewport + dp(6), true, Math.min(1, (maxScroll - scroll) / dp(28)));

            canvas.restoreToCount(sc);
        }

        // The island sits one gap below the visible text, but never below the line it docks on.
        float islandTop = Math.min(topCur + viewport + pillGap, lastLineTop);
        // Docking is one-way: once the island reaches the line it stays there until a reset clears
        // pillsDocked.
        if (islandTop >= lastLineTop - dp(1)) pillsDocked = true;
        if (pillsDocked) islandTop = lastLineTop; // keep planted for the rest of the show
        boolean textBusy = oldLayout != null || now - rebuildStart < 600;
        // pillsY jumps to its target except within 600 ms of a rewrite, or while old text is still
        // dissolving; then it eases with a 90 ms time constant.
        pillsY = pillsY < 0 || snap || !textBusy ? islandTop : ease(pillsY, dt, islandTop, 90);
        // snapText lasts for one frame only, the one right after rebuildTo.
        snapText = false;

        drawIsland(canvas, w, pillsY, pillH, dt, hasText);
        // The language pill rides 48 dp above the text top but never above screenTop.
        drawLanguagePill(canvas, cx - dp(2), Math.max(screenTop, topCur - dp(12) - dp(36)), dt);

        // The snap flag covers just the first frame after show or restartText; the invalidate
        // keeps frames coming while visible.
        snap = false;
        invalidate();
    }

    /**
     * Lets a caller paint the same backdrop into another canvas by offsetting by this view's
     * position. The amount is kept above zero so the wash and glow still draw. animating is false,
     * so a recording made within the last 100 ms is reused.
     */
    public void drawMenuBackdrop(Canvas canvas) {
        if (getVisibility() != VISIBLE) return;
        canvas.save();
        canvas.translate(getLeft(), getTop());
        drawBackdrop(canvas, Math.max(vBack, .001f), false, SystemClock.uptimeMillis());
        canvas.restore();
    }

    /**
     * Moves the text along an arc from the bottom-left of its visible area to dst's left and
     * bottom edges, lifted by up to 26 dp at mid-flight, while scaling to flyScale.
     */
    private void drawFlight(Canvas canvas, float cx, float topY, long now) {
        float u = clamp01((now - flyStart) / (float) FLY_MS);
        float r = FLY_CURVE.getInterpolation(u);
        float scale = lerp(1f, flyScale, r);
        float x = lerp(cx, flyField.left, r);
        float liftH = (float) dp(26) * (float) Math.sin(r * Math.PI);
        float y = lerp(topY + viewport, flyField.bottom, r) - liftH;
        // Fully opaque until 74% of the flight, then linear to zero over the rest.
        float alpha = u < .74f ? 1f : 1 - (u - .74f) / .26f;
        // accent glow that rises and drains over the flight
        float hot = (float) Math.sin(Math.min(1, u * 1.15f) * Math.PI);

        // The glow peaks at u ≈ .43 and is back to zero from u ≈ .87 on.
        int sc = canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), (int) (255 * clamp01(alpha)));
        canvas.translate(x, y);
        canvas.scale(scale, scale);
        // Anchors the text at the bottom of its viewport, so the visible lines land on dst.bottom.
        canvas.translate(0, -viewport);
        canvas.clipRect(-dp(8), -dp(6), layoutWidth + dp(24), viewport + dp(8));
        canvas.translate(0, -scroll);
        // The colour and shadow are put back because textPaint is shared with the layout and the
        // spans.
        int saved = textPaint.getColor();
        textPaint.setColor(ColorUtils.blendARGB(textColor, tintAccent, .6f * hot));
        textPaint.setShadowLayer(dp(10), 0, 0, Theme.multAlpha(tintAccent, hot * .75f));
        layout.draw(canvas);
        textPaint.clearShadowLayer();
        textPaint.setColor(saved);
        canvas.restoreToCount(sc);
    }

    public void setBusy(boolean busy) {
        if (this.busy == busy) return;
        this.busy = busy;
        // busyStart restarts the shimmer and its phase.
        busyStart = SystemClock.uptimeMillis();
        if (!busy) textPaint.setShader(null);
        invalidate();
    }

    private void applyShimmer(long now) {
        // A band at least 140 dp wide crosses from fully left of the text to fully right every
        // 1300 ms. A new gradient is built on every busy frame.
        float band = Math.max(dp(140), layoutWidth * .45f);
        float x = -band + (now - busyStart) % 1300 / 1300f * (layoutWidth + 2 * band);
        textPaint.setShader(new LinearGradient(x, 0, x + band, 0,
            new int[] {textColor, Theme.multAlpha(tintAccent, 1f), textColor}, new float[] {0f, .5f, 1f},
            Shader.TileMode.CLAMP));
    }

    /** Replaces the text with a rewrite: the old text is swept away into dust while the new one waves in. */
    public void rebuildTo(String text) {
        // A null rewrite is ignored and leaves the current text in place.
        if (text == null) return;
        long now = SystemClock.uptimeMillis();
        StaticLayout prev = oldLayout = layout;
        rebuildStart = now;
        // A pending restyle resolving switches the island to the pause-control position.
        if (holdForRestyle) review = true;
        // The old text keeps its screen position (its top minus the current scroll), so the
        // dissolving copy does not jump when topCur is reset.
        oldOriginY = (topCur < 0 ? 0 : topCur) - scroll;
        topCur = -1;
        topGoal = -1;
        viewportMax = 0;
        followMax = 0;
        follow = true;
        flingV = 0;
        // Layout targets are cleared so the new text is placed from scratch, and snapText makes
        // that placement immediate.
        snapText = true;
        if (prev != null) {
            if (dust.isEmpty()) dustEpoch = now;
            Random random = new Random();
            int[] colors = new int[4];
            colors[0] = tintAccent;
            colors[1] = ColorUtils.blendARGB(tintAccent, 0xFFFFFFFF, .45f);
            colors[2] = ColorUtils.blendARGB(tintAccent, 0xFF5FE0FF, .5f);
            colors[3] = 0xFFFFFFFF;
            for (int line = 0; line < oldLayout.getLineCount(); line++) {
                float lineLeft = oldLayout.getLineLeft(line);
                float lineRight = oldLayout.getLineRight(line);
                float lineTop = oldLayout.getLineTop(line);
                float lineBottom = oldLayout.getLineBottom(line);
                float lineW = lineRight - lineLeft;
                // One particle per 2.6 dp of line width, at most 140 per line; a 260 dp line gets
                // 100.
                int count = (int) Math.min(140f, lineW / dp(2.6f));
                for (int i = 0; i < count; i++) {
                    float px = lineLeft + random.nextFloat() * lineW;
                    // Particles start in the middle 60% of the line height.
                    float py = lineTop + (lineBottom - lineTop) * (random.nextFloat() * .6f + .2f);
                    // Each particle's start is delayed in proportion to its x, so it appears when
                    // the sweep in drawOldText reaches it.
                    float start = (now - dustEpoch) + px / Math.max(1, layoutWidth) * REBUILD_SWEEP;
                    // {x, y, vx, vy, start, life, color, radius}
                    dust.add(new float[] {px, py, (random.nextFloat() - .5f) * dp(36) / 1000f,
                        -(dp(10) + random.nextFloat() * dp(34)) / 1000f,
                        start, random.nextFloat() * 380 + 480, colors[random.nextInt(4)],
                        dpf2(.45f) + random.nextFloat() * dpf2(.75f)});
                }
            }
        }
        // With shownText and fades cleared, setText treats the whole rewrite as new, so every word
        // gets a fade from 0. rebuildWave selects the wave timing for them.
        shownText = "";
        fades.clear();
        rebuildWave = true;
        setText(text);
        rebuildWave = false;
        if (layout != null) {
            // Reveal each word as the sweep passes its position.
            for (Fade f : fades) {
                // Each word is revealed when the sweep reaches its last character, with 60 dp of
                // lead and an extra 60 ms. At px 0 with a 276 dp layout, (60/396)·520 ≈ 79 ms,
                // plus 60 gives 139 ms.
                if (f.start < shownText.length()) {
                    float px = layout.getPrimaryHorizontal(Math.max(f.start, Math.min(f.end, shownText.length()) - 1));
                    f.startTime = now + (long) (clamp01((px + dp(60)) / Math.max(1, layoutWidth + dp(120))) * REBUILD_SWEEP) + 60;
                    f.from = 0;
                }
            }
        }
        invalidate();
    }

    private void drawOldText(Canvas canvas, long now) {
        // After the sweep the old layout is dropped, which also ends the pill easing window in
        // onDraw.
        float t = clamp01((now - rebuildStart) / (float) REBUILD_SWEEP);
        if (t >= 1) {
            oldLayout = null;
            return;
        }
        float band = dp(60);
        // Same travel as the dust delays: the band centre crosses from 60 dp left of the text to
        // 60 dp past its right edge.
        float x = -band + t * (layoutWidth + 2 * band);
        int sl = canvas.saveLayer(-dp(10), -dp(10), layoutWidth + dp(30), oldLayout.getHeight() + dp(10), null);
        oldLayout.draw(canvas);
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        // DST_OUT with an opaque-to-clear gradient: everything left of x − band is erased,
        // everything right of x + band survives, and the band between is a soft edge.
        eraser.setShader(new LinearGradient(x - band, 0, x + band, 0, 0xFF000000, 0, Shader.TileMode.CLAMP));
        canvas.drawRect(-dp(10), -dp(10), layoutWidth + dp(30), oldLayout.getHeight() + dp(10), eraser);
        canvas.restoreToCount(sl);
    }

    private void drawDust(Canvas canvas, long now) {
        // Iterates backwards so expired particles can be removed in place.
        for (int i = dust.size() - 1; i >= 0; i--) {
            float[] d = dust.get(i);
            float age = (now - dustEpoch) - d[4];
            // Not started yet, because the start time was set in the future.
            if (age < 0) continue;
            float life = d[5];
            if (age > life) {
                dust.remove(i);
                continue;
            }
            float p = age / life;
            // Alpha ramps in over the first 15% of life and fades out over the remaining 85%,
            // while the radius shrinks to 60%.
            float a = p < .15f ? p / .15f : 1 - (p - .15f) / .85f;
            dustPaint.setColor((int) d[6]);
            dustPaint.setAlpha((int) (clamp01(a) * 255));
            canvas.drawCircle(d[0] + d[2] * age, d[1] + d[3] * age, d[7] * (1 - p * .4f), dustPaint);
        }
    }

    /** Erases along the fade gradient so the edge dissolves into whatever is underneath. */
    private void drawFade(Canvas canvas, float left, float top, float right, float bottom, boolean flip, float alpha) {
        // Maps the unit-height ramp onto the rectangle. With flip the ramp runs bottom-up, so the
        // edge nearest the boundary erases most.
        fadeMatrix.reset();
        if (flip) {
            fadeMatrix.setScale(1, -(bottom - top));
            fadeMatrix.postTranslate(0, bottom);
        } else {
            fadeMatrix.setScale(1, bottom - top);
            fadeMatrix.postTranslate(0, top);
        }
        fadeShader.setLocalMatrix(fadeMatrix);
        fadePaint.setAlpha((int) (alpha * 255));
        canvas.drawRect(left, top, right, bottom, fadePaint);
    }

    private void drawIndicator(Canvas canvas, Layout layout, float dt, long now) {
        drawIndicator(canvas, layout, dt, now, tintAccent, 1f);
    }

    /** Three level bars after the last character while listening. */
    private void drawIndicator(Canvas canvas, Layout layout, float dt, long now, int color, float alpha) {
        // listeningT is eased even when there is no layout, so the bars start from the right level
        // when text arrives.
        listeningT = ease(listeningT, dt, listening ? 1 : 0, 80);
        if (layout == null || listeningT < .01f) return;
        int last = layout.getLineCount() - 1;
        indX = layout.getLineRight(last) + dp(10);
        // Bars sit after the last line's end and are centred about a third of the text size above
        // its baseline.
        indY = layout.getLineBaseline(last) - textPaint.getTextSize() * .34f;
        // The level rises quickly (60 ms time constant) and falls slowly (220 ms).
        level = ease(level, dt, levelTarget, levelTarget > level ? 60 : 220);
        float barW = dpf2(2.2f);
        float gap = dpf2(2f);
        // Wrapped at an hour (whole turns of both wobbles) so the float keeps its precision.
        float t = now % 3_600_000L / 1000f;
        barPaint.setColor(color);
        barPaint.setAlpha((int) (Color.alpha(color) * listeningT * alpha));
        for (int i = 0; i < 3; i++) {
            double phase = t * 2f * Math.PI;
            float wobble = (float) Math.sin(1.6 * phase + 1.9 * i) * .5f + .5f;
            // Each bar mixes a slow idle wobble of about 10% around .16 with the voice level,
            // scaled per bar by a faster wobble, so the bars never all move together.
            float k = clamp01((float) Math.sin(phase * .7 + i * 1.3) * .1f + .16f + level * (wobble * .55f + .45f));
            float barH = lerp(dp(2.5f), dp(10.5f), k) * lerp(.4f, 1f, listeningT);
            float x = indX + i * (barW + gap);
            AndroidUtilities.rectTmp.set(x, indY - barH / 2f, x + barW, indY + barH / 2f);
            canvas.drawRoundRect(AndroidUtilities.rectTmp, barW / 2f, barW / 2f, barPaint);
        }
    }

    private void drawIsland(Canvas canvas, int w, float top, float pillH, float dt, boolean hasText) {
        for (int i = 0; i < pressT.length; i++) {
            // Press feedback comes in with a 40 ms time constant and releases with 70 ms.
            pressT[i] = ease(pressT[i], dt, pressed == i ? 1 : 0, pressed == i ? 40 : 70);
        }
        // The revert pill eases in only when a style icon is set and no request is running.
        revertK = ease(revertK, dt, styleIcon != null && !busy ? 1 : 0, 90);
        float editW = labelPaint.measureText(pillLabel());
        float sendW = labelPaint.measureText(sendLabel);
        float left = columnLeft(w) - dp(2);
        // The menu section is the divider plus padding and the chevron or icon space; a style icon
        // adds 4 dp.
        float menuW = dp(1) + dp(8) + dp(14) + dp(10) + (styleIcon != null ? dp(4) : 0);
        float mainW = dp(14) + editW + dp(12);
        // The label width is eased after the first frame, so a changed label resizes the pill
        // smoothly.
        if (editMainWAnim > 0) mainW = ease(editMainWAnim, dt, mainW, 110);
        editMainWAnim = mainW;
        float bottom = top + pillH;
        editMainRect.set(left, top, left + mainW, bottom);
        menuRect.set(editMainRect.right, top, editMainRect.right + menuW, bottom);
        editRect.set(editMainRect.left, top, menuRect.right, bottom);
        float revertW = revertK * pillH;
        revertRect.set(editRect.right + dp(8), top, editRect.right + dp(8) + pillH, bottom);
        // The send pill slides right by the revert pill's width plus gap, scaled by revertK, so it
        // makes room as revert grows in.
        float sendLeft = editRect.right + dp(8) + (revertW + dp(8)) * revertK;
        sendRect.set(sendLeft, top, sendLeft + sendW + dp(32), bottom);
        island.set(editRect.left, top, sendRect.right, bottom);
        // The rectangles are refreshed even while the island is invisible, so hit testing and
        // getEditPillRect always see current geometry.
        if (vIsland <= .001f) return;

        // The pills wait for the first text. Their overshooting pop-in runs for 460 ms from then
        // and freezes while hiding or flying.
        if (hasText && pillsAt == 0) pillsAt = SystemClock.uptimeMillis();
        float pt = pillsAt == 0 ? 0 : clamp01((SystemClock.uptimeMillis() - pillsAt) / 460f);
        pillsT = !flying && showing ? PILLS_IN.getInterpolation(pt) : pillsT;
        if (pillsT <= .001f) return;

        // Glass reaches full strength ahead of the fade-in; content stays at 60% until real text
        // arrives.
        float glass = (showing ? clamp01(vIsland * 1.6f) : vIsland) * clamp01(pillsT * 1.8f);
        float content = glass * lerp(.6f, 1f, hasTextT);
        canvas.save();
        canvas.translate(0, islandDy);
        float pillScale = islandScale * lerp(.6f, 1f, pillsT);
        canvas.scale(pillScale, pillScale, island.left, island.centerY());
        // Stored so drawGlassPill can undo the transform and getEditPillRect can map through it.
        curPillScale = pillScale;
        int fg = dark ? 0xFFFFFFFF : textColor;
        // Pressing either the label or the menu part presses the whole edit pill.
        float editPress = Math.max(pressT[0], pressT[2]);
        if (editHidden) {
            // the menu draws its own copy of the pill; fade ours out as it opens
            float a = clamp01(1 - editMenuK / .35f);
            if (a > .01f) drawEditContent(canvas, editRect, fg, a * content);
        } else {
            canvas.save();
            float s = 1 - editPress * .05f;
            canvas.scale(s, s, editRect.centerX(), editRect.centerY());
            drawGlassPill(canvas, editRect, editPress, glass, s);
            drawEditContent(canvas, editRect, fg, content);
            canvas.restore();
        }
        if (revertK > .01f) {
            canvas.save();
            float s = (1 - pressT[3] * .05f) * lerp(.6f, 1f, revertK);
            canvas.scale(s, s, revertRect.centerX(), revertRect.centerY());
            drawGlassPill(canvas, revertRect, pressT[3], revertK * glass, s);
            // Created lazily on first use, then re-tinted with the current foreground on every
            // frame.
            if (revertIcon == null) revertIcon = getContext().getResources().getDrawable(R.drawable.chats_undo).mutate();
            revertIcon.setColorFilter(new PorterDuffColorFilter(fg, PorterDuff.Mode.SRC_IN));
            revertIcon.setAlpha((int) (255 * content * revertK));
            float half = dp(22) / 2f;
            revertIcon.setBounds((int) (revertRect.centerX() - half), (int) (revertRect.centerY() - half),
                (int) (revertRect.centerX() + half), (int) (revertRect.centerY() + half));
            revertIcon.draw(canvas);
            canvas.restore();
        }
        canvas.save();
        float s = 1 - pressT[1] * .05f;
        canvas.scale(s, s, sendRect.centerX(), sendRect.centerY());
        drawGlassPill(canvas, sendRect, pressT[1], glass, s);
        drawLabel(canvas, sendLabel, sendRect.left + dp(16), sendRect.centerY(), fg, content);
        canvas.restore();
        canvas.restore();
    }

    private void drawLanguagePill(Canvas canvas, float left, float top, float dt) {
        languageKnownT = ease(languageKnownT, dt, languageName != null ? 1 : 0, 90);
        String label = languageName == null ? DETECTING : languageName;
        float labelW = labelPaint.measureText(label);
        langLabelW = langLabelW > 0 ? ease(langLabelW, dt, labelW, 110) : labelW;
        float pillH = dp(36);
        // Padding, globe, gap, eased label width and padding make up the main part; the settings
        // part adds the divider, gap, gear and padding.
        float mainRight = dp(10) + left + dp(20) + dp(6) + langLabelW + dp(12);
        float right = dp(1) + mainRight + dp(8) + dp(20) + dp(9);
        float bottom = pillH + top;
        langRect.set(left, top, right, bottom);
        langMainRect.set(left, top, mainRight, bottom);
        gearRect.set(mainRight, top, langRect.right, bottom);
        if (vText <= .001f) return;
        int fg = dark ? 0xFFFFFFFF : textColor;
        DictationOverlay.drawDetectedPill(canvas, detected, left, top - dp(8), fg, dark, vText);
        float press = Math.max(pressT[4], pressT[5]);
        canvas.save();
        canvas.translate(0, -dp(6) * (1 - vText));
        // While hidden, only the content is drawn, without glass or press scaling.
        if (langHidden) {
            drawLanguageContent(canvas, langRect, fg, vText);
        } else {
            float s = 1 - .04f * press;
            canvas.scale(s, s, langRect.centerX(), langRect.centerY());
            // drawGlassPill maps the backdrop through the island transform; point it at this pill
            float savedScale = curPillScale;
            float savedDy = islandDy;
            island0.set(island);
            curPillScale = 1;
            islandDy = 0;
            island.set(langRect);
            drawGlassPill(canvas, langRect, press, vText, s);
            curPillScale = savedScale;
            islandDy = savedDy;
            island.set(island0);
            drawLanguageContent(canvas, langRect, fg, vText);
        }
        canvas.restore();
    }

    private void drawLanguageContent(Canvas canvas, RectF r, int color, float alpha) {
        if (globeIcon == null) {
            // Both icons are created lazily together, so one null check covers both.
            globeIcon = getContext().getResources().getDrawable(R.drawable.msg_language).mutate();
            gearIcon = getContext().getResources().getDrawable(R.drawable.msg_settings).mutate();
        }
        float cy = r.centerY();
        globeIcon.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        int a = (int) (255 * alpha);
        globeIcon.setAlpha(a);
        int gx = (int) (r.left + dp(10));
        int gy = (int) (cy - dp(10));
        globeIcon.setBounds(gx, gy, dp(20) + gx, dp(20) + gy);
        globeIcon.draw(canvas);
        // The divider sits left of the gear section, using the same widths drawLanguagePill used
        // for langRect.
        float divX = r.right - dp(9) - dp(20) - dp(8) - dp(1);
        canvas.save();
        canvas.clipRect(r.left, r.top, divX - dp(4), r.bottom);
        String label = languageName == null ? DETECTING : languageName;
        float textX = r.left + dp(10) + dp(20);
        // The label is clipped before the divider and stays at half alpha until a language is
        // known.
        drawLabel(canvas, label, dp(6) + textX, cy, color, alpha * lerp(.5f, 1f, languageKnownT));
        canvas.restore();
        pillPaint.setColor(color);
        pillPaint.setAlpha((int) (35.7f * alpha));
        canvas.drawRect(divX, cy - dp(9), divX + dpf2(1), cy + dp(9), pillPaint);
        gearIcon.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        gearIcon.setAlpha(a);
        int gearX = (int) (r.right - dp(9) - dp(10));
        int gearY = (int) cy;
        gearIcon.setBounds(gearX - dp(10), gearY - dp(10), gearX + dp(10), gearY + dp(10));
        gearIcon.draw(canvas);
    }

    public void getLanguagePillRect(RectF out) { out.set(langRect); }

    public void setLanguagePillHidden(boolean hidden) {
        this.langHidden = hidden;
        invalidate();
    }

    /**
     * Returns a view that draws the same globe, label and gear at full alpha into its own bounds.
     * It reads this overlay's colours and language at draw time.
     */
    public View createLanguagePillContent() {
        return new View(getContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                AndroidUtilities.rectTmp.set(0, 0, getWidth(), getHeight());
                drawLanguageContent(canvas, AndroidUtilities.rectTmp, dark ? 0xFFFFFFFF : textColor, 1f);
            }
        };
    }

    private int hitLanguage(float x, float y) {
        // Language taps are accepted only when the text is mostly visible and the pill is not
        // hidden, with 4 dp of slop around it.
        if (vText < .7f || langRect.isEmpty() || langHidden) return -1;
        float dp = dp(4);
        if (y < langRect.top - dp || y > langRect.bottom + dp || x < langRect.left - dp || x > langRect.right + dp) return -1;
        // Index 5 is the gear, including 4 dp left of its section; anything else on the pill is 4.
        return x >= gearRect.left - dp(4) ? 5 : 4;
    }

    /**
     * Draws frosted glass in a pill shape: a saturated copy of the backdrop clipped to the pill, a
     * translucent fill, and rim strokes that differ between dark and light themes. A pressed pill
     * gets an extra overlay. It assumes curPillScale, island and islandDy describe the transform
     * already on the canvas.
     */
    private void drawGlassPill(Canvas canvas, RectF r, float press, float alpha, float pressScale) {
        canvas.save();
        float rad = r.height() / 2f;
        if (dark) {
            fillPaint.clearShadowLayer();
            // Only with a recorded backdrop and hardware acceleration on API 31+ can the
            // RenderNode be drawn into the pill.
            if (backdrop != null && Build.VERSION.SDK_INT >= 31 && canvas.isHardwareAccelerated()) {
                if (pillVibrant == null) {
                    ColorMatrix cm = new ColorMatrix();
                    cm.setSaturation(1.7f);
                    cm.postConcat(new ColorMatrix(new float[] {.95f, 0, 0, 0, 0, 0, .95f, 0, 0, 0, 0, 0, .95f, 0, 0, 0, 0, 0, 1, 0}));
                    pillVibrant = new Paint();
                    pillVibrant.setColorFilter(new ColorMatrixColorFilter(cm));
                }
                pillVibrant.setAlpha((int) (255 * alpha));
                // the backdrop is drawn in view coordinates, undoing the pill transforms
                canvas.save();
                clipPill.rewind();
                clipPill.addRoundRect(r, rad, rad, Path.Direction.CW);
                canvas.clipPath(clipPill);
                // Undoes the press scale, the island scale and the slide, in reverse order, so the
                // backdrop lands in view coordinates under the pill.
                float inv = 1f / pressScale;
                canvas.scale(inv, inv, r.centerX(), r.centerY());
                canvas.scale(1f / curPillScale, 1f / curPillScale, island.left, island.centerY());
                canvas.translate(0, -islandDy);
                // The layer applies the colour filter and alpha; scale 4 undoes the quarter-size
                // recording.
                int sl = canvas.saveLayer(0, 0, getWidth(), getHeight(), pillVibrant);
                canvas.scale(4f, 4f);
                canvas.drawRenderNode((RenderNode) backdrop);
                canvas.restoreToCount(sl);
                canvas.restore();
            }
            fillPaint.setColor(Theme.multAlpha(0xFF262A31, alpha * .55f));
            canvas.drawRoundRect(r, rad, rad, fillPaint);
            glassLight.setShader(null);
            glassLight.setStyle(Paint.Style.STROKE);
            glassLight.setStrokeWidth(dpf2(.66f));
            glassLight.setColor(Theme.multAlpha(0xFFFFFFFF, .12f * alpha));
            AndroidUtilities.rectTmp.set(r);
            AndroidUtilities.rectTmp.inset(dpf2(.33f), dpf2(.33f));
            canvas.drawRoundRect(AndroidUtilities.rectTmp, rad, rad, glassLight);
            sideRim.setStyle(Paint.Style.STROKE);
            sideRim.setStrokeWidth(dpf2(1f));
            int edge = Theme.multAlpha(0xFF000000, .19f * alpha);
            int clear = edge & 0xFFFFFF;
            // The dark edge shows only at the rounded ends. For a 36 dp pill 120 dp wide,
            // rad/width·1.1 is .165, giving stops 0, .165, .835, 1.
            float[] stops = {0f, Math.min(.45f, rad / r.width() * 1.1f), Math.max(.55f, 1f - rad / r.width() * 1.1f), 1f};
            sideRim.setShader(new LinearGradient(r.left, 0, r.right, 0, new int[] {edge, clear, clear, edge}, stops, Shader.TileMode.CLAMP));
            AndroidUtilities.rectTmp.set(r);
            AndroidUtilities.rectTmp.inset(-dpf2(.5f), -dpf2(.5f));
            canvas.drawRoundRect(AndroidUtilities.rectTmp, dpf2(.5f) + rad, dpf2(.5f) + rad, sideRim);
        } else {
            fillPaint.clearShadowLayer();
            if (backdrop != null && Build.VERSION.SDK_INT >= 31 && canvas.isHardwareAccelerated()) {
                if (pillVibrantDay == null) {
                    ColorMatrix cm = new ColorMatrix();
                    cm.setSaturation(1.3f);
                    cm.postConcat(new ColorMatrix(new float[] {1.04f, 0, 0, 0, 14, 0, 1.04f, 0, 0, 14, 0, 0, 1.04f, 0, 14, 0, 0, 0, 1, 0}));
                    pillVibrantDay = new Paint();
                    pillVibrantDay.setColorFilter(new ColorMatrixColorFilter(cm));
                }
                pillVibrantDay.setAlpha((int) (255 * alpha));
                canvas.save();
                clipPill.rewind();
                clipPill.addRoundRect(r, rad, rad, Path.Direction.CW);
                canvas.clipPath(clipPill);
                float inv = 1f / pressScale;
                canvas.scale(inv, inv, r.centerX(), r.centerY());
                canvas.scale(1f / curPillScale, 1f / curPillScale, island.left, island.centerY());
                canvas.translate(0, -islandDy);
                int sl = canvas.saveLayer(0, 0, getWidth(), getHeight(), pillVibrantDay);
                canvas.scale(4f, 4f);
                canvas.drawRenderNode((RenderNode) backdrop);
                canvas.restoreToCount(sl);
                canvas.restore();
            }
            fillPaint.setColor(Theme.multAlpha(0xFFFFFFFF, .62f * alpha));
            canvas.drawRoundRect(r, rad, rad, fillPaint);
            glassLight.setStyle(Paint.Style.STROKE);
            glassLight.setStrokeWidth(dpf2(1f));
            int[] colors = {Theme.multAlpha(0xFFFFFFFF, .95f * alpha), Theme.multAlpha(0xFFFFFFFF, .25f * alpha),
                Theme.multAlpha(0xFFFFFFFF, .55f * alpha)};
            glassLight.setShader(new LinearGradient(0, r.top, 0, r.bottom, colors, new float[] {0f, .5f, 1f}, Shader.TileMode.CLAMP));
            AndroidUtilities.rectTmp.set(r);
            AndroidUtilities.rectTmp.inset(dpf2(.5f), dpf2(.5f));
            canvas.drawRoundRect(AndroidUtilities.rectTmp, rad, rad, glassLight);
            glassLight.setShader(null);
            glassLight.setStrokeWidth(dpf2(.66f));
            glassLight.setColor(Theme.multAlpha(0xFF000000, .07f * alpha));
            AndroidUtilities.rectTmp.set(r);
            AndroidUtilities.rectTmp.inset(-dpf2(.33f), -dpf2(.33f));
            canvas.drawRoundRect(AndroidUtilities.rectTmp, dpf2(.33f) + rad, dpf2(.33f) + rad, glassLight);
        }
        // The press overlay is white on dark themes and black on light ones, at 8% at full press.
        if (press > .01f) {
            pillPaint.setColor(dark ? 0xFFFFFFFF : 0xFF000000);
            pillPaint.setAlpha((int) (20.4f * press * alpha));
            canvas.drawRoundRect(r, rad, rad, pillPaint);
        }
        canvas.restore();
    }

    /**
     * The edit pill's contents are the label, a divider and then a spinner while busy, the style
     * icon when set, or a chevron.
     */
    private void drawEditContent(Canvas canvas, RectF r, int color, float alpha) {
        drawLabel(canvas, pillLabel(), r.left + dp(14), r.centerY(), color, alpha);
        float cy = r.centerY();
        // The divider is placed from the right edge with the base menu width, so its position does
        // not depend on whether a style icon widened the pill.
        float divX = r.right - (dp(1) + dp(8) + dp(14) + dp(10));
        pillPaint.setColor(color);
        pillPaint.setAlpha((int) (35.7f * alpha));
        canvas.drawRect(divX, cy - dp(9), dpf2(1) + divX, cy + dp(9), pillPaint);
        if (chevronPath.isEmpty()) {
            chevronPath.moveTo(-dpf2(3.8f), dpf2(3.8f));
            chevronPath.lineTo(0, 0);
            chevronPath.lineTo(dpf2(3.8f), dpf2(3.8f));
        }
        chevronStroke.setStyle(Paint.Style.STROKE);
        chevronStroke.setStrokeWidth(dpf2(1.75f));
        chevronStroke.setStrokeCap(Paint.Cap.ROUND);
        chevronStroke.setStrokeJoin(Paint.Join.ROUND);
        chevronStroke.setColor(color);
        int a = (int) (alpha * 255);
        chevronStroke.setAlpha(a);
        float iconX = divX + dp(1) + dp(8) + dp(7);
        // While busy, a 270° arc rotates once every 900 ms in place of the icon.
        if (busy) {
            float rad = dp(6.5f);
            spinnerPaint.setStyle(Paint.Style.STROKE);
            spinnerPaint.setStrokeWidth(dpf2(1.75f));
            spinnerPaint.setStrokeCap(Paint.Cap.ROUND);
            spinnerPaint.setColor(color);
            spinnerPaint.setAlpha((int) (alpha * 255 * .9f));
            float start = SystemClock.uptimeMillis() % 900 / 900f * 360f;
            AndroidUtilities.rectTmp.set(iconX - rad, cy - rad, iconX + rad, cy + rad);
            canvas.drawArc(AndroidUtilities.rectTmp, start, 270, false, spinnerPaint);
            return;
        }
        if (styleIcon != null) {
            float half = dp(20) / 2f;
            styleIcon.setBounds((int) (iconX - half), (int) (cy - half), (int) (iconX + half), (int) (cy + half));
            styleIcon.setAlpha(a);
            styleIcon.draw(canvas);
            return;
        }
        canvas.save();
        canvas.translate(iconX, cy - dpf2(1.9f) - dpf2(.4f));
        canvas.drawPath(chevronPath, chevronStroke);
        canvas.restore();
    }

    /** Edit pill bounds in view coordinates, including the island transform. */
    public void getEditPillRect(RectF out) {
        // Applies the island scale about island.left and its centre line, then the slide. This
        // matches the transform drawIsland puts on the canvas.
        float s = curPillScale;
        float cy = island.centerY();
        out.set(island.left + (editRect.left - island.left) * s,
            (editRect.top - cy) * s + cy + islandDy,
            island.left + (editRect.right - island.left) * s,
            cy + (editRect.bottom - cy) * s + islandDy);
    }

    /**
     * When the menu closes, its progress is cleared and any buffered transcript is applied through
     * setText, unless a restyle hold is active, in which case it is discarded.
     */
    public void setEditPillHidden(boolean hidden) {
        this.editHidden = hidden;
        if (!hidden) {
            editMenuK = 0;
            if (holdForRestyle) pendingText = null;
            if (pendingText != null) {
                String text = pendingText;
                pendingText = null;
                setText(text);
            }
        }
        invalidate();
    }

    public void setEditMenuProgress(float progress) {
        this.editMenuK = progress;
        invalidate();
    }

    /**
     * Same idea as createLanguagePillContent, for the edit pill's label, divider and icon.
     */
    public View createEditPillContent() {
        return new View(getContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                AndroidUtilities.rectTmp.set(0, 0, getWidth(), getHeight());
                drawEditContent(canvas, AndroidUtilities.rectTmp, dark ? 0xFFFFFFFF : textColor, 1f);
            }
        };
    }

    private void drawLabel(Canvas canvas, String text, float x, float cy, int color, float alpha) {
        labelPaint.setColor(color);
        labelPaint.setAlpha((int) (alpha * 255));
        Paint.FontMetrics fm = labelPaint.getFontMetrics();
        // Offsetting by half of ascent plus descent centres the glyphs vertically on cy.
        canvas.drawText(text, x, cy - (fm.ascent + fm.descent) / 2f, labelPaint);
    }

    private void drawPill(Canvas canvas, RectF r, float press, int bg, int fg, Drawable icon, String text, float contentW,
                          float bgAlpha, float fgAlpha) {
        canvas.save();
        float s = 1 - .05f * press;
        canvas.scale(s, s, r.centerX(), r.centerY());
        pillPaint.setColor(bg);
        pillPaint.setAlpha((int) (Color.alpha(bg) * bgAlpha));
        float rad = r.height() / 2f;
        canvas.drawRoundRect(r, rad, rad, pillPaint);
        if (press > .01f) {
            pillPaint.setColor(dark ? 0xFFFFFFFF : 0xFF000000);
            pillPaint.setAlpha((int) (press * 20.4f * bgAlpha));
            canvas.drawRoundRect(r, rad, rad, pillPaint);
        }
        float x = r.centerX() - contentW / 2f;
        float cy = r.centerY();
        int a = (int) (fgAlpha * 255);
        if (icon != null) {
            icon.setColorFilter(new PorterDuffColorFilter(fg, PorterDuff.Mode.SRC_IN));
            icon.setAlpha(a);
            int ix = (int) x;
            icon.setBounds(ix, (int) (cy - dp(10)), dp(20) + ix, (int) (dp(10) + cy));
            icon.draw(canvas);
            x += (float) (dp(20) + dp(6));
        }
        labelPaint.setColor(fg);
        labelPaint.setAlpha(a);
        Paint.FontMetrics fm = labelPaint.getFontMetrics();
        canvas.drawText(text, x, cy - (fm.ascent + fm.descent) / 2f, labelPaint);
        canvas.restore();
    }

    /** Backdrop: blurred content below, day/night wash and accent glow from the top. */
    private void drawBackdrop(Canvas canvas, float amt, boolean animating, long now) {
        // Without blur only a dense, near-opaque wash is drawn; with blur, a lighter wash goes on
        // top. A radial accent glow near the top follows either way.
        int w = getWidth(), h = getHeight();
        boolean blur = blurOk && canvas.isHardwareAccelerated() && Build.VERSION.SDK_INT >= 31;
        if (blur) drawBlurred(canvas, amt, animating, now);

        // Lighter wash over the blur, denser without it
        int wash = dark ? (blur ? 0x8A101216 : 0xEE101216) : (blur ? 0x6BF7F8FA : 0xEEF7F8FA);
        scrimPaint.setColor(wash);
        scrimPaint.setAlpha((int) (Color.alpha(wash) * amt));
        canvas.drawRect(0, 0, w, h, scrimPaint);

        // Accent radial glow from the top
        float cx = w / 2f, gy = AndroidUtilities.statusBarHeight + dp(80), rad = Math.max(w, dp(200)) * .95f;
        // The glow gradient is rebuilt only when the amount (quantised to 64 steps), the width,
        // the accent or the theme changes.
        int key = ((int) (64 * amt) * 31 + w) * 31 + accent + (dark ? 1 : 0);
        if (key != glowKey) {
            glowKey = key;
            glowPaint.setShader(new RadialGradient(cx, gy, rad, Theme.multAlpha(accent, (dark ? .16f : .10f) * amt), 0, Shader.TileMode.CLAMP));
        }
        canvas.drawRect(0, 0, w, Math.min(h, gy + rad), glowPaint);
    }

    private void drawBlurred(Canvas canvas, float amt, boolean animating, long now) {
        int w = getWidth(), h = getHeight();
        RenderNode node = (RenderNode) backdrop;
        // The node is created on first use, or after releaseBackdrop; lastBlur and lastRecord are
        // reset so both the effect and the recording happen now.
        if (node == null) { node = new RenderNode("VoiceLiveBackdrop"); backdrop = node; lastBlur = -1; lastRecord = 0; }

        // Buffer size at SCALE, at least 1 px; a 1080×2400 view records into 270×600.
        int bw = Math.max(1, (int) Math.ceil(w * SCALE)), bh = Math.max(1, (int) Math.ceil(h * SCALE));
        // Re-record every frame while animating, otherwise at most every 100 ms.
        if (animating || lastRecord == 0 || now - lastRecord >= 100 || node.getWidth() != bw || node.getHeight() != bh) {
            // The recording happens every frame while animating. Otherwise it happens at most
            // every 100 ms, or when the buffer size changed.
            lastRecord = now;
            node.setPosition(0, 0, bw, bh);
            RecordingCanvas rc = node.beginRecording(bw, bh);
            try {
                rc.scale(SCALE, SCALE);
                drawBelow(rc);
            } finally {
                node.endRecording();
            }
        }
        // At full amount the radius is 30 dp × .25 in buffer pixels, which reads as 30 dp on
        // screen. During fades it drops to 35% of that.
        float blur = dp(BLUR_DP) * SCALE * lerp(.35f, 1f, amt);
        // The render effect is replaced only when the radius changes by more than .25 px.
        if (Math.abs(blur - lastBlur) > .25f) {
            lastBlur = blur;
            node.setRenderEffect(RenderEffect.createBlurEffect(blur, blur, Shader.TileMode.CLAMP));
        }
        node.setAlpha(amt);
        canvas.save();
        // Draws the quarter-size node back at full view size.
        canvas.scale(1f / SCALE, 1f / SCALE);
        canvas.drawRenderNode(node);
        canvas.restore();
    }

    /** Draws the visible siblings behind this view into the canvas. */
    private void drawBelow(Canvas canvas) {
        // Replays, in order, the parent's children drawn before this one, so the blur shows
        // exactly what lies behind the overlay.
        if (!(getParent() instanceof ViewGroup)) return;
        ViewGroup parent = (ViewGroup) getParent();
        int index = parent.indexOfChild(this);
        canvas.save();
        canvas.translate(-getLeft(), -getTop());
        for (int i = 0; i < index; i++) {
            View child = parent.getChildAt(i);
            // Skips hidden, nearly transparent and empty children, and SurfaceViews, whose content
            // is not drawn through the canvas.
            if (child == null || child.getVisibility() != VISIBLE || child.getAlpha() <= .01f || child.getWidth() <= 0 || child.getHeight() <= 0 || child instanceof SurfaceView) continue;
            int sc = canvas.save();
            canvas.translate(child.getLeft(), child.getTop());
            Matrix m = child.getMatrix();
            // The child's own transform and alpha are applied so it appears as it does on screen.
            if (!m.isIdentity()) canvas.concat(m);
            if (child.getAlpha() < .99f) canvas.saveLayerAlpha(0, 0, child.getWidth(), child.getHeight(), (int) (child.getAlpha() * 255));
            // A failing child is logged and skipped so the rest of the backdrop still draws.
            try { child.draw(canvas); } catch (Throwable e) { FileLog.e(e); }
            canvas.restoreToCount(sc);
        }
        canvas.restore();
    }

    private void releaseBackdrop() {
        // Frees the recorded display list. The next blurred frame creates a fresh node.
        if (backdrop != null) ((RenderNode) backdrop).discardDisplayList();
        backdrop = null;
        lastBlur = -1;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (styleIcon instanceof AnimatedEmojiDrawable) ((AnimatedEmojiDrawable) styleIcon).addView(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (styleIcon instanceof AnimatedEmojiDrawable) ((AnimatedEmojiDrawable) styleIcon).removeView(this);
        releaseBackdrop();
        // The tracker is recycled so a new one is obtained on the next drag.
        if (velocity != null) { velocity.recycle(); velocity = null; }
    }

    // Hit test against the pills, mapped through the island scale: 0 edit, 1 send, 2 edit menu, 3 revert.
    private int hit(float x, float y) {
        // Pill taps are accepted only when the island and the pop-in are both at least 70% done;
        // the revert pill must also be mostly in.
        if (vIsland < .7f || pillsT < .7f) return -1;
        float dp = dp(4);
        float iy = y - islandDy;
        RectF[] rects = {editMainRect, sendRect, menuRect, revertRect};
        for (int i = 0; i < rects.length; i++) {
            if (i == 3 && revertK < .7f) continue;
            RectF r = rects[i];
            // Maps each rectangle through the island scale about island.left and the centre line;
            // the y was already shifted by the slide.
            float left = island.left + (r.left - island.left) * islandScale;
            float right = island.left + (r.right - island.left) * islandScale;
            float top = island.centerY() + (r.top - island.centerY()) * islandScale;
            float bottom = island.centerY() + (r.bottom - island.centerY()) * islandScale;
            // The edit label gets no slop on its right and the menu none on its left, so the two
            // adjacent parts never overlap.
            if (x >= left - (i == 2 ? 0 : dp) && x <= right + (i == 0 ? 0 : dp) && iy >= top - dp && iy <= bottom + dp) return i;
        }
        return -1;
    }

    private int hitAny(float x, float y) {
        int l = hitLanguage(x, y);
        return l >= 0 ? l : hit(x, y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Once hiding or flying, touches are not consumed and fall through to views behind.
        if (!showing) return false;
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x; lastY = downY = y; scrolling = false;
                boolean textEmpty = shownText.trim().isEmpty();
                pressed = hitLanguage(x, y);
                // Edit and send pills cannot be pressed while the transcript is blank; the
                // language pill can.
                if (pressed < 0) pressed = textEmpty ? -1 : hit(x, y);
                // Only a touch that misses every pill can scroll the text.
                dragging = pressed < 0 && textRect.contains(x, y);
                // The tracker is reused across drags and cleared here.
                if (dragging) {
                    if (velocity == null) velocity = VelocityTracker.obtain();
                    velocity.clear();
                    velocity.addMovement(e);
                    flingV = 0;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Sliding off the pressed pill by more than the touch slop cancels the press.
                if (pressed >= 0 && hitAny(x, y) != pressed && Math.hypot(x - downX, y - downY) > touchSlop) pressed = -1;
                if (dragging) {
                    velocity.addMovement(e);
                    // A drag starts scrolling only after vertical movement beyond the slop, and it
                    // stops auto-follow.
                    if (!scrolling && Math.abs(y - downY) > touchSlop) { scrolling = true; follow = false; lastY = y; }
                    // Moving the finger up increases scroll, so the content moves with the finger.
                    if (scrolling) { scroll -= y - lastY; lastY = y; }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP: {
                // The press is read and cleared first; a tap counts only if the finger lifts on
                // the same pill.
                int p = pressed;
                pressed = -1;
                if (p >= 0 && hitAny(x, y) == p) {
                    try { performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING); } catch (Exception ignore) {}
                    post(() -> {
                        if (!showing) return;
                        // The final else handles index 2, the edit menu. It gets the edit pill's
                        // rectangle shifted by the slide but not scaled.
                        if (p == 0) delegate.onEditClick();
                        else if (p == 1) delegate.onSendClick();
                        else if (p == 3) delegate.onRevertClick();
                        else if (p == 4) delegate.onLanguageClick();
                        else if (p == 5) delegate.onSettingsClick();
                        else delegate.onEditMenuClick(new RectF(editRect.left, editRect.top + islandDy, editRect.right, editRect.bottom + islandDy));
                    });
                }
                // Velocity is computed in px per ms and negated, because scroll grows when the
                // finger moves up.
                if (dragging && scrolling && velocity != null) {
                    velocity.addMovement(e);
                    velocity.computeCurrentVelocity(1);
                    flingV = -velocity.getYVelocity();
                }
                scrolling = false; dragging = false;
                invalidate();
                return true;
            }
            // A cancel drops the press and the drag without firing any callback or fling.
            case MotionEvent.ACTION_CANCEL:
                pressed = -1; scrolling = false; dragging = false; invalidate();
                return true;
        }
        return true;
    }
}
