/*
 * Builds the glass backgrounds for three groups of profile buttons (actions, header and menu),
 * each served by its own drawable factory. All three factories share one list of linked views and
 * one list of linked drawables, so every setter here refreshes whatever any of them created. The
 * actions and header sources draw a captured photo layer, or a plain dim without one, under a
 * button-colour fill that fades out as photoProgress rises. The header source can also blend
 * toward settings-chosen glass through simpleProgress, and the menu wraps the header together with
 * a frosted settings source in a crossfade.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.view.View;

import me.vkryl.core.reference.ReferenceList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.blur3.BlurredBackgroundDrawableViewFactory;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;
import org.telegram.utils.glass.BaseFragmentSimpleGlass;
import org.telegram.utils.glass.GlassCaptureSourceCanvas;
import org.telegram.utils.glass.GlassEngine;
import org.telegram.utils.glass.GlassSettings;
import org.telegram.utils.glass.fade.GlassFadeBlurredDrawable;
import org.telegram.utils.glass.fade.GlassFadeBlurredDrawable.GlassFadeDownsampledSource;
import org.telegram.utils.glass.source.GlassSource;
import org.telegram.utils.glass.source.GlassSourceCrossfade;

/**
 * Glass sources and factories for the profile buttons.
 *
 * The photo/colour fill crossfades into a settings-driven glass source; on API 31+ the captured
 * photo is filtered with a saturation/brightness matrix scaled by the photo progress.
 */
public final class ProfileButtonsGlass {

    /**
     * Used twice: to build PHOTO_MATRIX, and as the dim alpha scale when no filtered photo source
     * exists.
     */
    private static final float PHOTO_SATURATION = 0.65f;
    private static final float PHOTO_BRIGHTNESS = 0.5f;

    /**
     * The progress-0 end of the matrix interpolation; like PHOTO_MATRIX it is a 20-entry
     * ColorMatrix array, so lerp can pair them entry by entry.
     */
    private static final float[] IDENTITY = new ColorMatrix().getArray();
    private static final float[] PHOTO_MATRIX;
    static {
        // Composed once at class load; saturation is applied first, then brightness is multiplied
        // into the same matrix.
        ColorMatrix matrix = new ColorMatrix();
        AndroidUtilities.adjustSaturationColorMatrix(matrix, PHOTO_SATURATION);
        AndroidUtilities.multiplyBrightnessColorMatrix(matrix, PHOTO_BRIGHTNESS);
        PHOTO_MATRIX = matrix.getArray();
    }

    /**
     * Returns 0, a fully transparent colour, for background, shadow and both strokes.
     */
    public static final BlurredBackgroundColorProvider NO_COLORS = new BlurredBackgroundColorProvider() {
        @Override
        public int getBackgroundColor() {
            return 0;
        }

        @Override
        public int getShadowColor() {
            return 0;
        }

        @Override
        public int getStrokeColorBottom() {
            return 0;
        }

        @Override
        public int getStrokeColorTop() {
            return 0;
        }
    };

    /**
     * Passed to every factory through createFactory, which is how invalidate() reaches views and
     * drawables from all three factories.
     */
    private final ReferenceList<View> views = new ReferenceList<>();
    private final ReferenceList<BlurredBackgroundDrawable> drawables = new ReferenceList<>();

    /**
     * Typed as Object and cast to GlassCaptureSourceCanvas only inside the static helpers; it is
     * non-null only on API 31+ when the fragment supplies a capture canvas.
     */
    private final Object captureCanvas;
    /**
     * Null below API 31 or without a capture canvas; Source then falls back to a black dim for the
     * photo layer.
     */
    private final GlassSource photoSource;
    private final Source actionsSource;
    private final Source headerSource;

    public final BlurredBackgroundDrawableViewFactory actionsFactory;
    public final BlurredBackgroundDrawableViewFactory headerFactory;
    public final GlassSourceCrossfade menuSource;
    public final BlurredBackgroundDrawableViewFactory menuFactory;

    /**
     * Fill colour; hasColorById switches the fill from a flat colour to a radial gradient of this
     * colour.
     */
    private int buttonColor;
    private boolean hasColorById;
    /**
     * 0 shows only the colour fill, and 1 shows only the photo layer with the fill fully faded.
     */
    private float photoProgress;
    private float simpleProgress;

