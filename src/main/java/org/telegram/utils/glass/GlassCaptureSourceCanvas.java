/*
 * Captures rectangular regions of a root view into downsampled, blurred RenderNodes and exposes
 * them as four drawable sources: blurred, saturated glass, frosted, and color-filtered frosted.
 * The owner sets the root view, a capture callback, the regions (setPositions), the scroll offset
 * and whether downsampling is allowed, then calls invalidate to re-record every region. Each
 * region is a reused Position object that pads its rect, snaps it to the downsample grid and
 * records its chain of nodes: capture, then blur, then saturation or a stronger frosted blur.
 * SourceImpl objects read the shared downsample and offset fields and draw those nodes back at
 * full size or at another downsample factor.
 */
package org.telegram.utils.glass;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.RecordingCanvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.view.View;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.utils.RenderNodeEffects;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.blur3.capture.IBlur3Capture;
import org.telegram.utils.glass.fade.GlassFadeBlurredDrawable;
import org.telegram.utils.glass.positions.GlassPositionsArray;
import org.telegram.utils.glass.source.GlassSource;

public class GlassCaptureSourceCanvas {

    public interface Source extends GlassSource, GlassFadeBlurredDrawable.GlassFadeDownsampledSource {
    }

    public enum SourceIndex {
        BLURRED,
        GLASS,
        FROSTED_GLASS,
        FROSTED_FILTERED;

        private boolean isFrosted() {
            return this == FROSTED_GLASS || this == FROSTED_FILTERED;
        }
    }

    /**
     * Grows but never shrinks, so Position objects and their RenderNodes are reused across calls;
     * only the first positionsCount entries are active.
     */
    private final ArrayList<Position> positions = new ArrayList<>();
    private int positionsCount;

    private View rootView;
    private IBlur3Capture capture;
    private final RenderNode debugRenderNode = new RenderNode("debug");
    private final Source blurredSource = new SourceImpl(SourceIndex.BLURRED);
    private final Source glassSource = new SourceImpl(SourceIndex.GLASS);
    private final Source frostedGlassSource = new SourceImpl(SourceIndex.FROSTED_GLASS);
    private final Source frostedFilteredSource = new SourceImpl(SourceIndex.FROSTED_FILTERED);
    /**
     * Starts false with all three factors at 1, which matches the values setAllowDownsample(false)
     * would compute, so its early return is consistent from the start.
     */
    private boolean allowDownsample;
    /**
     * Set only by getSource(FROSTED_FILTERED) and never cleared here, so once that source is
     * handed out, every later invalidate also records the two filtered nodes of each Position.
     */
    private boolean frostedFilteredRequested;
    private int scrollOffsetX, scrollOffsetY;
    private int glassDownsample = 1;
    private int frostedGlassDownsample = 1;
    /**
     * Always the larger of the two factors: 10 when downsampling is allowed (a multiple of 5),
     * otherwise 1. Regions snap to this grid so both the glass and frosted sizes divide evenly.
     */
    private int normalizationDownsample = 1;
    /**
     * Negated centered remainder of the scroll offset by the matching factor, kept within half a
     * downsample step.
     */
    private int glassDownsampleOffsetX, glassDownsampleOffsetY;
    private int frostedGlassDownsampleOffsetX, frostedGlassDownsampleOffsetY;
    private ColorFilter frostedFilteredColorFilter;

    private static final int GLASS_DOWNSAMPLE = 5;
    private static final int FROSTED_GLASS_DOWNSAMPLE = 10;
    private static final ColorFilter IDENTITY_FILTER = new ColorMatrixColorFilter(new ColorMatrix());

    public void setRootView(View view) {
        this.rootView = view;
    }

    public void setCapture(IBlur3Capture capture) {
        this.capture = capture;
    }

    /**
     * New Position objects start with downsample fields at 0, so the first setDownsamples call
     * always differs from them and installs the blur effects. Each active Position is then
     * refreshed with the current factors, filter and offsets, so the call order relative to the
     * other setters does not matter.
     */
    public void setPositions(GlassPositionsArray list) {
        positionsCount = list.size();
        while (positionsCount > positions.size()) {
            positions.add(new Position(positions.size()));
        }
        for (int i = 0; i < positionsCount; ++i) {
            Position position = positions.get(i);
            position.set(list.get(i));
            position.setDownsamples(glassDownsample, frostedGlassDownsample, normalizationDownsample);
            position.setFilteredColorFilter(frostedFilteredColorFilter);
            position.setOffsets(
                glassDownsampleOffsetX,
                glassDownsampleOffsetY,
                frostedGlassDownsampleOffsetX,
                frostedGlassDownsampleOffsetY
            );
        }
    }

