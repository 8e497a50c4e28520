package org.telegram.ui.Components.blur3.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;

import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;
import org.telegram.utils.glass.GlassDrawable;
import org.telegram.utils.glass.source.GlassSource;
import org.telegram.utils.glass.source.GlassSourceColor;

/**
 * A rounded glass shape: the content of its source behind it, tinted with the colour provider's
 * colour. The shape is the bounds inset by the padding.
 */
public class BlurredBackgroundDrawable extends GlassDrawable {

    private final GlassSource source;
    private final Paint tintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF shape = new RectF();
    private BlurredBackgroundColorProvider colorProvider;
    private float radius;
    private int padding;
    private GlassRim rim;
    private final Rect paddedBounds = new Rect();

    public BlurredBackgroundDrawable(GlassSource source) {
        this.source = source;
    }

    public BlurredBackgroundDrawable setColorProvider(BlurredBackgroundColorProvider colorProvider) {
        this.colorProvider = colorProvider;
        updateColors();
        return this;
    }

    public BlurredBackgroundDrawable setRadius(float radius) {
        this.radius = radius;
        invalidateSelf();
        return this;
    }

    public BlurredBackgroundDrawable setPadding(int padding) {
        this.padding = padding;
        invalidateSelf();
        return this;
    }

    /** A light edge drawn round the shape. */
    public BlurredBackgroundDrawable setRim(GlassRim rim) {
        this.rim = rim;
        invalidateSelf();
        return this;
    }

    /** The shape's rectangle: the bounds inset by the padding. */
    public Rect getPaddedBounds() {
        paddedBounds.set(getBounds());
        paddedBounds.inset(padding, padding);
        return paddedBounds;
    }

    /** No shadow is drawn under this glass, so there is nothing to fade. */
    public void setShadowAlpha(float alpha) {
    }

    @Override
    public void updateColors() {
        tintPaint.setColor(colorProvider != null ? colorProvider.getBackgroundColor() : 0);
        invalidateSelf();
    }

    /** The outline of the shape in the drawable's own coordinates. */
    public Path getPath() {
        updateShape();
        path.rewind();
        path.addRoundRect(shape, radius, radius, Path.Direction.CW);
        return path;
    }

    private void updateShape() {
        shape.set(getBounds());
        shape.inset(padding, padding);
    }

    /** Glass over captured content; a flat colour source needs no display list. */
    @Override
    public boolean shouldHaveDisplayList() {
        return !(source instanceof GlassSourceColor);
    }

    @Override
    public void draw(Canvas canvas) {
        updateShape();
        if (shape.isEmpty() || getAlpha() == 0) {
            return;
        }
        final int count = canvas.saveLayerAlpha(shape, getAlpha());
        path.rewind();
        path.addRoundRect(shape, radius, radius, Path.Direction.CW);
        canvas.clipPath(path);
        canvas.save();
        canvas.translate(-getSourceOffsetX(), -getSourceOffsetY());
        source.draw(canvas, shape.left + getSourceOffsetX(), shape.top + getSourceOffsetY(), shape.right + getSourceOffsetX(), shape.bottom + getSourceOffsetY());
        canvas.restore();
        canvas.drawRect(shape, tintPaint);
        canvas.restoreToCount(count);
        if (rim != null) {
            rim.draw(canvas, shape, radius, getAlpha());
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        tintPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
