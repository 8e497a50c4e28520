/*
 * Renders a view into a canvas whose origin is the top-left of an ancestor, relativeParent. The
 * view is skipped when it is hidden, fully transparent, outside the clip view or outside the
 * requested area. offsetX and offsetY add up getX and getY along the parent chain, allowing for
 * each intermediate ancestor's scroll. captureRelativeParent uses those offsets both to place the
 * view and to cut it to the clip view.
 */
package org.telegram.ui.Components.blur3.utils;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewParent;

import org.telegram.ui.Components.RecyclerListView;

public class Blur3Utils {

    /**
     * Draws the view into a canvas that uses the coordinates of relativeParent, cut to the clip
     * view's bounds, when it meets the captured area.
     */
    public static void captureRelativeParent(View view, Canvas canvas, RectF position, View clip, View relativeParent) {
        // Alpha 255 means fully opaque, so the plain save path is taken and no offscreen layer is
        // made.
        captureRelativeParent(view, canvas, position, clip, relativeParent, 255);
    }

    public static void captureRelativeParent(View view, Canvas canvas, RectF position, View clip, View relativeParent, int alpha) {
        if (view == null || view.getVisibility() != View.VISIBLE || alpha <= 0) {
            return;
        }
        final float viewX = offsetX(view, relativeParent), viewY = offsetY(view, relativeParent);
        // Bounds are in relativeParent's coordinates; e.g. a view at x 10 inside a child at x 20
        // of relativeParent gets viewX 30.
        final RectF bounds = new RectF(viewX, viewY, viewX + view.getWidth(), viewY + view.getHeight());
        if (clip != null) {
            final float clipX = offsetX(clip, relativeParent), clipY = offsetY(clip, relativeParent);
            // intersect shrinks bounds in place to the overlap, so the layer and clip below cover
            // only the visible part; with no overlap nothing is drawn.
            if (!bounds.intersect(clipX, clipY, clipX + clip.getWidth(), clipY + clip.getHeight())) {
                return;
            }
        }
        if (!RectF.intersects(bounds, position)) {
            return;
        }
        // Below 255 an offscreen layer over bounds fades the whole drawing evenly; restoreToCount
        // undoes either kind of save.
        final int count = alpha < 255 ? canvas.saveLayerAlpha(bounds, alpha) : canvas.save();
        canvas.clipRect(bounds);
        // The view's own scroll is subtracted, as a parent does before calling draw, so scrolled
        // content lands where it shows on screen.
        canvas.translate(viewX - view.getScrollX(), viewY - view.getScrollY());
        if (view instanceof RecyclerListView) {
            ((RecyclerListView) view).capture(canvas);
        } else {
            view.draw(canvas);
        }
        canvas.restoreToCount(count);
    }

    /**
     * Stops at parent, so parent's own scroll is not counted; if parent is not an ancestor the
     * walk reaches the top and the offset is from the root. Example: a view at x 10 in a list
     * scrolled by 100 gives 10 - 100 = -90.
     */
    private static float offsetX(View view, View parent) {
        float x = 0;
        while (view != null && view != parent) {
            x += view.getX();
            final ViewParent next = view.getParent();
            view = next instanceof View ? (View) next : null;
            if (view != null && view != parent) {
                x -= view.getScrollX();
            }
        }
        return x;
    }

    private static float offsetY(View view, View parent) {
        float y = 0;
        while (view != null && view != parent) {
            y += view.getY();
            final ViewParent next = view.getParent();
            view = next instanceof View ? (View) next : null;
            if (view != null && view != parent) {
                y -= view.getScrollY();
            }
        }
        return y;
    }
}