    public void setAllowDownsample(boolean allowDownsample) {
        if (this.allowDownsample == allowDownsample) return;
        this.allowDownsample = allowDownsample;
        // With downsampling, glass content is recorded at 1/5 size and frosted at 1/10. Without
        // it, both use 1 and nothing is scaled.
        glassDownsample = allowDownsample ? GLASS_DOWNSAMPLE : 1;
        frostedGlassDownsample = allowDownsample ? FROSTED_GLASS_DOWNSAMPLE : 1;
        normalizationDownsample = Math.max(glassDownsample, frostedGlassDownsample);
        for (int i = 0; i < positionsCount; i++) {
            positions.get(i).setDownsamples(glassDownsample, frostedGlassDownsample, normalizationDownsample);
        }
        // The offsets depend on the factor, so they must be recomputed whenever the factors
        // change.
        updateOffsets();
    }

    public Source getSource(SourceIndex sourceIndex) {
        switch (sourceIndex) {
            case BLURRED:
                return blurredSource;
            case GLASS:
                return glassSource;
            case FROSTED_GLASS:
                return frostedGlassSource;
            case FROSTED_FILTERED:
                // Requesting this source is what turns on recording of the filtered nodes in
                // Position.capture.
                frostedFilteredRequested = true;
                return frostedFilteredSource;
            default:
                throw new IllegalArgumentException("Unknown source index: " + sourceIndex);
        }
    }

    public void setFilteredColorFilter(ColorFilter filter) {
        if (frostedFilteredColorFilter == filter) return;
        frostedFilteredColorFilter = filter;
        for (int i = 0; i < positionsCount; ++i) {
            positions.get(i).setFilteredColorFilter(filter);
        }
    }

    public void setOffset(int ox, int oy) {
        scrollOffsetX = ox;
        scrollOffsetY = oy;
        updateOffsets();
    }

    /**
     * Example with a scroll offset of 13: the glass remainder 13 % 5 = 3 is above 2, so it becomes
     * -2 and the offset is +2; the frosted remainder 13 % 10 = 3 stays 3, so the offset is -3.
     */
    private void updateOffsets() {
        glassDownsampleOffsetX = -centeredRemainder(scrollOffsetX, glassDownsample);
        glassDownsampleOffsetY = -centeredRemainder(scrollOffsetY, glassDownsample);
        frostedGlassDownsampleOffsetX = -centeredRemainder(scrollOffsetX, frostedGlassDownsample);
        frostedGlassDownsampleOffsetY = -centeredRemainder(scrollOffsetY, frostedGlassDownsample);

        for (int i = 0; i < positionsCount; ++i) {
            positions.get(i).setOffsets(
                glassDownsampleOffsetX,
                glassDownsampleOffsetY,
                frostedGlassDownsampleOffsetX,
                frostedGlassDownsampleOffsetY
            );
        }
    }

    /**
     * Requires rootView and capture to be set beforehand, since each active Position reads the
     * root size and calls capture. The debug node replays the blurred captures at full size, with
     * each original rect stroked in green and each padded, grid-snapped rect in red.
     */
    public void invalidate() {
        for (int i = 0; i < positionsCount; ++i) {
            positions.get(i).capture(capture, frostedFilteredRequested, rootView.getWidth(), rootView.getHeight());
        }

        debugRenderNode.setPosition(0, 0, rootView.getWidth(), rootView.getHeight());
        RecordingCanvas canvas = debugRenderNode.beginRecording();
        for (int i = 0; i < positionsCount; ++i) {
            Position position = positions.get(i);
            canvas.save();
            canvas.clipRect(position.originalPosition);
            canvas.translate(position.normalizedPositionGlassWithOffset.left, position.normalizedPositionGlassWithOffset.top);
            canvas.scale(position.glassDownsample, position.glassDownsample);
            canvas.drawRenderNode(position.renderNode);
            canvas.restore();
            canvas.drawRect(position.originalPosition, Theme.DEBUG_GREEN_STROKE);
            canvas.drawRect(position.normalizedPositionGlassWithOffset, Theme.DEBUG_RED_STROKE);
        }
        debugRenderNode.endRecording();
    }

