/*
 * Draws a directional fade for a glass surface. A GlassSource's content is laid over an opaque
 * copy of the overlay color, its alpha is cut by a mask gradient, and an overlay gradient is drawn
 * on top. The outer drawable holds the settings and two dirty flags. It delegates to one Impl
 * strategy, chosen by source type, platform level and whether blur is enabled. On render-node
 * paths, buildDisplayList records the nodes and draw only replays them; the legacy path does all
 * its work inside draw. Setters only mark state dirty and invalidate, so changes take effect on
 * the next build or draw.
 */
package org.telegram.utils.glass.fade;

import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RecordingCanvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.RuntimeShader;
import android.graphics.Shader;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.util.Arrays;

import org.telegram.messenger.utils.GradientProtectionDrawable;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.utils.glass.GlassDrawable;
import org.telegram.utils.glass.GlassSettings;
import org.telegram.utils.glass.source.GlassSource;
import org.telegram.utils.glass.source.GlassSourceColor;
import org.telegram.utils.glass.source.GlassSourceEmpty;

public class GlassFadeBlurredDrawable extends GlassDrawable {

    /**
     * Fixed scale factor of the legacy path: drawing happens in a layer one fifth the size on each
     * axis, and its gradients are built in that reduced space.
     */
    private static final int LEGACY_DOWNSAMPLE = 5;
    /**
     * One extra lattice cell, subtracted from the node origin and added to the node size when
     * drawing downsampled, so the node still covers the bounds after its origin moves down to a
     * lattice point.
     */
    private static final int DOWNSAMPLED_NODE_PADDING = 1;

    /**
     * OVERLAY_ONLY marks a source with no content to blur, for which only the overlay gradient is
     * drawn.
     */
    private enum SourceType {
        DEFAULT,
        OVERLAY_ONLY,
    }

    /**
     * Optional extension a source can implement to draw itself straight into a reduced-resolution
     * render node; the offsets fix the phase of the downsample lattice on each axis.
     */
    public interface GlassFadeDownsampledSource {
        int getDownsample();
        int getDownsampleOffsetX();
        int getDownsampleOffsetY();
        boolean isDownsampledSourceSupported();
        /**
         * Called with the node's recording canvas, whose units are lattice cells; alignedLeft and
         * alignedTop are the source-space corner the node starts at, already aligned and padded.
         */
        void drawDownsampled(Canvas canvas, RectF sourceBoundsAligned, int downsample, float alignedLeft, float alignedTop);
    }

    private final GlassSource source;
    private final GlassFadeDownsampledSource downsampledSource;
    /**
     * The active strategy; after the constructor has run it always holds one of the two fields
     * below.
     */
    private Impl impl;
    /**
     * Used while blur is enabled.
     */
    private final Impl blurredImpl;
    /**
     * Used while blur is disabled; for an overlay-only source it is the same object as
     * blurredImpl.
     */
    private final Impl overlayOnlyImpl;

    private boolean inefficientRenderPathsAllowed;
    /**
     * Rebuild flag for the blurred strategies (and legacy with content); overlayOnlyDirty plays
     * the same role for the overlay-only strategies. Both start true so the first build records
     * something.
     */
    private boolean shaderDirty = true;
    private boolean overlayOnlyDirty = true;
    private GlassFadeDirection direction = GlassFadeDirection.TOP;
    private GlassFadeRangeParams maskRange = GlassFadeRangeParams.FILL;
    private GlassFadeRangeParams overlayRange = GlassFadeRangeParams.FILL;
    private GlassFadeRangeParams overlayOnlyRange = GlassFadeRangeParams.FILL;
    private int overlayColor;
    private int overlayOnlyColor;
    private GlassSourceColor overlaySourceColor;
    /**
     * Factors in 0..255 applied to the overlay source color to derive overlayColor and
     * overlayOnlyColor.
     */
    private int overlayAlpha = 0xFF, overlayOnlyAlpha = 0xFF;

    /**
     * Reused scratch rectangle holding the bounds shifted into source coordinates; filled in
     * buildDisplayList.
     */
    private final RectF boundsRelativeRoot = new RectF();

    public GlassFadeBlurredDrawable(@NonNull GlassSource source) {
        this.source = source;
        // Only sources implementing the interface are kept here; for any other source downsampled
        // drawing is never used.
        this.downsampledSource = source instanceof GlassFadeDownsampledSource ?
                (GlassFadeDownsampledSource) source : null;

        // An empty source uses the overlay-only strategy whether or not blur is on; otherwise the
        // platform picks the blurred strategy: RuntimeShader on 33 and up, render nodes with a
        // blend-mode mask on 31 and up, software layers below.
        final SourceType sourceType = resolveSourceType(source);
        if (sourceType == SourceType.OVERLAY_ONLY) {
            blurredImpl = new ImplOverlayOnly();
            overlayOnlyImpl = blurredImpl;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            blurredImpl = new ImplSdk33();
            overlayOnlyImpl = new ImplOverlayOnly();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            blurredImpl = new ImplSdk31();
            overlayOnlyImpl = new ImplOverlayOnly();
        } else {
            blurredImpl = new ImplLegacy(true);
            overlayOnlyImpl = new ImplLegacy(false);
        }
        // Selects impl for the current settings; impl is still null here, so nothing is discarded.
        onGlassSettingsChanged(getGlassSettings());
    }