    public ProfileButtonsGlass(GlassEngine engine, BaseFragmentSimpleGlass glassFragment) {
        if (Build.VERSION.SDK_INT >= 31) {
            glassFragment.setCaptureIgnoresBlurSetting(true);
            captureCanvas = glassFragment.getCaptureSourceCanvas();
            photoSource = captureCanvas != null ? getFilteredSource(captureCanvas) : null;
        } else {
            captureCanvas = null;
            photoSource = null;
        }

        // With no simple source, Source.draw forces its blend to 0, so simpleProgress never
        // changes the action buttons.
        actionsSource = new Source(null);
        headerSource = new Source(new SettingsSource(glassFragment.factory));

        actionsFactory = createFactory(engine, actionsSource);

        headerFactory = createFactory(engine, headerSource);
        // Liquid glass is allowed on the header and menu factories, not on the actions factory.
        headerFactory.setLiquidGlassEffectAllowed(true);
        menuSource = new GlassSourceCrossfade(headerSource, new SettingsSource(glassFragment.frostedFactory));
        menuFactory = createFactory(engine, menuSource);
        menuFactory.setLiquidGlassEffectAllowed(true);
    }

    private BlurredBackgroundDrawableViewFactory createFactory(GlassEngine engine, GlassSource source) {
        BlurredBackgroundDrawableViewFactory factory = new BlurredBackgroundDrawableViewFactory(source);
        factory.setGlassEngine(engine);
        factory.setLinkedViewsRef(views);
        factory.setLinkedDrawablesRef(drawables);
        return factory;
    }

    private static GlassSource getFilteredSource(Object captureCanvas) {
        return ((GlassCaptureSourceCanvas) captureCanvas).getSource(GlassCaptureSourceCanvas.SourceIndex.FROSTED_FILTERED);
    }

    private static void setFilter(Object captureCanvas, ColorMatrixColorFilter filter) {
        ((GlassCaptureSourceCanvas) captureCanvas).setFilteredColorFilter(filter);
    }

    public void setButtonColor(int color, boolean fromId) {
        // Returns early only when both the colour and its flag are unchanged.
        if (buttonColor == color && hasColorById == fromId) return;
        buttonColor = color;
        hasColorById = fromId;
        invalidate();
    }

    public int getButtonColor() {
        return buttonColor;
    }

    public void setPhotoProgress(float progress) {
        if (photoProgress == progress) return;
        photoProgress = progress;
        if (Build.VERSION.SDK_INT >= 31 && captureCanvas != null) {
            // A positive progress blends each matrix entry linearly, so an entry going from 1 to x
            // becomes (1 + x) / 2 at 0.5; progress 0 clears the filter instead of installing an
            // identity filter. A new filter object is built on every change.
            setFilter(captureCanvas, progress > 0f
                ? new ColorMatrixColorFilter(lerp(IDENTITY, PHOTO_MATRIX, progress)) : null);
        }
        invalidate();
    }

    public void setSimpleProgress(float progress) {
        if (simpleProgress == progress) return;
        simpleProgress = progress;
        invalidate();
    }

    /**
     * Drawables recompute their colours first, so the views redrawn next pick up the new values.
     */
    private void invalidate() {
        for (BlurredBackgroundDrawable drawable : drawables) drawable.updateColors();
        for (View view : views) view.invalidate();
    }

    /**
     * The result takes its length from the first array, so the second must be at least as long or
     * indexing throws.
     */
    private static float[] lerp(float[] from, float[] to, float progress) {
        float[] result = new float[from.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = AndroidUtilities.lerp(from[i], to[i], progress);
        }
        return result;
    }