    /**
     * Redraws at full resolution: for each region that overlaps the requested rect, it clips to
     * the region's original rect, moves to the offset grid-snapped origin and scales the small
     * node back up by its downsample. Regions that do not overlap are skipped.
     */
    private void drawInline(Canvas canvas, SourceIndex sourceIndex, float left, float top, float right, float bottom) {
        for (int i = 0; i < positionsCount; i++) {
            Position position = positions.get(i);
            if (position.originalPosition.intersects(left, top, right, bottom)) {
                RectF normalizedPose = position.getNormalizedPositionWithOffset(sourceIndex);
                int downsample = position.getDownsample(sourceIndex);
                RenderNode renderNode = position.getRenderNode(sourceIndex);

                canvas.save();
                canvas.clipRect(position.originalPosition);
                canvas.translate(normalizedPose.left, normalizedPose.top);
                canvas.scale(downsample, downsample);
                canvas.drawRenderNode(renderNode);
                canvas.restore();
            }
        }
    }

    /**
     * Draws into a canvas already scaled down by downsample, with dstOffsetX and dstOffsetY giving
     * its origin in full-resolution pixels. Coordinates are therefore shifted by the offset and
     * divided by downsample. The clip adds 2*downsample full-resolution pixels, which is 2
     * destination pixels, around the original rect.
     */
    private void drawDownsampled(
        SourceIndex sourceIndex,
        Canvas canvas,
        RectF dstRect,
        int downsample,
        float dstOffsetX,
        float dstOffsetY
    ) {
        for (int i = 0; i < positionsCount; i++) {
             Position position = positions.get(i);
             if (RectF.intersects(position.originalPosition, dstRect)) {
                RectF normalizedPose = position.getNormalizedPositionWithOffset(sourceIndex);
                int sourceDownsample = position.getDownsample(sourceIndex);
                canvas.save();
                canvas.clipRect(
                    (position.originalPosition.left - 2 * downsample - dstOffsetX) / downsample,
                    (position.originalPosition.top - 2 * downsample - dstOffsetY) / downsample,
                    (position.originalPosition.right + 2 * downsample - dstOffsetX) / downsample,
                    (position.originalPosition.bottom + 2 * downsample - dstOffsetY) / downsample
                );
                canvas.translate((normalizedPose.left - dstOffsetX) / downsample, (normalizedPose.top - dstOffsetY) / downsample);
                // Converts from the node's own factor to the destination factor. For example, a
                // glass node at 5 drawn into a target at 10 is scaled by 0.5.
                if (sourceDownsample != downsample) {
                    float scale = sourceDownsample / (float) downsample;
                    canvas.scale(scale, scale);
                }
                canvas.drawRenderNode(position.getRenderNode(sourceIndex));
                canvas.restore();
             }
        }
    }

    /**
     * BLURRED shares the glass factor and offsets because its node is recorded at the glass
     * downsample. Only the two frosted indexes use the frosted values.
     */
    private class SourceImpl implements Source {

        private final SourceIndex index;

        private SourceImpl(SourceIndex index) {
            this.index = index;
        }

        @Override
        public void draw(Canvas canvas, float left, float top, float right, float bottom) {
            drawInline(canvas, index, left, top, right, bottom);
        }

        @Override
        public int getDownsample() {
            return index.isFrosted() ? frostedGlassDownsample : glassDownsample;
        }

        @Override
        public int getDownsampleOffsetX() {
            return index.isFrosted() ? frostedGlassDownsampleOffsetX : glassDownsampleOffsetX;
        }

        @Override
        public int getDownsampleOffsetY() {
            return index.isFrosted() ? frostedGlassDownsampleOffsetY : glassDownsampleOffsetY;
        }

        @Override
        public void drawDownsampled(Canvas canvas, RectF dstRect, int downsample, float dstOffsetX, float dstOffsetY) {
            GlassCaptureSourceCanvas.this.drawDownsampled(index, canvas, dstRect, downsample, dstOffsetX, dstOffsetY);
        }

        @Override
        public boolean isDownsampledSourceSupported() {
            return true;
        }
    }

    public View createDebugView(Context context) {
        return new GlassCaptureDebugView(context, debugRenderNode);
    }

    // Padding of three sigmas of the blur, in full-resolution pixels
    private static int blurPadding(float radius, int downsample) {
        if (radius <= 0f) return 0;
        return (int) Math.ceil((0.57735f * radius + 0.5f) * 3f) * downsample;
    }

