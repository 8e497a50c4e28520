/*
 * At progress 0 only the first source draws, and at 1 only the second. In between, the second is
 * drawn on a layer over the first, with the layer's alpha set by the progress.
 */
package org.telegram.utils.glass.source;

import android.graphics.Canvas;

/** The first source, with the second drawn over it at the crossfade progress. */
public class GlassSourceCrossfade implements GlassSource {

    private final GlassSource from, to;
    private float progress;

    public GlassSourceCrossfade(GlassSource from, GlassSource to) {
        this.from = from;
        this.to = to;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    @Override
    public void draw(Canvas canvas, float left, float top, float right, float bottom) {
        if (progress < 1f) {
            from.draw(canvas, left, top, right, bottom);
        }
        if (progress > 0f) {
            // The layer covers only the area, and the cast truncates, so a progress of 0.5 gives
            // an alpha of 127.
            final int count = canvas.saveLayerAlpha(left, top, right, bottom, (int) (255 * progress));
            to.draw(canvas, left, top, right, bottom);
            canvas.restoreToCount(count);
        }
    }
}
