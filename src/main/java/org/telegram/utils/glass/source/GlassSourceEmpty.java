/*
 * Draws nothing for any area. The private constructor keeps INSTANCE as the only instance.
 */
package org.telegram.utils.glass.source;

import android.graphics.Canvas;

/** No content at all. */
public class GlassSourceEmpty implements GlassSource {

    public static final GlassSourceEmpty INSTANCE = new GlassSourceEmpty();

    private GlassSourceEmpty() {
    }

    @Override
    public void draw(Canvas canvas, float left, float top, float right, float bottom) {
    }
}