    /**
     * Layers the photo or dim, the colour fill and the optional simple source into one glass
     * source, at full resolution in draw and at reduced resolution in drawDownsampled.
     */
    private final class Source implements
        GlassSource,
        BlurredBackgroundDrawableViewFactory.DrawableOwner,
        GlassFadeBlurredDrawable.GlassFadeDownsampledSource {

        private final GlassSource simpleSource;
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint dimPaint = new Paint();

        /**
         * Cached gradient, rebuilt only when the button colour or the radius it was made for
         * changes.
         */
        private RadialGradient gradient;
        private int gradientColor;
        private float gradientRadius;

        private Source(GlassSource simpleSource) {
            this.simpleSource = simpleSource;
        }

        @Override
        public BlurredBackgroundDrawable createDrawable() {
            return new BlurredBackgroundDrawable(this);
        }

        @Override
        public void draw(Canvas canvas, float left, float top, float right, float bottom) {
            // Once the blend reaches 1, the photo and fill block is skipped and the simple source
            // alone covers the area.
            float simple = simpleSource != null ? simpleProgress : 0f;
            if (simple < 1f) {
                // The filtered photo is drawn only on hardware-accelerated canvases; otherwise the
                // dim uses black at photoProgress × 0.5 alpha, so full progress gives a 50% black
                // overlay.
                if (photoSource != null && canvas.isHardwareAccelerated()) {
                    photoSource.draw(canvas, left, top, right, bottom);
                } else if (photoProgress > 0f) {
                    // Without the filtered capture source, approximate the photo filter by dimming.
                    dimPaint.setColor(Theme.multAlpha(Color.BLACK, photoProgress * PHOTO_BRIGHTNESS));
                    canvas.drawRect(left, top, right, bottom, dimPaint);
                }
                // The fill fades as the photo comes in: at photoProgress 0.3 it is drawn at 70%
                // alpha.
                float fillAlpha = 1f - photoProgress;
                if (fillAlpha > 0f) {
                    drawFill(canvas, left, top, right, bottom, fillAlpha, 0f);
                }
            }
            if (simple > 0f) {
                // A partial blend goes through a layer at simple × 255 alpha, so 0.4 gives 102. At
                // 1 the layer is skipped and the source draws directly.
                if (simple < 1f) canvas.saveLayerAlpha(left, top, right, bottom, (int) (simple * 255));
                simpleSource.draw(canvas, left, top, right, bottom);
                if (simple < 1f) canvas.restore();
            }
        }

        private GlassFadeDownsampledSource photoDownsampled() {
            return photoSource instanceof GlassFadeDownsampledSource
                ? (GlassFadeDownsampledSource) photoSource : null;
        }

        private GlassFadeDownsampledSource simpleDownsampled() {
            return simpleSource instanceof GlassFadeDownsampledSource
                ? (GlassFadeDownsampledSource) simpleSource : null;
        }

        /**
         * A null photo source makes this false. Every getter and drawDownsampled below
         * dereferences the photo source without a check, so they may be used only after this
         * returns true.
         */
        @Override
        public boolean isDownsampledSourceSupported() {
            GlassFadeDownsampledSource photo = photoDownsampled();
            GlassFadeDownsampledSource simple = simpleDownsampled();
            return photo != null && photo.isDownsampledSourceSupported() && photo.getDownsample() > 1
                && (simpleSource == null || (simple != null && simple.isDownsampledSourceSupported()));
        }

        private GlassFadeDownsampledSource finer() {
            GlassFadeDownsampledSource photo = photoDownsampled();
            GlassFadeDownsampledSource simple = simpleDownsampled();
            // Picks the smaller downsample factor, meaning the higher resolution, with ties going
            // to the simple source: photo 4 and simple 2 gives the simple source.
            return simple != null && photo.getDownsample() >= simple.getDownsample() ? simple : photo;
        }

        @Override
        public int getDownsample() {
            return finer().getDownsample();
        }

        @Override
        public int getDownsampleOffsetX() {
            return finer().getDownsampleOffsetX();
        }

        @Override
        public int getDownsampleOffsetY() {
            return finer().getDownsampleOffsetY();
        }

        @Override
        public void drawDownsampled(Canvas canvas, RectF bounds, int downsample, float offsetX, float offsetY) {
            float simple = simpleSource != null ? simpleProgress : 0f;
            if (simple < 1f) {
                photoDownsampled().drawDownsampled(canvas, bounds, downsample, offsetX, offsetY);
                float fillAlpha = 1f - photoProgress;
                if (fillAlpha > 0f) {
                    canvas.save();
                    // Fill coordinates come in full-resolution bounds; scaling by 1/downsample and
                    // then translating maps them onto the reduced canvas. With downsample 4, the
                    // inset passed below is 8 full-resolution units.
                    float inverseDownsample = 1f / downsample;
                    canvas.scale(inverseDownsample, inverseDownsample);
                    canvas.translate(-offsetX, -offsetY);
                    // Fill is expanded by two downsampled pixels on each side.
                    drawFill(
                        canvas,
                        bounds.left,
                        bounds.top,
                        bounds.right,
                        bounds.bottom,
                        fillAlpha,
                        downsample * 2f
                    );
                    // Restores the scale and offset before the simple source draws with its own
                    // downsample mapping.
                    canvas.restore();
                }
            }
            if (simple > 0f) {
                // Unlike draw(), this layer is unbounded and covers the whole canvas, not just the
                // bounds.
                if (simple < 1f) canvas.saveLayerAlpha(null, (int) (simple * 255));
                simpleDownsampled().drawDownsampled(canvas, bounds, downsample, offsetX, offsetY);
                if (simple < 1f) canvas.restore();
            }
        }

        private void drawFill(
            Canvas canvas,
            float left,
            float top,
            float right,
            float bottom,
            float alpha,
            float inset
        ) {
            // Gradient radius is 65% of the width, floored at 1: a 100-wide button gets radius 65.
            // The centre is 80%-alpha buttonColor and the ring is opaque buttonColor, clamped
            // beyond the radius.
            if (hasColorById) {
                float width = right - left;
                float radius = Math.max(1f, width * 0.65f);
                if (gradient == null || gradientColor != buttonColor || gradientRadius != radius) {
                    gradientColor = buttonColor;
                    gradientRadius = radius;
                    gradient = new RadialGradient(
                        0, 0,
                        radius,
                        Theme.multAlpha(buttonColor, 0.8f),
                        buttonColor,
                        Shader.TileMode.CLAMP
                    );
                }
                canvas.save();
                // The gradient is built around the origin, so the canvas moves to the rect's
                // centre and the rect is redrawn in centred coordinates.
                canvas.translate((left + right) / 2f, (top + bottom) / 2f);
                fillPaint.setShader(gradient);
                // With a shader set, the paint's alpha scales the gradient, so fill alpha is
                // applied through setAlpha after a fixed colour.
                fillPaint.setColor(Color.BLACK);
                fillPaint.setAlpha((int) (alpha * 255));
                canvas.drawRect(
                    (left - right) / 2f - inset,
                    (top - bottom) / 2f - inset,
                    width / 2f + inset,
                    (bottom - top) / 2f + inset,
                    fillPaint
                );
                canvas.restore();
            } else {
                // The flat branch must clear the shader that the gradient branch may have left on
                // the shared paint.
                fillPaint.setShader(null);
                fillPaint.setColor(Theme.multAlpha(buttonColor, alpha));
                canvas.drawRect(left - inset, top - inset, right + inset, bottom + inset, fillPaint);
            }
        }
    }