    private static SourceType resolveSourceType(@NonNull GlassSource source) {
        if (source instanceof GlassSourceEmpty) {
            return SourceType.OVERLAY_ONLY;
        }

        return SourceType.DEFAULT;
    }

    public void setInefficientRenderPathsAllowed(boolean inefficientRenderPathsAllowed) {
        if (this.inefficientRenderPathsAllowed == inefficientRenderPathsAllowed) return;
        this.inefficientRenderPathsAllowed = inefficientRenderPathsAllowed;
        shaderDirty = true;
        invalidateSelf();
    }

    public void setDirection(@NonNull GlassFadeDirection direction) {
        if (this.direction == direction) return;
        this.direction = direction;
        shaderDirty = true;
        // Direction changes the axis the gradients run along and the edge they start from, so both
        // strategies must be rebuilt.
        overlayOnlyDirty = true;
        invalidateSelf();
    }

    public void setMaskRange(@NonNull GlassFadeRangeParams maskRange) {
        // No equality check: every call forces the blurred strategy to rebuild.
        this.maskRange = maskRange;
        shaderDirty = true;
        invalidateSelf();
    }

    public void setOverlayRange(@NonNull GlassFadeRangeParams overlayRange) {
        this.overlayRange = overlayRange;
        shaderDirty = true;
        invalidateSelf();
    }

    public void setOverlayOnlyRange(@NonNull GlassFadeRangeParams overlayOnlyRange) {
        this.overlayOnlyRange = overlayOnlyRange;
        overlayOnlyDirty = true;
        invalidateSelf();
    }

    public void setOverlayColorSource(@NonNull GlassSourceColor source) {
        this.overlaySourceColor = source;
        shaderDirty = true;
        // updateColors recomputes both derived colors from the new source and marks both
        // strategies dirty.
        updateColors();
        invalidateSelf();
    }

    public void setOverlayAlpha(int alpha) {
        this.overlayAlpha = alpha;
        // Without a color source the alpha is only stored; updateColors or setOverlayColorSource
        // applies it later.
        if (overlaySourceColor != null) {
            this.overlayColor = Theme.multAlpha(overlaySourceColor.getColor(), alpha / 255f);
        }
        shaderDirty = true;
        invalidateSelf();
    }

    public void setOverlayOnlyAlpha(int alpha) {
        this.overlayOnlyAlpha = alpha;
        if (overlaySourceColor != null) {
            this.overlayOnlyColor = Theme.multAlpha(overlaySourceColor.getColor(), alpha / 255f);
        }
        overlayOnlyDirty = true;
        invalidateSelf();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        final Rect bounds = getBounds();
        // Nothing is drawn for empty bounds or full transparency.
        if (bounds.isEmpty() || (getAlpha()) <= 0) {
            return;
        }

        canvas.save();
        // Clip and move the origin so every strategy draws in bounds-local coordinates starting at
        // 0,0.
        canvas.clipRect(bounds);
        canvas.translate(bounds.left, bounds.top);

        // Render nodes can only be replayed on a hardware canvas; on a software canvas only a
        // strategy that declares support draws, and the others leave the area empty.
        if (canvas.isHardwareAccelerated() || impl.supportsSoftwareCanvas()) {
            impl.draw(canvas);
        }

        canvas.restore();
    }

    @Override
    protected void onAlphaChanged(int oldAlpha, int newAlpha) {
        // Alpha is applied by the strategy itself, as node alpha or layer paint alpha, rather than
        // per paint.
        impl.setAlpha(newAlpha / 255f);
        invalidateSelf();
    }

