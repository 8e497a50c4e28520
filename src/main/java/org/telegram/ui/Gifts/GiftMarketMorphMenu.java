/*
 * Morphs an anchor view into a rounded, frosted menu card and shrinks it back, as an overlay that
 * fills its parent. Setters configure the look and geometry, and the content methods add rows to
 * the current page, so both must be called before open(). A single progress value (0 closed, 1
 * open, possibly overshooting) is written by spring animations in applyProgress, which scales the
 * content, reveals rows and fades the anchor. Each frame, dispatchDraw interpolates the card
 * between the anchor bounds `from` and the target bounds `to` from computeRects, then paints
 * shadow, glass, blurred backdrop, tint, rows and rim. Sub-pages swap `column` and animate `to`
 * while the card stays open.
 */
package org.telegram.ui.Gifts;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RecordingCanvas;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.dynamicanimation.animation.FloatValueHolder;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.ActionBarMenuSubItem;
import org.telegram.ui.ActionBar.ActionBarPopupWindow;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;

public class GiftMarketMorphMenu extends FrameLayout {

    /**
     * Ease-out curve used for the page slide, so a slide decelerates into its final size.
     */
    private static final TimeInterpolator EASE_OUT_CUBIC = new CubicBezierInterpolator(0.33, 1f, 0.68, 1f);

    private final View anchor;
    private final Theme.ResourcesProvider rp;
    private final Backdrop backdrop;
    private final ScrollView scroll;
    private final FrameLayout pages;
    /**
     * The content methods always append to whichever page is current here, so rows added while a
     * sub-page is open land in that sub-page.
     */
    private LinearLayout column; // currently visible page
    /**
     * Non-null only while a sub-page is shown, holding the page to return to; isInPage and
     * closePage rely on this.
     */
    private LinearLayout firstPage;
    private ValueAnimator pageAnimator;
    /**
     * Scroll offset of the first page, saved on a forward slide and restored when sliding back.
     */
    private int firstPageScroll;
    /**
     * Captured in open(); its alpha is driven from progress unless keepAnchorBg is set, and close
     * restores it to 255.
     */
    private Drawable anchorBg;

    private final Paint tint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint anchorFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * from is the anchor's untransformed bounds in this view's coordinates, to is the settled card
     * bounds, and cur is the card interpolated between them for the current frame.
     */
    private final RectF from = new RectF(), to = new RectF(), cur = new RectF();
    private final Path path = new Path();

    /**
     * Pixels; effectively unbounded until setMaxHeight, and computeRects still limits it by the
     * available space.
     */
    private int maxHeight = Integer.MAX_VALUE;
    private int minWidth = dp(220);
    private int extraWidth;
    /**
     * Pixels, taken as given with no dp conversion; an overlapBottom of 0 turns the range off.
     */
    private int overlapTop, overlapBottom;
    /**
     * Passed to from.inset as is, without dp conversion, so it is a pixel amount on each side of
     * the anchor.
     */
    private float anchorInset;
    /**
     * 0 is closed and 1 is open; the opening spring can carry it slightly past 1 before it
     * settles.
     */
    private float progress;
    private ValueAnimator animator;
    /**
     * Only one of animator and spring drives progress at a time; each starter cancels the other
     * before it begins.
     */
    private SpringAnimation spring;

    /**
     * Set once by close() and never cleared; it blocks further close and closePage calls and makes
     * the card track the anchor every frame.
     */
    private boolean closing;
    private boolean dark;
    private boolean lightContent;
    private int textColor;
    private int rimColor;
    private int anchorFillColor;
    /**
     * The tint's own alpha is overwritten each frame with tintAlpha * morph, so the base alpha has
     * to be kept here.
     */
    private int tintAlpha;
    private Runnable anchorSync;
    private Runnable onClosed;

    /**
     * Draws whatever lies behind the card, in this view's coordinates; drawBackdrop re-records it
     * every frame into a blurred node.
     */
    public interface Backdrop {
        void draw(Canvas canvas);
    }

