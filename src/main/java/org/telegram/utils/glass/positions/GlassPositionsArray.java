package org.telegram.utils.glass.positions;

import android.graphics.RectF;

import java.util.ArrayList;

/** Areas of the root that glass shows, in the root's coordinates. */
public class GlassPositionsArray {

    private final ArrayList<RectF> rects = new ArrayList<>();

    public int size() {
        return rects.size();
    }

    public RectF get(int index) {
        return rects.get(index);
    }

    public void add(RectF rect) {
        rects.add(new RectF(rect));
    }

    /** Cuts every area to the given rect, dropping the ones left empty. */
    public void clip(float left, float top, float right, float bottom) {
        for (int i = rects.size() - 1; i >= 0; i--) {
            RectF rect = rects.get(i);
            if (!rect.intersect(left, top, right, bottom) || rect.isEmpty()) {
                rects.remove(i);
            }
        }
    }
}