    @Override
    protected void onGlassSettingsChanged(GlassSettings settings) {
        // Blur enabled selects blurredImpl and disabled selects overlayOnlyImpl; when both fields
        // hold the same object nothing changes here.
        final Impl nextImpl = settings.isBlurEnabled ? blurredImpl : overlayOnlyImpl;
        if (impl != nextImpl) {
            if (impl != null) {
                // The outgoing strategy drops its recorded nodes or cached shader size.
                impl.discard();
            }
            impl = nextImpl;
            // The new strategy missed alpha changes made while it was inactive, so the current
            // alpha is pushed now.
            impl.setAlpha(getAlpha() / 255f);

            // Mark the newly selected implementation dirty so it gets rebuilt.
            if (impl == overlayOnlyImpl) {
                overlayOnlyDirty = true;
            } else {
                shaderDirty = true;
            }

            invalidateSelf();
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Both flags are set so either strategy rebuilds for the new size, including
        // ImplOverlayOnly, which checks only its flag.
        shaderDirty = true;
        overlayOnlyDirty = true;
    }

    @Override
    public void updateColors() {
        if (overlaySourceColor != null) {
            // Recomputed from the source's current color, so a change in the source's color is
            // picked up here.
            overlayColor = Theme.multAlpha(overlaySourceColor.getColor(), overlayAlpha / 255f);
            overlayOnlyColor = Theme.multAlpha(overlaySourceColor.getColor(), overlayOnlyAlpha / 255f);
        }
        shaderDirty = true;
        overlayOnlyDirty = true;
    }

    @Override
    public void buildDisplayList() {
        final Rect bounds = getBounds();
        // Empty bounds drop the recorded content instead of recording a zero-sized node.
        if (bounds.isEmpty()) {
            impl.discard();
            return;
        }

        boundsRelativeRoot.set(bounds);
        // The bounds shifted by the source offsets give the area of the source that lies behind
        // this drawable.
        boundsRelativeRoot.offset(getSourceOffsetX(), getSourceOffsetY());
        impl.buildDisplayList(bounds, boundsRelativeRoot);
    }

    /**
     * Builds the fade gradient along the direction's axis in downsampled units. The range takes
     * its height, or all remaining space when the height is -1 (0xFFFFFFFF), and gravity places it
     * in the leftover. For TOP and LEFT the position is mirrored, measured from the far edge.
     * Example: rangeSize 100, marginStart 10, height 30, no end margin, START, TOP, downsample 1:
     * unused 90, size 30, leftover 60, start 100 - 10 = 90, end 60. END moves start to 30 with end
     * 0; CENTER gives start 60, end 30.
     */
    private LinearGradient createGradient(GlassFadeRangeParams range, float rangeSize, float rangeEndMargin, int color, int downsample) {
        float start, size, unusedSize;
        GlassFadeRangeParams.Gravity gravity;
        final int specifiedStart, specifiedSize;
        int leadingColor = 0;

        if (range == null) {
            specifiedStart = 0;
            specifiedSize = 0xFFFFFFFF;
            gravity = GlassFadeRangeParams.Gravity.START;
        } else {
            specifiedStart = range.marginStart;
            specifiedSize = range.height;
            gravity = range.gravity;
        }

        start = specifiedStart;
        // Clamped at zero so margins larger than the axis give an empty range instead of a
        // negative size.
        unusedSize = Math.max(0, rangeSize - specifiedStart - rangeEndMargin);
        size = specifiedSize == 0xFFFFFFFF ? unusedSize : Math.min(specifiedSize, unusedSize);
        unusedSize -= size;
        if (gravity == GlassFadeRangeParams.Gravity.END) {
            start += unusedSize;
        } else if (gravity == GlassFadeRangeParams.Gravity.CENTER) {
            start += unusedSize * .5f;
        }

        final float downsampleAmount = 1f / downsample;
        if (direction == GlassFadeDirection.TOP || direction == GlassFadeDirection.LEFT) {
            // leadingColor only records that the gradient runs backwards from start; it flips the
            // sign when end is computed.
            leadingColor = 1;
            start = -start;
            start += rangeSize;
        }

        // Positions are divided by the downsample factor because the gradient is sampled in the
        // reduced space of the node or layer.
        start *= downsampleAmount;

        // The minimum length keeps end from equalling start when the range is empty, so the
        // gradient always has a nonzero length.
        final float end = start + (leadingColor != 0 ? -1 : 1)
                * Math.max(size * downsampleAmount, .001f);
        int[] colors = new int[8];
        // colors[0] lands at end and colors[7] at start, spaced evenly because no position array
        // is passed.
        GradientProtectionDrawable.fillColors(GradientProtectionDrawable.DEFAULT_INTERPOLATOR, color, colors);

        if (direction == GlassFadeDirection.TOP || direction == GlassFadeDirection.BOTTOM) {
            // Vertical directions run the gradient along y and the others along x, with the other
            // coordinate held constant.
            return new LinearGradient(0, end, 0, start, colors, null, Shader.TileMode.CLAMP);
        } else {
            return new LinearGradient(end, 0, start, 0, colors, null, Shader.TileMode.CLAMP);
        }
    }

    /**
     * Aligns a content origin to the downsample lattice defined by {@code offset} and
     * {@code downsample}.
     * <p>
     * Returns the largest lattice-aligned position at or below {@code origin}.
     *
     * @param origin absolute content coordinate on a single axis
     * @param offset per-axis downsample lattice offset
     * @param downsample downsample factor on this axis
     * @return lattice-aligned origin, {@code <= origin}
     */
    public static float alignDownsampleOrigin(float origin, int offset, int downsample) {
        // Floor, not truncation, keeps negative positions aligned downward: origin 13, offset 2,
        // downsample 4 gives floor(11 / 4) = 2, so 2 * 4 + 2 = 10; origin -3, offset 0, downsample
        // 4 gives floor(-0.75) = -1, so -4.
        return (float) Math.floor((origin - offset) / (float) downsample) * downsample + offset;
    }

    /**
     * Downsampled drawing needs a supporting source and a positive factor, since the factor is
     * used as a divisor and to size the effect pool.
     */
    private boolean canDrawDownsampled() {
        return downsampledSource != null
                && downsampledSource.isDownsampledSourceSupported()
                && downsampledSource.getDownsample() > 0;
    }

    @Override
    public boolean hasDisplayList() {
        return impl.hasDisplayList();
    }

    @Override
    public boolean shouldHaveDisplayList() {
        return impl.shouldHaveDisplayList();
    }

    @Override
    public boolean isInvalidated() {
        // Reports the flag of the active strategy, so a pending change for the inactive one does
        // not count.
        return impl == overlayOnlyImpl ? overlayOnlyDirty : shaderDirty;
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Strategy contract: buildDisplayList records work ahead of time where possible, draw replays
     * it in bounds-local coordinates, and discard releases recordings. By default a strategy uses
     * display lists and needs a hardware canvas.
     */
    private abstract static class Impl {
        abstract void setAlpha(float alpha);
        abstract void draw(Canvas canvas);
        abstract void buildDisplayList(Rect bounds, RectF boundsRelativeRoot);
        abstract void discard();
        abstract boolean hasDisplayList();

        boolean shouldHaveDisplayList() {
            return true;
        }

        boolean supportsSoftwareCanvas() {
            return false;
        }
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private final class ImplSdk33 extends Impl {
        /**
         * Per node pixel, content is laid over the opaque background color and multiplied by the
         * mask alpha, then the overlay gradient is laid over the result. Gradients are sampled at
         * coord + shader_offset, which maps node cells back to bounds-relative cells.
         */
        private static final String AGSL_SOURCE = "" +
                "uniform shader content;\n" +
                "uniform shader alphaMask;\n" +
                "uniform shader overlay;\n" +
                "uniform float4 background_color_premultiplied;\n" +
                "uniform float2 shader_offset;\n" +
                "half4 main(float2 coord) {\n" +
                "    half4 source = content.eval(coord);\n" +
                "    half4 background = half4(background_color_premultiplied);\n" +
                "    half4 base = source + background * (1.0 - source.a);\n" +
                "    float2 shaderCoord = coord + shader_offset;\n" +
                "    base *= alphaMask.eval(shaderCoord).a;\n" +
                "    half4 top = overlay.eval(shaderCoord);\n" +
                "    return top + base * (1.0 - top.a);\n" +
                "}";

        /**
         * One shader object is reused; its inputs are replaced whenever the gradients are rebuilt.
         */
        private final RuntimeShader runtimeShader = new RuntimeShader(AGSL_SOURCE);
        private final RenderNode contentNode = new RenderNode("glass-fade-content");
        private int shaderDownsample;
        /**
         * RenderEffects cached per lattice phase (offset modulo downsample on each axis), next to
         * the cell offset each one was created with.
         */
        private RenderEffect[] effectPool;
        private float[] effectPoolOffsetX;
        private float[] effectPoolOffsetY;
        /**
         * Size the gradients were last built for; -1 forces a rebuild on the next build.
         */
        private int shaderWidth = -1, shaderHeight = -1;

        @Override
        void setAlpha(float alpha) {
            contentNode.setAlpha(alpha);
        }

        @Override
        void draw(Canvas canvas) {
            canvas.drawRenderNode(contentNode);
        }

        @Override
        void buildDisplayList(Rect bounds, RectF boundsRelativeRoot) {
            final boolean useDownsampled = canDrawDownsampled();
            final int downsample = useDownsampled
                    ? downsampledSource.getDownsample() : 1;
            final float contentLeft;
            final float contentTop;
            final float shaderOffsetX;
            final float shaderOffsetY;
            if (useDownsampled) {
                // Align the content origin to the downsample lattice, padded by one cell.
                contentLeft = alignDownsampleOrigin(boundsRelativeRoot.left,
                        downsampledSource.getDownsampleOffsetX(), downsample) - DOWNSAMPLED_NODE_PADDING * downsample;
                contentTop = alignDownsampleOrigin(boundsRelativeRoot.top,
                        downsampledSource.getDownsampleOffsetY(), downsample) - DOWNSAMPLED_NODE_PADDING * downsample;
                // Shift from the bounds origin to the node origin, zero or negative. Example: left
                // 13, offset 2, downsample 4 aligns to 10, padding moves it to 6, so shaderOffsetX
                // is -7.
                shaderOffsetX = contentLeft - boundsRelativeRoot.left;
                shaderOffsetY = contentTop - boundsRelativeRoot.top;
            } else {
                contentLeft = boundsRelativeRoot.left;
                contentTop = boundsRelativeRoot.top;
                shaderOffsetX = 0f;
                shaderOffsetY = 0f;
            }
            final float contentWidth = boundsRelativeRoot.right - contentLeft;
            final float contentHeight = boundsRelativeRoot.bottom - contentTop;
            // Node size in cells, rounded up plus one padding cell. Continuing with right 53:
            // width 53 - 6 = 47, ceil(47 / 4) = 12, plus 1 gives 13 cells. Scaled, that is 52
            // pixels spanning x from -7 to 45, covering the 40-pixel bounds.
            final int nodeWidth = (int) Math.ceil(contentWidth / downsample) + DOWNSAMPLED_NODE_PADDING * (useDownsampled ? 1 : 0);
            final int nodeHeight = (int) Math.ceil(contentHeight / downsample) + DOWNSAMPLED_NODE_PADDING * (useDownsampled ? 1 : 0);

            // Gradients and background depend on bounds size, direction, ranges, color and factor;
            // size and factor are compared here, and the rest arrives through shaderDirty.
            if (shaderDirty || shaderWidth != bounds.width() || shaderHeight != bounds.height()
                    || shaderDownsample != downsample) {
                final int gradientSize = direction == GlassFadeDirection.TOP || direction == GlassFadeDirection.BOTTOM ?
                        bounds.height() : bounds.width();
                // The mask uses opaque white so only its alpha matters in the shader.
                runtimeShader.setInputShader("alphaMask", createGradient(maskRange, gradientSize, maskRange.marginEnd, 0xFFFFFFFF, downsample));
                runtimeShader.setInputShader("overlay", createGradient(overlayRange, gradientSize, overlayRange.marginEnd, overlayColor, downsample));
                // The background gets the overlay RGB with alpha forced to 1, so its premultiplied
                // form equals the plain components.
                runtimeShader.setFloatUniform("background_color_premultiplied",
                        Color.red(overlayColor) / 255f, Color.green(overlayColor) / 255f, Color.blue(overlayColor) / 255f, 1f);
                shaderWidth = bounds.width();
                shaderHeight = bounds.height();
                shaderDownsample = downsample;

                // One slot per possible lattice phase, e.g. 16 for downsample 4.
                final int poolCount = downsample * downsample;
                if (effectPool == null || effectPool.length != poolCount) {
                    effectPool = new RenderEffect[poolCount];
                    effectPoolOffsetX = new float[poolCount];
                    effectPoolOffsetY = new float[poolCount];
                } else {
                    // Cached effects were made before the new inputs were set, so they are
                    // dropped.
                    Arrays.fill(effectPool, null);
                }
            }

            final int offsetXIndex, offsetYIndex;
            if (useDownsampled) {
                // floorMod keeps the index in 0..downsample-1 even for negative offsets, e.g. -1
                // with downsample 4 gives 3.
                offsetXIndex = Math.floorMod(downsampledSource.getDownsampleOffsetX(), downsample);
                offsetYIndex = Math.floorMod(downsampledSource.getDownsampleOffsetY(), downsample);
            } else {
                offsetXIndex = 0;
                offsetYIndex = 0;
            }
            final int effectPoolIndex = offsetYIndex * downsample + offsetXIndex;
            // shader_offset is in cells because the shader's coord is in the node's unscaled
            // space: -7 pixels at downsample 4 becomes -1.75.
            final float shaderOffsetCellX = shaderOffsetX / downsample;
            final float shaderOffsetCellY = shaderOffsetY / downsample;
            RenderEffect effect = effectPool[effectPoolIndex];
            // An effect is reused only if it was created for the same cell offset; otherwise the
            // uniform is set and a new effect is made for this slot.
            if (effect == null || effectPoolOffsetX[effectPoolIndex] != shaderOffsetCellX
                    || effectPoolOffsetY[effectPoolIndex] != shaderOffsetCellY) {
                runtimeShader.setFloatUniform("shader_offset", shaderOffsetCellX, shaderOffsetCellY);
                effect = RenderEffect.createRuntimeShaderEffect(runtimeShader, "content");
                effectPool[effectPoolIndex] = effect;
                effectPoolOffsetX[effectPoolIndex] = shaderOffsetCellX;
                effectPoolOffsetY[effectPoolIndex] = shaderOffsetCellY;
            }

            // The node is laid out in cells, scaled up around its top-left corner, then shifted so
            // its origin sits at the padded lattice point relative to the bounds.
            contentNode.setPosition(0, 0, nodeWidth, nodeHeight);
            contentNode.setPivotX(0);
            contentNode.setPivotY(0);
            contentNode.setScaleX(downsample);
            contentNode.setScaleY(downsample);
            contentNode.setTranslationX(shaderOffsetX);
            contentNode.setTranslationY(shaderOffsetY);

            final RecordingCanvas canvas = contentNode.beginRecording();
            // Downsampled sources draw themselves into the cell-sized canvas; otherwise the source
            // draws at full scale, with its source-space bounds moved to the node origin.
            if (useDownsampled) {
                downsampledSource.drawDownsampled(canvas, boundsRelativeRoot, downsample, contentLeft, contentTop);
            } else {
                canvas.save();
                canvas.translate(-boundsRelativeRoot.left, -boundsRelativeRoot.top);
                source.draw(canvas, boundsRelativeRoot.left, boundsRelativeRoot.top, boundsRelativeRoot.right, boundsRelativeRoot.bottom);
                canvas.restore();
            }
            contentNode.endRecording();

            // The effect is applied over the recorded content whenever the node is drawn.
            contentNode.setRenderEffect(effect);

            shaderDirty = false;
        }

        @Override
        void discard() {
            contentNode.discardDisplayList();
            // Forces a shader rebuild the next time a display list is built.
            shaderWidth = -1;
        }

        @Override
        boolean hasDisplayList() {
            return contentNode.hasDisplayList();
        }
    }

    /**
     * Without RuntimeShader, the content node combines background, source and mask in its own
     * layer, and a second node draws the overlay gradient over it.
     */
    @RequiresApi(Build.VERSION_CODES.S)
    private final class ImplSdk31 extends Impl {
        /**
         * Kept so its local matrix can be moved on every build, even when the gradients are not
         * rebuilt.
         */
        private LinearGradient maskShader;
        private final Matrix maskMatrix = new Matrix();
        private final RenderNode contentNode = new RenderNode("glass-fade-content");
        private final RenderNode overlayNode = new RenderNode("glass-fade-overlay");
        private final Paint maskPaint = new Paint();
        private final Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int shaderWidth = -1, shaderHeight = -1;
        private int shaderDownsample;

        ImplSdk31() {
            // DST_IN keeps the layer's pixels scaled by the mask gradient's alpha.
            maskPaint.setBlendMode(BlendMode.DST_IN);
        }

        @Override
        void setAlpha(float alpha) {
            contentNode.setAlpha(alpha);
            overlayNode.setAlpha(alpha);
        }

        @Override
        void draw(Canvas canvas) {
            canvas.drawRenderNode(contentNode);
            canvas.drawRenderNode(overlayNode);
        }

        @Override
        void buildDisplayList(Rect bounds, RectF boundsRelativeRoot) {
            final boolean useDownsampled = canDrawDownsampled();
            final int downsample = useDownsampled
                    ? downsampledSource.getDownsample() : 1;
            final float contentLeft;
            final float contentTop;
            final float shaderOffsetX;
            final float shaderOffsetY;
            if (useDownsampled) {
                // Align the content origin to the downsample lattice, padded by one cell.
                contentLeft = alignDownsampleOrigin(boundsRelativeRoot.left,
                        downsampledSource.getDownsampleOffsetX(), downsample) - DOWNSAMPLED_NODE_PADDING * downsample;
                contentTop = alignDownsampleOrigin(boundsRelativeRoot.top,
                        downsampledSource.getDownsampleOffsetY(), downsample) - DOWNSAMPLED_NODE_PADDING * downsample;
                shaderOffsetX = contentLeft - boundsRelativeRoot.left;
                shaderOffsetY = contentTop - boundsRelativeRoot.top;
            } else {
                contentLeft = boundsRelativeRoot.left;
                contentTop = boundsRelativeRoot.top;
                shaderOffsetX = 0f;
                shaderOffsetY = 0f;
            }
            final float contentWidth = boundsRelativeRoot.right - contentLeft;
            final float contentHeight = boundsRelativeRoot.bottom - contentTop;
            final int nodeWidth = (int) Math.ceil(contentWidth / downsample) + DOWNSAMPLED_NODE_PADDING * (useDownsampled ? 1 : 0);
            final int nodeHeight = (int) Math.ceil(contentHeight / downsample) + DOWNSAMPLED_NODE_PADDING * (useDownsampled ? 1 : 0);

            // Overlay node size in cells covering the bounds, with no lattice alignment or
            // padding.
            final int downscaledWidth = (int) Math.ceil(bounds.width() / (float) downsample);
            final int downscaledHeight = (int) Math.ceil(bounds.height() / (float) downsample);

            if (shaderDirty || shaderWidth != bounds.width() || shaderHeight != bounds.height()
                    || shaderDownsample != downsample) {
                final LinearGradient overlay;
                final int gradientSize = direction == GlassFadeDirection.TOP || direction == GlassFadeDirection.BOTTOM ?
                        bounds.height() : bounds.width();
                maskShader = createGradient(maskRange, gradientSize, maskRange.marginEnd, 0xFFFFFFFF, downsample);
                maskPaint.setShader(maskShader);
                overlay = createGradient(overlayRange, gradientSize, overlayRange.marginEnd, overlayColor, downsample);

                // The overlay node stays at the bounds origin and is rebuilt only with the
                // gradients, since its content does not depend on the lattice offset.
                overlayNode.setPosition(0, 0, downscaledWidth, downscaledHeight);
                overlayNode.setPivotX(0f);
                overlayNode.setPivotY(0f);
                overlayNode.setScaleX(downsample);
                overlayNode.setScaleY(downsample);

                gradientPaint.setShader(overlay);
                RecordingCanvas overlayCanvas = overlayNode.beginRecording();
                overlayCanvas.drawRect(0, 0, downscaledWidth, downscaledHeight, gradientPaint);
                overlayNode.endRecording();
                gradientPaint.setShader(null);

                shaderWidth = bounds.width();
                shaderHeight = bounds.height();
                shaderDownsample = downsample;
            }
            // The mask is built in bounds-relative cells, so it is shifted by the node's offset in
            // cells: shaderOffsetX -7 at downsample 4 gives 1.75, putting bounds x 0 at node cell
            // 1.75. maskShader is set by now, because shaderWidth starts at -1 and forces the
            // first build through the rebuild branch.
            maskMatrix.setTranslate(-shaderOffsetX / downsample, -shaderOffsetY / downsample);
            maskShader.setLocalMatrix(maskMatrix);

            contentNode.setPosition(0, 0, nodeWidth, nodeHeight);
            contentNode.setPivotX(0f);
            contentNode.setPivotY(0f);
            contentNode.setScaleX(downsample);
            contentNode.setScaleY(downsample);
            contentNode.setTranslationX(shaderOffsetX);
            contentNode.setTranslationY(shaderOffsetY);

            RecordingCanvas canvas = contentNode.beginRecording();
            // The offscreen layer confines the DST_IN mask to what is drawn in this node.
            canvas.saveLayer(0, 0, nodeWidth, nodeHeight, null);
            // Opaque background in the overlay RGB, drawn under the source content.
            canvas.drawColor(0xFF000000 | overlayColor & 0x00FFFFFF);
            if (useDownsampled) {
                downsampledSource.drawDownsampled(canvas, boundsRelativeRoot, downsample, contentLeft, contentTop);
            } else {
                canvas.save();
                canvas.translate(-boundsRelativeRoot.left, -boundsRelativeRoot.top);
                source.draw(canvas, boundsRelativeRoot.left, boundsRelativeRoot.top, boundsRelativeRoot.right, boundsRelativeRoot.bottom);
                canvas.restore();
            }
            // Multiplies everything drawn in the layer by the mask alpha before restore composites
            // it.
            canvas.drawRect(0, 0, nodeWidth, nodeHeight, maskPaint);
            canvas.restore();
            contentNode.endRecording();

            shaderDirty = false;
        }

        @Override
        void discard() {
            contentNode.discardDisplayList();
            overlayNode.discardDisplayList();
            shaderWidth = -1;
        }

        @Override
        boolean hasDisplayList() {
            // Both nodes must be recorded for the drawable to count as built.
            return contentNode.hasDisplayList() && overlayNode.hasDisplayList();
        }
    }

    /**
     * Does all its work inside draw, through a layer one fifth the size, so it also works on a
     * software canvas; used for both strategies below 31. With drawContent false it only draws the
     * overlay-only gradient, with its own range and color.
     */
    private final class ImplLegacy extends Impl {
        private final Paint layerPaint = new Paint();
        private final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean drawContent;
        private int shaderWidth = -1, shaderHeight = -1;

        ImplLegacy(boolean drawContent) {
            this.drawContent = drawContent;
            this.maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        }

        @Override
        void setAlpha(float alpha) {
            // Alpha is applied when the layer is composited.
            layerPaint.setAlpha(Math.round(alpha * 255));
        }

        @Override
        void draw(Canvas canvas) {
            final Rect b = getBounds();
            final int width = b.width();
            final int height = b.height();
            // Layer size in reduced units: width 103 gives ceil(20.6) = 21, which covers 105
            // pixels once scaled.
            final int downscaledWidth = (int) Math.ceil(width / (float) LEGACY_DOWNSAMPLE);
            final int downscaledHeight = (int) Math.ceil(height / (float) LEGACY_DOWNSAMPLE);

            // Each instance watches the flag of its own mode; gradients are rebuilt only then or
            // when the size changes.
            if ((drawContent ? shaderDirty : overlayOnlyDirty) || shaderWidth != width || shaderHeight != height) {
                final int gradientSize = direction == GlassFadeDirection.TOP || direction == GlassFadeDirection.BOTTOM ?
                        height : width;
                if (drawContent) {
                    maskPaint.setShader(createGradient(maskRange, gradientSize, maskRange.marginEnd, 0xFFFFFFFF, LEGACY_DOWNSAMPLE));
                    overlayPaint.setShader(createGradient(overlayRange, gradientSize, overlayRange.marginEnd, overlayColor, LEGACY_DOWNSAMPLE));
                } else {
                    overlayPaint.setShader(createGradient(overlayOnlyRange, gradientSize, overlayOnlyRange.marginEnd, overlayOnlyColor, LEGACY_DOWNSAMPLE));
                }

                shaderWidth = width;
                shaderHeight = height;
                if (drawContent) {
                    shaderDirty = false;
                } else {
                    overlayOnlyDirty = false;
                }
            }

            canvas.save();
            canvas.scale(LEGACY_DOWNSAMPLE, LEGACY_DOWNSAMPLE);
            // The layer is created in reduced coordinates; what is drawn into it is rasterized at
            // that size and scaled up when composited.
            final int saveCount = canvas.saveLayer(0, 0, downscaledWidth, downscaledHeight, layerPaint);
            if (drawContent) {
                canvas.drawColor(0xFF000000 | overlayColor & 0x00FFFFFF);

                canvas.save();
                // Undo the reduction so the source draws with full-size coordinates mapped into
                // the small layer.
                canvas.scale(1f / LEGACY_DOWNSAMPLE, 1f / LEGACY_DOWNSAMPLE);
                // The same source-space bounds that buildDisplayList derives, computed here
                // because this path records nothing.
                final float srcLeft = b.left + getSourceOffsetX();
                final float srcTop = b.top + getSourceOffsetY();
                final float srcRight = b.right + getSourceOffsetX();
                final float srcBottom = b.bottom + getSourceOffsetY();
                canvas.translate(-srcLeft, -srcTop);
                source.draw(canvas, srcLeft, srcTop, srcRight, srcBottom);
                canvas.restore();
                // The DST_IN mask trims background and content; the overlay is drawn after it, so
                // the mask does not affect it.
                canvas.drawRect(0, 0, downscaledWidth, downscaledHeight, maskPaint);
            }
            canvas.drawRect(0, 0, downscaledWidth, downscaledHeight, overlayPaint);
            canvas.restoreToCount(saveCount);
            canvas.restore();
        }

        /**
         * Nothing to record; all work happens in draw.
         */
        @Override
        void buildDisplayList(Rect bounds, RectF boundsRelativeRoot) {}

        @Override
        void discard() {
            // Forces the gradients to rebuild on the next draw.
            shaderWidth = -1;
        }

        @Override
        boolean hasDisplayList() {
            return false;
        }

        @Override
        boolean shouldHaveDisplayList() {
            return false;
        }

        @Override
        boolean supportsSoftwareCanvas() {
            return true;
        }
    }

    /**
     * Records only the overlay-only gradient, at full resolution, into one node; used for empty
     * sources and when blur is off on 31 and up.
     */
    private final class ImplOverlayOnly extends Impl {
        private final Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RenderNode overlayNode = new RenderNode("glass-fade-overlay-only");

        @Override
        void setAlpha(float alpha) {
            overlayNode.setAlpha(alpha);
        }

        @Override
        void draw(Canvas canvas) {
            canvas.drawRenderNode(overlayNode);
        }

        @Override
        void buildDisplayList(Rect bounds, RectF boundsRelativeRoot) {
            // Recording is skipped while the flag is clear and a list exists; size changes reach
            // here because onBoundsChange sets the flag.
            if (!overlayOnlyDirty && overlayNode.hasDisplayList()) {
                return;
            }
            final int width = bounds.width();
            final int height = bounds.height();
            final int gradientSize = direction == GlassFadeDirection.TOP
                    || direction == GlassFadeDirection.BOTTOM ? height : width;
            // Built with downsample 1 because this node is not scaled.
            gradientPaint.setShader(createGradient(
                    overlayOnlyRange,
                    gradientSize,
                    overlayOnlyRange.marginEnd,
                    overlayOnlyColor,
                    1
            ));
            overlayNode.setPosition(0, 0, width, height);
            RecordingCanvas overlayCanvas = overlayNode.beginRecording();
            overlayCanvas.drawRect(0, 0, width, height, gradientPaint);
            overlayNode.endRecording();
            gradientPaint.setShader(null);
            overlayOnlyDirty = false;
        }

        @Override
        void discard() {
            overlayNode.discardDisplayList();
        }

        @Override
        boolean hasDisplayList() {
            return overlayNode.hasDisplayList();
        }
    }
}