    // Blur radius that gives the same sigma when applied to content scaled down by the given factor
    private static float blurRadiusForDownsample(float radiusDp, int downsample) {
        // Example: 7 at downsample 5 gives (4.541 / 5 - 0.5) / 0.57735, which is about 0.707. The
        // inner max keeps large factors from producing a negative radius.
        if (radiusDp <= 0f) return 0f;
        return Math.max(0f, (0.57735f * radiusDp + 0.5f) / downsample - 0.5f) / 0.57735f;
    }

    /**
     * Expands outward to multiples of n. Example with n = 10: a left edge of 13.5 becomes 10 and a
     * right edge of 27.2 becomes 30, so the width and height are always multiples of n.
     */
    private static void normalizePosition(RectF position, Rect normalizedPosition, int n) {
        if (n <= 0) throw new IllegalArgumentException("n must be positive");
        normalizedPosition.left = (int) Math.floor(position.left / n) * n;
        normalizedPosition.top = (int) Math.floor(position.top / n) * n;
        normalizedPosition.right = (int) Math.ceil(position.right / n) * n;
        normalizedPosition.bottom = (int) Math.ceil(position.bottom / n) * n;
    }

    // Remainder of value by divisor, shifted into the range [-divisor / 2, divisor / 2]
    private static int centeredRemainder(int value, int divisor) {
        // Java's % keeps the sign of value, so negative scroll offsets yield negative remainders,
        // and the second branch handles those. Example: -13 % 5 = -3, which is below -2, so the
        // result is 2.
        int r = value % divisor;
        if (r > divisor / 2) {
            return r - divisor;
        } else if (r < -divisor / 2) {
            return r + divisor;
        } else {
            return r;
        }
    }

    /**
     * Holds one region's geometry and its node chain. renderNode carries the glass blur,
     * renderNodeGlass adds saturation on top of it, renderNodeGlassFrosted re-blurs that result
     * more strongly at the frosted factor, and renderNodeFiltered with renderNodeFrostedFiltered
     * do the same frosted step from a color-filtered copy.
     */
    private static class Position {
        public final RectF originalPosition = new RectF();
        public final Rect normalizedPosition = new Rect();
        public final RectF normalizedPositionGlassWithOffset = new RectF();
        public final RectF normalizedPositionFrostedGlassWithOffset = new RectF();
        public int normalizationDownsample = 1;
        public final RenderNode renderNode;
        public final RenderNode renderNodeGlass;
        public final RenderNode renderNodeGlassFrosted;
        public final RenderNode renderNodeFiltered;
        public final RenderNode renderNodeFrostedFiltered;
        public int glassDownsample;
        public int frostedGlassDownsample;
        private float glassRadius, frostedGlassRadius;
        public int glassWidth, glassHeight;
        public int frostedGlassWidth, frostedGlassHeight;
        private int glassOffsetX, glassOffsetY;
        private int frostedGlassOffsetX, frostedGlassOffsetY;
        private ColorFilter filteredColorFilter;
        private final RectF paddedPosition = new RectF();

        public Position(int index) {
            renderNode = new RenderNode("cap-" + index);
            // The compositing layer lets the blur effect be applied to the recorded capture as a
            // whole.
            renderNode.setUseCompositingLayer(true, null);
            renderNodeGlass = new RenderNode("glass-" + index);
            renderNodeGlass.setRenderEffect(RenderNodeEffects.getSaturationX3RenderEffect());
            renderNodeGlassFrosted = new RenderNode("glass-frosted-" + index);
            renderNodeFiltered = new RenderNode("filtered-" + index);
            // Starts with an identity color filter, so the node passes content through unchanged
            // until setFilteredColorFilter supplies a filter.
            renderNodeFiltered.setRenderEffect(RenderEffect.createColorFilterEffect(IDENTITY_FILTER));
            renderNodeFrostedFiltered = new RenderNode("frosted-filtered-" + index);
        }

        public RectF getNormalizedPositionWithOffset(SourceIndex sourceIndex) {
            return sourceIndex.isFrosted() ? normalizedPositionFrostedGlassWithOffset : normalizedPositionGlassWithOffset;
        }

        public int getDownsample(SourceIndex sourceIndex) {
            return sourceIndex.isFrosted() ? frostedGlassDownsample : glassDownsample;
        }

