/*
 * Draws a floating control layer above a chat bubble whose frame comes from the Delegate: an
 * action island with an optional revert circle, plus a settings row holding a gear, a language
 * pill and a detected-languages box. Every frame, dispatchDraw fetches the bubble rectangle,
 * advances the AnimatedFloat progresses and lays out the island and settings rectangles relative
 * to the bubble's top-left corner. Those rectangles are also the hit areas that dispatchTouchEvent
 * tests, and their taps are forwarded to the Delegate. Two invisible child views follow the pill
 * and the language pill so popup menus have anchors. An open GiftMarketMorphMenu is added as a
 * child and takes over touch handling until it is removed.
 */
package org.telegram.ui.Dictation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextPaint;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AiButtonDrawable;
import org.telegram.ui.Components.AnimatedFloat;
import org.telegram.ui.Components.AnimatedTextView;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Gifts.GiftMarketMorphMenu;

/**
 * Dictation overlay drawn above the bubble reported by the {@link Delegate}.
 *
 * <ul>
 *   <li><b>The island</b> — a pill with an AI sparkle icon (or a stop square in stop mode),
 *       the action label (see {@link DictationAi}) with animated busy dots, and a divider with
 *       a chevron that opens the dropdown menu.</li>
 *   <li><b>Revert button</b> — a circle to the right of the island.</li>
 *   <li><b>Settings row</b> — a gear button and a language pill with the detected-languages
 *       readout above them.</li>
 * </ul>
 *
 * <p>Surfaces use {@link BlurredBackgroundDrawable} glass when provided, otherwise flat fills.</p>
 */
@SuppressLint("ViewConstructor")
public class DictationOverlay extends FrameLayout {

    /**
     * Callbacks from the overlay: it pulls the bubble geometry from here each frame and forwards
     * every completed tap on one of its targets.
     */
    public interface Delegate {
        /** Fills the bubble's frame in window coordinates; returns false when it is not
            available — then nothing is drawn. */
        boolean getBubbleRectInWindow(@NonNull RectF out);

        /**
         * Called on release over the pill body, outside the chevron cell (hit code 0).
         */
        void onIslandMain();

        /**
         * Called on release over the divider/chevron cell; anchor is anchorView, already laid out
         * over the pill.
         */
        void onIslandMenu(@NonNull View anchor);

        /**
         * Reached through the fallback branch of the tap dispatch, which in practice means the
         * revert circle (hit code 2).
         */
        void onIslandReset();

        /**
         * Called on release over the gear button (hit code 3).
         */
        void onIslandSettings();

        /**
         * Called on release over the language pill; anchor is languageAnchorView, laid out over
         * that pill.
         */
        void onIslandLanguage(@NonNull View anchor);
    }

    /**
     * Source of the bubble rectangle and receiver of all tap callbacks; set once in the
     * constructor.
     */
    private final Delegate delegate;
    /**
     * Resources provider used for every Theme color lookup in updateColors.
     */
    private final Theme.ResourcesProvider rp;

    /** Anchor for the dropdown menu (laid out over the pill). */
    public final View anchorView;
    /** Anchor for the language menu (laid out over the language pill). */
    public final View languageAnchorView;

    /**
     * Sparkle icon; it has this view as its callback, so its own animation frames request redraws
     * through verifyDrawable.
     */
    @NonNull private final AiButtonDrawable aiIcon;
    /**
     * Loaded and tinted in the constructor; the chevrons that are actually drawn are stroked from
     * chevronPath.
     */
    @NonNull private final Drawable chevron;
    @NonNull private final Drawable revertIcon;
    @NonNull private final Drawable settingsIcon;
    @NonNull private final Drawable globeIcon;
    /**
     * Island action text; getAnimateToWidth drives the pill's target width, and getCurrentWidth
     * places the busy dots.
     */
    @NonNull private final AnimatedTextView.AnimatedTextDrawable label;
    /**
     * Language pill text; its target width sets settingsW.
     */
    @NonNull private final AnimatedTextView.AnimatedTextDrawable languageLabel;

    /**
     * Passed unchanged as the last argument of every GlassLight.drawReflection call.
     */
    public float reflectBoost;
    /**
     * Multiplies the alpha handed to GlassLight.drawReflection, so 0 makes the reflections fully
     * transparent.
     */
    public float reflectK;

    /**
     * The fill, rim and shadow paints are used only by drawGlass when a surface has no glass
     * drawable.
     */
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shimmerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Built once in the constructor and reused by the island chevron and the language chevron;
     * each is placed with a canvas translate.
     */
    private final Path chevronPath = new Path();
    /**
     * Bubble frame in this view's coordinates, refreshed by updateBubble before anything is laid
     * out.
     */
    private final RectF bubble = new RectF();
    /**
     * The pill, revert and settings rectangles are rebuilt every frame and emptied when hidden;
     * hit relies on isEmpty to skip targets that were not drawn.
     */
    private final RectF pill = new RectF();
    private final RectF revert = new RectF();
    private final RectF settings = new RectF();
    /**
     * Chevron cell inside the pill; empty in stop mode, so hit never returns 1 then.
     */
    private final RectF menuHit = new RectF();
    private final RectF gearHit = new RectF();
    /**
     * Reused buffer for getLocationInWindow, so no array is allocated on each draw.
     */
    private final int[] loc = new int[2];

