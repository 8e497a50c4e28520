package org.telegram.utils.glass;

import android.graphics.drawable.Drawable;

/**
 * A drawable that shows glass: content of the screen behind it. A GlassEngine it is registered with
 * tells it where its owner sits in the root (the source offset) and asks it to rebuild its display
 * list when it is invalidated.
 */
public abstract class GlassDrawable extends Drawable {

    private int alpha = 255;
    private float sourceOffsetX, sourceOffsetY;

    @Override
    public final void setAlpha(int alpha) {
        if (this.alpha != alpha) {
            final int oldAlpha = this.alpha;
            this.alpha = alpha;
            onAlphaChanged(oldAlpha, alpha);
        }
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    protected void onAlphaChanged(int oldAlpha, int newAlpha) {
        invalidateSelf();
    }

    public GlassSettings getGlassSettings() {
        return GlassEngine.getCurrentGlassSettings();
    }

    protected void onGlassSettingsChanged(GlassSettings settings) {
    }

    /** Where the drawable's own origin lies in the root's coordinates. */
    public float getSourceOffsetX() {
        return sourceOffsetX;
    }

    public float getSourceOffsetY() {
        return sourceOffsetY;
    }

    void setSourceOffset(float x, float y) {
        sourceOffsetX = x;
        sourceOffsetY = y;
    }

    public void buildDisplayList() {
    }

    public boolean hasDisplayList() {
        return false;
    }

    public boolean shouldHaveDisplayList() {
        return false;
    }

    public boolean isInvalidated() {
        return false;
    }

    public void updateColors() {
    }
}