        public RenderNode getRenderNode(SourceIndex sourceIndex) {
            switch (sourceIndex) {
                case BLURRED:
                    return renderNode;
                case GLASS:
                    return renderNodeGlass;
                case FROSTED_GLASS:
                    return renderNodeGlassFrosted;
                case FROSTED_FILTERED:
                    return renderNodeFrostedFiltered;
                default:
                    throw new IllegalArgumentException("Unknown source index: " + sourceIndex);
            }
        }

        /**
         * The blur effects are rebuilt only when a factor actually changes, since the radii depend
         * on the factors. The frosted radius is scaled so that its strength stays roughly constant
         * in full-resolution terms at any factor.
         */
        public void setDownsamples(int glassDownsample, int frostedGlassDownsample, int downsample) {
            if (this.glassDownsample != glassDownsample) {
                this.glassDownsample = glassDownsample;
                glassRadius = blurRadiusForDownsample(AndroidUtilities.dpf2(7f), glassDownsample);
                renderNode.setRenderEffect(
                    RenderEffect.createBlurEffect(glassRadius, glassRadius, android.graphics.Shader.TileMode.CLAMP)
                );
            }
            if (this.frostedGlassDownsample != frostedGlassDownsample) {
                this.frostedGlassDownsample = frostedGlassDownsample;
                frostedGlassRadius = blurRadiusForDownsample(AndroidUtilities.dpf2(32f + 4f), frostedGlassDownsample);
                renderNodeGlassFrosted.setRenderEffect(
                    RenderEffect.createBlurEffect(frostedGlassRadius, frostedGlassRadius, android.graphics.Shader.TileMode.CLAMP)
                );
                renderNodeFrostedFiltered.setRenderEffect(
                    RenderEffect.createBlurEffect(frostedGlassRadius, frostedGlassRadius, android.graphics.Shader.TileMode.CLAMP)
                );
            }
            normalizationDownsample = downsample;
        }

        public void setFilteredColorFilter(ColorFilter colorFilter) {
            if (filteredColorFilter == colorFilter) return;
            filteredColorFilter = colorFilter;
            // A null filter falls back to the identity matrix, because the color filter effect
            // needs a filter.
            renderNodeFiltered.setRenderEffect(
                RenderEffect.createColorFilterEffect(colorFilter == null ? IDENTITY_FILTER : colorFilter)
            );
        }

        public void setOffsets(int glassOffsetX, int glassOffsetY, int frostedGlassOffsetX, int frostedGlassOffsetY) {
            this.glassOffsetX = glassOffsetX;
            this.glassOffsetY = glassOffsetY;
            this.frostedGlassOffsetX = frostedGlassOffsetX;
            this.frostedGlassOffsetY = frostedGlassOffsetY;
        }

        public void set(RectF left) {
            originalPosition.set(left);
        }