    public GiftMarketMorphMenu(Context context, View anchor, Theme.ResourcesProvider rp, Backdrop backdrop) {
        super(context);
        this.anchor = anchor;
        this.rp = rp;
        this.backdrop = backdrop;
        setWillNotDraw(false);
        setClipChildren(false);

        int base = Theme.getColor(Theme.key_windowBackgroundWhite, rp);
        textColor = Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, rp);
        // Perceived brightness below 0.5 picks the dark variants of the rim colour and the shadow
        // strength.
        dark = AndroidUtilities.computePerceivedBrightness(base) < 0.5f;
        // on Android 12+ the backdrop is blurred with a RenderEffect (see
        // drawBackdrop), so the tint stays translucent; older platforms
        // use an almost opaque tint
        tint.setColor(Theme.multAlpha(base, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? (dark ? 0.78f : 0.74f) : 0.97f));
        tintAlpha = tint.getAlpha();
        // Default fill shown over the anchor area; it is drawn only when the anchor has no
        // background of its own.
        anchorFillColor = Theme.multAlpha(textColor, 0.06f);
        rim.setStyle(Paint.Style.STROKE);
        rim.setStrokeWidth(dp(0.66f));
        rimColor = dark ? 0x24FFFFFF : 0x17000000;
        rim.setColor(rimColor);