    /**
     * Target visibility of the island; islandT and islandOutT animate the visible state toward it.
     */
    private boolean islandShown;
    // glass panels (optional — null falls back to flat fills)
    private org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable pillGlass, revertGlass, settingsGlass, gearGlass;
    /**
     * Last radius given to pillGlass; the -1 start ensures the first glass draw sets the radius.
     */
    private float pillGlassRad = -1;
    /**
     * Entry progress, linear over 280 ms; drawIsland shapes it into the droplet curve itself.
     */
    private final AnimatedFloat islandT = new AnimatedFloat(this, 0, 280, new CubicBezierInterpolator(0.0f, 0.0f, 1.0f, 1.0f));
    // exit progress only — a straight ease-out used to fade the island away
    private final AnimatedFloat islandOutT = new AnimatedFloat(this, 0, 240, CubicBezierInterpolator.EASE_OUT_QUINT);
    /**
     * Revert pop-in progress using the overshooting SPRINGY curve; it is multiplied by the island
     * progress before use.
     */
    private final AnimatedFloat revertT = new AnimatedFloat(this, 0, 460, SPRINGY);
    private final AnimatedFloat widthT = new AnimatedFloat(this, 0, 260, CubicBezierInterpolator.EASE_OUT);
    private final AnimatedFloat pressMainT = new AnimatedFloat(this, 0, 160, CubicBezierInterpolator.EASE_OUT_QUINT);
    private final AnimatedFloat pressRevertT = new AnimatedFloat(this, 0, 160, CubicBezierInterpolator.EASE_OUT_QUINT);
    private final AnimatedFloat pressSettingsT = new AnimatedFloat(this, 0, 160, CubicBezierInterpolator.EASE_OUT_QUINT);
    /**
     * Pressed target from hit: -1 none, 0 pill, 1 chevron cell, 2 revert, 3 gear, 4 language pill.
     * The press animations key off this value.
     */
    private int pressed = -1;
    private int iconColor;
    /**
     * Lines for drawDetectedPill; null or empty draws nothing.
     */
    private String[] detected; // live detected-languages readout above the settings row
    private int textColor;
    private boolean dark;
    private boolean revertShown;
    private boolean stopMode;
    // drop-in entry: the pill grows from a small droplet at its bottom-left into its full shape
    private final RectF dropRect = new RectF();
    private final Path dropClip = new Path();
    /**
     * Crossfade progress between the sparkle and the stop square. Note that the width formula and
     * the clip use the boolean stopMode, not this value.
     */
    private final AnimatedFloat stopModeT = new AnimatedFloat(this, 0, 300, CubicBezierInterpolator.EASE_OUT_QUINT);
    private final Paint stopIconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Fade for the busy dots.
     */
    private final AnimatedFloat dotsT = new AnimatedFloat(this, 0, 260, CubicBezierInterpolator.EASE_OUT);
    /**
     * Placeholder shown in the language pill while no language is known.
     */
    private final String DETECTING = LocaleController.getString(R.string.SpeechToTextDetecting);
    /**
     * Time origin for the dot wave; setLabel sets it only when busy turns on, so the wave keeps
     * its phase across label changes while busy.
     */
    private long busySince;
    private boolean busy;
    /**
     * Set when a down lands on the pill while a menu is open; the rest of that gesture is then
     * swallowed.
     */
    private boolean islandTapWhileMenu;
    /**
     * The open menu child, or null; onViewRemoved clears it.
     */
    private GiftMarketMorphMenu currentMenu;

    /** When set, the settings pill width jumps to its target on the next frame instead of animating. */
    private boolean snapSettingsWidth = true;
    /**
     * Settings row entry progress, also with the overshooting curve; hit ignores the row until it
     * passes 0.7.
     */
    private final AnimatedFloat settingsT = new AnimatedFloat(this, 0, 380, SPRINGY);
    private final AnimatedFloat settingsWidthT = new AnimatedFloat(this, 0, 260, CubicBezierInterpolator.EASE_OUT);
    /**
     * Drives the language label's alpha from 0.5 when unknown to 1 when known.
     */
    private final AnimatedFloat languageKnownT = new AnimatedFloat(this, 0, 260, CubicBezierInterpolator.EASE_OUT);
    private final AnimatedFloat pressLanguageT = new AnimatedFloat(this, 0, 160, CubicBezierInterpolator.EASE_OUT_QUINT);
    /**
     * Lifts the island chevron by 1dp while a menu is open and not closing.
     */
    private final AnimatedFloat menuOpenT = new AnimatedFloat(this, 0, 300, CubicBezierInterpolator.EASE_OUT_QUINT);
    private boolean settingsShown;
    private boolean languageKnown;
    /**
     * Animated language pill width, stored each frame in dispatchDraw so drawIsland can push the
     * pill to its right.
     */
    private float settingsW;
    /**
     * The gear button is square: 36dp wide, the same as the row height.
     */
    private static final float GEAR_W = AndroidUtilities.dp(36);
    /**
     * Gap between the gear and the language pill, and between the language pill and the island.
     */
    private static final float ROW_GAP = AndroidUtilities.dp(8);

    /**
     * Android calls a FrameLayout constructor only with a Context. This one also takes the
     * delegate and theme provider, which is why the ViewConstructor lint is suppressed.
     */
    public DictationOverlay(@NonNull Context context, Theme.ResourcesProvider rp, @NonNull Delegate delegate) {
        super(context);
        this.delegate = delegate;
        this.rp = rp;

        // Needed so the FrameLayout runs its drawing pass; all visuals come from dispatchDraw
        // rather than from children.
        setWillNotDraw(false);
        // Lets the menu child and scaled content draw beyond child bounds.
        setClipChildren(false);

        // 10dp placeholder size; drawIsland lays it out over the pill on the first frame the
        // island is drawn.
        anchorView = new View(context);
        addView(anchorView, new LayoutParams(AndroidUtilities.dp(10), AndroidUtilities.dp(10)));
        languageAnchorView = new View(context);
        addView(languageAnchorView, new LayoutParams(AndroidUtilities.dp(10), AndroidUtilities.dp(10)));

        aiIcon = new AiButtonDrawable(context);
        aiIcon.setCallback(this);
        // The mutate calls keep the color filters set in updateColors from changing other users of
        // the same resources.
        chevron = context.getResources().getDrawable(R.drawable.arrow_more).mutate();
        revertIcon = context.getResources().getDrawable(R.drawable.chats_undo).mutate();
        settingsIcon = context.getResources().getDrawable(R.drawable.msg_settings).mutate();
        globeIcon = context.getResources().getDrawable(R.drawable.msg_language).mutate();
        // sequentialFade set on the label orders its fade between old and new text; the language
        // label keeps the default.
        label = new AnimatedTextView.AnimatedTextDrawable(false, false, false);
        label.setAnimationProperties(0.33f, 0, 260, CubicBezierInterpolator.EASE_OUT);
        label.sequentialFade = true;
        label.setTextSize(AndroidUtilities.dp(15));
        label.setTypeface(AndroidUtilities.bold());
        label.setCallback(this);
        // Initial text without animation, so the first measured width is already final.
        label.setText(DictationAi.ENHANCE.title(), false);
        languageLabel = new AnimatedTextView.AnimatedTextDrawable(false, false, false);
        languageLabel.setAnimationProperties(0.33f, 0, 260, CubicBezierInterpolator.EASE_OUT);
        languageLabel.setTextSize(AndroidUtilities.dp(15));
        languageLabel.setTypeface(AndroidUtilities.bold());
        languageLabel.setCallback(this);
        languageLabel.setText(DETECTING, false);

        iconStroke.setStyle(Paint.Style.STROKE);
        iconStroke.setStrokeWidth(AndroidUtilities.dpf2(1.75f));
        iconStroke.setStrokeCap(Paint.Cap.ROUND);
        iconStroke.setStrokeJoin(Paint.Join.ROUND);
        // upward chevron: point at the origin, ends at (±3.8, +3.8)
        chevronPath.moveTo(-AndroidUtilities.dpf2(3.8f), AndroidUtilities.dpf2(3.8f));
        chevronPath.lineTo(0, 0);
        chevronPath.lineTo(AndroidUtilities.dpf2(3.8f), AndroidUtilities.dpf2(3.8f));

        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(AndroidUtilities.dpf2(0.66f));

        // Applies theme colors once; it must be called again when the theme changes.
        updateColors();
    }

