package org.telegram.utils.glass.source;

import android.graphics.Canvas;

/** Content that glass shows: draws the given area, in the root's coordinates. */
public interface GlassSource {
    void draw(Canvas canvas, float left, float top, float right, float bottom);
}