    /**
     * Picks the fragment factory's static, liquid or frosted source on every call from the current
     * glass settings: static when blur is off, liquid when it is enabled on API 33+, frosted
     * otherwise. A settings change therefore applies at the next draw without rebuilding anything.
     */
    private static final class SettingsSource implements
        GlassSource,
        GlassFadeBlurredDrawable.GlassFadeDownsampledSource {

        private final BlurredBackgroundDrawableViewFactory factory;

        private SettingsSource(BlurredBackgroundDrawableViewFactory factory) {
            this.factory = factory;
        }

        private GlassSource current() {
            GlassSettings settings = GlassEngine.getCurrentGlassSettings();
            if (!settings.isBlurEnabled) return factory.getStaticSource();
            if (settings.isLiquidGlassEnabled && Build.VERSION.SDK_INT >= 33) return factory.getSource();
            return factory.getFrostedSource();
        }

        @Override
        public void draw(Canvas canvas, float left, float top, float right, float bottom) {
            current().draw(canvas, left, top, right, bottom);
        }

        @Override
        public boolean isDownsampledSourceSupported() {
            GlassSource source = current();
            return source instanceof GlassFadeDownsampledSource
                && ((GlassFadeDownsampledSource) source).isDownsampledSourceSupported();
        }

        @Override
        public int getDownsample() {
            // An unchecked cast; if the current source is not a downsampled source this throws
            // ClassCastException, so callers must check isDownsampledSourceSupported first.
            return ((GlassFadeDownsampledSource) current()).getDownsample();
        }

        @Override
        public int getDownsampleOffsetX() {
            return ((GlassFadeDownsampledSource) current()).getDownsampleOffsetX();
        }

        @Override
        public int getDownsampleOffsetY() {
            return ((GlassFadeDownsampledSource) current()).getDownsampleOffsetY();
        }

        @Override
        public void drawDownsampled(Canvas canvas, RectF bounds, int downsample, float offsetX, float offsetY) {
            ((GlassFadeDownsampledSource) current()).drawDownsampled(canvas, bounds, downsample, offsetX, offsetY);
        }
    }
}