    //region glass backgrounds

    /** Sets the glass panels (radius 18dp); null fields fall back to flat fills. */
    public void setGlass(org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable main,
                         org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable revert,
                         org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable settings) {
        // Glass drawables stay null until this is called, so a new overlay draws flat fills.
        pillGlass = main;
        revertGlass = revert;
        settingsGlass = settings;
        // The pill radius is later overridden by drawGlass, which follows the current height.
        if (pillGlass != null) pillGlass.setRadius(AndroidUtilities.dp(18));
        if (revertGlass != null) revertGlass.setRadius(AndroidUtilities.dp(18));
        if (settingsGlass != null) settingsGlass.setRadius(AndroidUtilities.dp(18));
    }

    /**
     * Set separately from setGlass; until it is called, the gear draws with the flat fill.
     */
    public void setGearGlass(org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable gear) {
        gearGlass = gear;
        if (gearGlass != null) gearGlass.setRadius(AndroidUtilities.dp(18));
    }

    //endregion

    public void updateColors() {
        // Dark mode is inferred from the window background brightness and picks the flat fallback
        // colors and the shadow strength.
        dark = AndroidUtilities.computePerceivedBrightness(Theme.getColor(Theme.key_windowBackgroundWhite, rp)) < 0.5f;
        // icons share the text color
        iconColor = textColor = Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, rp);
        // Icons and labels all take the text color, and the tinted drawables use SRC_IN, so only
        // their shapes survive.
        label.setTextColor(textColor);
        languageLabel.setTextColor(textColor);
        aiIcon.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN));
        chevron.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN));
        iconStroke.setColor(iconColor);
        revertIcon.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN));
        settingsIcon.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN));
        globeIcon.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN));
        // flat fallback colors, used when no glass drawable is set
        fillPaint.setColor(dark ? 0xD9262A31 : 0xEBFFFFFF);
        rimPaint.setColor(dark ? 0x26FFFFFF : 0x14000000);
        dividerPaint.setColor(Theme.multAlpha(textColor, 0.14f));
        // The flat shadow comes from setShadowLayer on this paint. drawGlass rescales its alpha on
        // every call.
        shadowPaint.setColor(0x01000000);
        shadowPaint.setShadowLayer(AndroidUtilities.dp(8), 0, AndroidUtilities.dp(2), dark ? 0x55000000 : 0x22000000);
        // Glass drawables refresh their own colors here, since they do not read the theme on their
        // own.
        if (pillGlass != null) pillGlass.updateColors();
        if (revertGlass != null) revertGlass.updateColors();
        if (settingsGlass != null) settingsGlass.updateColors();
        if (gearGlass != null) gearGlass.updateColors();
        // Redraws so already drawn surfaces take the new colors at once.
        invalidate();
    }

    /**
     * Calls with an unchanged value are ignored, so a repeated show does not restart the drop-in.
     */
    public void setIsland(boolean shown) {
        if (islandShown == shown) return;
        islandShown = shown;
        if (shown) {
            // Clearing the exit progress and the entry progress makes every show start from a
            // dot-sized droplet, even if it interrupts a fade-out.
            islandOutT.force(0);
            // same drop-in on every entry; the width snaps to its target
            islandT.force(0);
            // snapWidth stops the pill from animating its width from a stale value during the
            // drop-in.
            snapWidth = true;
            // The sparkle's own animation starts 160 ms later, after the droplet has begun to
            // grow.
            AndroidUtilities.runOnUIThread(aiIcon::animate, 160);
        }
        invalidate();
    }

    /**
     * Reports the target state, so it is false during a fade-out that is still visible.
     */
    public boolean isIslandShown() { return islandShown; }

    /** Stop mode: the sparkle morphs into a stop square and the divider/chevron block hides. */
    public void setStopMode(boolean on) {
        // Ignores unchanged calls.
        if (stopMode == on) return;
        stopMode = on;
        // While the island is hidden, the crossfade jumps to its end so the next show draws the
        // right icon straight away.
        if (!islandShown) stopModeT.force(on ? 1f : 0f);
        // Leaving stop mode replays the sparkle animation after 120 ms.
        if (!on) AndroidUtilities.runOnUIThread(aiIcon::animate, 120);
        invalidate();
    }

    /**
     * Only stores the target; revertT animates it, and it is visible only while the island is
     * visible too.
     */
    public void setRevert(boolean shown) {
        if (revertShown == shown) return;
        revertShown = shown;
        invalidate();
    }

    /** When set, the pill width jumps to its target on the next frame instead of animating. */
    private boolean snapWidth;

    /**
     * Sets the island label. The label is an AnimatedTextDrawable, so the text change animates
     * and the pill's width follows the new label's width; busy shows the animated dots.
     */
    public void setLabel(CharSequence text, boolean busyState) {
        // The dot timer starts only on the transition into busy.
        if (busyState && !busy) busySince = SystemClock.uptimeMillis();
        busy = busyState;
        // A null label becomes empty text; the pill then shrinks to its icon and padding.
        String cleanText = text == null ? "" : text.toString();
        // strip a trailing ellipsis so the animated dots are the only indicator
        if (cleanText.endsWith("\u2026")) cleanText = cleanText.substring(0, cleanText.length() - 1);
        else if (cleanText.endsWith("...")) cleanText = cleanText.substring(0, cleanText.length() - 3);
        // Passes true so the text change animates; the pill width then follows the new target
        // width.
        label.setText(cleanText, true);
        invalidate();
    }

    /**
     * Without this, invalidateDrawable calls from the sparkle and the two animated labels would
     * not trigger a redraw of this view.
     */
    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == aiIcon || who == label || who == languageLabel || super.verifyDrawable(who);
    }

    /** Fetches the bubble frame from the delegate and converts it to this view's coordinates. */
    private boolean updateBubble() {
        // Writes straight into the shared bubble field. On false the field may hold partial data,
        // and callers skip drawing.
        android.graphics.RectF bubbleRect = bubble;
        if (!delegate.getBubbleRectInWindow(bubbleRect)) return false;
        // the caller reports window coordinates — our dispatchDraw works in this view's local ones
        getLocationInWindow(loc);
        // For example, a bubble at window (40, 900) inside an overlay placed at window (0, 120)
        // ends up at local (40, 780).
        bubbleRect.offset(-loc[0], -loc[1]);
        return true;
    }

    /**
     * Drawing is the per-frame driver: the AnimatedFloat set calls advance animations, and the
     * layout of every hit rectangle happens here, so hit uses the geometry of the last drawn
     * frame.
     */
    @Override
    protected void dispatchDraw(@NonNull Canvas canvas) {
        // islandT animates toward 1 when shown and toward 0 when hidden. During a fade-out it is
        // further scaled by the faster exit progress.
        float v = islandT.set(islandShown);
        // on exit the visible progress is scaled down by the exit progress
        float outV = islandOutT.set(!islandShown);
        // For example, if islandT is still 0.6 and outV has reached 0.5, the island draws at 0.3.
        if (!islandShown) v = Math.min(1f, v) * (1f - outV);
        // Once the exit is done, islandT is forced to 0 so drawing and hit-testing treat the
        // island as gone.
        if (!islandShown && outV >= 1f) { islandT.force(0); v = 0f; }
        float sv = settingsT.set(settingsShown);
        // 12 + 18 + 6 + label + 8 + 8 + 13 = 65dp plus the label width, so an 80dp label gives a
        // 145dp pill.
        float targetSettingsW = AndroidUtilities.dp(12) + AndroidUtilities.dp(18) + AndroidUtilities.dp(6) +
            languageLabel.getAnimateToWidth() + AndroidUtilities.dp(8) + AndroidUtilities.dp(8) + AndroidUtilities.dp(13);
        // The width jumps when the row opens from collapsed or the language changes while hidden,
        // so it never animates from a stale size.
        if (snapSettingsWidth) {
            snapSettingsWidth = false;
            settingsWidthT.force(targetSettingsW);
        }
        settingsW = settingsWidthT.set(targetSettingsW);
        // The bubble is fetched only when something is visible. If the delegate has no frame,
        // nothing is drawn and the hit rectangles are emptied.
        boolean bubbleOk = (v > 0 || sv > 0) && updateBubble();
        if (v > 0 && bubbleOk) drawIsland(canvas, v, islandShown);
        else {
            // The rectangles are emptied whenever the island is not drawn, so hit cannot match
            // stale areas.
            pill.setEmpty();
            revert.setEmpty();
        }
        if (sv > 0 && bubbleOk) {
            drawSettings(canvas, sv);
            // the detected-languages readout follows the settings row
            drawDetected(canvas, Math.max(0, Math.min(1, sv * 1.5f)));
        } else settings.setEmpty();
        // Children, meaning the menu and the anchors, draw after the overlay surfaces, so an open
        // menu sits on top.
        super.dispatchDraw(canvas);
    }

    /**
     * appearing is the island target state. When it is true and progress is below 1, the pill
     * enters as a growing droplet. Otherwise it fades and scales from 85% while hiding.
     */
    private void drawIsland(Canvas canvas, float v, boolean appearing) {
        float pillH = AndroidUtilities.dp(36);
        // The busy dots add 16dp to the label width only while busy.
        float busyT = dotsT.set(busy);
        float labelW = label.getAnimateToWidth() + AndroidUtilities.dp(16) * (busy ? 1f : 0f);
        float stopT = stopModeT.set(stopMode);
        // icon + label, plus the divider/chevron block unless in stop mode
        float normalW = AndroidUtilities.dp(12) + AndroidUtilities.dp(24) + AndroidUtilities.dp(6) +
            labelW + AndroidUtilities.dp(12) +
            (1f - (stopMode ? 1f : 0f)) * (AndroidUtilities.dp(1) + AndroidUtilities.dp(8) + AndroidUtilities.dp(14) + AndroidUtilities.dp(10)) +
            (stopMode ? AndroidUtilities.dp(4) : 0);
        // A snap set by setIsland forces the width at once; later label changes animate over 260
        // ms.
        if (snapWidth) {
            snapWidth = false;
            widthT.force(normalW);
        }
        float pillW = widthT.set(normalW);
        // left edge follows the bubble; when the settings row is showing, the pill sits to its right
        float gearLead = settingsShown ? GEAR_W + ROW_GAP + settingsW + ROW_GAP : 0;
        float left = bubble.left + AndroidUtilities.dp(2) + gearLead;
        // The pill bottom sits 8dp above the bubble top, and the pill is 36dp tall.
        float bottom = bubble.top - AndroidUtilities.dp(8);
        pill.set(left, bottom - pillH, left + pillW, bottom);
        // the dropdown menu is anchored to the island — keep the anchor in step with the pill
        if (Math.abs(anchorView.getLeft() - pill.left) > 1 || Math.abs(anchorView.getTop() - pill.top) > 1
            || Math.abs(anchorView.getWidth() - pill.width()) > 1 || anchorView.getHeight() != (int) pillH) {
            anchorView.layout((int) pill.left, (int) pill.top, (int) pill.right, (int) pill.bottom);
        }

        // the chevron shifts up slightly while the menu is open (and not closing)
        float menuT = menuOpenT.set(currentMenu != null && !currentMenu.isClosing());

        float islandAlpha = 1f;
        float contentAlpha = 1f;
        float scale = 1f;
        boolean dropIn = appearing && v < 1f;
        // At dt = 0 the droplet is a 0.62 × 36 ≈ 22dp circle. At dt = 0.5: pEase = 0.875, contract
        // ≈ 0.99, wobble ≈ 0.032, so its height ≈ 1.03 × 36 ≈ 37dp, briefly taller than the pill,
        // and its width is almost the full pill width.
        if (dropIn) {
            float dt = Math.max(0, v);
            float inv = 1f - dt;
            float pEase = 1f - (float) Math.pow(inv, 3);
            float contract = 1f - Math.min(1f, dt / 0.55f);
            contract = 1f - contract * contract;
            // The sine bump peaks at dt 0.4, and the inv factor pulls it back to 0 at dt 1, giving
            // a small swell before settling.
            float droplet = 0.62f + 0.38f * contract + 0.07f * (float) Math.sin(Math.min(1f, dt / 0.8f) * Math.PI) * inv;
            float h = droplet * pillH;
            // The width never goes below the height, so the rounded rectangle stays at least a
            // circle.
            float w = Math.max(h, AndroidUtilities.lerp(pillH * 0.62f, pill.width(), pEase));
            dropRect.set(pill.left, pill.bottom - h, pill.left + w, pill.bottom);
            scale = 1f; // the droplet is already sized
            // glass appears fast; content fades in late and is clipped to the droplet
            islandAlpha = Math.min(1f, dt * 3f);
            contentAlpha = Math.max(0, Math.min(1f, (dt - 0.62f) / 0.38f));
        } else {
            dropRect.set(pill);
            // Scaling applies only while hiding; a finished entry has v = 1 and scale 1.
            if (!appearing) scale = AndroidUtilities.lerp(0.85f, 1f, v);
            // the exit scales down by the progress
            islandAlpha = Math.min(1f, v);
            contentAlpha = islandAlpha;
        }
        canvas.save();
        // Presses on the body or on the chevron cell shrink the whole island by up to 4%.
        scale *= 1f - pressMainT.set(pressed == 0 || pressed == 1) * 0.04f;
        // The pivot is the bottom of the icon's center column, so the pill shrinks toward the
        // bubble side.
        canvas.scale(scale, scale, pill.left + AndroidUtilities.dp(18), pill.bottom);
        if (dropIn && dropRect.width() > 0) {
            drawGlass(canvas, pillGlass, dropRect, islandAlpha);
            // The reflection uses the droplet rectangle so it matches the growing shape.
            GlassLight.drawReflection(canvas, dropRect.left, dropRect.top, dropRect.right, dropRect.bottom, dropRect.height() / 2, dark, islandAlpha * reflectK, reflectBoost);
            dropClip.rewind();
            dropClip.addRoundRect(dropRect, dropRect.height() / 2, dropRect.height() / 2, Path.Direction.CW);
            // the clip stays until the outer restore, so the content below is clipped too
            canvas.clipPath(dropClip);
        } else {
            drawGlass(canvas, pillGlass, pill, islandAlpha);
            GlassLight.drawReflection(canvas, pill.left, pill.top, pill.right, pill.bottom, pill.height() / 2, dark, islandAlpha * reflectK, reflectBoost);
        }
        // Content is skipped entirely while it is still invisible during the drop-in.
        if (contentAlpha > 0) {
            // content: [sparkle][label] left, [chevron] right
            float x = pill.left + AndroidUtilities.dp(12);
            float cy = pill.centerY();
            int a = (int) (contentAlpha * 255f);
            // the sparkle and the stop square crossfade with stop mode
            if (stopT < 1f) {
                aiIcon.setAlpha((int) (a * (1f - stopT)));
                canvas.save();
                float aiScale = AndroidUtilities.lerp(1f, 0.6f, stopT);
                canvas.scale(aiScale, aiScale, x + AndroidUtilities.dp(12), cy);
                aiIcon.setBounds((int) x, (int) (cy - AndroidUtilities.dp(12)), (int) (x + AndroidUtilities.dp(24)), (int) (cy + AndroidUtilities.dp(12)));
                aiIcon.draw(canvas);
                canvas.restore();
            }
            if (stopT > 0f) {
                stopIconPaint.setColor(textColor);
                stopIconPaint.setAlpha((int) (a * stopT));
                // The stop square has a 5dp half side and grows from 60% to full as stopT rises.
                float h2 = AndroidUtilities.dpf2(5f) * AndroidUtilities.lerp(0.6f, 1f, stopT);
                AndroidUtilities.rectTmp.set(x + AndroidUtilities.dp(12) - h2, cy - h2, x + AndroidUtilities.dp(12) + h2, cy + h2);
                canvas.drawRoundRect(AndroidUtilities.rectTmp, AndroidUtilities.dpf2(2.2f), AndroidUtilities.dpf2(2.2f), stopIconPaint);
            }
            float textX = x + AndroidUtilities.dp(24) + AndroidUtilities.dp(6);
            label.setAlpha(a);
            // The label is given a 240dp box; the clip below cuts it to the space that is
            // available.
            label.setBounds((int) textX, (int) (cy - AndroidUtilities.dp(12)), (int) (textX + AndroidUtilities.dp(240)), (int) (cy + AndroidUtilities.dp(12)));
            // the label always draws without a shader
            if (label.getPaint().getShader() != null) label.getPaint().setShader(null);
            // clip the label so it never runs under the divider/chevron block or past the pill
            canvas.save();
            // In stop mode the text may run to 6dp from the right edge. Otherwise it stops 10 + 14
            // + 8 + 1 + 4 = 37dp from the right edge, 4dp before the divider.
            float clipRight = stopMode ? pill.right - AndroidUtilities.dp(6)
                : pill.right - AndroidUtilities.dp(10) - AndroidUtilities.dp(14) - AndroidUtilities.dp(8) - AndroidUtilities.dp(1) - AndroidUtilities.dp(4);
            canvas.clipRect(textX - AndroidUtilities.dp(2), pill.top, clipRight, pill.bottom);
            label.draw(canvas);
            // busy dots — staggered sine waves right after the label
            if (busyT > 0.01f) {
                // The dots follow the label's current, mid-animation width, so they move along as
                // the text changes.
                float dotX = textX + label.getCurrentWidth() + AndroidUtilities.dp(3);
                long busyTime = SystemClock.uptimeMillis() - busySince;
                dotPaint.setColor(textColor);
                for (int i = 0; i < 3; i++) {
                    // Each dot lags the one before by 0.18 of a 1200 ms cycle (216 ms). Only the
                    // positive half of the sine brightens it, so alpha ranges from 35% to 100%.
                    float dv = (float) Math.max(0, Math.sin((busyTime / 1200f - i * 0.18f) * Math.PI * 2.0));
                    dotPaint.setAlpha((int) (a * busyT * (0.35f + 0.65f * dv)));
                    canvas.drawCircle(dotX + AndroidUtilities.dp(4.5f) * i, cy + AndroidUtilities.dp(4.5f), AndroidUtilities.dpf2(1.4f), dotPaint);
                }
                // Requests continuous redraws while the dots are visible, since nothing else
                // drives the wave.
                invalidate();
            }
            canvas.restore();
            // The divider sits 33dp from the pill's right edge: 10dp margin, 14dp chevron cell,
            // 8dp gap, 1dp line.
            float divX = pill.right - AndroidUtilities.dp(10) - AndroidUtilities.dp(14) - AndroidUtilities.dp(8) - AndroidUtilities.dp(1);
            // divider and chevron fade out in stop mode
            dividerPaint.setAlpha(Theme.multAlpha(textColor, 0.14f) >>> 24 & 0xff);
            int da = dividerPaint.getAlpha();
            dividerPaint.setAlpha((int) (da * contentAlpha * (1f - stopT)));
            canvas.drawRect(divX, cy - AndroidUtilities.dp(9), divX + AndroidUtilities.dpf2(1), cy + AndroidUtilities.dp(9), dividerPaint);
            dividerPaint.setAlpha(da);
            // no dropdown in stop mode
            if (stopMode) {
                menuHit.setEmpty();
            } else {
                // the cell from the divider (widened slightly) to the pill's right edge
                menuHit.set(divX - AndroidUtilities.dp(4), pill.top, pill.right, pill.bottom);
            }
            // The chevron tip sits 17dp from the right edge, centered in its 14dp cell.
            float chx = pill.right - AndroidUtilities.dp(10) - AndroidUtilities.dp(7);
            iconStroke.setAlpha((int) (a * (1f - stopT)));
            canvas.save();
            // The tip is raised about 2.3dp so the chevron looks vertically centered, plus 1dp
            // more while the menu is open.
            canvas.translate(chx, cy - AndroidUtilities.dpf2(1.9f) - AndroidUtilities.dpf2(0.4f) - AndroidUtilities.dpf2(1f) * menuT);
            canvas.drawPath(chevronPath, iconStroke);
            canvas.restore();
        }
        canvas.restore();

        // revert button to the right of the pill
        float rv = revertT.set(revertShown) * v;
        if (rv > 0.01f) {
            float revertPressT = pressRevertT.set(pressed == 2);
            revert.set(pill.right + AndroidUtilities.dp(6), pill.top, pill.right + AndroidUtilities.dp(6) + pillH, pill.bottom);
            // It pops in from 40% size along the overshooting curve and shrinks by 8% when
            // pressed.
            float s = AndroidUtilities.lerp(0.4f, 1f, rv) * (1f - revertPressT * 0.08f);
            canvas.save();
            canvas.scale(s, s, revert.centerX(), revert.centerY());
            // Alpha reaches full when rv is 2/3.
            float rvA = Math.min(1f, rv * 1.5f);
            drawGlass(canvas, revertGlass, revert, rvA);
            GlassLight.drawReflection(canvas, revert.left, revert.top, revert.right, revert.bottom, revert.height() / 2, dark, rvA * reflectK, reflectBoost);
            int icX = (int) revert.centerX(), icY = (int) revert.centerY();
            revertIcon.setBounds(icX - AndroidUtilities.dp(12), icY - AndroidUtilities.dp(12), icX + AndroidUtilities.dp(12), icY + AndroidUtilities.dp(12));
            revertIcon.setAlpha((int) (rvA * 255));
            revertIcon.draw(canvas);
            canvas.restore();
        } else {
            revert.setEmpty();
        }
    }

    /** Shows or hides the settings row (gear + language pill). */
    public void setSettings(boolean shown) {
        // Ignores unchanged calls.
        if (settingsShown == shown) return;
        settingsShown = shown;
        // opening from fully collapsed: the width snaps instead of animating
        if (shown && settingsT.get() <= 0f) snapSettingsWidth = true;
        invalidate();
    }

    /**
     * Stores the array as given and redraws; the readout appears only while the settings row is
     * visible.
     */
    public void setDetected(String[] languages) { detected = languages; invalidate(); }

    /**
     * The box bottom sits 8dp above the 36dp row, whose bottom is itself 8dp above the bubble:
     * 52dp above the bubble top in all.
     */
    private void drawDetected(Canvas canvas, float alpha) {
        drawDetectedPill(canvas, detected, bubble.left + AndroidUtilities.dp(2),
            bubble.top - AndroidUtilities.dp(8) - AndroidUtilities.dp(36) - AndroidUtilities.dp(8),
            textColor, dark, alpha);
    }

    /**
     * The monospaced detected-languages readout — one rounded box with a line per entry,
     * its bottom-left corner at (left, bottom).
     */
    public static void drawDetectedPill(Canvas canvas, String[] detected, float left, float bottom, int textColor, boolean dark, float alpha) {
        // The paints are static and created on first use, so every caller shares them and all
        // their properties are set again on each call.
        if (detected == null || detected.length == 0 || alpha <= 0) return;
        if (detectedText == null) {
            detectedText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            detectedText.setTypeface(Typeface.MONOSPACE);
            detectedFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        detectedText.setTextSize(AndroidUtilities.dp(12));
        detectedText.setColor(textColor);
        detectedText.setAlpha((int) (255 * alpha));
        float w = 0;
        // Box width is the widest measured line plus 12dp padding on each side.
        for (String line : detected) w = Math.max(w, detectedText.measureText(line));
        float lineH = AndroidUtilities.dp(16);
        float px = AndroidUtilities.dp(12), py = AndroidUtilities.dp(8), r = AndroidUtilities.dp(14);
        // Height is 8dp padding top and bottom plus 16dp per line; three lines give 16 + 48 =
        // 64dp.
        detectedBox.set(left, bottom - py * 2 - detected.length * lineH, left + px * 2 + w, bottom);
        // fill, then a thin rim
        detectedFill.setStyle(Paint.Style.FILL);
        detectedFill.setColor(dark ? 0xF0262A31 : 0xF5FFFFFF);
        // The fill alpha is scaled after setColor, so it multiplies the color's own alpha.
        detectedFill.setAlpha((int) (detectedFill.getAlpha() * alpha));
        canvas.drawRoundRect(detectedBox, r, r, detectedFill);
        detectedFill.setStyle(Paint.Style.STROKE);
        detectedFill.setStrokeWidth(AndroidUtilities.dpf2(0.66f));
        detectedFill.setColor(dark ? 0x26FFFFFF : 0x14000000);
        detectedFill.setAlpha((int) (detectedFill.getAlpha() * alpha));
        canvas.drawRoundRect(detectedBox, r, r, detectedFill);
        for (int i = 0; i < detected.length; i++) {
            // Each baseline is 12dp into its 16dp line, below the top padding.
            canvas.drawText(detected[i], detectedBox.left + px, detectedBox.top + py + i * lineH + AndroidUtilities.dp(12), detectedText);
        }
    }

    /**
     * Shared scratch rectangle, written on each drawDetectedPill call.
     */
    private static final android.graphics.RectF detectedBox = new android.graphics.RectF();

    private static TextPaint detectedText;
    private static Paint detectedFill;

    /** null shows the "Detecting" label at reduced opacity. */
    public void setLanguage(@Nullable CharSequence text) {
        // known drives both the label text and the label's half or full opacity.
        boolean known = text != null;
        // Animates only when the row is open and already partly visible.
        boolean animated = settingsShown && settingsT.get() > 0f;
        if (!animated) {
            // the row isn't visible yet — jump straight to the new state
            languageKnownT.force(known);
            // While the row is hidden, both the opacity and the width jump, so the next show
            // starts at the final state.
            snapSettingsWidth = true;
        }
        languageKnown = known;
        languageLabel.setText(known ? text : DETECTING, animated);
        invalidate();
    }

    /**
     * v is the settings row entry progress; it may overshoot 1 because of SPRINGY, so it is
     * clamped before being eased.
     */
    private void drawSettings(Canvas canvas, float v) {
        float bottom = bubble.top - AndroidUtilities.dp(8);
        float left = bubble.left + AndroidUtilities.dp(2);
        float gh = AndroidUtilities.dp(36), gtop = bottom - gh;
        // The gear hit area is a 36dp square at the row's left edge, level with the island.
        gearHit.set(left, gtop, left + GEAR_W, bottom);
        settings.set(gearHit.right + ROW_GAP, gtop, gearHit.right + ROW_GAP + settingsW, bottom);
        // The language anchor follows the pill within 1px, as the island anchor does.
        if (Math.abs(languageAnchorView.getLeft() - settings.left) > 1 || Math.abs(languageAnchorView.getTop() - settings.top) > 1
            || Math.abs(languageAnchorView.getRight() - settings.right) > 1 || languageAnchorView.getHeight() != (int) gh) {
            languageAnchorView.layout((int) settings.left, (int) settings.top, (int) settings.right, (int) settings.bottom);
        }
        float es = Math.max(0, Math.min(1, v));
        // At v = 0.5 this gives 0.5, and at v = 0.25 it gives about 0.16.
        es = es * es * (3f - es * 2f); // smoothstep — gentle travel, no overshoot
        // Alpha reaches full at v 2/3, before the rise finishes.
        float a = Math.max(0, Math.min(1, v * 1.5f));
        float gearPress = pressSettingsT.set(pressed == 3);
        canvas.save();
        // Both buttons rise 6dp into place and grow from 90% as the row opens.
        canvas.translate(0, AndroidUtilities.dp(6) * (1f - es));
        float egs = 0.9f + es * 0.1f;
        egs *= 1f - gearPress * 0.06f;
        canvas.scale(egs, egs, gearHit.centerX(), gearHit.centerY());
        drawGlass(canvas, gearGlass, gearHit, a);
        GlassLight.drawReflection(canvas, gearHit.left, gearHit.top, gearHit.right, gearHit.bottom, gh / 2, dark, a * reflectK, reflectBoost);
        int cx = (int) gearHit.centerX(), cy = (int) gearHit.centerY();
        // The icon size is rounded to whole pixels and the origin is rounded, so the gear stays
        // centered without blurry half-pixel bounds.
        int is = AndroidUtilities.dp(18.5f);
        float half = is / 2f;
        int ix = Math.round(cx - half), iy = Math.round(cy - half);
        settingsIcon.setBounds(ix, iy, ix + is, iy + is);
        settingsIcon.setAlpha((int) (a * 255));
        settingsIcon.draw(canvas);
        canvas.restore();
        float lp = pressLanguageT.set(pressed == 4);
        canvas.save();
        canvas.translate(0, AndroidUtilities.dp(6) * (1f - es));
        float ls = 0.9f + es * 0.1f;
        ls *= 1f - lp * 0.04f;
        // The pivot is the pill's bottom-left area, like the island's, so the pill grows from
        // beside the gear.
        canvas.scale(ls, ls, settings.left + AndroidUtilities.dp(18), settings.bottom);
        drawGlass(canvas, settingsGlass, settings, a);
        GlassLight.drawReflection(canvas, settings.left, settings.top, settings.right, settings.bottom, gh / 2, dark, a * reflectK, reflectBoost);
        float cy2 = settings.centerY();
        int gx = (int) (settings.left + AndroidUtilities.dp(12)), gy = (int) (cy2 - AndroidUtilities.dp(9));
        globeIcon.setBounds(gx, gy, gx + AndroidUtilities.dp(18), gy + AndroidUtilities.dp(18));
        globeIcon.setAlpha((int) (a * 255));
        globeIcon.draw(canvas);
        // The language chevron tip sits 17dp from the right edge; the label is clipped 8dp before
        // it.
        float chv = settings.right - AndroidUtilities.dp(13) - AndroidUtilities.dp(4);
        float txtX = settings.left + AndroidUtilities.dp(12) + AndroidUtilities.dp(18) + AndroidUtilities.dp(6);
        // The unknown state draws the placeholder at half of the row alpha.
        languageLabel.setAlpha((int) (a * 255 * AndroidUtilities.lerp(0.5f, 1f, languageKnownT.set(languageKnown))));
        languageLabel.setBounds((int) txtX, (int) (cy2 - AndroidUtilities.dpf2(1) - AndroidUtilities.dp(12)), (int) (txtX + AndroidUtilities.dp(240)), (int) (cy2 - AndroidUtilities.dpf2(1) + AndroidUtilities.dp(12)));
        canvas.save();
        canvas.clipRect(settings.left, settings.top, chv - AndroidUtilities.dp(8), settings.bottom);
        languageLabel.draw(canvas);
        canvas.restore();
        // The shared stroke alpha is saved and restored, because the island chevron also uses this
        // paint.
        int ac = iconStroke.getAlpha();
        iconStroke.setAlpha((int) (a * (iconColor >>> 24)));
        canvas.save();
        canvas.translate(chv, cy2 - AndroidUtilities.dpf2(1.9f));
        canvas.drawPath(chevronPath, iconStroke);
        canvas.restore();
        iconStroke.setAlpha(ac);
        canvas.restore();
    }

    /**
     * v is surface opacity from 0 to 1; at 0 or below nothing is drawn. The radius is always half
     * the height, giving fully rounded ends.
     */
    private void drawGlass(Canvas canvas, org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable glass, RectF r, float v) {
        if (v <= 0) return;
        float rad = r.height() / 2;
        if (glass != null) {
            // the pill glass radius follows its current height (the drop-in changes it)
            if (glass == pillGlass && Math.abs(pillGlassRad - rad) > 0.5f) {
                pillGlassRad = rad;
                glass.setRadius(rad);
            }
            glass.setBounds((int) r.left, (int) r.top, (int) r.right, (int) r.bottom);
            glass.setAlpha((int) (v * 255));
            glass.draw(canvas);
            return;
        }
        // The flat path draws shadow, fill, then rim, restoring the fill and rim alphas afterwards
        // so the opacity never compounds across calls.
        shadowPaint.setAlpha((int) (255 * v));
        canvas.drawRoundRect(r, rad, rad, shadowPaint);
        int fa = fillPaint.getAlpha();
        fillPaint.setAlpha((int) (fa * v));
        canvas.drawRoundRect(r, rad, rad, fillPaint);
        fillPaint.setAlpha(fa);
        int ra = rimPaint.getAlpha();
        rimPaint.setAlpha((int) (ra * v));
        canvas.drawRoundRect(r, rad, rad, rimPaint);
        rimPaint.setAlpha(ra);
    }

    /**
     * Returns the target code for a point in view coordinates, or -1. Every area is widened by a
     * 4dp slop.
     */
    private int hit(float x, float y) {
        float slop = AndroidUtilities.dp(4);
        // the settings row is checked first; the gap between gear and language pill is split in half
        if (settingsShown && settingsT.get() > 0.7f && !settings.isEmpty()
            && y >= settings.top - slop && y <= settings.bottom + slop) {
            // With an 8dp gap, the gear takes taps up to 4dp past its edge and the language pill
            // takes the rest, so no point in the gap is dead.
            if (x >= gearHit.left - slop && x < gearHit.right + ROW_GAP / 2) return 3;
            if (x >= settings.left - ROW_GAP / 2 && x <= settings.right + slop) return 4;
        }
        // a hidden or mostly hidden island must not intercept touches
        if (!islandShown || islandT.get() < 0.7f) return -1;
        // Revert is tested before the pill, so its slop wins where the two meet.
        if (!revert.isEmpty() && x >= revert.left - slop && x <= revert.right + slop && y >= revert.top - slop && y <= revert.bottom + slop) return 2;
        if (pill.isEmpty() || y < pill.top - slop || y > pill.bottom + slop || x < pill.left - slop || x > pill.right + slop) return -1;
        // the dropdown accepts along the pill's full height: only the horizontal position matters
        if (!menuHit.isEmpty() && menuHit.contains(x, Math.max(pill.top, Math.min(pill.bottom - 1, y)))) return 1;
        return 0;
    }

    /**
     * Returning false on a down that misses every target lets the touch reach views below the
     * overlay.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (currentMenu != null) {
            // while the menu is open, a tap inside the island closes the menu; the whole gesture
            // (down, move, up) is swallowed so it never triggers an action
            int action = event.getActionMasked();
            // Only the down decides whether this is an island tap; later events follow that
            // decision.
            if (action == MotionEvent.ACTION_DOWN && !pill.isEmpty()) {
                android.graphics.RectF slopRect = AndroidUtilities.rectTmp;
                slopRect.set(pill);
                slopRect.inset(-AndroidUtilities.dp(4), -AndroidUtilities.dp(4));
                // The shared rectTmp is used as a 4dp slop rectangle around the pill.
                islandTapWhileMenu = slopRect.contains(event.getX(), event.getY());
            }
            if (islandTapWhileMenu) {
                if (action == MotionEvent.ACTION_UP) {
                    islandTapWhileMenu = false;
                    // Closing happens on release, not on press, so the menu stays open if the
                    // gesture is cancelled.
                    closeMenu();
                } else if (action == MotionEvent.ACTION_CANCEL) {
                    islandTapWhileMenu = false;
                }
                return true; // swallow the rest of the tap — DOWN, move, UP
            }
            // otherwise the menu handles the event
            return super.dispatchTouchEvent(event);
        }
        // Without a menu, a target is chosen on down and the press animation starts.
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            pressed = hit(event.getX(), event.getY());
            invalidate();
            return pressed >= 0;
        }
        // Gestures that began off-target are not consumed.
        if (pressed < 0) return false;
        if (action == MotionEvent.ACTION_UP) {
            int was = pressed;
            pressed = -1;
            invalidate();
            // The action fires only if the finger lifts over the same target it pressed; sliding
            // off cancels it.
            if (hit(event.getX(), event.getY()) == was) {
                try {
                    // Feedback is wrapped in a try/catch so a failure there cannot block the
                    // callback.
                    performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                } catch (Exception ignore) {}
                // Code 2 (revert) is handled by the final else.
                if (was == 0) delegate.onIslandMain();
                else if (was == 1) delegate.onIslandMenu(anchorView);
                else if (was == 3) delegate.onIslandSettings();
                else if (was == 4) delegate.onIslandLanguage(languageAnchorView);
                else delegate.onIslandReset();
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            // Cancel clears the press without firing anything.
            pressed = -1;
            invalidate();
        }
        return true;
    }

    /** Redraws while the island or the settings row is shown or still animating. */
    public void tick() {
        // Keeps frames coming while anything is visible or still animating. Without it,
        // AnimatedFloat values would only advance on redraws from other sources.
        if (islandShown || islandT.get() > 0 || settingsShown || settingsT.get() > 0) invalidate();
    }

    /**
     * This replaces FrameLayout's child layout pass.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // the anchors are laid out while drawing; everything else fills the overlay
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The anchors are skipped so the positions drawIsland and drawSettings gave them
            // survive layout passes; other children, such as the menu, fill the overlay.
            if (child != anchorView && child != languageAnchorView) child.layout(0, 0, right - left, bottom - top);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /** Adds an opened {@link GiftMarketMorphMenu} to the overlay. */
    public void addMenu(@NonNull GiftMarketMorphMenu menu) {
        // While currentMenu is set, dispatchTouchEvent sends gestures to the menu instead of the
        // island.
        currentMenu = menu;
        addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        invalidate();
    }

    /**
     * Clearing currentMenu when the menu view is removed restores normal touch handling and lets
     * the chevron settle.
     */
    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        if (child == currentMenu) {
            currentMenu = null;
            invalidate();
        }
    }

    /**
     * Returns true only if a close was started now; false when there is no menu or it is already
     * closing.
     */
    public boolean closeMenu() {
        if (currentMenu != null && !currentMenu.isClosing()) {
            currentMenu.close(null);
            invalidate();
            return true;
        }
        return false;
    }

    // overshooting curve for the revert button and the settings row entry
    private static final CubicBezierInterpolator SPRINGY = new CubicBezierInterpolator(0.34, 1.32, 0.5, 1.0);

}
