/*
 * An app bar view that stacks a centered title and subtitle, a back button, a right-side menu, an
 * action-mode menu with its own title, an optional done button and a lazily built search field in
 * one row, placed below an optional status-bar inset. Three BoolAnimators (search, action mode,
 * search clear) hold float factors, and every factor change goes through onFactorChanged into
 * applyFactors, which recomputes alpha, scale, translation and visibility of each child from those
 * factors. The glassy pill backgrounds are not children: the bar draws them itself in dispatchDraw
 * before its children, using rects computed from the same factors. That is how the menu pill
 * morphs into the search field pill, and the same rects are reported to ItemOptions as scrim
 * occlusions. Children are created on demand and inserted just below the back button, and
 * onMeasure assigns their margins from the row top and the current action bar height before
 * FrameLayout measures them.
 */
package org.telegram.ui.ActionBar;

import static org.telegram.messenger.AndroidUtilities.dp;
import static org.telegram.ui.Components.LayoutHelper.createFrame;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Interpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import me.vkryl.android.animator.BoolAnimator;
import me.vkryl.android.animator.FactorAnimator;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.ui.Components.AnimatedTextView;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.blur3.BlurredBackgroundDrawableViewFactory;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;
import org.telegram.utils.glass.source.GlassSourceCrossfade;