        column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(0, dp(6), 0, dp(6));
        // content scrolls inside the card; pages are stacked in one container
        scroll = new ScrollView(context);
        // The ScrollView is laid out exactly at the card bounds, so content taller than the card
        // scrolls inside it.
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(OVER_SCROLL_NEVER);
        pages = new FrameLayout(context);
        pages.addView(column, new FrameLayout.LayoutParams(-1, -2));
        scroll.addView(pages, new FrameLayout.LayoutParams(-1, -2));
        // The wrap-content params only attach the view; onLayout always measures the scroll
        // exactly to `to`.
        addView(scroll, new FrameLayout.LayoutParams(-2, -2));
        // A tap that reaches this overlay itself, outside any row, closes the menu with no action.
        setOnClickListener(v -> close(null));
    }

    // --- configuration ---
    public GiftMarketMorphMenu setAnchorFill(int color) {
        // A colour with zero alpha turns the anchor fill off completely.
        anchorFillColor = color;
        return this;
    }

    // custom glass tint with light rows and no rim
    public GiftMarketMorphMenu setTintedGlass(int color) {
        // Must come before the content methods, because styleRow, addRow, addGap and openPage read
        // lightContent when each row is added.
        tint.setColor(color);
        tintAlpha = Color.alpha(color);
        rimColor = 0;
        rim.setColor(0);
        lightContent = true;
        return this;
    }

    private void styleRow(ActionBarMenuSubItem item) {
        // Without tinted glass this does nothing, and the theme colours set by the caller stay in
        // place.
        if (!lightContent) return;
        item.setColors(0xFFFFFFFF, 0xFFFFFFFF);
        item.setSelectorColor(0x26FFFFFF);
        item.setBackground(Theme.createSelectorDrawable(0x26FFFFFF, Theme.RIPPLE_MASK_ALL));
    }

    public GiftMarketMorphMenu setAnchorInset(float dp) {
        anchorInset = dp;
        return this;
    }

    public GiftMarketMorphMenu setMaxHeight(int dp) {
        // Converted to pixels here, unlike setOverlapRange and setAnchorInset.
        maxHeight = dp(dp);
        return this;
    }

    public GiftMarketMorphMenu setMinWidth(int dp) {
        minWidth = dp(dp);
        return this;
    }

    public GiftMarketMorphMenu setExtraWidth(int dp) {
        extraWidth = dp(dp);
        return this;
    }

    // y-bounds that limit a grow-up menu; the card is clamped and scrolls
    // inside instead
    public GiftMarketMorphMenu setOverlapRange(int top, int bottom) {
        // Both are pixel y values in this view's coordinates; computeRects uses the range only
        // when growUp is set and overlapBottom is positive.
        overlapTop = top;
        overlapBottom = bottom;
        return this;
    }

    private AnchorContent anchorContent;
    private boolean growFromAnchor;
    private boolean keepAnchorBg;

    public interface AnchorContent {
        void draw(Canvas canvas, float alpha);
    }

    // re-measures the anchor's position on every frame while closing
    public GiftMarketMorphMenu setAnchorSync(Runnable sync) {
        anchorSync = sync;
        return this;
    }

    // custom anchor rendering drawn inside the card while the anchor is visible
    public GiftMarketMorphMenu setAnchorContent(AnchorContent content) {
        anchorContent = content;
        return this;
    }

    public GiftMarketMorphMenu setGrowFromAnchor(boolean grow) {
        // Changes the card placement only together with growUp, but it also makes the frosted look
        // fade in 2.5 times faster while opening.
        growFromAnchor = grow;
        return this;
    }

    // keep the anchor's own background at full strength instead of
    // fading it out during the morph
    public GiftMarketMorphMenu setKeepAnchorBackground(boolean keep) {
        // When set, open and close leave the anchor background's alpha alone.
        keepAnchorBg = keep;
        return this;
    }

    // glass drawn under the card that fades out as the menu look fades in
    private BlurredBackgroundDrawable morphGlass;

    public GiftMarketMorphMenu setMorphGlass(BlurredBackgroundDrawable glass) {
        morphGlass = glass;
        return this;
    }

    public GiftMarketMorphMenu setOnClosed(Runnable r) {
        onClosed = r;
        return this;
    }

    public boolean isClosing() {
        return closing;
    }

    // --- content API (call before open) ---
    public GiftMarketMorphMenu addCheck(CharSequence text, boolean checked, Runnable action) {
        ActionBarMenuSubItem item = new ActionBarMenuSubItem(getContext(), 1, false, false, rp);
        item.setPadding(dp(18), 0, dp(18), 0); // menu rows use 18dp insets
        item.setText(text);
        item.setChecked(checked);
        item.setColors(Theme.getColor(Theme.key_actionBarDefaultSubmenuItem, rp),
                Theme.getColor(Theme.key_actionBarDefaultSubmenuItemIcon, rp));
        item.setSelectorColor(Theme.multAlpha(Theme.getColor(Theme.key_actionBarDefaultSubmenuItem, rp), 0.12f));
        item.setBackground(Theme.createSelectorDrawable(Theme.multAlpha(textColor, 0.08f), Theme.RIPPLE_MASK_ALL));
        // Runs the action first, then shrinks the card; see close.
        item.setOnClickListener(v -> close(action));
        styleRow(item);
        // Check rows are a fixed 48dp tall.
        column.addView(item, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));
        return this;
    }

    // grow upward from the anchor
    private boolean growUp;

    public GiftMarketMorphMenu setGrowUp(boolean growUp) {
        this.growUp = growUp;
        return this;
    }

    // arbitrary row views with an optional dismiss action
    public GiftMarketMorphMenu addRow(View row, int heightDp, Runnable action) {
        // Any existing background on the row is replaced with the menu's selector.
        row.setBackground(Theme.createSelectorDrawable(lightContent ? 0x26FFFFFF : Theme.multAlpha(textColor, 0.08f), Theme.RIPPLE_MASK_ALL));
        // With a null action the row keeps whatever click handling it already had and does not
        // dismiss the menu.
        if (action != null) row.setOnClickListener(v -> close(action));
        column.addView(row, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, heightDp));
        return this;
    }

    // a section separator between rows
    public GiftMarketMorphMenu addGap() {
        View gap = new View(getContext());
        gap.setBackgroundColor(lightContent ? 0x1AFFFFFF : Theme.multAlpha(textColor, 0.06f));
        column.addView(gap, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 8));
        return this;
    }

    // adopts a built ItemOptions (its rows + dividers), dismissing this morph
    // menu instead of the popup
    public GiftMarketMorphMenu addItems(ItemOptions options) {
        // Each view is moved out of the ItemOptions into this menu; its gap views are swapped for
        // this menu's own separator.
        for (View child : options.takeItems()) {
            if (child instanceof ActionBarPopupWindow.GapView) {
                addGap();
                continue;
            }
            if (child instanceof ActionBarMenuSubItem) {
                // drop the popup's minimum width
                child.setMinimumWidth(0);
                child.setBackground(Theme.createSelectorDrawable(Theme.multAlpha(textColor, 0.08f), Theme.RIPPLE_MASK_ALL));
                styleRow((ActionBarMenuSubItem) child);
            }
            // ItemOptions rows keep their own height, unlike addRow and addCheck, which use fixed
            // heights.
            column.addView(child, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        }
        // If the ItemOptions would dismiss itself, the morph menu closes instead.
        options.setOnDismiss(() -> close(null));
        return this;
    }

    // opens a sub-page with a back row, sliding it in over the current page
    // while the card resizes to fit it
    public GiftMarketMorphMenu openPage(List<View> pageRows, List<Runnable> pageActions, int heightDp) {
        LinearLayout sub = new LinearLayout(getContext());
        sub.setOrientation(LinearLayout.VERTICAL);
        sub.setPadding(0, dp(6), 0, dp(6));
        // back row
        ActionBarMenuSubItem back = new ActionBarMenuSubItem(getContext(), false, false, rp);
        back.setTextAndIcon(LocaleController.getString(R.string.Back), R.drawable.msg_arrow_back);
        back.setPadding(dp(18), 0, dp(18), 0);
        back.setColors(textColor, Theme.getColor(Theme.key_actionBarDefaultSubmenuItemIcon, rp));
        back.setBackground(Theme.createSelectorDrawable(lightContent ? 0x26FFFFFF : Theme.multAlpha(textColor, 0.08f), Theme.RIPPLE_MASK_ALL));
        styleRow(back);
        back.setOnClickListener(v -> closePage());
        sub.addView(back, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, heightDp));
        View sep = new View(getContext());
        sep.setBackgroundColor(lightContent ? 0x1AFFFFFF : Theme.multAlpha(textColor, 0.06f));
        sub.addView(sep, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 8));
        // pageActions is read at the same index as pageRows, so it must hold at least as many
        // entries (null for a row with no action).
        for (int i = 0; i < pageRows.size(); i++) {
            View row = pageRows.get(i);
            Runnable action = pageActions.get(i);
            row.setBackground(Theme.createSelectorDrawable(lightContent ? 0x26FFFFFF : Theme.multAlpha(textColor, 0.08f), Theme.RIPPLE_MASK_ALL));
            if (action != null) row.setOnClickListener(v -> close(action));
            sub.addView(row, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, heightDp));
        }
        firstPage = column;
        slideTo(sub, true);
        return this;
    }

    public boolean isInPage() {
        return firstPage != null;
    }

    // slide back to the first page with the inverse handoff
    public boolean closePage() {
        // Returns false when no sub-page is open or the menu is closing, so a caller can fall back
        // to its own back handling.
        if (firstPage == null || closing) return false;
        LinearLayout back = firstPage;
        firstPage = null;
        slideTo(back, false);
        return true;
    }

    private final RectF pageFrom = new RectF(), pageTo = new RectF();

    private void slideTo(LinearLayout newPage, boolean forward) {
        // end() jumps a running slide to its final state and runs its end listener, so the
        // previous old page is removed before the next slide begins.
        if (pageAnimator != null) pageAnimator.end();
        final LinearLayout old = column;
        final int oldScroll = scroll.getScrollY();
        final int newScroll = forward ? 0 : firstPageScroll;
        if (forward) firstPageScroll = oldScroll;
        // Saves the current card bounds before the page swap changes what computeRects measures.
        pageFrom.set(to);
        column = newPage;
        // A first page coming back was removed from `pages` at the end of the forward slide, so it
        // is added again here.
        if (newPage.getParent() == null) {
            pages.addView(newPage, new FrameLayout.LayoutParams(-1, -2));
        }
        // applyProgress does not run its staggered reveal again for a page made current later, so
        // every row of the incoming page is set fully visible here.
        for (int i = 0; i < newPage.getChildCount(); i++) {
            View rowView = newPage.getChildAt(i);
            rowView.setAlpha(1f);
            rowView.setTranslationY(0);
            rowView.setScaleX(1f);
            rowView.setScaleY(1f);
        }
        // computeRects measures the new page to get its target, and `to` is then put back to the
        // old bounds so the first frame starts from the old size; for example, a 300px-tall card
        // sliding to a 200px page animates its height from 300 to 200.
        computeRects();
        pageTo.set(to);
        to.set(pageFrom);
        final float dir = forward ? 1f : -1f;
        (pageAnimator = ValueAnimator.ofFloat(0f, 1f)).addUpdateListener(a -> {
            float p = (float) a.getAnimatedValue();
            to.set(
                    AndroidUtilities.lerp(pageFrom.left, pageTo.left, p),
                    AndroidUtilities.lerp(pageFrom.top, pageTo.top, p),
                    AndroidUtilities.lerp(pageFrom.right, pageTo.right, p),
                    AndroidUtilities.lerp(pageFrom.bottom, pageTo.bottom, p)
            );
            // Slides both pages by the wider card width so the outgoing page fully leaves the
            // card.
            float slide = Math.max(pageFrom.width(), pageTo.width());
            old.setTranslationX(-dir * slide * p);
            old.setAlpha(1f - p);
            newPage.setTranslationX(dir * slide * (1f - p));
            // The ScrollView keeps its old scroll offset during the slide, so the new page is
            // shifted by the difference; for example, going forward from a scrollY of 120 shifts
            // it down 120px so its top shows at the card's top.
            newPage.setTranslationY(oldScroll - newScroll);
            newPage.setAlpha(p);
            // The layout pass resizes the ScrollView to the interpolated `to`; onLayout skips
            // computeRects while pageAnimator is set.
            requestLayout();
            invalidate();
        });
        pageAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                pageAnimator = null;
                pages.removeView(old);
                old.setTranslationX(0);
                old.setAlpha(1f);
                newPage.setTranslationX(0);
                newPage.setTranslationY(0);
                newPage.setAlpha(1f);
                // The real scroll offset replaces the temporary translation that was reset just
                // above.
                scroll.scrollTo(0, newScroll);
                // Snaps exactly to the target in case the last animation frame stopped short of
                // it.
                to.set(pageTo);
                requestLayout();
                invalidate();
            }
        });
        pageAnimator.setDuration(260);
        pageAnimator.setInterpolator(EASE_OUT_CUBIC);
        pageAnimator.start();
    }

    // --- geometry ---
    private void computeRects() {
        // The page is measured with no limits so its natural size is known before it is clamped.
        computeFrom();
        column.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        // maxH is limited by the overlap range, or by the space above the anchor less 16dp for a
        // menu that grows up, and by this view's height less 16dp for a downward menu.
        int maxH = maxHeight;
        // grow-up menus are limited to the overlap range or the space above the anchor
        if (growUp && overlapBottom > 0) maxH = Math.min(maxH, overlapBottom - overlapTop);
        else if (growUp && from.top > 0) maxH = Math.min(maxH, (int) from.top - dp(16));
        // downward menus are never taller than this view
        if (!growUp && getHeight() > 0) maxH = Math.min(maxH, getHeight() - dp(16));
        // The width is the content width plus extraWidth, but never less than minWidth.
        int w = Math.max(minWidth, column.getMeasuredWidth() + extraWidth);
        // The height is the content height capped at maxH, but that cap is never below 48dp; for
        // example, 600px of content with maxH 400 gives 400, and maxH 20 gives a 48dp cap.
        int h = Math.min(column.getMeasuredHeight(), Math.max(dp(48), maxH));
        // anchor to the button edge it sits on, and keep the card inside its parent
        float x = from.centerX() > getWidth() / 2f ? from.right - w : from.left;
        // x aligns the card with the anchor's right edge when the anchor centre is in the right
        // half, otherwise with its left edge; for example, in a 1080px view an anchor at 900–1000
        // with w 600 gives x 400. It is then kept 8dp from both sides, and the left bound wins
        // when the card is wider than the space.
        if (x + w > getWidth() - dp(8)) x = getWidth() - dp(8) - w;
        x = Math.max(dp(8), x);
        if (growUp && growFromAnchor) {
            // the card grows upward from the anchor's bottom edge
            float clampedX = from.left + w > getWidth() - dp(8) ? from.centerX() - w / 2f : from.left;
            // Left-aligned with the anchor unless that overflows, in which case the card is
            // centred on the anchor; both cases are clamped to the 8dp margins.
            clampedX = Math.max(dp(8), Math.min(getWidth() - dp(8) - w, clampedX));
            // When the card would rise above overlapTop, it is pinned to start there, and its
            // bottom is kept no further down than h below overlapTop.
            if (overlapBottom > 0 && from.bottom - h < overlapTop) {
                to.set(clampedX, overlapTop, clampedX + w, Math.min(h + overlapTop, Math.max(from.bottom, overlapBottom)));
                return;
            }
            // Otherwise the card's bottom sits on the anchor's bottom edge and its top stops 8dp
            // from the view's top.
            float top = Math.max(dp(8), from.bottom - h);
            to.set(clampedX, top, clampedX + w, from.bottom);
            return;
        } else if (growUp) {
            // The card is placed above the anchor with an 8dp gap, but not above 8dp from the top.
            float top = Math.max(dp(8), from.top - dp(8) - h);
            to.set(x, top, x + w, top + h);
        } else {
            // A downward card starts at the anchor's top and covers it, moving up just enough to
            // keep 8dp clear of the bottom.
            float top = from.top;
            if (getHeight() > 0 && top + h > getHeight() - dp(8))
                top = Math.max(dp(8), getHeight() - dp(8) - h);
            to.set(x, top, x + w, top + h);
        }
    }

    private void computeFrom() {
        // While closing, anchorSync runs first so the anchor's position is current before it is
        // read.
        if (anchorSync != null && closing) anchorSync.run();
        int[] loc = new int[2];
        int[] my = new int[2];
        anchor.getLocationInWindow(loc);
        // getLocationInWindow reports the transformed top-left, which for a plain scale adds pivot
        // * (1 - scale) plus the translation; subtracting them gives the layout bounds. For
        // example, scaleX 0.9 with pivotX 50 moves the reported left by 5px, and that 5px is
        // removed.
        getLocationInWindow(my);
        // anchor's layout origin with its scale and translation removed
        float l = loc[0] - my[0] - anchor.getPivotX() * (1f - anchor.getScaleX()) - anchor.getTranslationX();
        float t = loc[1] - my[1] - anchor.getPivotY() * (1f - anchor.getScaleY()) - anchor.getTranslationY();
        from.set(l, t, l + anchor.getWidth(), t + anchor.getHeight());
        // A positive inset shrinks the anchor rectangle on every side; a negative one grows it.
        from.inset(anchorInset, anchorInset);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // while the page animator owns `to`, don't overwrite it with the
        // stationary layout (it's re-applied when the animation ends)
        if (pageAnimator == null) computeRects();
        // Measured exactly at the card size, so the ScrollView's bounds always match `to`.
        scroll.measure(
                MeasureSpec.makeMeasureSpec((int) to.width(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) to.height(), MeasureSpec.EXACTLY)
        );
        scroll.layout((int) to.left, (int) to.top, (int) to.right, (int) to.bottom);
    }

    // --- animation ---
    public void open() {
        // The background is read here, not at construction, so whatever the anchor has when the
        // menu opens is faded.
        anchorBg = anchor.getBackground();
        // Applies the current progress, 0 on first open, at once so rows start hidden and the
        // anchor visible before the first spring frame.
        applyProgress(progress);
        openSpring();
    }

    /**
     * The spring runs on a 0..1000 scale from the current progress, and the listener divides by
     * 1000 to get progress back.
     */
    private void openSpring() {
        if (animator != null) animator.cancel();
        FloatValueHolder position = new FloatValueHolder(progress * 1000f);
        spring = new SpringAnimation(position)
                .setSpring(new SpringForce(1000f).setStiffness(560f).setDampingRatio(0.86f));
        spring.addUpdateListener((a, value, velocity) -> applyProgress(value / 1000f));
        spring.start();
    }

    private void applyProgress(float p) {
        progress = p;
        // The scale pivot is the anchor's centre relative to the card, clamped into the card, so
        // content grows out of the anchor point.
        if (!to.isEmpty()) {
            // the whole content scales together with the card, from the
            // anchor point outward (0.9x at open → 1x settled)
            float cx = Math.max(0f, Math.min(to.width(), from.centerX() - to.left));
            float cy = Math.max(0f, Math.min(to.height(), from.centerY() - to.top));
            scroll.setPivotX(cx);
            scroll.setPivotY(cy);
            // the spring can overshoot past openness (negative); never let
            // that read as a negative content scale
            float s = 0.9f + 0.1f * Math.max(0f, p);
            // Progress 0 gives 0.9x and progress 1 gives 1x; any overshoot past 1 scales slightly
            // above 1.
            scroll.setScaleX(s);
            scroll.setScaleY(s);
        }
        // per-row reveal, staggered top→bottom
        int n = column.getChildCount();
        for (int i = 0; i < n; i++) {
            View child = column.getChildAt(i);
            // Row i starts at progress 0.30 + 0.045 * min(i, 6) and takes 0.42 of progress to
            // reveal, so rows from the seventh on share the last delay of 0.57.
            float delay = 0.30f + Math.min(i, 6) * 0.045f;
            float s = Math.max(0f, Math.min(1f, (p - delay) / 0.42f));
            float k = 1f - s;
            // For example, row 2 at progress 0.6 has delay 0.39, s 0.5 and r 0.75, giving alpha
            // 0.75, a -1.5dp offset and scale 0.99.
            float r = 1f - k * k; // easeout
            child.setAlpha(r);
            child.setTranslationY(-dp(6) * (1f - r));
            float scale = 0.96f + 0.04f * r;
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
        // The anchor fades out as progress goes from 0.1 to 0.55.
        anchor.setAlpha(1f - Math.max(0f, Math.min(1f, (p - 0.1f) / 0.45f)));
        // The anchor background alpha is 255 * (1 - p), clamped, so it is gone at full open.
        if (anchorBg != null && !keepAnchorBg) anchorBg.setAlpha(Math.round(255f * (1f - Math.max(0f, Math.min(1f, p)))));
        invalidate();
    }

    // runs the action right away, then shrinks the card back into the anchor
    public void close(Runnable onDone) {
        // Later calls are ignored, and because closing is never cleared, a menu that has started
        // closing cannot be used again.
        if (closing) return;
        closing = true;
        // The chosen action runs before the shrink animation, not after it.
        if (onDone != null) onDone.run();
        closeSpring(() -> {
            // restore the anchor button only after the menu has fully shrunk
            // behind it
            if (anchorBg != null && !keepAnchorBg) anchorBg.setAlpha(255);
            anchor.setAlpha(1f);
            if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
            if (onClosed != null) onClosed.run();
        });
    }

    /**
     * Starts from the current progress, including any overshoot, and springs to 0.
     */
    private void closeSpring(Runnable done) {
        if (animator != null) animator.cancel();
        if (spring != null) spring.cancel();
        FloatValueHolder position = new FloatValueHolder(progress * 1000f);
        spring = new SpringAnimation(position)
                .setSpring(new SpringForce(0f).setStiffness(650f).setDampingRatio(1f));
        spring.setMinimumVisibleChange(1f);
        // Progress is clamped at 0 so the interpolated geometry never passes beyond the anchor.
        spring.addUpdateListener((a, value, velocity) -> applyProgress(Math.max(0f, value / 1000f)));
        // The canceled flag is not checked, so `done` also runs when this spring is cancelled.
        spring.addEndListener((a, canceled, value, velocity) -> {
            applyProgress(0f); // land at exactly closed
            if (done != null) done.run();
        });
        spring.start();
    }

    // animates the progress with a plain ValueAnimator instead of a spring
    private void animateTo(float target, long duration, Runnable done) {
        if (animator != null) animator.cancel();
        if (spring != null) spring.cancel();
        animator = ValueAnimator.ofFloat(progress, target);
        animator.addUpdateListener(a -> applyProgress((float) a.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                if (done != null) done.run();
            }
        });
        animator.setDuration(duration);
        animator.setInterpolator(EASE_OUT_CUBIC);
        animator.start();
    }

    // the backdrop, recorded into its own RenderNode and run through a
    // saturation boost and a heavy blur
    private Object node;

    private void drawBackdrop(Canvas canvas, int w, int h) {
        // Draws nothing below Android 12, on a software canvas, or without a Backdrop; only the
        // tint shows the card then.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !canvas.isHardwareAccelerated() || backdrop == null)
            return;
        if (w <= 0 || h <= 0) return;
        RenderNode n = (RenderNode) node;
        if (n == null) {
            n = new RenderNode("marketMorphBlur");
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(1.35f); // keep the backdrop vibrant under the frost
            n.setRenderEffect(RenderEffect.createChainEffect(
                    RenderEffect.createColorFilterEffect(new ColorMatrixColorFilter(cm)),
                    RenderEffect.createBlurEffect(AndroidUtilities.dp(22), AndroidUtilities.dp(22),
                            Shader.TileMode.CLAMP)));
            node = n;
        }
        // record a padded, translated copy of the backdrop around the card
        int pad = AndroidUtilities.dp(24);
        // The node is 24dp larger on every side, so the blur near the card's edges takes in
        // backdrop beyond them.
        n.setPosition(0, 0, w + pad * 2, h + pad * 2);
        RecordingCanvas rc = n.beginRecording(w + pad * 2, h + pad * 2);
        try {
            // Shifts the backdrop so the point at the card's top-left lands at (pad, pad) inside
            // the node.
            rc.translate(pad - cur.left, pad - cur.top);
            backdrop.draw(rc);
        } finally {
            n.endRecording();
        }
        canvas.save();
        // Draws the node back at the card's position; the card clip set by the caller trims the
        // padding.
        canvas.translate(cur.left - pad, cur.top - pad);
        canvas.drawRenderNode(n);
        canvas.restore();
    }

    /**
     * Card geometry is derived from progress here on every frame rather than in layout.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Covers a draw that happens before the first layout computed the rects.
        if (from.isEmpty() && getWidth() > 0) computeRects();
        // While closing, the anchor is measured again every frame, so the card shrinks toward
        // where the anchor is now.
        if (closing) computeFrom();
        // geometry follows the spring directly (it may overshoot past the ends)
        float curP = progress;
        // Progress is used unclamped, so an overshoot makes the card briefly larger than `to`.
        cur.set(
                AndroidUtilities.lerp(from.left, to.left, curP),
                AndroidUtilities.lerp(from.top, to.top, curP),
                AndroidUtilities.lerp(from.right, to.right, curP),
                AndroidUtilities.lerp(from.bottom, to.bottom, curP)
        );
        // A card 1px or less in either dimension is not drawn at all.
        if (cur.width() <= 1 || cur.height() <= 1) return;

        // the "menu look" (blur frost, tint, shadow, rim) fades in with the
        // clamped progress
        float morph = Math.max(0f, Math.min(1f, curP));
        // grow-from-anchor: the frosted look appears almost immediately
        if (growFromAnchor && !closing) morph = Math.min(1f, morph * 2.5f);
        // The corner radius goes from half the anchor height, a pill, to 16dp at full open.
        float r = AndroidUtilities.lerp(from.height() / 2f, dp(16), Math.max(0f, Math.min(1f, curP)));
        path.rewind();
        path.addRoundRect(cur, r, r, Path.Direction.CW);
        // morph is the clamped progress; when growing from the anchor while opening, a progress of
        // 0.2 already gives morph 0.5.
        if (morph > 0) {
            // matte shadow drawn outside the card
            canvas.save();
            // The shadow is clipped out of the card so it never darkens the translucent interior;
            // its fill colour is nearly transparent.
            canvas.clipOutPath(path);
            shadow.setColor(Theme.multAlpha(Theme.getColor(Theme.key_windowBackgroundWhite, rp), 0.01f));
            shadow.setShadowLayer(dp(6), 0, dp(1.5f), Theme.multAlpha(0xFF000000, (dark ? 0.3f : 0.1f) * morph));
            canvas.drawRoundRect(cur, r, r, shadow);
            shadow.setShadowLayer(dp(1), 0, dp(0.5f), Theme.multAlpha(0xFF000000, (dark ? 0.25f : 0.07f) * morph));
            canvas.drawRoundRect(cur, r, r, shadow);
            canvas.restore();
        }
        // the morph glass fades out as the menu look fades in
        if (morphGlass != null && morph < 1f) {
            // The glass shows what the card looks like at rest and is fully faded once morph
            // reaches 1.
            morphGlass.setRadius(r);
            morphGlass.setBounds(
                    (int) cur.left, (int) cur.top,
                    (int) Math.ceil(cur.right), (int) Math.ceil(cur.bottom));
            morphGlass.setAlpha((int) (255 * (1f - morph)));
            morphGlass.draw(canvas);
        }
        // Anchor content follows the anchor's alpha, so it fades out with the anchor as the card
        // opens.
        if (anchorContent != null && anchor.getAlpha() > 0f) {
            canvas.save();
            canvas.clipPath(path);
            anchorContent.draw(canvas, anchor.getAlpha());
            canvas.restore();
        }
        // every fill is clipped to the card
        canvas.save();
        canvas.clipPath(path);
        if (morph > 0) {
            // The blurred backdrop is drawn through a layer so its opacity follows morph.
            int lc = canvas.saveLayerAlpha(cur.left, cur.top, cur.right, cur.bottom, (int) (255 * morph));
            drawBackdrop(canvas, (int) Math.ceil(cur.width()), (int) Math.ceil(cur.height()));
            canvas.restoreToCount(lc);
        }
        // The tint always draws, at tintAlpha * morph, so it is invisible while the card still
        // matches the anchor.
        tint.setAlpha((int) (tintAlpha * morph));
        canvas.drawRect(cur, tint);
        // The fill is skipped when the anchor has its own background, because that background is
        // already being faded.
        if (anchorBg == null && Color.alpha(anchorFillColor) > 0) {
            anchorFill.setColor(anchorFillColor);
            // anchors without a background get a fill that fades out as the
            // menu look fades in
            anchorFill.setAlpha(Math.round(Color.alpha(anchorFillColor) * (1f - morph)));
            canvas.drawRect(cur, anchorFill);
        }
        canvas.restore();
        // content clipped to the (possibly bouncing) shape
        canvas.save();
        // Rows are clipped to the rounded card, including while it overshoots.
        canvas.clipPath(path);
        super.dispatchDraw(canvas);
        canvas.restore();
        rim.setAlpha((int) (Color.alpha(rimColor) * morph));
        // The rim is inset by half of its 0.66dp stroke so the line lies just inside the card
        // edge.
        AndroidUtilities.rectTmp.set(cur.left + dp(0.33f), cur.top + dp(0.33f), cur.right - dp(0.33f), cur.bottom - dp(0.33f));
        canvas.drawRoundRect(AndroidUtilities.rectTmp, r, r, rim);
    }
}
