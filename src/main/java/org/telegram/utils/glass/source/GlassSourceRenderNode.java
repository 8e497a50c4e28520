package org.telegram.utils.glass.source;

import android.graphics.Canvas;

import org.telegram.utils.glass.GlassCaptureSourceCanvas;

/**
 * The captured screen content of a GlassCaptureSourceCanvas over an under colour. The capture is
 * made of RenderNodes, which only a hardware canvas can draw; a software canvas gets the fallback
 * colour instead.
 */
public class GlassSourceRenderNode implements GlassSource {

    private final GlassSourceColor fallback;
    private GlassSourceColor underSource;
    private GlassCaptureSourceCanvas captureSourceCanvas;
    private GlassCaptureSourceCanvas.SourceIndex sourceIndex;

    public GlassSourceRenderNode(GlassSourceColor fallback) {
        this.fallback = fallback;
    }

    public void setUnderSource(GlassSourceColor underSource) {
        this.underSource = underSource;
    }

    public void setGlassCaptureSourceCanvas(GlassCaptureSourceCanvas captureSourceCanvas, GlassCaptureSourceCanvas.SourceIndex sourceIndex) {
        this.captureSourceCanvas = captureSourceCanvas;
        this.sourceIndex = sourceIndex;
    }

    @Override
    public void draw(Canvas canvas, float left, float top, float right, float bottom) {
        if (!canvas.isHardwareAccelerated() || captureSourceCanvas == null) {
            fallback.draw(canvas, left, top, right, bottom);
            return;
        }
        if (underSource != null) {
            underSource.draw(canvas, left, top, right, bottom);
        }
        captureSourceCanvas.getSource(sourceIndex).draw(canvas, left, top, right, bottom);
    }
}
