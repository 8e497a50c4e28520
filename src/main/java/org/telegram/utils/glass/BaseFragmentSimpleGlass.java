/*
 * Sets up a fragment's glass rendering. On Android 12 (API S) and later it builds a sharp and a
 * frosted render-node source that share one capture canvas, and factories that header views use to
 * draw blurred backgrounds. On older versions every factory draws only the themed background
 * color. The instance registers itself as the engine's invalidation listener; on each invalidation
 * it recollects merged drawable positions, clips them to the scrolling view and points the capture
 * canvas at the content root. setViews supplies the content view, the clip view and, for list and
 * scroll views, the capture lambda that invalidate passes on. Static helpers compute pill offsets
 * and list margins and padding around the header.
 */
package org.telegram.utils.glass;

import static me.vkryl.core.BitwiseUtils.hasFlag;
import static org.telegram.messenger.AndroidUtilities.dp;
import static org.telegram.ui.Components.LayoutHelper.MATCH_PARENT;
import static org.telegram.ui.Components.LayoutHelper.WRAP_CONTENT;
import static org.telegram.utils.glass.fade.GlassFadeRangeParams.Gravity.START;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.SimpleActionBar;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.SectionsScrollView;
import org.telegram.ui.Components.ViewPagerFixed;
import org.telegram.ui.Components.blur3.BlurredBackgroundDrawableViewFactory;
import org.telegram.ui.Components.blur3.capture.IBlur3Capture;
import org.telegram.ui.Components.blur3.drawable.color.impl.BlurredBackgroundProviderImpl;
import org.telegram.ui.Components.blur3.utils.Blur3Utils;
import org.telegram.utils.glass.fade.GlassFadeBlurredDrawable;
import org.telegram.utils.glass.fade.GlassFadeDirection;
import org.telegram.utils.glass.fade.GlassFadeRangeParams;
import org.telegram.utils.glass.positions.GlassPositionsArray;
import org.telegram.utils.glass.positions.GlassPositionsMerger;
import org.telegram.utils.glass.source.GlassSource;
import org.telegram.utils.glass.source.GlassSourceColor;
import org.telegram.utils.glass.source.GlassSourceCrossfade;
import org.telegram.utils.glass.source.GlassSourceEmpty;
import org.telegram.utils.glass.source.GlassSourceRenderNode;

/**
 * Helper that sets up glass sources and factories for a fragment's content view and its
 * header ({@link SimpleActionBar} or {@link ActionBar}), and captures the content for the glass.
 */
public class BaseFragmentSimpleGlass {

    // common constants
    public static final int PILLS_GAP_DP = 7;

    private final GlassEngine glassEngine;
    private final GlassCaptureSourceCanvas glassCaptureSourceCanvas;
    private final GlassSourceColor glassBackgroundSourceColor;
    /**
     * Both are null below API S; on S and later they read the GLASS and FROSTED_GLASS slots of the
     * same capture canvas.
     */
    private final GlassSourceRenderNode glassSource, frostedGlassSource;
    public final BlurredBackgroundDrawableViewFactory factoryColor;
    public final BlurredBackgroundDrawableViewFactory factory;
    public final BlurredBackgroundDrawableViewFactory frostedFactory;
    public final BlurredBackgroundDrawableViewFactory menuFactory;
    /**
     * Crossfades between the sharp and frosted sources for menus; null below API S, so setupHeader
     * then hands a null source to setMenuGlass.
     */
    public final GlassSourceCrossfade menuGlassSource;
    /**
     * The BLURRED slot of the capture canvas on API S and later, otherwise the empty source, so
     * fade drawables still build without a capture canvas.
     */
    private final GlassSource glassSourceForFadeDrawable;

