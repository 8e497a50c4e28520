package org.telegram.ui.Components.blur3;

import android.view.View;

import me.vkryl.core.reference.ReferenceList;

import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;
import org.telegram.utils.glass.GlassEngine;
import org.telegram.utils.glass.GlassSettings;
import org.telegram.utils.glass.source.GlassSource;

/**
 * Makes glass drawables for views. With blur on, a drawable shows the sharp glass source where the
 * liquid-glass look is allowed and on, else the frosted one; with blur off it shows the fallback.
 * Drawables made while an engine is set are registered with it; linked lists collect the views
 * and drawables made, for their owner to refresh.
 */
public class BlurredBackgroundDrawableViewFactory {

    /** A glass source that makes its own drawables (with more drawn over the glass). */
    public interface DrawableOwner {
        BlurredBackgroundDrawable createDrawable();
    }

    private final GlassSource glassSource;
    private final GlassSource frostedSource;
    private final GlassSource fallbackSource;
    private GlassEngine glassEngine;
    private boolean liquidGlassEffectAllowed;
    private ReferenceList<View> linkedViews;
    private ReferenceList<BlurredBackgroundDrawable> linkedDrawables;

    public BlurredBackgroundDrawableViewFactory(GlassSource source) {
        this(source, source, source);
    }

    public BlurredBackgroundDrawableViewFactory(GlassSource glassSource, GlassSource frostedSource, GlassSource fallbackSource) {
        this.glassSource = glassSource;
        this.frostedSource = frostedSource;
        this.fallbackSource = fallbackSource;
    }

    public void setGlassEngine(GlassEngine glassEngine) {
        this.glassEngine = glassEngine;
    }

    public void setLiquidGlassEffectAllowed(boolean allowed) {
        liquidGlassEffectAllowed = allowed;
    }

    public void setLinkedViewsRef(ReferenceList<View> views) {
        linkedViews = views;
    }

    public void setLinkedDrawablesRef(ReferenceList<BlurredBackgroundDrawable> drawables) {
        linkedDrawables = drawables;
    }

    /** The source shown with blur off. */
    public GlassSource getStaticSource() {
        return fallbackSource;
    }

    public GlassSource getSource() {
        return glassSource;
    }

    public GlassSource getFrostedSource() {
        return frostedSource;
    }

    public BlurredBackgroundDrawable create(View view, BlurredBackgroundColorProvider colorProvider) {
        return create(view, colorProvider, false);
    }

    public BlurredBackgroundDrawable create(View view) {
        return create(view, null, false);
    }

    /**
     * Every drawable is made here, so a subclass can change them all. flipProvider has no effect:
     * this glass is tinted with one colour whichever way up it sits.
     */
    public BlurredBackgroundDrawable create(View view, BlurredBackgroundColorProvider colorProvider, boolean flipProvider) {
        final GlassSettings settings = GlassEngine.getCurrentGlassSettings();
        final GlassSource source = !settings.isBlurEnabled ? fallbackSource
                : liquidGlassEffectAllowed && settings.isLiquidGlassEnabled ? glassSource : frostedSource;
        final BlurredBackgroundDrawable drawable = source instanceof DrawableOwner ? ((DrawableOwner) source).createDrawable() : new BlurredBackgroundDrawable(source);
        if (colorProvider != null) {
            drawable.setColorProvider(colorProvider);
        }
        drawable.setCallback(view);
        if (linkedViews != null) {
            linkedViews.add(view);
        }
        if (linkedDrawables != null) {
            linkedDrawables.add(drawable);
        }
        if (glassEngine != null) {
            glassEngine.registerDrawable(view, drawable);
        }
        return drawable;
    }
}