        /**
         * Must run after setDownsamples, because the padding and sizes use the radii and factors
         * set there. The padding covers both blur spreads, plus half a grid step for the offset
         * shift (centeredRemainder keeps it within that), plus one pixel.
         */
        public void capture(IBlur3Capture capture, boolean includeFilteredSource, int rootWidth, int rootHeight) {
            int padding = blurPadding(glassRadius, glassDownsample) + blurPadding(frostedGlassRadius, frostedGlassDownsample) + normalizationDownsample / 2 + 1;
            paddedPosition.set(originalPosition);
            paddedPosition.inset(-padding, -padding);
            normalizePosition(paddedPosition, normalizedPosition, normalizationDownsample);
            normalizedPositionGlassWithOffset.set(normalizedPosition);
            normalizedPositionGlassWithOffset.offset(glassOffsetX, glassOffsetY);
            normalizedPositionFrostedGlassWithOffset.set(normalizedPosition);
            normalizedPositionFrostedGlassWithOffset.offset(frostedGlassOffsetX, frostedGlassOffsetY);
            // Only the frosted rect is clipped to the root. The glass rect keeps its full padded
            // size, so the glass node can differ from the frosted node in origin and size.
            clipToRoot(normalizedPositionFrostedGlassWithOffset, frostedGlassDownsample, rootWidth, rootHeight);

            // These divide exactly, because the normalized rect is a multiple of
            // normalizationDownsample, which is itself a multiple of glassDownsample.
            this.glassWidth = normalizedPosition.width() / glassDownsample;
            this.glassHeight = normalizedPosition.height() / glassDownsample;
            // Clipping can shrink the frosted rect to nothing or less, so the size is kept at
            // least 1 pixel.
            this.frostedGlassWidth = Math.max(1, Math.round(normalizedPositionFrostedGlassWithOffset.width() / frostedGlassDownsample));
            this.frostedGlassHeight = Math.max(1, Math.round(normalizedPositionFrostedGlassWithOffset.height() / frostedGlassDownsample));
            renderNode.setPosition(0, 0, glassWidth, glassHeight);
            RecordingCanvas canvas = renderNode.beginRecording();
            canvas.save();
            // Scaling about the origin before translating maps the grid-snapped rect's top-left
            // corner to (0, 0) and records the capture at 1/glassDownsample size.
            canvas.scale(1f / glassDownsample, 1f / glassDownsample, 0f, 0f);
            canvas.translate(
                -normalizedPositionGlassWithOffset.left,
                -normalizedPositionGlassWithOffset.top
            );
            capture.capture(canvas, normalizedPositionGlassWithOffset);
            canvas.restore();
            renderNode.endRecording();

            renderNodeGlass.setPosition(0, 0, glassWidth, glassHeight);
            canvas = renderNodeGlass.beginRecording();
            canvas.drawRenderNode(renderNode);
            renderNodeGlass.endRecording();

            renderNodeGlassFrosted.setPosition(0, 0, frostedGlassWidth, frostedGlassHeight);
            canvas = renderNodeGlassFrosted.beginRecording();
            // Moves glass content into the frosted node's space. The frosted rect may start later
            // because of clipping, and the difference is expressed in frosted pixels.
            canvas.translate(
                (normalizedPositionGlassWithOffset.left - normalizedPositionFrostedGlassWithOffset.left) / frostedGlassDownsample,
                (normalizedPositionGlassWithOffset.top - normalizedPositionFrostedGlassWithOffset.top) / frostedGlassDownsample
            );
            if (glassDownsample != frostedGlassDownsample) {
                float scale = glassDownsample / (float) frostedGlassDownsample;
                canvas.scale(scale, scale);
            }
            canvas.drawRenderNode(renderNodeGlass);
            renderNodeGlassFrosted.endRecording();

            // Without a request for the filtered source, the filtered nodes keep their previous
            // recording and cost nothing this frame.
            if (!includeFilteredSource) return;

            renderNodeFiltered.setPosition(0, 0, glassWidth, glassHeight);
            canvas = renderNodeFiltered.beginRecording();
            // The filtered node draws the blurred capture, not the saturated glass node, so it
            // does not get the saturation effect.
            canvas.drawRenderNode(renderNode);
            renderNodeFiltered.endRecording();

            renderNodeFrostedFiltered.setPosition(0, 0, frostedGlassWidth, frostedGlassHeight);
            canvas = renderNodeFrostedFiltered.beginRecording();
            canvas.translate(
                (normalizedPositionGlassWithOffset.left - normalizedPositionFrostedGlassWithOffset.left) / frostedGlassDownsample,
                (normalizedPositionGlassWithOffset.top - normalizedPositionFrostedGlassWithOffset.top) / frostedGlassDownsample
            );
            if (glassDownsample != frostedGlassDownsample) {
                float scale = glassDownsample / (float) frostedGlassDownsample;
                canvas.scale(scale, scale);
            }
            canvas.drawRenderNode(renderNodeFiltered);
            renderNodeFrostedFiltered.endRecording();
        }

        // Shrinks the rect to the root bounds in whole steps of the downsample factor
        private static void clipToRoot(RectF position, int downsample, int rootWidth, int rootHeight) {
            if (position.left < 0) {
                position.left += Math.ceil(-position.left / downsample) * downsample;
            }
            if (position.top < 0) {
                position.top += Math.ceil(-position.top / downsample) * downsample;
            }
            if (rootWidth > 0 && position.right > rootWidth) {
                position.right -= Math.ceil((position.right - rootWidth) / downsample) * downsample;
            }
            if (rootHeight > 0 && position.bottom > rootHeight) {
                position.bottom -= Math.ceil((position.bottom - rootHeight) / downsample) * downsample;
            }
        }
    }

    private static final class GlassCaptureDebugView extends View {
        private final RenderNode renderNode;

        public GlassCaptureDebugView(Context context, RenderNode renderNode) {
            super(context);
            this.renderNode = renderNode;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // drawRenderNode needs a hardware-accelerated canvas, so a software canvas draws
            // nothing here.
            if (canvas.isHardwareAccelerated()) {
                canvas.drawRenderNode(renderNode);
            }
        }
    }
}