    public BaseFragmentSimpleGlass(GlassEngine glassEngine, GlassEngine.ThemedColorDelegate themedColorDelegate) {
        this.glassEngine = glassEngine;
        glassEngine.setGlassInvalidationListener(this::invalidate);
        // The engine keeps this merger, and invalidate asks it for merged positions of the visible
        // drawables before they reach the capture canvas.
        final GlassPositionsMerger positionsMerger = new GlassPositionsMerger(Float.POSITIVE_INFINITY, dp(48));
        glassEngine.setPositionsMerger(positionsMerger);
        this.glassBackgroundSourceColor = new GlassSourceColor();
        // Seeds the color source with the current themed color; the same delegate is passed to the
        // engine with the source.
        glassBackgroundSourceColor.setColor(themedColorDelegate.getThemedColor());
        glassEngine.addColorSource(glassBackgroundSourceColor, themedColorDelegate);
        factoryColor = new BlurredBackgroundDrawableViewFactory(glassBackgroundSourceColor);
        // The render-node path is built only on API S and later; below it, the capture canvas and
        // both render-node sources stay null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            glassCaptureSourceCanvas = new GlassCaptureSourceCanvas();
            glassSource = new GlassSourceRenderNode(glassBackgroundSourceColor);
            glassSource.setUnderSource(glassBackgroundSourceColor);
            glassSource.setGlassCaptureSourceCanvas(glassCaptureSourceCanvas, GlassCaptureSourceCanvas.SourceIndex.GLASS);
            frostedGlassSource = new GlassSourceRenderNode(glassBackgroundSourceColor);
            frostedGlassSource.setUnderSource(glassBackgroundSourceColor);
            frostedGlassSource.setGlassCaptureSourceCanvas(glassCaptureSourceCanvas, GlassCaptureSourceCanvas.SourceIndex.FROSTED_GLASS);
            // Arguments are the sharp source, the frosted source and the color fallback; only this
            // factory and menuFactory allow the liquid glass effect.
            this.factory = new BlurredBackgroundDrawableViewFactory(glassSource, frostedGlassSource, glassBackgroundSourceColor);
            factory.setGlassEngine(glassEngine);
            factory.setLiquidGlassEffectAllowed(true);
            this.menuGlassSource = new GlassSourceCrossfade(glassSource, frostedGlassSource);
            // Uses the frosted source in both glass slots, so views from this factory never show
            // the sharp glass.
            this.frostedFactory = new BlurredBackgroundDrawableViewFactory(frostedGlassSource, frostedGlassSource, glassBackgroundSourceColor);
            frostedFactory.setGlassEngine(glassEngine);
            this.menuFactory = new BlurredBackgroundDrawableViewFactory(menuGlassSource, frostedGlassSource, glassBackgroundSourceColor);
            menuFactory.setGlassEngine(glassEngine);
            menuFactory.setLiquidGlassEffectAllowed(true);
            glassSourceForFadeDrawable = glassCaptureSourceCanvas.getSource(GlassCaptureSourceCanvas.SourceIndex.BLURRED);
        } else {
            glassSourceForFadeDrawable = GlassSourceEmpty.INSTANCE;
            glassCaptureSourceCanvas = null;
            glassSource = null;
            frostedGlassSource = null;
            this.factory = new BlurredBackgroundDrawableViewFactory(glassBackgroundSourceColor);
            factory.setGlassEngine(glassEngine);
            menuGlassSource = null;
            // Below API S all three public glass factories are the same object, so a setting
            // applied to one reaches the others.
            this.menuFactory = factory;
            this.frostedFactory = factory;
        }
    }

    public GlassCaptureSourceCanvas getCaptureSourceCanvas() {
        return glassCaptureSourceCanvas;
    }

    private boolean captureIgnoresBlurSetting;
    private View contentView;
    private View clipView;
    private IBlur3Capture capture;
    private Runnable onCaptured;

    public void setCaptureIgnoresBlurSetting(boolean captureIgnoresBlurSetting) {
        this.captureIgnoresBlurSetting = captureIgnoresBlurSetting;
    }

    /**
     * Returns null whenever blur is off in the current settings, and always null below API S.
     */
    @Nullable
    public GlassSourceRenderNode getGlassSource() {
        return GlassEngine.getCurrentGlassSettings().isBlurEnabled ? glassSource : null;
    }

    @Nullable
    public GlassSourceRenderNode getFrostedGlassSource() {
        return GlassEngine.getCurrentGlassSettings().isBlurEnabled ? frostedGlassSource : null;
    }

    public void setOnCaptured(Runnable onCaptured) {
        this.onCaptured = onCaptured;
    }

    /**
     * Top fade for the action bar: a 32dp mask, a 56dp overlay at alpha 160 and a 48dp
     * overlay-only range at alpha 210, all measured from START. The engine registers it against
     * parentView.
     */
    public Drawable createActionBarFadeDrawable(View parentView) {
        GlassFadeBlurredDrawable drawable = new GlassFadeBlurredDrawable(glassSourceForFadeDrawable);
        GlassFadeRangeParams maskParams = new GlassFadeRangeParams(dp(32), START, 0, 0);
        GlassFadeRangeParams overlayParams = new GlassFadeRangeParams(dp(56), START, 0, 0);
        GlassFadeRangeParams overlayOnlyParams = new GlassFadeRangeParams(dp(48), START, 0, 0);
        drawable.setDirection(GlassFadeDirection.TOP);
        drawable.setOverlayColorSource(glassBackgroundSourceColor);
        drawable.setOverlayAlpha(160);
        drawable.setMaskRange(maskParams);
        drawable.setOverlayRange(overlayParams);
        drawable.setOverlayOnlyAlpha(210);
        drawable.setOverlayOnlyRange(overlayOnlyParams);
        glassEngine.registerDrawable(parentView, drawable);
        return drawable;
    }

    /**
     * Mirrors the action bar fade from the bottom edge with shorter ranges (28dp mask, 40dp
     * overlay, 30dp overlay-only) and the same alphas.
     */
    public Drawable createNavigationBarFadeDrawable(View parentView) {
        GlassFadeBlurredDrawable drawable = new GlassFadeBlurredDrawable(glassSourceForFadeDrawable);
        GlassFadeRangeParams maskParams = new GlassFadeRangeParams(dp(28), START, 0, 0);
        GlassFadeRangeParams overlayParams = new GlassFadeRangeParams(dp(40), START, 0, 0);
        GlassFadeRangeParams overlayOnlyParams = new GlassFadeRangeParams(dp(30), START, 0, 0);
        drawable.setDirection(GlassFadeDirection.BOTTOM);
        drawable.setOverlayColorSource(glassBackgroundSourceColor);
        drawable.setOverlayAlpha(160);
        drawable.setMaskRange(maskParams);
        drawable.setOverlayRange(overlayParams);
        drawable.setOverlayOnlyAlpha(210);
        drawable.setOverlayOnlyRange(overlayOnlyParams);
        glassEngine.registerDrawable(parentView, drawable);
        return drawable;
    }

    /**
     * The capture draws clipView relative to contentView. With clip-to-padding off, rows drawn in
     * the padding under the header are still captured for the glass.
     */
    public void setViews(FrameLayout contentView, RecyclerListView clipView, View header, Theme.ResourcesProvider resourcesProvider) {
        this.contentView = contentView;
        this.clipView = clipView;

        clipView.setCaptureSectionsDecoratorAllowed(true);

        capture = (canvas, captureImage) -> {
            Blur3Utils.captureRelativeParent(clipView, canvas, captureImage, clipView, contentView);
        };
        glassEngine.addScrolledView(clipView);
        clipView.setClipToPadding(false);

        setupHeader(contentView, header, resourcesProvider);
    }

    public void setViews(FrameLayout contentView, SectionsScrollView clipView, View header, Theme.ResourcesProvider resourcesProvider) {
        this.contentView = contentView;
        this.clipView = clipView;

        capture = (canvas, captureImage) -> {
            Blur3Utils.captureRelativeParent(clipView, canvas, captureImage, clipView, contentView);
        };
        glassEngine.addScrolledView(clipView);
        clipView.setClipToPadding(false);

        setupHeader(contentView, header, resourcesProvider);
    }

    /**
     * No capture is installed for a pager, so the capture field keeps whatever was set before
     * (null unless setCapture or another setViews set it).
     */
    public void setViews(FrameLayout contentView, ViewPagerFixed clipView, View header, Theme.ResourcesProvider resourcesProvider) {
        this.contentView = contentView;
        this.clipView = clipView;

        glassEngine.addScrolledView(clipView);

        setupHeader(contentView, header, resourcesProvider);
    }

    /**
     * With no clip view, invalidate skips clipping and passes the merged positions to the capture
     * canvas unchanged.
     */
    public void setViews(FrameLayout contentView, View header, Theme.ResourcesProvider resourcesProvider) {
        this.contentView = contentView;
        this.clipView = null;

        setupHeader(contentView, header, resourcesProvider);
    }

    /**
     * A null header is ignored. Otherwise the header is detached from any parent and pinned full
     * width at the top of contentView. Only SimpleActionBar and ActionBar get glass setup; other
     * views are just added.
     */
    private void setupHeader(FrameLayout contentView, View header, Theme.ResourcesProvider resourcesProvider) {
        if (header != null) {
            AndroidUtilities.removeFromParent(header);
            contentView.addView(header, LayoutHelper.createFrame(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));

            if (header instanceof SimpleActionBar) {
                SimpleActionBar actionBar = (SimpleActionBar) header;
                actionBar.setExtraHeight(dp(6));

                actionBar.setupGlass(
                    this.factory,
                    BlurredBackgroundProviderImpl.simpleActionBar(resourcesProvider)
                );
                actionBar.setMenuGlass(
                    this.menuFactory,
                    this.menuGlassSource
                );
            } else if (header instanceof ActionBar) {
                ActionBar actionBar = (ActionBar) header;
                // The bar is already added to contentView above, so it is kept out of its own
                // container and centre glass drawing is turned off.
                actionBar.setAddToContainer(false);

                actionBar.setCenterTitleAndGlass(true);
                actionBar.setExtraHeight(dp(6));
                actionBar.doNotDrawCenterGlass = true;
                actionBar.setupGlass(
                        this.factory,
                        BlurredBackgroundProviderImpl.simpleActionBar(resourcesProvider)
                );
            }
        }
    }

    /**
     * Overrides the clip view that setViews chose; the next invalidation clips positions to this
     * view.
     */
    public void setClipView(View clipView) {
        this.clipView = clipView;
    }

    /**
     * Replaces the capture lambda from setViews; it is passed to the canvas on every invalidation.
     */
    public void setCapture(IBlur3Capture capture) {
        this.capture = capture;
    }

    /**
     * Does nothing below API S or without a capture canvas. When blur is disabled and
     * captureIgnoresBlurSetting is false, it also skips onCaptured.
     */
    private void invalidate(int invalidationMask) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        if (glassCaptureSourceCanvas == null) return;

        if (captureIgnoresBlurSetting || GlassEngine.getCurrentGlassSettings().isBlurEnabled) {
            // glass positions are recollected only for invalidation flags 4 and 2
            if (hasFlag(invalidationMask, 4) || hasFlag(invalidationMask, 2)) {
                GlassPositionsArray visibleDrawables = glassEngine.getAllVisibleDrawablesWithDisplayListPositionsMerged();
                if (clipView != null) {
                    // Keeps only the vertical band the clip view covers: with clipView at y=100
                    // and height 800, positions are cut to 100..900 across the content width.
                    visibleDrawables.clip(
                            0, clipView.getY(),
                            contentView.getWidth(), clipView.getY() + clipView.getHeight());
                }
                if (glassCaptureSourceCanvas != null) {
                    glassCaptureSourceCanvas.setPositions(visibleDrawables);
                }
            }
            if (glassCaptureSourceCanvas != null) {
                glassCaptureSourceCanvas.setCapture(capture);
                glassCaptureSourceCanvas.setRootView(contentView);
                // Downsampling is disabled whenever the engine reports scroll edges.
                glassCaptureSourceCanvas.setAllowDownsample(!glassEngine.hasScrollEdges());
                glassCaptureSourceCanvas.setOffset(glassEngine.getScrollOffsetX(), glassEngine.getScrollOffsetY());
                glassCaptureSourceCanvas.invalidate();
            }
            // Runs after every canvas invalidation in this branch, even when positions were not
            // recollected.
            if (onCaptured != null) {
                onCaptured.run();
            }
        }
    }

    public static int getPillGlassTop(int useListPadding) {
        // Places pills just below the bar's centred 46dp area plus the gap. At density 1 with a
        // 56px bar and no padding: 0 + 56 - (56 - 46) / 2 + 7 = 58.
        return useListPadding + ActionBar.getCurrentActionBarHeight() - (ActionBar.getCurrentActionBarHeight() - dp(46)) / 2 + dp(PILLS_GAP_DP);
    }

    /**
     * Overscan is 48dp minus the padding but never under 8dp. At density 1, padding 20 gives 28,
     * and padding 60 gives max(8, -12) = 8.
     */
    public static int getOverscan(int listPadding) {
        return Math.max(dp(8), dp(48) - listPadding);
    }

    public static void setListViewParams(ViewGroup listView, int topPadding, int bottomPadding, int useListPadding, int useListBottomPadding) {
        // The negative margins stretch the list past its parent by the overscan, and the padding
        // adds that overscan back. At density 1, topPadding 0 and useListPadding 10 give a margin
        // of -48 and a top padding of 58, so the first item starts 10px below the parent's top.
        final int listOverscanTop = -getOverscan(topPadding);
        final int listOverscanBottom = -getOverscan(bottomPadding);
        AndroidUtilities.setViewLayoutMargins(listView, 0, listOverscanTop, 0, listOverscanBottom);
        listView.setPadding(0, topPadding + useListPadding - listOverscanTop, 0, bottomPadding + useListBottomPadding - listOverscanBottom);
    }
}
