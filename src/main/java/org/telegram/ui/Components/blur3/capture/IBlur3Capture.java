package org.telegram.ui.Components.blur3.capture;

import android.graphics.Canvas;
import android.graphics.RectF;

/** Draws the screen content of an area, given in the root's coordinates, into a canvas in those coordinates. */
public interface IBlur3Capture {
    void capture(Canvas canvas, RectF position);
}