public class SimpleActionBar extends FrameLayout
        implements FactorAnimator.Target, NotificationCenter.NotificationCenterDelegate, Theme.Colorable, MenuOverlayHost, ItemOptions.ScrimOccluder {

    /**
     * Package-visible duration shared by the search and action-mode animators, the back button
     * icon animations and the animated subtitle swap.
     */
    static final long DURATION = 380L;
    // search animation duration when there is no menu pill to morph from
    private static final long SEARCH_FADE_DURATION = 220L;

    /**
     * Animator ids; onFactorChanged switches on them, and only ANIMATOR_SEARCH_CLEAR takes a
     * separate path that touches just the clear button, while every other id reruns applyFactors.
     */
    private static final int ANIMATOR_SEARCH = 0;
    private static final int ANIMATOR_ACTION_MODE = 1;
    private static final int ANIMATOR_SEARCH_CLEAR = 2;

    /**
     * Passed to every Theme.getColor lookup here and handed to the menu overlay through
     * getMenuResourcesProvider.
     */
    final Theme.ResourcesProvider resourcesProvider;

    /**
     * Added first in the constructor, so it is the bottom-most child and every icon, menu and
     * search view draws over it.
     */
    private final TitleLayout titleLayout;
    private final BackButtonView backButton;
    /**
     * Null until createMenu runs; measure, draw and factor code all null-check it, so a bar
     * without a menu simply reserves no space on the right.
     */
    private SimpleActionBarMenu menu;
    /**
     * A second SimpleActionBarMenu built with its action-mode flag set; it shares the right edge
     * with the normal menu and the two crossfade by the action-mode factor.
     */
    private SimpleActionBarMenu actionMode;
    private AnimatedTextView actionModeTitle;
    private AnimatedTextView actionModeSubtitle;
    private SimpleActionBarDoneButton doneButton;
    /**
     * Added to the measured height below the action bar row; this class places none of its own
     * children in that extra band.
     */
    private int extraHeight;

    /**
     * Tracks window attachment; it gates animations together with animationsAllowed.
     */
    private boolean attached;
    /**
     * Becomes true only on the first dispatchDraw after attaching and is cleared on detach, so
     * state changes made before the bar has drawn once are applied instantly instead of animating.
     */
    private boolean animationsAllowed;

    /**
     * Shared glass factory from setupGlass; the button pills and the menu overlay glass fall back
     * to it when no override is set.
     */
    private BlurredBackgroundDrawableViewFactory glassFactory;
    private BlurredBackgroundColorProvider glassColorProvider;
    // overrides for the glassy buttons; null = use glassFactory / glassColorProvider
    private BlurredBackgroundDrawableViewFactory buttonsGlassFactory;
    private BlurredBackgroundColorProvider buttonsGlassColorProvider;
    /**
     * The four pill drawables are always created together in createButtonsGlass, so a non-null
     * glassBack is used throughout as proof that the other three exist too.
     */
    private BlurredBackgroundDrawable glassBack;
    private BlurredBackgroundDrawable glassMenu;
    private BlurredBackgroundDrawable glassDone;
    private BlurredBackgroundDrawable glassSearchClose;
    /**
     * Only reported to the menu overlay through hasMenuGlassStroke; drawing in this class does not
     * read it.
     */
    private boolean menuGlassStroke = true;

    /**
     * Each resolved color below pairs with a hasCustom flag; resolveColors overwrites a color from
     * the theme only while its flag is false, so a theme change keeps custom colors.
     */
    private int titleColor;
    private int subtitleColor;
    private int itemsColor;
    private int itemsActionModeColor;
    private int itemsBackgroundColor;
    private int itemsActionModeBackgroundColor;
    private boolean hasCustomTitleColor;
    private boolean hasCustomSubtitleColor;
    private boolean hasCustomItemsColor;
    private boolean hasCustomItemsActionModeColor;
    private boolean hasCustomItemsBackgroundColor;
    private boolean hasCustomItemsActionModeBackgroundColor;

    /**
     * When true, getRowTop returns the status bar height and the whole action bar row is pushed
     * down by it.
     */
    private boolean occupyStatusBar = true;
    /**
     * Lower bound for the symmetric side inset handed to TitleLayout in onMeasure.
     */
    private int titleMinSideInset;

    /**
     * Receives item ids from the menus and -1 from the back button.
     */
    private ActionBar.ActionBarMenuOnItemClick actionBarMenuOnItemClick;

    // one animator per section
    private final BoolAnimator searchAnimator = new BoolAnimator(ANIMATOR_SEARCH, this, CubicBezierInterpolator.EASE_OUT_QUINT, DURATION);
    /**
     * Drives the action-mode factor that crossfades the normal bar contents against the
     * action-mode menu, title and close icon.
     */
    private final BoolAnimator actionModeAnimator = new BoolAnimator(ANIMATOR_ACTION_MODE, this, CubicBezierInterpolator.EASE_OUT_QUINT, DURATION);
    /**
     * Shorter animator for the in-field clear button; its factor drives only that button's alpha
     * and scale, never applyFactors.
     */
    private final BoolAnimator searchClearAnimator = new BoolAnimator(ANIMATOR_SEARCH_CLEAR, this, CubicBezierInterpolator.EASE_OUT_QUINT, 250L);

    /**
     * Read by onTouchEvent to decide whether the bar consumes touches.
     */
    private boolean forceSkipTouches;

    /**
     * Target state of the search field; the search factor may still be animating toward it, so
     * drawing code reads getSearchFactor instead.
     */
    private boolean searchFieldVisible;
    private FrameLayout searchLayout;
    private LinearLayout searchFieldLayout;
    private EditTextBoldCursor searchField;
    private TextView searchCaptionView;
    private ImageView searchClearButton;
    private ImageView searchCloseButton;
    private CharSequence searchFieldHint;
    /**
     * Text requested while the field did not exist yet; openSearchField moves it into the field
     * and clears it.
     */
    private CharSequence pendingSearchFieldText;
    /**
     * Target state of the action mode; like searchFieldVisible it flips immediately while the
     * factor animates.
     */
    private boolean actionModeVisible;
    /**
     * Set through setSearchItem; openSearchField refuses to open without it, and its search
     * listener can veto or observe every search step.
     */
    private SimpleActionBarMenuItem searchItem;

    public SimpleActionBar(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        // Stored before resolveColors because color lookups go through this provider.
        this.resourcesProvider = resourcesProvider;

        setClipChildren(false);
        setWillNotDraw(false);
        // Colors must be resolved before the title and back button are built, since their
        // constructors read titleColor and the item colors.
        resolveColors();

        // title first so every icon stacks above it
        titleLayout = new TitleLayout(context);
        // Fills the width; onMeasure later gives it a top margin and the action bar height.
        addView(titleLayout, createFrame(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));

        backButton = new BackButtonView(context);
        // Hidden until a back drawable is set or action mode shows; applyFactors decides its
        // visibility from then on.
        backButton.setVisibility(GONE);
        backButton.setContentDescription(LocaleController.getString(R.string.AccDescrGoBack));
        backButton.setOnClickListener(v -> {
            // with the search field open outside the action mode, back closes the search
            if (!actionModeVisible && searchFieldVisible) {
                closeSearchField();
                return;
            }
            // The back button reports id -1 to the item click listener.
            onItemClick(-1);
        });
        // Later lazily created children are inserted at this view's index, which keeps the back
        // button above them; the search close button is appended at the end and so sits above it.
        addView(backButton, createFrame(46, 46, Gravity.TOP | Gravity.LEFT));
    }

    // Glass ========================================================================================================

    public void setupGlass(BlurredBackgroundDrawableViewFactory factory, BlurredBackgroundColorProvider colorProvider) {
        // The bar needs setupGlass before any pill is drawn; until then the four pill fields stay
        // null and dispatchDraw skips them.
        glassFactory = factory;
        glassColorProvider = colorProvider;
        createButtonsGlass();
    }

    /**
     * (Re)creates the four glassy pills with the current button factory and color provider.
     */
    private void createButtonsGlass() {
        // Every call replaces all four drawables; the 23dp radius is half the 46dp button size,
        // and dispatchDraw expands each pill's bounds by the same 6dp used as padding here.
        final BlurredBackgroundDrawableViewFactory factory = buttonsGlassFactory != null ? buttonsGlassFactory : glassFactory;
        if (factory == null) return;
        final BlurredBackgroundColorProvider cp = buttonsGlassColorProvider != null ? buttonsGlassColorProvider : glassColorProvider;
        glassBack = factory.create(this)
                .setColorProvider(cp)
                .setRadius(dp(23))
                .setPadding(dp(6));
        glassMenu = factory.create(this)
                .setColorProvider(cp)
                .setRadius(dp(23))
                .setPadding(dp(6));
        glassDone = factory.create(this)
                .setColorProvider(cp)
                .setRadius(dp(23))
                .setPadding(dp(6));
        glassSearchClose = factory.create(this)
                .setColorProvider(cp)
                .setRadius(dp(23))
                .setPadding(dp(6));
        // Records the radius just applied so dispatchDraw only pushes a new radius to glassMenu
        // when the pill height actually changes.
        glassMenuRadius = dp(23);
        invalidate();
    }

    /**
     * Overrides the glass factory used by the glassy buttons only (null = use the shared glass
     * factory). Takes effect only once {@link #setupGlass} has run.
     */
    public void setButtonsGlass(BlurredBackgroundDrawableViewFactory buttonsGlassFactory) {
        this.buttonsGlassFactory = buttonsGlassFactory;
        // Without the shared factory the override is only stored, and the next setupGlass picks it
        // up through createButtonsGlass.
        if (glassFactory != null) {
            createButtonsGlass();
        }
    }

    /**
     * Overrides the color provider used by the glassy buttons only (null = use the shared
     * glass color provider).
     */
    public void setButtonsGlassColorProvider(BlurredBackgroundColorProvider provider) {
        buttonsGlassColorProvider = provider;
        // Applied to the existing drawables in place; unlike the factory override, no pill is
        // rebuilt.
        final BlurredBackgroundColorProvider cp = provider != null ? provider : glassColorProvider;
        if (glassBack != null) {
            glassBack.setColorProvider(cp);
            glassMenu.setColorProvider(cp);
            glassDone.setColorProvider(cp);
            glassSearchClose.setColorProvider(cp);
        }
        invalidate();
    }

    /**
     * Re-reads the colors of the glassy buttons and redraws the open menu overlay; call when
     * the backdrop behind the bar changes.
     */
    public void updateButtonsGlassColors() {
        // The glassBack null check covers all four pills because they are created together.
        if (glassBack != null) {
            glassBack.updateColors();
            glassMenu.updateColors();
            glassDone.updateColors();
            glassSearchClose.updateColors();
        }
        invalidate();
        // the overlay draws its own copy of the pill — refresh it too
        if (openMenuOverlay != null) {
            openMenuOverlay.invalidate();
        }
    }

    @Override
    public int getButtonsGlassBackgroundColor() {
        // Falls back to transparent when neither a buttons provider nor a shared provider is set.
        final BlurredBackgroundColorProvider cp = buttonsGlassColorProvider != null ? buttonsGlassColorProvider : glassColorProvider;
        return cp != null ? cp.getBackgroundColor() : Color.TRANSPARENT;
    }

    @Override
    public BlurredBackgroundColorProvider getMenuGlassColorProvider() {
        // Deliberately returns only the shared provider, ignoring any buttons-only override.
        return glassColorProvider;
    }

    @Override
    public BlurredBackgroundColorProvider getButtonsGlassColorProvider() {
        return buttonsGlassColorProvider != null ? buttonsGlassColorProvider : glassColorProvider;
    }

    public void setMenuGlassStroke(boolean menuGlassStroke) {
        // Only stored; the overlay queries it through hasMenuGlassStroke.
        this.menuGlassStroke = menuGlassStroke;
    }

    @Override
    public boolean hasMenuGlassStroke() {
        return menuGlassStroke;
    }

    // Glass morph =================================================================================================

    private float glassMenuRadius = -1f;
    /**
     * True while the open search shows a separate glassy close circle at the right end; chosen
     * once per openSearchField and read by layout, drawing and applyFactors.
     */
    private boolean searchCloseCircle;
    /**
     * A host-added child implementing SearchCloseAnchor; the search close pill grows out of its
     * rect.
     */
    private View searchCloseAnchor;
    /**
     * Crossfade source whose progress is driven from setMenuGlassFrostedProgress.
     */
    private GlassSourceCrossfade menuGlassSource;
    private BlurredBackgroundDrawableViewFactory menuGlassFactory;
    /**
     * Scratch rect shared by dispatchDraw, drawChild, applyFactors and getMenuPillLeft; each
     * caller recomputes it before reading.
     */
    private final RectF menuPillRect = new RectF();
    /**
     * Extra multiplier on the menu pill alpha, independent of the factor-driven alpha
     * computeMenuPill returns.
     */
    private float menuPillAlpha = 1f;

    /**
     * Glass factory and crossfade source used for the menu overlay glass.
     */
    public void setMenuGlass(BlurredBackgroundDrawableViewFactory factory, GlassSourceCrossfade crossfade) {
        // Both values are only stored; the factory is used by createMenuGlass and the source by
        // the frosted-progress setter.
        menuGlassFactory = factory;
        menuGlassSource = crossfade;
    }

    /**
     * Forwards the frosted progress to the menu glass crossfade source.
     */
    @Override
    public void setMenuGlassFrostedProgress(float progress) {
        // Ignored when no crossfade source has been set.
        if (menuGlassSource != null) {
            menuGlassSource.setProgress(progress);
        }
    }

    @Override
    public BlurredBackgroundDrawable createMenuGlass(View view) {
        // Prefers the menu-specific factory over the shared one and returns null when neither
        // exists; it always uses the shared color provider with the same 23dp radius and 6dp
        // padding as the button pills.
        final BlurredBackgroundDrawableViewFactory factory = menuGlassFactory != null ? menuGlassFactory : glassFactory;
        if (factory == null) return null;
        return factory.create(view)
                .setColorProvider(glassColorProvider)
                .setRadius(dp(23))
                .setPadding(dp(6));
    }

    // Menu overlay =================================================================================================

    private Utilities.Callback0Return<SimpleActionBarMenuOverlay> menuOverlayProvider;
    /**
     * Set by the overlay through setMenuOverlay; while non-null, onBackPressed and hasBackAction
     * treat the overlay as the first thing to close.
     */
    private SimpleActionBarMenuOverlay openMenuOverlay;
    private ActionBarMenuItem openMenuItem;

    public void setMenuOverlayProvider(Utilities.Callback0Return<SimpleActionBarMenuOverlay> provider) {
        menuOverlayProvider = provider;
    }

    SimpleActionBarMenuOverlay getMenuOverlay() {
        // Null when no provider is installed, which makes openMenu return false.
        return menuOverlayProvider != null ? menuOverlayProvider.run() : null;
    }

    @Override
    public void setMenuOverlay(SimpleActionBarMenuOverlay overlay, ActionBarMenuItem item) {
        // Invalidating makes dispatchDraw and drawChild re-check isMenuPillInOverlay, so the bar
        // hides or restores its own menu pill and menu row.
        openMenuOverlay = overlay;
        openMenuItem = item;
        invalidate();
    }

    @Override
    public Theme.ResourcesProvider getMenuResourcesProvider() {
        return resourcesProvider;
    }

    @Override
    public SimpleActionBarMenuOverlay getOpenMenuOverlay() {
        return openMenuOverlay;
    }

    // while a menu item's overlay is open, the overlay draws the menu pill instead of the bar
    private boolean isMenuPillInOverlay() {
        // Only items whose direct parent is the resting menu count; items in the action-mode menu
        // never hand the pill to the overlay.
        return openMenuItem != null && openMenuItem.getParent() == menu;
    }

    @Override
    public View getMenuView() {
        return menu;
    }

    /**
     * Opens the overlay only for an item that sits directly in the resting menu and only when the
     * provider yields an overlay; otherwise it returns false and opens nothing.
     */
    public boolean openMenu(ActionBarMenuItem item, ActionBarPopupWindow.ActionBarPopupWindowLayout layout) {
        final SimpleActionBarMenuOverlay overlay = getMenuOverlay();
        if (overlay != null && item != null && item.getParent() == menu) {
            overlay.open(this, item, layout);
            return true;
        }
        return false;
    }

    public boolean isMenuOverlayOpened() {
        // A stored overlay can exist while closing, so this also asks the overlay whether it is
        // still opened.
        return openMenuOverlay != null && openMenuOverlay.isOpened();
    }

    public void closeMenuOverlay(boolean animated) {
        if (openMenuOverlay != null) {
            // Delegates closing to the overlay, which is expected to clear openMenuOverlay through
            // setMenuOverlay.
            openMenuOverlay.close(animated);
        }
    }

    /**
     * Glass rect of a menu item: the whole menu pill when the item sits in the resting menu
     * (returns true), otherwise a circle around the item (returns false).
     */
    @Override
    public boolean getMenuItemGlassRect(ActionBarMenuItem item, RectF out) {
        // The result is in this bar's coordinates; for example an item at x=40 with width 48
        // inside a menu at x=300 gets a circle of radius 23dp centered at x=364 on the row's
        // middle line.
        final ViewParent parent = item.getParent();
        // The whole pill is used only when search and action mode factors are both exactly zero,
        // so any mid-animation frame gets the circle instead.
        if (parent == menu && getSearchFactor() == 0f && getActionModeFactor() == 0f) {
            computeMenuPill(out);
            return true;
        }
        final float circle = dp(23);
        // A null parent adds no offset, leaving the item's own x as the circle position.
        final View parentView = (View) item.getParent();
        final float cx = (parentView != null ? parentView.getX() : 0f) + item.getX() + item.getWidth() / 2f;
        final float cy = getRowTop() + ActionBar.getCurrentActionBarHeight() / 2f;
        out.set(cx - circle, cy - circle, cx + circle, cy + circle);
        return false;
    }

    /**
     * Scratch path and rect reused for every occlusion; the callback gets the same Path object
     * each time and must consume it before the next call rewinds it.
     */
    private final Path occlusionPath = new Path();
    private final RectF occlusionRect = new RectF();

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Enables animations once the bar has drawn while attached.
        animationsAllowed = attached;
        // Each glass pill is drawn 6dp larger than its button on every side, matching the padding
        // given to the drawables.
        final int inset = dp(6);
        // The back pill follows the button's visibility, alpha and scale, so it fades and shrinks
        // together with the icon.
        if (glassBack != null && backButton.getVisibility() == VISIBLE && backButton.getAlpha() > 0f) {
            final float cx = backButton.getX() + backButton.getWidth() / 2f;
            final float cy = backButton.getY() + backButton.getHeight() / 2f;
            // Half sizes include the view scale; a 46dp button at scale 0.6 gives a 13.8dp half
            // width before the 6dp inset is added.
            final float hw = backButton.getWidth() / 2f * backButton.getScaleX();
            final float hh = backButton.getHeight() / 2f * backButton.getScaleY();
            glassBack.setBounds(
                    (int) (cx - hw) - inset, (int) (cy - hh) - inset,
                    (int) (cx + hw) + inset, (int) (cy + hh) + inset
            );
            // View alpha 0..1 maps to drawable alpha 0..255.
            glassBack.setAlpha((int) (255 * backButton.getAlpha()));
            glassBack.draw(canvas);
        }
        // The done button decides whether it wants a glass pill through drawsGlass; otherwise only
        // the button itself is drawn.
        if (glassDone != null && doneButton != null && doneButton.drawsGlass() && doneButton.getVisibility() == VISIBLE && doneButton.getAlpha() > 0f) {
            final float cx = doneButton.getX() + doneButton.getWidth() / 2f;
            final float cy = doneButton.getY() + doneButton.getHeight() / 2f;
            final float hw = doneButton.getWidth() / 2f * doneButton.getScaleX();
            final float hh = doneButton.getHeight() / 2f * doneButton.getScaleY();
            glassDone.setBounds(
                    (int) (cx - hw) - inset, (int) (cy - hh) - inset,
                    (int) (cx + hw) + inset, (int) (cy + hh) + inset
            );
            glassDone.setAlpha((int) (255 * doneButton.getAlpha()));
            glassDone.draw(canvas);
        }
        if (glassMenu != null) {
            // Fills menuPillRect and returns the factor-driven alpha, which is zero when there is
            // neither a menu pill nor an open search.
            final float menuAlpha = computeMenuPill(menuPillRect);
            final boolean menuPillInOverlay = isMenuPillInOverlay();
            // Skipped when the pill has no width or when the open menu overlay is drawing its own
            // copy of the pill.
            if (menuAlpha > 0f && menuPillRect.width() > 0 && !menuPillInOverlay) {
                // The radius is always half the current height, so the pill stays a capsule while
                // its height animates during the morph.
                final float r = menuPillRect.height() / 2f;
                if (Math.abs(r - glassMenuRadius) > 0.5f) {
                    glassMenuRadius = r;
                    glassMenu.setRadius(r);
                }
                glassMenu.setBounds(
                        (int) menuPillRect.left - inset, (int) menuPillRect.top - inset,
                        (int) menuPillRect.right + inset, (int) menuPillRect.bottom + inset
                );
                // Both alphas multiply; a computed alpha of 0.5 with menuPillAlpha 0.8 gives 102
                // of 255.
                glassMenu.setAlpha((int) (255f * menuAlpha * menuPillAlpha));
                glassMenu.draw(canvas);
            }
        }
        // The close pill's morph is expressed entirely through its rect, so it is drawn at full
        // opacity whenever it exists.
        if (glassSearchClose != null && computeSearchCloseGlass(searchCloseRect)) {
            glassSearchClose.setBounds(
                    (int) searchCloseRect.left - inset, (int) searchCloseRect.top - inset,
                    (int) searchCloseRect.right + inset, (int) searchCloseRect.bottom + inset
            );
            glassSearchClose.setAlpha(255);
            glassSearchClose.draw(canvas);
        }
        // Children are drawn after the glass so every icon and the search field sit on top of the
        // pills.
        super.dispatchDraw(canvas);
    }

    /**
     * Extra alpha applied to the glassy menu pill.
     */
    public void setMenuPillAlpha(float alpha) {
        // Avoids an invalidate when the value is unchanged.
        if (menuPillAlpha == alpha) return;
        menuPillAlpha = alpha;
        invalidate();
    }

    // reports the glassy pills, plus glassy children added by the host, as scrim occlusions
    @Override
    public void getScrimOcclusions(Utilities.Callback<Path> callback) {
        // Uses the same visibility tests as dispatchDraw so reported occlusions match the pills
        // actually on screen.
        if (glassBack != null && backButton.getVisibility() == VISIBLE && backButton.getAlpha() > 0f) {
            addButtonOcclusion(backButton, callback);
        }
        if (glassDone != null && doneButton != null && doneButton.drawsGlass() && doneButton.getVisibility() == VISIBLE && doneButton.getAlpha() > 0f) {
            addButtonOcclusion(doneButton, callback);
        }
        // The menu pill is reported as a capsule whose corner radius is half its height, the same
        // shape dispatchDraw gives it.
        if (glassMenu != null && computeMenuPill(occlusionRect) > 0f && occlusionRect.width() > 0) {
            occlusionPath.rewind();
            occlusionPath.addRoundRect(occlusionRect, occlusionRect.height() / 2f, occlusionRect.height() / 2f, Path.Direction.CW);
            callback.run(occlusionPath);
        }
        if (glassSearchClose != null && computeSearchCloseGlass(occlusionRect)) {
            occlusionPath.rewind();
            occlusionPath.addRoundRect(occlusionRect, occlusionRect.height() / 2f, occlusionRect.height() / 2f, Path.Direction.CW);
            callback.run(occlusionPath);
        }
        // After the bar's own pills, host-added children with a blurred background report their
        // background path, shifted into bar coordinates.
        final int n = getChildCount();
        for (int i = 0; i < n; ++i) {
            final View child = getChildAt(i);
            if (isOwnChild(child) || child.getVisibility() != VISIBLE || child.getAlpha() <= 0f) continue;
            if (!(child.getBackground() instanceof BlurredBackgroundDrawable)) continue;
            // while searching, the close anchor is covered by the search close pill reported above
            if (child == searchCloseAnchor && searchCloseCircle && getSearchFactor() > 0f) continue;
            occlusionPath.rewind();
            // The drawable's path is in the child's coordinates, so it is offset by the child's
            // position when copied.
            occlusionPath.addPath(((BlurredBackgroundDrawable) child.getBackground()).getPath(), child.getX(), child.getY());
            callback.run(occlusionPath);
        }
    }

    /**
     * Reports the button's scaled bounds without the 6dp drawing inset, with corner radius equal
     * to the half height, so a square button yields a circle.
     */
    private void addButtonOcclusion(View button, Utilities.Callback<Path> callback) {
        final float cx = button.getX() + button.getWidth() / 2f;
        final float cy = button.getY() + button.getHeight() / 2f;
        final float hw = button.getWidth() / 2f * button.getScaleX();
        final float hh = button.getHeight() / 2f * button.getScaleY();
        occlusionRect.set(cx - hw, cy - hh, cx + hw, cy + hh);
        occlusionPath.rewind();
        occlusionPath.addRoundRect(occlusionRect, hh, hh, Path.Direction.CW);
        callback.run(occlusionPath);
    }

    /**
     * Left edge of the glassy menu pill.
     */
    public float getMenuPillLeft() {
        // Recomputes the pill rect at the current factors; menuPillRect is overwritten as a side
        // effect.
        computeMenuPill(menuPillRect);
        return menuPillRect.left;
    }

    /**
     * Computes the glassy menu pill rect, which morphs into the search field pill as the
     * search opens. Returns the pill alpha.
     */
    private float computeMenuPill(RectF out) {
        // Geometry works around a 46dp circle, half size 23dp, centered on the action bar row,
        // with the right edge 6dp in from the bar.
        final int inset = dp(6);
        final float circle = dp(23);
        final float cy = getRowTop() + ActionBar.getCurrentActionBarHeight() / 2f;

        final float searchFactor = getSearchFactor();
        final float actionModeFactor = getActionModeFactor();
        // A GONE menu counts as width zero, which sends the computation to the search-only branch
        // below when there is no action mode either.
        final float menuWidth = (menu != null && menu.getVisibility() != GONE) ? menu.getPillWidth() : 0f;
        final float actionModeWidth = actionMode != null ? actionMode.getPillWidth() : 0f;
        if (menuWidth > 0f || actionModeWidth > 0f) {
            final float factor;
            final float pillWidth;
            // With only the action-mode menu the pill fades in with the action-mode factor; with
            // only the normal menu it fades out; with both, the width interpolates and the pill
            // stays fully visible.
            if (menuWidth <= 0f) {
                pillWidth = actionModeWidth;
                factor = actionModeFactor;
            } else if (actionModeWidth <= 0f) {
                pillWidth = menuWidth;
                factor = 1f - actionModeFactor;
            } else {
                pillWidth = AndroidUtilities.lerp(menuWidth, actionModeWidth, actionModeFactor);
                factor = 1f;
            }
            // The search morph is suppressed by the action mode, so showing action mode over an
            // open search collapses the pill back toward the menu shape.
            final float morph = searchFactor * (1f - actionModeFactor);
            // A pill narrower than a full circle shrinks proportionally; a 23dp wide pill gives
            // widthScale 0.5.
            final float widthScale = Math.min(1f, pillWidth / (circle * 2f));
            // The visibility factor adds a 0.8..1 scale on top, so a fading pill shrinks slightly
            // as it fades.
            final float scale = widthScale * AndroidUtilities.lerp(0.8f, 1f, factor);
            // The right edge moves left by the animated done-button space, so the pill slides with
            // the done button.
            final float right = getWidth() - inset - getDoneButtonSpace(false);
            // The pill is never narrower than the 46dp circle; narrow pills are shrunk through
            // scale instead.
            final float left = right - Math.max(pillWidth, circle * 2f);
            final float top = cy - circle;
            final float bottom = cy + circle;

            final float left2;
            final float top2;
            final float right2;
            final float bottom2;
            // When shrinking, the height becomes circle*scale and each side moves in by
            // (1-scale)*circle around the same center; with scale 0.5 and width 46dp this gives a
            // 23dp circle.
            if (scale < 1f) {
                final float centerX = (left + right) / 2f;
                final float halfWidth = (right - left) / 2f - (1f - scale) * circle;
                final float halfHeight = circle * scale;
                left2 = centerX - halfWidth;
                top2 = cy - halfHeight;
                right2 = centerX + halfWidth;
                bottom2 = cy + halfHeight;
            } else {
                left2 = left;
                top2 = top;
                right2 = right;
                bottom2 = bottom;
            }
            // At morph 1 the pill spans from the search pill's left edge to 6dp from the right, at
            // full 46dp height, which is the search field pill.
            out.set(
                    AndroidUtilities.lerp(left2, getSearchPillLeft(), morph),
                    AndroidUtilities.lerp(top2, top, morph),
                    AndroidUtilities.lerp(right2, getWidth() - inset, morph),
                    AndroidUtilities.lerp(bottom2, bottom, morph)
            );
            // At rest the alpha is factor*widthScale, and it rises to 1 as the search morph
            // completes.
            return AndroidUtilities.lerp(factor * widthScale, 1f, morph);
        }

        // Without any menu pill, only the search field pill exists, and its alpha is the morph
        // itself.
        final float morph = searchFactor * (1f - actionModeFactor);
        // no menu pill: only the search field pill, shrinking as it closes
        final float shrink = AndroidUtilities.dp(12) * (1f - morph);
        final float scale = AndroidUtilities.lerp(0.85f, 1f, morph);
        // When the close circle is shown, the field pill stops 52dp earlier, leaving room for the
        // 46dp circle plus a 6dp gap.
        final float right = getWidth() - inset - (searchCloseCircle ? circle * 2f + inset : 0f);
        out.set(
                getSearchPillLeft() + shrink,
                cy - circle * scale,
                right - shrink,
                cy + circle * scale
        );
        return morph;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // The menu row is not drawn by the bar while the overlay has taken over the pill.
        if (child == menu && isMenuPillInOverlay()) {
            return false;
        }
        // clip the search field to the menu pill while it morphs, so it grows out of the pill
        if ((child == searchLayout && getSearchFactor() < 1f)) {
            computeMenuPill(menuPillRect);
            canvas.save();
            canvas.clipRect(menuPillRect);
            final boolean res = super.drawChild(canvas, child, drawingTime);
            canvas.restore();
            return res;
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    private float getSearchPillLeft() {
        // With a back button the search pill starts at 58dp: the button's 6dp margin, its 46dp
        // width and a 6dp gap.
        return dp(hasBackButton() ? 58 : 6);
    }

    private final RectF searchCloseRect = new RectF();

    /**
     * Rect of the glassy close pill while the search field is open: it morphs from the
     * anchor's rect to a circle at the right end of the row.
     */
    private boolean computeSearchCloseGlass(RectF out) {
        // Returns false when there is no close circle or the search morph is zero; in between the
        // rect is interpolated, so at morph 0.5 it lies halfway between the anchor's rect and the
        // final circle.
        final float morph = getSearchFactor() * (1f - getActionModeFactor());
        if (!searchCloseCircle || morph <= 0f) return false;
        final int inset = dp(6);
        final float circle = dp(23);
        final float cy = getRowTop() + ActionBar.getCurrentActionBarHeight() / 2f;
        final float right = getWidth() - inset;
        final float rightStart = right - circle * 2f;

        float stateLeft = rightStart;
        float stateTop = cy - circle;
        float stateRight = right;
        float stateBottom = cy + circle;
        // The anchor's rect is used only while it is still a visible child of this bar; otherwise
        // the pill starts already at its final circle.
        if (searchCloseAnchor != null && searchCloseAnchor.getParent() == this && searchCloseAnchor.getVisibility() != GONE) {
            ((SearchCloseAnchor) searchCloseAnchor).getSearchCloseGlassRect(out);
            // The anchor reports its rect in its own coordinates, so it is shifted by the anchor's
            // position.
            out.offset(searchCloseAnchor.getX(), searchCloseAnchor.getY());
            stateLeft = out.left;
            stateTop = out.top;
            stateRight = out.right;
            stateBottom = out.bottom;
        }

        out.set(
                AndroidUtilities.lerp(stateLeft, rightStart, morph),
                AndroidUtilities.lerp(stateTop, cy - circle, morph),
                AndroidUtilities.lerp(stateRight, right, morph),
                AndroidUtilities.lerp(stateBottom, cy + circle, morph)
        );
        return true;
    }

    private boolean hasBackButton() {
        // Decided by whether a back drawable is set, not by the view's visibility, which also
        // turns on during action mode.
        return backButton.drawable != null;
    }

    // Layout =======================================================================================================

    boolean isAnimationsAllowed() {
        // Both flags are needed: attached alone is true before the first draw, and
        // animationsAllowed alone is not reset until the next draw after reattaching.
        return animationsAllowed && attached;
    }

    public void setOccupyStatusBar(boolean occupy) {
        if (occupyStatusBar != occupy) {
            occupyStatusBar = occupy;
            // Changing the row top moves every child, so a new layout pass is requested.
            requestLayout();
        }
    }

    public boolean getOccupyStatusBar() {
        return occupyStatusBar;
    }

    public void setExtraHeight(int height) {
        if (extraHeight != height) {
            extraHeight = height;
            requestLayout();
        }
    }

    public int getExtraHeight() {
        return extraHeight;
    }

    // minimum space the title keeps on each side
    public void setTitleMinSideInset(int minSideInset) {
        if (titleMinSideInset != minSideInset) {
            titleMinSideInset = minSideInset;
            requestLayout();
        }
    }

    private int getRowTop() {
        // Every vertical position in this class is measured from this value.
        return occupyStatusBar ? AndroidUtilities.statusBarHeight : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The bar ignores the incoming height spec and measures itself to exactly row top plus
        // action bar height plus extra height.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int rowTop = getRowTop();
        final int actionBarHeight = ActionBar.getCurrentActionBarHeight();
        final int totalHeight = rowTop + actionBarHeight + extraHeight;
        final boolean hasBackButton = hasBackButton();
        // Vertical padding that centers a 46dp button in the row; a 56dp row gives 5dp.
        final int padding = (actionBarHeight - dp(46)) / 2;

        // The title's side inset is at least 64dp with a back button or 18dp without.
        int titleStart = dp(hasBackButton ? 64 : 18);
        setMargins(backButton, dp(6), padding + rowTop, 0);
        final float menuWidth = menu != null && menu.getVisibility() != GONE ? menu.getTargetPillWidth() : 0f;
        // The title is centered, so the same inset is applied on both sides: 18dp plus the target
        // menu width and done-button space; a 96dp menu and no done button gives 114dp.
        final int rightReserve = Math.max(titleStart, menuWidth > 0f || getDoneButtonSpace(true) > 0f ? dp(18) + (int) (menuWidth + getDoneButtonSpace(true)) : 0);
        // The host's minimum inset wins if it is larger.
        titleLayout.setSideInset(Math.max(rightReserve, titleMinSideInset));
        setMargins(titleLayout, 0, rowTop, 0);
        // Layout params are changed in place without setLayoutParams; this works because
        // super.onMeasure below reads them in the same pass.
        titleLayout.getLayoutParams().height = actionBarHeight;

        if (menu != null) {
            // Both menus share the row with a 10dp right margin, so they overlap and crossfade in
            // the same spot.
            setMargins(menu, 0, rowTop, dp(10));
            menu.getLayoutParams().height = actionBarHeight;
        }
        if (actionMode != null) {
            setMargins(actionMode, 0, rowTop, dp(10));
            actionMode.getLayoutParams().height = actionBarHeight;
        }
        if (actionModeTitle != null) {
            // The action-mode title stops 18dp before the action-mode menu's target pill width.
            final int actionModeRight = dp(18) + (int) (actionMode != null ? actionMode.getTargetPillWidth() : 0f);
            // With a subtitle, the 22dp title ends just above the row center and the 18dp subtitle
            // starts 1dp below it; without one the title fills the row and centers itself.
            if (hasActionModeSubtitle()) {
                setMargins(actionModeTitle, dp(66), rowTop + actionBarHeight / 2 - dp(22), actionModeRight);
                actionModeTitle.getLayoutParams().height = dp(22);
                setMargins(actionModeSubtitle, dp(66), rowTop + actionBarHeight / 2 + dp(1), actionModeRight);
                actionModeSubtitle.getLayoutParams().height = dp(18);
            } else {
                setMargins(actionModeTitle, dp(66), rowTop, actionModeRight);
                actionModeTitle.getLayoutParams().height = actionBarHeight;
            }
        }
        if (searchLayout != null) {
            // The search layout starts at the search pill's left edge and leaves 52dp on the right
            // for the close circle when it is shown.
            setMargins(searchLayout, (int) getSearchPillLeft(), padding + rowTop, dp(6) + (searchCloseCircle ? dp(52) : 0));
        }
        if (searchCloseButton != null) {
            setMargins(searchCloseButton, 0, padding + rowTop, dp(6));
        }
        if (doneButton != null) {
            setMargins(doneButton, 0, padding + rowTop, dp(6));
        }

        // Both sizes are forced to exact specs, and FrameLayout measures and places the children
        // using the margins set above.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.EXACTLY)
        );
    }

    /**
     * Everything not listed here was added by the host, and layout, factors and occlusion code
     * treat such views as extra row content.
     */
    private boolean isOwnChild(View child) {
        return child == backButton || child == titleLayout || child == menu || child == actionMode
                || child == actionModeTitle || child == actionModeSubtitle || child == searchLayout
                || child == doneButton || child == searchCloseButton;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // FrameLayout positions the bar's own children first; host-added children are then re-laid
        // out so they sit vertically centered in the action bar row.
        super.onLayout(changed, left, top, right, bottom);
        // children added by the host are centered vertically in the action bar row
        final int rowTop = getRowTop();
        final int actionBarHeight = ActionBar.getCurrentActionBarHeight();
        final int width = right - left;
        final int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            final View child = getChildAt(i);
            if (isOwnChild(child) || child.getVisibility() == GONE) continue;
            final LayoutParams params = (LayoutParams) child.getLayoutParams();
            final int measuredWidth = child.getMeasuredWidth(), measuredHeight = child.getMeasuredHeight();
            // Absolute gravity resolves START and END for the layout direction, so only LEFT,
            // RIGHT or CENTER_HORIZONTAL remain to test.
            final int horizontalGravity = Gravity.getAbsoluteGravity(params.gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
            final int childLeft;
            if (horizontalGravity == Gravity.RIGHT) {
                childLeft = width - measuredWidth - params.rightMargin;
            } else if (horizontalGravity == Gravity.CENTER_HORIZONTAL) {
                // Centered children can still be nudged by the difference between their left and
                // right margins.
                childLeft = (width - measuredWidth) / 2 + params.leftMargin - params.rightMargin;
            } else {
                childLeft = params.leftMargin;
            }
            // For a 56dp row and a 40dp child the top is the row top plus 8dp, then shifted by
            // topMargin minus bottomMargin.
            final int childTop = rowTop + (actionBarHeight - measuredHeight) / 2 + params.topMargin - params.bottomMargin;
            child.layout(childLeft, childTop, childLeft + measuredWidth, childTop + measuredHeight);
        }
    }

    /**
     * Only mutates the params and triggers no layout; it relies on being called from onMeasure
     * before FrameLayout reads the margins.
     */
    private static void setMargins(View view, int leftMargin, int topMargin, int rightMargin) {
        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.leftMargin = leftMargin;
        layoutParams.topMargin = topMargin;
        layoutParams.rightMargin = rightMargin;
    }

    public void setForceSkipTouches(boolean forceSkipTouches) {
        this.forceSkipTouches = forceSkipTouches;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // The super handler still runs, but the bar reports touches as consumed unless
        // forceSkipTouches is set, so touches on empty bar areas stop here.
        return !forceSkipTouches;
    }

    // Colors & lifecycle ===========================================================================================

    private int getThemedColor(int key) {
        return Theme.getColor(key, resourcesProvider);
    }

    /**
     * Custom colors survive because each assignment is skipped once its hasCustom flag is set.
     */
    private void resolveColors() {
        if (!hasCustomTitleColor) {
            titleColor = getThemedColor(Theme.key_windowBackgroundWhiteBlackText);
        }
        if (!hasCustomSubtitleColor) {
            subtitleColor = getThemedColor(Theme.key_windowBackgroundWhiteGrayText);
        }
        if (!hasCustomItemsColor) {
            itemsColor = getThemedColor(Theme.key_windowBackgroundWhiteBlackText);
        }
        if (!hasCustomItemsActionModeColor) {
            itemsActionModeColor = getThemedColor(Theme.key_windowBackgroundWhiteBlackText);
        }
        if (!hasCustomItemsBackgroundColor) {
            itemsBackgroundColor = getThemedColor(Theme.key_listSelector);
        }
        if (!hasCustomItemsActionModeBackgroundColor) {
            itemsActionModeBackgroundColor = getThemedColor(Theme.key_listSelector);
        }
    }

    @Override
    public void updateColors() {
        // Colors are resolved first so every child below reads the new values.
        resolveColors();
        titleLayout.updateColors();
        backButton.updateColors();
        if (menu != null) menu.updateItemsColors();
        if (actionMode != null) actionMode.updateItemsColors();
        if (actionModeTitle != null) actionModeTitle.setTextColor(itemsActionModeColor);
        if (doneButton != null) doneButton.updateColors();
        if (actionModeSubtitle != null) actionModeSubtitle.setTextColor(subtitleColor);
        if (searchField != null) updateSearchColors();
        if (glassBack != null) {
            glassBack.updateColors();
            glassMenu.updateColors();
            glassDone.updateColors();
            glassSearchClose.updateColors();
        }
        invalidate();
    }

    /**
     * Sets a custom title color.
     */
    public void setTitleColor(int color) {
        // Only the title views are refreshed; the flag keeps later theme changes from overriding
        // this color.
        hasCustomTitleColor = true;
        titleColor = color;
        titleLayout.updateColors();
    }

    /**
     * Sets a custom subtitle color.
     */
    public void setSubtitleColor(int color) {
        hasCustomSubtitleColor = true;
        subtitleColor = color;
        titleLayout.updateColors();
    }

    public void setItemsColor(int color, boolean actionMode) {
        if (actionMode) {
            hasCustomItemsActionModeColor = true;
            itemsActionModeColor = color;
        } else {
            hasCustomItemsColor = true;
            itemsColor = color;
        }
        // Item colors affect the back button, both menus, search buttons and the action-mode
        // title, so the full refresh runs.
        updateColors();
    }

    public void setItemsBackgroundColor(int color, boolean actionMode) {
        if (actionMode) {
            hasCustomItemsActionModeBackgroundColor = true;
            itemsActionModeBackgroundColor = color;
        } else {
            hasCustomItemsBackgroundColor = true;
            itemsBackgroundColor = color;
        }
        updateColors();
    }

    int getItemsColor(boolean actionMode) {
        return actionMode ? itemsActionModeColor : itemsColor;
    }

    int getItemsBackgroundColor(boolean actionMode) {
        return actionMode ? itemsActionModeBackgroundColor : itemsBackgroundColor;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // Weakly observing theme changes recolors the bar; the observer is removed again on
        // detach.
        NotificationCenter.getGlobalInstance().addWeakObserver(this, NotificationCenter.didSetNewTheme);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        // Clearing this means the next attach animates nothing until the bar has drawn again.
        animationsAllowed = false;
        NotificationCenter.getGlobalInstance().removeObserver(this, NotificationCenter.didSetNewTheme);
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.didSetNewTheme) {
            updateColors();
        }
    }

    // Back button ==================================================================================================

    public void setBackButtonImage(int res) {
        // A resource id of 0 removes the back drawable; otherwise the drawable is mutated so
        // tinting it does not affect other users of the same resource.
        setBackButtonDrawable(res != 0 ? ContextCompat.getDrawable(getContext(), res).mutate() : null);
    }

    public void setBackButtonDrawable(Drawable drawable) {
        backButton.setDrawable(drawable);
        // Back-button visibility comes from applyFactors, and the title inset and search pill left
        // depend on whether a back drawable exists, hence the relayout.
        applyFactors();
        requestLayout();
    }

    public void setBackButtonImageAnimated(int res) {
        final Drawable drawable = ContextCompat.getDrawable(getContext(), res).mutate();
        final boolean hadBack = hasBackButton();
        backButton.replaceDrawable(drawable);
        // Layout only changes when a back button appears where there was none; replacing one icon
        // with another keeps the geometry.
        if (!hadBack) {
            applyFactors();
            requestLayout();
        }
    }

    public Drawable getBackButtonDrawable() {
        return backButton.drawable;
    }

    public View getBackButton() {
        return backButton;
    }

    public void setBackButtonContentDescription(CharSequence description) {
        backButton.setContentDescription(description);
    }

    // Title & subtitle =============================================================================================

    public void setTitle(CharSequence title) {
        titleLayout.setTitle(title);
    }

    public void setTitleAnimated(CharSequence title, boolean backward, long duration) {
        setTitleAnimated(title, backward, duration, CubicBezierInterpolator.EASE_OUT_QUINT);
    }

    /**
     * Crossfades/slides between the current and the new title. <code>backward</code> slides
     * the new title in from below.
     */
    public void setTitleAnimated(CharSequence title, boolean backward, long duration, Interpolator interpolator) {
        if (!isAnimationsAllowed()) {
            setTitle(title);
            return;
        }
        titleLayout.setTitleAnimated(title, backward, duration, interpolator);
    }

    public String getTitle() {
        // Slot 0 always holds the current title, even after an animated swap.
        final CharSequence title = titleLayout.titleViews[0] != null ? titleLayout.titleViews[0].getText() : null;
        return title != null ? title.toString() : null;
    }

    public SimpleTextView getTitleTextView() {
        return titleLayout.titleViews[0];
    }

    public SimpleTextView getTitleTextView2() {
        return titleLayout.titleViews[1];
    }

    public Paint.FontMetricsInt getTitleFontMetricsInt() {
        // Creates the title view if needed so the font metrics are available before any title is
        // set.
        titleLayout.createTitleView(0);
        return titleLayout.titleViews[0].getTextPaint().getFontMetricsInt();
    }

    public void setSubtitle(CharSequence subtitle) {
        titleLayout.setSubtitle(subtitle);
    }

    public void setSubtitleAnimated(CharSequence subtitle) {
        if (!isAnimationsAllowed()) {
            setSubtitle(subtitle);
            return;
        }
        titleLayout.setSubtitleAnimated(subtitle);
    }

    public String getSubtitle() {
        return titleLayout.subtitle != null ? titleLayout.subtitle.toString() : null;
    }

    public SimpleTextView getSubtitleTextView() {
        return titleLayout.subtitleView;
    }

    private float titlesAlpha = 1f;

    // extra alpha for the title and subtitle, without touching the icons
    public void setTitlesAlpha(float alpha) {
        // The value is multiplied with the factor-driven title alpha in applyFactors, leaving
        // icons untouched.
        if (titlesAlpha != alpha) {
            titlesAlpha = alpha;
            applyFactors();
        }
    }

    public float getTitlesAlpha() {
        return titlesAlpha;
    }

    public void setActionBarMenuOnItemClick(ActionBar.ActionBarMenuOnItemClick listener) {
        actionBarMenuOnItemClick = listener;
    }

    public ActionBar.ActionBarMenuOnItemClick getActionBarMenuOnItemClick() {
        return actionBarMenuOnItemClick;
    }

    void onItemClick(int id) {
        if (actionBarMenuOnItemClick != null) {
            // Without a listener the click is dropped.
            actionBarMenuOnItemClick.onItemClick(id);
        }
    }

    boolean canOpenMenu() {
        // With no listener, opening is always allowed.
        return actionBarMenuOnItemClick == null || actionBarMenuOnItemClick.canOpenMenu();
    }

    // Menu =========================================================================================================

    public SimpleActionBarMenu createMenu() {
        // Idempotent: later calls return the existing menu.
        if (menu == null) {
            menu = new SimpleActionBarMenu(getContext(), this, false);
            // Inserted at the back button's index, so the menu sits above the title and below the
            // back button.
            addView(menu, indexOfChild(backButton), createFrame(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
            // Applies the current factors at once, so a menu created during action mode starts
            // hidden.
            applyFactors();
        }
        return menu;
    }

    public SimpleActionBarMenu getMenu() {
        return menu;
    }

    // Done button ==================================================================================================

    public SimpleActionBarDoneButton createDoneButton(int type, CharSequence title) {
        if (doneButton == null) {
            doneButton = new SimpleActionBarDoneButton(getContext(), this, type, title);
            // The done button is 46dp tall and right-aligned; onMeasure sets its margins.
            addView(doneButton, indexOfChild(backButton), createFrame(LayoutParams.WRAP_CONTENT, 46, Gravity.TOP | Gravity.RIGHT));
            applyFactors();
        }
        return doneButton;
    }

    public SimpleActionBarDoneButton getDoneButton() {
        return doneButton;
    }

    public void removeDoneButton() {
        if (doneButton != null) {
            removeView(doneButton);
            doneButton = null;
            // The title inset and the menu offset both depended on the done-button space, so
            // factors and layout are refreshed.
            applyFactors();
            requestLayout();
        }
    }

    void onDoneButtonFactorChanged() {
        // The done button's animated visibility changes the menu translation and pill position, so
        // every factor is reapplied.
        applyFactors();
    }

    /**
     * The target form feeds layout and ignores GONE buttons; the current form is the animated
     * value faded out by search and action mode. An 80dp button at factor 0.5 gives 46dp including
     * its 12dp gap.
     */
    private float getDoneButtonSpace(boolean target) {
        if (doneButton == null || doneButton.getVisibility() == GONE && target) {
            return 0f;
        }
        final float factor = target ? doneButton.getTargetVisibleFactor() : doneButton.getVisibleFactor() * (1f - getSearchFactor()) * (1f - getActionModeFactor());
        return factor * (doneButton.getButtonWidth() + dp(12));
    }

    public void onMenuButtonPressed() {
        // Ignored while action mode is shown or no menu exists.
        if (!actionModeVisible && menu != null) {
            menu.onMenuButtonPressed();
        }
    }

    // Action mode ==================================================================================================

    public SimpleActionBarMenu createActionMode() {
        if (actionMode == null) {
            // Built with the action-mode flag, and its title view is created alongside it so both
            // always exist together.
            actionMode = new SimpleActionBarMenu(getContext(), this, true);
            addView(actionMode, indexOfChild(backButton), createFrame(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
            actionModeTitle = new AnimatedTextView(getContext(), true, true, true);
            // The size is passed already converted with dp.
            actionModeTitle.setTextSize(dp(18));
            actionModeTitle.setTypeface(AndroidUtilities.bold());
            actionModeTitle.setTextColor(itemsActionModeColor);
            actionModeTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            actionModeTitle.setEllipsizeByGradient(true);
            actionModeTitle.setAnimationProperties(0.6f, 0, 320, CubicBezierInterpolator.EASE_OUT_QUINT);
            addView(actionModeTitle, indexOfChild(backButton), createFrame(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
            applyFactors();
        }
        return actionMode;
    }

    public SimpleActionBarMenu getActionMode() {
        return actionMode;
    }

    public boolean actionModeIsExist() {
        return actionMode != null;
    }

    public AnimatedTextView getActionModeTitle() {
        // Getting the title forces the action mode to exist.
        createActionMode();
        return actionModeTitle;
    }

    public void setActionModeTitle(CharSequence title, boolean animated) {
        createActionMode();
        // Text changes animate only while the action mode is visible and animations are allowed;
        // otherwise they are instant.
        actionModeTitle.setText(title, animated && isAnimationsAllowed() && actionModeVisible);
    }

    public void setActionModeSubtitle(CharSequence subtitle, boolean animated) {
        createActionMode();
        // The subtitle view is created only for a non-empty subtitle; clearing a subtitle that
        // never existed does nothing.
        if (actionModeSubtitle == null) {
            if (TextUtils.isEmpty(subtitle)) {
                return;
            }
            actionModeSubtitle = new AnimatedTextView(getContext(), true, true, true);
            actionModeSubtitle.setTextSize(dp(14));
            actionModeSubtitle.setTextColor(subtitleColor);
            actionModeSubtitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            actionModeSubtitle.setEllipsizeByGradient(true);
            actionModeSubtitle.setAnimationProperties(0.35f, 0, 320, CubicBezierInterpolator.EASE_OUT_QUINT);
            addView(actionModeSubtitle, indexOfChild(backButton), createFrame(LayoutParams.FILL_PARENT, 18, Gravity.TOP | Gravity.LEFT));
            applyFactors();
        }
        final boolean hadSubtitle = hasActionModeSubtitle();
        actionModeSubtitle.setText(subtitle, animated && isAnimationsAllowed() && actionModeVisible);
        // The tag marks whether a subtitle is present; onMeasure reads it to choose the one-line
        // or two-line layout, so a flip in presence requests layout.
        actionModeSubtitle.setTag(TextUtils.isEmpty(subtitle) ? null : 1);
        if (hadSubtitle != hasActionModeSubtitle()) {
            requestLayout();
        }
    }

    private boolean hasActionModeSubtitle() {
        return actionModeSubtitle != null && actionModeSubtitle.getTag() != null;
    }

    public void setActionModeCount(int count, boolean animated) {
        // The count is formatted with a space as grouping separator and shown as the action-mode
        // title.
        setActionModeTitle(LocaleController.formatNumber(count, ' '), animated);
    }

    public void showActionMode() {
        showActionMode(true);
    }

    public void showActionMode(boolean animated) {
        // No-op without an action-mode menu or when it is already shown.
        if (actionMode == null || actionModeVisible) return;
        actionModeVisible = true;
        if (menu != null) menu.hideAllPopupMenus();
        // The search field stays open underneath; only its keyboard is hidden, and the factor math
        // hides the search while action mode is up.
        if (searchField != null && searchFieldVisible) {
            AndroidUtilities.hideKeyboard(searchField);
        }
        actionModeAnimator.setValue(true, animated && isAnimationsAllowed());
        applyFactors();
        backButton.setActionMode(true, animated && isAnimationsAllowed());
        // Action mode changes the bar's look, so a system bar color check is posted in both
        // directions.
        NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.needCheckSystemBarColors);
    }

    public void hideActionMode() {
        if (actionMode == null || !actionModeVisible) return;
        actionModeVisible = false;
        actionMode.hideAllPopupMenus();
        // Hiding always animates when animations are allowed; there is no instant variant.
        actionModeAnimator.setValue(false, isAnimationsAllowed());
        applyFactors();
        backButton.setActionMode(false, isAnimationsAllowed());
        NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.needCheckSystemBarColors);
    }

    public boolean isActionModeShowed() {
        return actionMode != null && actionModeVisible;
    }

    public float getActionModeFactor() {
        return actionModeAnimator.getFloatValue();
    }

    // Search =======================================================================================================

    void setSearchItem(SimpleActionBarMenuItem item) {
        // Removing the search item while the search is open closes the search first and hides the
        // keyboard.
        if (item == null && searchItem != null && searchFieldVisible) {
            closeSearchField(true);
        }
        searchItem = item;
    }

    private ActionBarMenuItem.ActionBarMenuItemSearchListener getSearchListener() {
        // Null when there is no search item; every listener use below null-checks it.
        return searchItem != null ? searchItem.getSearchListener() : null;
    }

    public float getSearchFactor() {
        // Animated progress from 0 (closed) to 1 (open) that drives the pill morph and the search
        // layout alpha.
        return searchAnimator.getFloatValue();
    }

    public boolean isSearchFieldVisible() {
        return searchFieldVisible;
    }

    public void setSearchFieldHint(CharSequence hint) {
        searchFieldHint = hint;
        // The hint is also kept so a field created later receives it.
        if (searchField != null) {
            searchField.setHint(hint);
        }
    }

    public void setSearchFieldText(CharSequence text) {
        // Before the field exists the text is kept and applied when the search opens.
        if (searchField == null) {
            pendingSearchFieldText = text;
            return;
        }
        searchField.setText(text);
        if (!TextUtils.isEmpty(text)) {
            // Places the cursor at the end of the new text.
            searchField.setSelection(text.length());
        }
    }

    public EditTextBoldCursor getSearchField() {
        createSearchLayout();
        return searchField;
    }

    public void openSearchField(boolean animated) {
        openSearchField(true, animated);
    }

    public void openSearchField(String query, boolean animated) {
        // The query is set only when the open actually succeeded.
        if (openSearchField(true, animated) && query != null) {
            setSearchFieldText(query);
        }
    }

    public boolean openSearchField(boolean showKeyboard, boolean animated) {
        // Opening fails without a search item, when already open, or during action mode.
        if (searchItem == null || searchFieldVisible || actionModeVisible) return false;
        final ActionBarMenuItem.ActionBarMenuItemSearchListener listener = getSearchListener();
        if (listener != null) {
            // onPreToggleSearch runs even when canToggleSearch then refuses.
            listener.onPreToggleSearch();
            if (!listener.canToggleSearch()) return false;
        }
        createSearchLayout();
        // the close button becomes a separate glassy circle only with an anchor and no menu pill
        setSearchCloseCircle(searchCloseAnchor != null && !hasMenuPill());
        // The state flips before the text is set, so the text watcher sees the search as visible.
        searchFieldVisible = true;
        if (menu != null) menu.hideAllPopupMenus();
        // Opening always replaces the field text with the pending text or an empty string.
        searchField.setText(pendingSearchFieldText != null ? pendingSearchFieldText : "");
        pendingSearchFieldText = null;
        searchField.requestFocus();
        if (showKeyboard) {
            AndroidUtilities.showKeyboard(searchField);
        }
        // The interpolator and duration must be chosen before setValue starts the animation.
        updateSearchInterpolator();
        searchAnimator.setValue(true, animated && isAnimationsAllowed());
        applyFactors();
        if (listener != null) {
            // The listener is told after the factors are applied.
            listener.onSearchExpand();
        }
        return true;
    }

    public void closeSearchField() {
        closeSearchField(true);
    }

    // slow morph out of the menu pill when there is one, a quick fade otherwise
    private void updateSearchInterpolator() {
        final boolean hasMenuPill = hasMenuPill();
        // With a menu pill the search takes the full duration to grow out of it; without one it
        // uses the shorter fade.
        searchAnimator.setInterpolator(hasMenuPill ? CubicBezierInterpolator.EASE_OUT_QUINT : CubicBezierInterpolator.DEFAULT);
        searchAnimator.setDuration(hasMenuPill ? DURATION : SEARCH_FADE_DURATION);
    }

    private boolean hasMenuPill() {
        // True only for a visible menu whose pill currently has width.
        return menu != null && menu.getVisibility() != GONE && menu.getPillWidth() > 0f;
    }

    private void setSearchCloseCircle(boolean circle) {
        // Only changes apply, so repeated opens with the same mode leave the layout alone.
        if (searchCloseCircle == circle) return;
        searchCloseCircle = circle;
        // In circle mode the separate close circle takes over clearing, so the in-field clear
        // button is hidden.
        searchClearButton.setVisibility(circle ? GONE : VISIBLE);
        // the field leaves room for the in-field clear button only when it is shown
        final MarginLayoutParams params = (MarginLayoutParams) searchFieldLayout.getLayoutParams();
        // 42dp matches the clear button's width; 18dp is plain padding when it is hidden.
        params.rightMargin = dp(circle ? 18 : 42);
        searchFieldLayout.setLayoutParams(params);
        requestLayout();
    }

    public void closeSearchField(boolean hideKeyboard) {
        // No-op when already closed; the listener can also veto the collapse.
        if (!searchFieldVisible) return;
        final ActionBarMenuItem.ActionBarMenuItemSearchListener listener = getSearchListener();
        if (listener != null && !listener.canCollapseSearch()) return;
        searchFieldVisible = false;
        searchField.clearFocus();
        if (hideKeyboard) {
            AndroidUtilities.hideKeyboard(searchField);
        }
        updateSearchInterpolator();
        // Closing animates whenever animations are allowed.
        searchAnimator.setValue(false, isAnimationsAllowed());
        applyFactors();
        if (listener != null) {
            listener.onSearchCollapse();
        }
    }

    public boolean hasBackAction() {
        // Mirrors onBackPressed: true exactly when back would close an overlay or the search.
        return openMenuOverlay != null || !actionModeVisible && searchFieldVisible;
    }

    public boolean onBackPressed() {
        // An open menu overlay is closed before the search, and a search under action mode is left
        // alone.
        if (openMenuOverlay != null) {
            closeMenuOverlay(true);
            return true;
        }
        if (!actionModeVisible && searchFieldVisible) {
            closeSearchField();
            return true;
        }
        return false;
    }

    private void createSearchLayout() {
        // Idempotent; the layout starts INVISIBLE and applyFactors shows it from the search
        // factor.
        if (searchLayout != null) return;
        final Context context = getContext();

        searchLayout = new FrameLayout(context);
        searchLayout.setVisibility(INVISIBLE);
        // Inserted below the back button; onMeasure sets its margins from the search pill.
        addView(searchLayout, indexOfChild(backButton), createFrame(LayoutParams.FILL_PARENT, 46, Gravity.TOP | Gravity.LEFT));

        searchFieldLayout = new LinearLayout(context);
        searchFieldLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The 42dp right margin leaves room for the clear button; setSearchCloseCircle narrows it
        // when that button is hidden.
        searchLayout.addView(searchFieldLayout, createFrame(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, Gravity.TOP | Gravity.LEFT, 18, 0, 42, 0));

        searchCaptionView = new TextView(context);
        searchCaptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        searchCaptionView.setSingleLine(true);
        searchCaptionView.setEllipsize(TextUtils.TruncateAt.END);
        searchCaptionView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        searchCaptionView.setPadding(0, 0, dp(4), 0);
        searchCaptionView.setVisibility(GONE);
        // The caption sits before the text field and stays GONE until setSearchFieldCaption gives
        // it text.
        searchFieldLayout.addView(searchCaptionView, LayoutHelper.createLinear(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));

        // Anonymous subclass so a key press can be intercepted before the editor handles it.
        searchField = new EditTextBoldCursor(context) {
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                // backspace on an empty field removes the caption
                if (keyCode == KeyEvent.KEYCODE_DEL && length() == 0 && SimpleActionBar.this.isSearchCaptionVisible()) {
                    SimpleActionBar.this.clearSearchCaption();
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            }
        };
        searchField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        searchField.setSingleLine(true);
        searchField.setBackground(null);
        searchField.setPadding(0, 0, 0, 0);
        searchField.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // Suggestions are turned off on top of the field's existing input type.
        searchField.setInputType(searchField.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        searchField.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_SEARCH);
        searchField.setTextIsSelectable(false);
        searchField.setCursorSize(dp(20));
        searchField.setCursorWidth(1.5f);
        if (searchFieldHint != null) {
            searchField.setHint(searchFieldHint);
        }
        searchField.setOnEditorActionListener((v, actionId, event) -> {
            // A search is submitted on the IME search action, a search key release or an enter key
            // press; returning false leaves the default handling in place.
            if (actionId == EditorInfo.IME_ACTION_SEARCH || event != null && (
                    event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_SEARCH ||
                    event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                AndroidUtilities.hideKeyboard(searchField);
                final ActionBarMenuItem.ActionBarMenuItemSearchListener listener = getSearchListener();
                if (listener != null) {
                    listener.onSearchPressed(searchField);
                }
            }
            return false;
        });
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit re-evaluates the clear button before the listener hears about it.
                checkSearchClearButton();
                final ActionBarMenuItem.ActionBarMenuItemSearchListener listener = getSearchListener();
                if (listener != null) {
                    listener.onTextChanged(searchField);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        searchFieldLayout.addView(searchField, LayoutHelper.createLinear(0, LayoutParams.FILL_PARENT, 1f));

        searchClearButton = new ImageView(context);
        searchClearButton.setScaleType(ImageView.ScaleType.CENTER);
        searchClearButton.setImageResource(R.drawable.ic_close_white);
        searchClearButton.setContentDescription(LocaleController.getString(R.string.ClearButton));
        searchClearButton.setOnClickListener(v -> {
            // Clears the text first; only an already empty field clears the caption, and focus and
            // keyboard return either way.
            if (searchField.length() != 0) {
                searchField.setText("");
            } else if (isSearchCaptionVisible()) {
                clearSearchCaption();
            }
            searchField.requestFocus();
            AndroidUtilities.showKeyboard(searchField);
        });
        // Right-aligned 42dp button inside the field pill, 2dp from its edge.
        searchLayout.addView(searchClearButton, createFrame(42, 42, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 2, 0));

        searchCloseButton = new ImageView(context);
        searchCloseButton.setScaleType(ImageView.ScaleType.CENTER);
        searchCloseButton.setImageResource(R.drawable.ic_close_white);
        searchCloseButton.setContentDescription(LocaleController.getString(R.string.Close));
        searchCloseButton.setVisibility(GONE);
        // The close circle clears in steps: text first, then the caption, and only an empty field
        // closes the search.
        searchCloseButton.setOnClickListener(v -> {
            if (searchField.length() != 0) {
                searchField.setText("");
                return;
            }
            if (isSearchCaptionVisible()) {
                clearSearchCaption();
                return;
            }
            closeSearchField();
        });
        // Appended last, so it draws above every other child including the back button.
        addView(searchCloseButton, createFrame(46, 46, Gravity.TOP | Gravity.RIGHT));

        updateSearchColors();
        checkSearchClearButton();
        // Applies the clear animator's current value immediately so the new button starts in the
        // right state.
        onFactorChanged(ANIMATOR_SEARCH_CLEAR, searchClearAnimator.getFloatValue(), 0f, null);
    }

    private void updateSearchColors() {
        // The field colors come straight from theme keys, not from the custom title or item
        // colors; only the two buttons use item colors.
        searchField.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        searchCaptionView.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        searchField.setHintTextColor(getThemedColor(Theme.key_windowBackgroundWhiteHintText));
        searchField.setCursorColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        searchField.setHighlightColor(getThemedColor(Theme.key_chat_inTextSelectionHighlight));
        searchField.setHandlesColor(getThemedColor(Theme.key_chat_TextSelectionCursor));
        searchClearButton.setColorFilter(new PorterDuffColorFilter(getThemedColor(Theme.key_windowBackgroundWhiteGrayIcon), PorterDuff.Mode.SRC_IN));
        searchClearButton.setBackground(Theme.createSelectorDrawable(itemsBackgroundColor, Theme.RIPPLE_MASK_CIRCLE_20DP));
        searchCloseButton.setColorFilter(new PorterDuffColorFilter(itemsColor, PorterDuff.Mode.SRC_IN));
        searchCloseButton.setBackground(Theme.createSelectorDrawable(itemsBackgroundColor, Theme.RIPPLE_MASK_CIRCLE_20DP));
    }

    public void setSearchFieldCaption(CharSequence caption) {
        createSearchLayout();
        // Lazily creates the search layout, so a caption can be set before the search opens.
        searchCaptionView.setText(caption);
        searchCaptionView.setVisibility(TextUtils.isEmpty(caption) ? GONE : VISIBLE);
        checkSearchClearButton();
    }

    private boolean isSearchCaptionVisible() {
        // False before the search layout exists.
        return searchCaptionView != null && searchCaptionView.getVisibility() == VISIBLE;
    }

    private void clearSearchCaption() {
        final ActionBarMenuItem.ActionBarMenuItemSearchListener listener = getSearchListener();
        // The listener can veto removing the caption.
        if (listener != null && !listener.canClearCaption()) return;
        searchCaptionView.setVisibility(GONE);
        checkSearchClearButton();
        if (listener != null) {
            listener.onCaptionCleared();
        }
    }

    private void checkSearchClearButton() {
        if (searchField == null) return;
        final ActionBarMenuItem.ActionBarMenuItemSearchListener listener = getSearchListener();
        // Shown for typed text, for a visible caption unless the listener declines, or whenever
        // the listener forces it.
        final boolean show = searchField.length() > 0
                || isSearchCaptionVisible() && (listener == null || listener.showClearForCaption())
                || listener != null && listener.forceShowClear();
        // Animated only while the search is visible; a hidden search snaps to the new state.
        searchClearAnimator.setValue(show, isAnimationsAllowed() && searchFieldVisible);
        searchClearButton.setEnabled(show);
    }

    // Child views & factors ========================================================================================

    /**
     * The view whose rect the search close pill morphs from; must implement
     * {@link SearchCloseAnchor}.
     */
    public void setSearchCloseAnchor(View anchor) {
        // Fails fast, because drawing and factor code cast the anchor to SearchCloseAnchor.
        if (anchor != null && !(anchor instanceof SearchCloseAnchor)) {
            throw new IllegalArgumentException("the anchor must implement SearchCloseAnchor");
        }
        if (searchCloseAnchor != null && searchCloseAnchor != anchor) {
            ((SearchCloseAnchor) searchCloseAnchor).setSearchCloseMorph(0f);
            // A replaced anchor gets its morph reset and is made fully visible again.
            setAlphaAndVisibility(searchCloseAnchor, 1f);
        }
        searchCloseAnchor = anchor;
        applyFactors();
    }

    /**
     * Implemented by host children that the search close pill grows out of: they report their
     * glass rect and receive the morph progress.
     */
    public interface SearchCloseAnchor {
        void getSearchCloseGlassRect(RectF rect);

        void setSearchCloseMorph(float morph);
    }

    /**
     * Draws up to three icons at its center: the back drawable, a previous drawable fading out
     * during a swap, and a close icon for action mode.
     */
    private class BackButtonView extends View implements FactorAnimator.Target {

        private final Drawable closeDrawable;
        /**
         * Id 0: progress of the action-mode close icon replacing the back icon.
         */
        private final BoolAnimator closeAnimator = new BoolAnimator(0, this, CubicBezierInterpolator.EASE_OUT_QUINT, DURATION);
        /**
         * Id 1: crossfade progress for replaceDrawable, resting at 1 when no swap is running.
         */
        private final FactorAnimator replaceAnimator = new FactorAnimator(1, this, CubicBezierInterpolator.EASE_OUT_QUINT, DURATION, 1f);
        Drawable drawable, replacedDrawable;

        BackButtonView(Context context) {
            super(context);
            // Mutated so its action-mode tint does not affect other users of the same resource.
            closeDrawable = ContextCompat.getDrawable(context, R.drawable.ic_ab_close).mutate();
            updateColors();
        }

        void setDrawable(Drawable drawable) {
            // Setting a drawable directly ends any running swap and drops the old icon.
            replaceAnimator.cancel();
            replaceAnimator.forceFactor(1f);
            replacedDrawable = null;
            if (this.drawable != null) {
                // The outgoing drawable no longer calls back into this view.
                this.drawable.setCallback(null);
            }
            this.drawable = drawable;
            if (drawable != null) {
                drawable.setCallback(this);
                // Outside action mode the close icon is reset instantly so the new drawable shows
                // at once.
                if (!actionModeVisible) {
                    closeAnimator.setValue(false, false);
                }
            }
            updateColors();
            invalidate();
        }

        // crossfades from the previous icon to the new one
        void replaceDrawable(Drawable drawable) {
            // Without a current icon, or with animations off, the swap is instant.
            if (this.drawable == null || !isAnimationsAllowed()) {
                setDrawable(drawable);
                return;
            }
            final Drawable previous = this.drawable;
            setDrawable(drawable);
            replacedDrawable = previous;
            // The crossfade restarts from 0: the old icon fades out over the first half and the
            // new one fades in over the second.
            replaceAnimator.forceFactor(0f);
            replaceAnimator.animateTo(1f);
        }

        @Override
        protected boolean verifyDrawable(Drawable who) {
            // Both the current and the outgoing drawable must be accepted here for their
            // invalidations to redraw this view.
            return who == drawable || who == replacedDrawable || super.verifyDrawable(who);
        }

        void updateColors() {
            setBackground(Theme.createSelectorDrawable(itemsBackgroundColor, Theme.RIPPLE_MASK_CIRCLE_20DP));
            // BackDrawable gets separate normal and action-mode colors because it shows action
            // mode by rotating rather than through the close icon.
            if (drawable instanceof BackDrawable) {
                ((BackDrawable) drawable).setColor(itemsColor);
                ((BackDrawable) drawable).setRotatedColor(itemsActionModeColor);
            } else if (drawable instanceof MenuDrawable) {
                ((MenuDrawable) drawable).setIconColor(itemsColor);
            } else if (drawable != null) {
                drawable.setColorFilter(new PorterDuffColorFilter(itemsColor, PorterDuff.Mode.SRC_IN));
            }
            closeDrawable.setColorFilter(new PorterDuffColorFilter(itemsActionModeColor, PorterDuff.Mode.SRC_IN));
            invalidate();
        }

        void setActionMode(boolean actionMode, boolean animated) {
            // Without a drawable the close icon snaps on for action mode; leaving action mode does
            // not reset it because applyFactors hides the whole button instead.
            if (drawable == null) {
                if (actionMode) {
                    closeAnimator.setValue(true, false);
                }
                return;
            }
            // A BackDrawable rotates itself into its action-mode form, so the separate close icon
            // is never shown over it.
            if (drawable instanceof BackDrawable) {
                ((BackDrawable) drawable).setRotation(actionMode ? 1f : 0f, animated);
            } else {
                closeAnimator.setValue(actionMode, animated);
            }
        }

        @Override
        public void onFactorChanged(int id, float factor, float fraction, FactorAnimator callee) {
            // Any animator step only needs a redraw, since onDraw reads both factors directly.
            invalidate();
        }

        @Override
        public void onFactorChangeFinished(int id, float factor, FactorAnimator callee) {
            // Once the swap reaches 1, the outgoing drawable is dropped.
            if (id == 1 && factor == 1f) {
                replacedDrawable = null;
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            final float cx = getWidth() / 2f, cy = getHeight() / 2f;
            final float close = closeAnimator.getFloatValue();
            final float replace = replaceAnimator.getFactor();
            // During a swap, replace 0.25 draws the old icon at half alpha; replace 0.75 draws the
            // new icon at half alpha; at replace exactly 0.5 nothing but the close icon is drawn.
            if (replacedDrawable != null && replace < 0.5f) {
                drawCentered(canvas, replacedDrawable, cx, cy, (1f - close) * (1f - replace * 2f), 0f);
            } else if (drawable != null && close < 1f) {
                // The back icon rotates to -90 degrees while the close icon rotates in from 90 to
                // 0, so the two turn past each other.
                drawCentered(canvas, drawable, cx, cy, (1f - close) * Math.min(1f, (replace - 0.5f) * 2f + (replacedDrawable == null ? 1f : 0f)), -90f * close);
            }
            if (close > 0f) {
                drawCentered(canvas, closeDrawable, cx, cy, close, 90f * (1f - close));
            }
        }

        private void drawCentered(Canvas canvas, Drawable drawable, float cx, float cy, float alpha, float rotation) {
            final int width = drawable.getIntrinsicWidth(), height = drawable.getIntrinsicHeight();
            // Drawables without an intrinsic size are drawn at 24dp.
            final int drawW = width > 0 && height > 0 ? width : dp(24), drawH = width > 0 && height > 0 ? height : dp(24);
            drawable.setBounds(0, 0, drawW, drawH);
            drawable.setAlpha((int) (255 * alpha));
            canvas.save();
            canvas.rotate(rotation, cx, cy);
            // Icons shrink to 60% as they fade to zero alpha.
            final float scale = AndroidUtilities.lerp(0.6f, 1f, alpha);
            canvas.scale(scale, scale, cx, cy);
            canvas.translate(cx - drawW / 2f, cy - drawH / 2f);
            drawable.draw(canvas);
            canvas.restore();
        }

        // the glass behind the button is drawn by the action bar, so it redraws too
        @Override
        public void setAlpha(float alpha) {
            super.setAlpha(alpha);
            // The bar reads this button's alpha, scale and position to draw its glass pill, so
            // changes must redraw the parent too.
            SimpleActionBar.this.invalidate();
        }

        @Override
        public void setTranslationX(float translationX) {
            super.setTranslationX(translationX);
            SimpleActionBar.this.invalidate();
        }

    }

    /**
     * Lays out one or two title views and up to two subtitle views centered horizontally within a
     * symmetric side inset, plus any extra children the host adds.
     */
    private class TitleLayout extends FrameLayout {

        // double-buffered title for crossfade re-animation (slot 1 = outgoing)
        final SimpleTextView[] titleViews = new SimpleTextView[2];
        /**
         * Current subtitle; subtitleOutView is the spare used for the outgoing text in an animated
         * swap.
         */
        SimpleTextView subtitleView;
        SimpleTextView subtitleOutView;
        /**
         * Last requested subtitle text, returned by getSubtitle and compared against to skip
         * redundant animated swaps.
         */
        CharSequence subtitle;
        private int sideInset;

        TitleLayout(Context context) {
            super(context);
            setClipChildren(false);
        }

        void setSideInset(int inset) {
            // Only a changed inset triggers layout.
            if (sideInset != inset) {
                sideInset = inset;
                requestLayout();
            }
        }

        void createTitleView(int index) {
            // Idempotent per slot.
            if (titleViews[index] != null) return;
            final SimpleTextView titleView = new SimpleTextView(getContext());
            titleView.setGravity(Gravity.CENTER);
            titleView.setTypeface(AndroidUtilities.bold());
            titleView.setTextSize(17);
            titleView.setTextColor(titleColor);
            titleView.setEmojiColor(titleColor);
            titleView.setDrawablePadding(dp(4));
            titleView.setPadding(0, dp(8), 0, dp(8));
            titleView.setRightDrawableTopPadding(-dp(1));
            titleViews[index] = titleView;
            // Added at index 0 so titles draw behind the subtitles and host-added children.
            addView(titleView, 0, createFrame(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
        }

        void setTitle(CharSequence title) {
            createTitleView(0);
            if (titleViews[1] != null) {
                titleViews[1].animate().cancel();
                // A plain set ends any running swap and hides the outgoing view.
                titleViews[1].setVisibility(GONE);
            }
            titleViews[0].animate().cancel();
            titleViews[0].setAlpha(1f);
            titleViews[0].setTranslationY(0f);
            titleViews[0].setText(title);
            // An empty title becomes INVISIBLE rather than GONE, so it keeps being measured and
            // laid out.
            titleViews[0].setVisibility(TextUtils.isEmpty(title) ? INVISIBLE : VISIBLE);
        }

        void setTitleAnimated(CharSequence title, boolean backward, long duration, Interpolator interpolator) {
            createTitleView(0);
            createTitleView(1);
            final SimpleTextView outView = titleViews[0];
            final SimpleTextView inView = titleViews[1];
            // The slots are swapped first so slot 0 always holds the incoming title.
            titleViews[0] = inView;
            titleViews[1] = outView;

            inView.animate().cancel();
            inView.setText(title);
            inView.setVisibility(VISIBLE);
            inView.setAlpha(0f);
            final int slide = dp(16);
            // Backward slides the new title in from 16dp below while the old one leaves upward;
            // forward does the reverse.
            inView.setTranslationY(backward ? slide : -slide);
            inView.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(duration)
                    .setInterpolator(interpolator)
                    .start();

            outView.animate().cancel();
            outView.animate()
                    .alpha(0f)
                    .translationY(backward ? -dp(16) : dp(16))
                    .setDuration(duration)
                    .setInterpolator(interpolator)
                    .withEndAction(() -> outView.setVisibility(GONE))
                    .start();
            // The incoming view may be wider than the outgoing one, so layout is requested.
            requestLayout();
        }

        private SimpleTextView createSubtitleView() {
            final SimpleTextView view = new SimpleTextView(getContext());
            view.setGravity(Gravity.CENTER);
            view.setTextSize(14);
            view.setTextColor(subtitleColor);
            // Appended after the title views, so subtitles draw above them.
            addView(view, createFrame(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
            return view;
        }

        void setSubtitle(CharSequence value) {
            subtitle = value;
            // A plain set ends any running subtitle swap.
            if (subtitleOutView != null) {
                subtitleOutView.animate().cancel();
                subtitleOutView.setVisibility(GONE);
            }
            if (subtitleView == null) {
                // No view is created just to show nothing.
                if (TextUtils.isEmpty(value)) return;
                subtitleView = createSubtitleView();
            }
            subtitleView.animate().cancel();
            subtitleView.setAlpha(1f);
            subtitleView.setTranslationY(0f);
            subtitleView.setText(value);
            subtitleView.setVisibility(TextUtils.isEmpty(value) ? GONE : VISIBLE);
            requestLayout();
        }

        // crossfades and slides the old subtitle out and the new one in
        void setSubtitleAnimated(CharSequence value) {
            // Falls back to a plain set when no subtitle is showing or the new one is empty, and
            // does nothing at all when the text is unchanged.
            if (!hasSubtitle() || TextUtils.isEmpty(value) || TextUtils.equals(subtitle, value)) {
                if (!TextUtils.equals(subtitle, value)) {
                    setSubtitle(value);
                }
                return;
            }
            subtitle = value;
            if (subtitleOutView == null) {
                subtitleOutView = createSubtitleView();
            }
            final SimpleTextView inView = subtitleView;
            // The two views swap roles: the spare becomes current and receives the new text, the
            // old current slides out.
            subtitleView = subtitleOutView;
            subtitleOutView = inView;
            subtitleView.animate().cancel();
            subtitleView.setText(value);
            subtitleView.setVisibility(VISIBLE);
            subtitleView.setAlpha(0f);
            // The new subtitle rises 6dp into place while the old one leaves 6dp upward.
            subtitleView.setTranslationY(dp(6));
            subtitleView.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(DURATION)
                    .setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT)
                    .start();
            inView.animate().cancel();
            inView.animate()
                    .alpha(0f)
                    .translationY(-dp(6))
                    .setDuration(DURATION)
                    .setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT)
                    .withEndAction(() -> inView.setVisibility(GONE))
                    .start();
            requestLayout();
        }

        private boolean isSubtitleView(View view) {
            return view == subtitleView || view == subtitleOutView;
        }

        void updateColors() {
            for (SimpleTextView titleView : titleViews) {
                if (titleView != null) {
                    titleView.setTextColor(titleColor);
                    titleView.setEmojiColor(titleColor);
                }
            }
            if (subtitleView != null) {
                subtitleView.setTextColor(subtitleColor);
            }
            if (subtitleOutView != null) {
                subtitleOutView.setTextColor(subtitleColor);
            }
        }

        private boolean hasSubtitle() {
            // A subtitle counts only when its view exists and is not GONE; this decides the
            // two-line title layout.
            return subtitleView != null && subtitleView.getVisibility() != GONE;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final int height = MeasureSpec.getSize(heightMeasureSpec);
            // Titles get the width left after the inset on both sides; a 400px bar with a 114px
            // inset leaves 172px, and a negative result is clamped to 0.
            final int maxWidth = Math.max(0, width - sideInset * 2);
            for (SimpleTextView titleView : titleViews) {
                if (titleView == null || titleView.getVisibility() == GONE) continue;
                titleView.measure(
                        MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(dp(24) + titleView.getPaddingTop() + titleView.getPaddingBottom(), MeasureSpec.AT_MOST)
                );
            }
            if (hasSubtitle()) {
                subtitleView.measure(
                        MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(dp(20), MeasureSpec.AT_MOST)
                );
            }
            if (subtitleOutView != null && subtitleOutView.getVisibility() != GONE) {
                subtitleOutView.measure(
                        MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(dp(20), MeasureSpec.AT_MOST)
                );
            }
            // other children are measured with their own layout params
            final int count = getChildCount();
            for (int i = 0; i < count; ++i) {
                final View child = getChildAt(i);
                // Title and subtitle views were measured above; the remaining host children are
                // measured with their own layout params.
                if (child == titleViews[0] || child == titleViews[1] || isSubtitleView(child) || child.getVisibility() == GONE) continue;
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            }
            // Always takes the full size given by the parent.
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            final int width = right - left, height = bottom - top;
            final boolean hasSubtitle = hasSubtitle();
            for (SimpleTextView titleView : titleViews) {
                if (titleView == null || titleView.getVisibility() == GONE) continue;
                // With a subtitle the title is centered in the top half and pushed 5dp down; with
                // a 56px row and 20px text that is (28-20)/2+5 = 9px. Without one it is centered
                // in the whole row.
                final int y = hasSubtitle ? (height / 2 - titleView.getTextHeight()) / 2 + dp(5) : (height - titleView.getTextHeight()) / 2;
                final int x = (width - titleView.getMeasuredWidth()) / 2;
                // The view is shifted up by its top padding so the text itself lands at the
                // computed y.
                titleView.layout(x, y - titleView.getPaddingTop(), x + titleView.getMeasuredWidth(), y - titleView.getPaddingTop() + titleView.getMeasuredHeight());
            }
            if (hasSubtitle) {
                final SimpleTextView[] subtitleViews = {subtitleView, subtitleOutView};
                for (SimpleTextView v : subtitleViews) {
                    if (v == null || v.getVisibility() == GONE) continue;
                    // Subtitles are centered in the bottom half and lifted 2dp, and their height
                    // is the text height rather than the measured height.
                    final int y = height / 2 + (height / 2 - v.getTextHeight()) / 2 - dp(2);
                    final int x = (width - v.getMeasuredWidth()) / 2;
                    v.layout(x, y, x + v.getMeasuredWidth(), y + v.getTextHeight());
                }
            }
            // extra children keep the LayoutParams placement rules
            final int count = getChildCount();
            for (int i = 0; i < count; ++i) {
                final View child = getChildAt(i);
                if (child == titleViews[0] || child == titleViews[1] || isSubtitleView(child) || child.getVisibility() == GONE) continue;
                final LayoutParams params = (LayoutParams) child.getLayoutParams();
                // Extra children use only their left margin horizontally and are centered
                // vertically with their top and bottom margins as offsets.
                final int childLeft = params.leftMargin;
                final int childTop = (height - child.getMeasuredHeight()) / 2 + params.topMargin - params.bottomMargin;
                child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
            }
        }

    }

    @Override
    public void onFactorChanged(int id, float factor, float fraction, FactorAnimator callee) {
        // The clear animator only restyles the clear button; any other animator reruns the full
        // factor pass.
        if (id == ANIMATOR_SEARCH_CLEAR) {
            if (searchClearButton != null) {
                searchClearButton.setAlpha(factor);
                // Scales from 50% to 100% together with its alpha.
                searchClearButton.setScaleX(0.5f + factor * 0.5f);
                searchClearButton.setScaleY(0.5f + factor * 0.5f);
                // In close-circle mode the clear button stays GONE whatever the factor; otherwise
                // it becomes INVISIBLE at zero.
                searchClearButton.setVisibility(searchCloseCircle ? GONE : (factor > 0f ? VISIBLE : View.INVISIBLE));
            }
        } else {
            applyFactors();
        }
    }

    private void applyFactors() {
        // Derived factors: searchInverted is the search progress muted by action mode, and
        // actionModeExclusive is how much of the resting bar shows. Search 1 with action mode 0
        // gives 1 and 0; action mode 1 makes both 0.
        final float search = getSearchFactor();
        final float actionModeFactor = getActionModeFactor();
        final float actionModeInverted = 1f - actionModeFactor;
        final float searchInverted = search * actionModeInverted;
        final float actionModeExclusive = (1f - search) * actionModeInverted;

        // The title fades with both search and action mode, times the host's extra titles alpha.
        final float titleAlpha = titlesAlpha * actionModeExclusive;
        // The title scales down to 94% by whichever of search or action mode is further along.
        final float titleScale = AndroidUtilities.lerp(1f, 0.94f, Math.max(search, actionModeFactor));
        setAlphaAndVisibility(titleLayout, titleAlpha);
        titleLayout.setScaleX(titleScale);
        titleLayout.setScaleY(titleScale);

        if (doneButton != null) {
            final float alpha = doneButton.getVisibleFactor() * actionModeExclusive;
            setAlphaAndVisibility(doneButton, alpha);
            // Glassy done buttons scale from 60% with their own alpha; plain ones scale from 80%
            // with the resting-bar factor only.
            final float scaleMin = doneButton.drawsGlass() ? 0.6f : 0.8f;
            final float scale = AndroidUtilities.lerp(scaleMin, 1f, doneButton.drawsGlass() ? alpha : actionModeExclusive);
            doneButton.setScaleX(scale);
            doneButton.setScaleY(scale);
        }

        if (menu != null) {
            // The menu slides left by the animated done-button space, matching the shift of its
            // glass pill.
            menu.setTranslationX(-getDoneButtonSpace(false));
            if (menu.getVisibility() != GONE) {
                setAlphaAndVisibility(menu, actionModeExclusive);
            }
            final float scale = AndroidUtilities.lerp(0.7f, 1f, actionModeExclusive);
            // Scaling pivots 19dp from the menu's right edge, so the menu shrinks toward its right
            // end.
            menu.setPivotX(menu.getWidth() - dp(19));
            menu.setPivotY(menu.getHeight() / 2f);
            menu.setScaleX(scale);
            menu.setScaleY(scale);
        }

        for (int i = 0, count = getChildCount(); i < count; ++i) {
            final View child = getChildAt(i);
            // Host-added children follow the resting-bar factor, except the search close anchor
            // handled below.
            if (isOwnChild(child) || child.getVisibility() == GONE) continue;
            if (child == searchCloseAnchor) {
                ((SearchCloseAnchor) searchCloseAnchor).setSearchCloseMorph(searchCloseCircle ? searchInverted : 0f);
                // with the close circle, the anchor hides once the morph completes
                if (searchCloseCircle) {
                    // In circle mode the anchor stays fully visible during the morph and is hidden
                    // only once the morph reaches 1.
                    setAlphaAndVisibility(searchCloseAnchor, searchInverted >= 1f ? 0f : 1f);
                } else {
                    setAlphaAndVisibility(searchCloseAnchor, actionModeExclusive);
                }
            } else {
                setAlphaAndVisibility(child, actionModeExclusive);
            }
        }

        if (actionMode != null) {
            // The action-mode menu, title and subtitle mirror the resting bar, appearing as
            // actionModeFactor rises.
            setAlphaAndVisibility(actionMode, actionModeFactor);
            final float scale = AndroidUtilities.lerp(0.7f, 1f, actionModeFactor);
            actionMode.setPivotX(actionMode.getWidth() - dp(19));
            actionMode.setPivotY(actionMode.getHeight() / 2f);
            actionMode.setScaleX(scale);
            actionMode.setScaleY(scale);
        }
        if (actionModeTitle != null) {
            setAlphaAndVisibility(actionModeTitle, actionModeFactor);
            // Action-mode texts slide in from 16dp to the left as they fade in.
            actionModeTitle.setTranslationX(-dp(16) * actionModeInverted);
        }
        if (actionModeSubtitle != null) {
            setAlphaAndVisibility(actionModeSubtitle, actionModeFactor);
            actionModeSubtitle.setTranslationX(-dp(16) * actionModeInverted);
        }
        if (searchCloseButton != null) {
            // The search close button exists only in circle mode and grows from 50% with the
            // search morph.
            final float alpha = searchCloseCircle ? searchInverted : 0f;
            setAlphaAndVisibility(searchCloseButton, alpha);
            searchCloseButton.setScaleX(AndroidUtilities.lerp(0.5f, 1f, alpha));
            searchCloseButton.setScaleY(AndroidUtilities.lerp(0.5f, 1f, alpha));
        }
        if (searchLayout != null) {
            // The search layout fades with the search morph, hidden by action mode.
            setAlphaAndVisibility(searchLayout, searchInverted);
            computeMenuPill(menuPillRect);
            // the field follows the left edge of the menu pill
            searchLayout.setTranslationX(Math.max(0f, menuPillRect.left - getSearchPillLeft()));
        }

        // A button with a back drawable is always fully visible; its action-mode look comes from
        // its own icon animation.
        if (hasBackButton()) {
            backButton.setVisibility(VISIBLE);
            backButton.setAlpha(1f);
            backButton.setScaleX(1f);
            backButton.setScaleY(1f);
        } else {
            // without a back icon the button only shows the action mode close icon
            backButton.setVisibility(actionModeFactor > 0f ? VISIBLE : GONE);
            backButton.setAlpha(actionModeFactor);
            backButton.setScaleX(AndroidUtilities.lerp(0.6f, 1f, actionModeFactor));
            backButton.setScaleY(AndroidUtilities.lerp(0.6f, 1f, actionModeFactor));
        }
        backButton.invalidate();
        // The bar redraws so its glass pills follow the new child states.
        invalidate();
    }

    /**
     * Uses INVISIBLE, not GONE, at zero alpha, so hidden children keep their place in layout.
     */
    private static void setAlphaAndVisibility(View view, float alpha) {
        view.setAlpha(alpha);
        view.setVisibility(alpha > 0f ? VISIBLE : INVISIBLE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Enabled state reaches the back button, the menu and the done button; the action-mode
        // menu and search views are not touched.
        backButton.setEnabled(enabled);
        if (menu != null) {
            menu.setEnabled(enabled);
        }
        if (doneButton != null) {
            doneButton.setEnabled(enabled);
        }
    }

}
