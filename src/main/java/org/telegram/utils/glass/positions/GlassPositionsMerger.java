/*
 * Merges greedily, one pair at a time: after each merge the scan restarts from the first pair, and
 * it stops when no pair qualifies. Every merge removes one rect, so the loop ends. The input array
 * is copied and left unchanged. The result keeps the order of the surviving rects, each grown by
 * whatever merged into it.
 */
package org.telegram.utils.glass.positions;

import android.graphics.RectF;

import java.util.ArrayList;

/**
 * Joins glass areas that lie within the merge distance of each other into their union, as long as
 * the union's area stays within the limit, so that nearby glass shares one capture.
 */
public class GlassPositionsMerger {

    private final float maxMergedArea;
    private final int mergeDistancePx;

    public GlassPositionsMerger(float maxMergedArea, int mergeDistancePx) {
        this.maxMergedArea = maxMergedArea;
        this.mergeDistancePx = mergeDistancePx;
    }

    public GlassPositionsArray merge(GlassPositionsArray positions) {
        final ArrayList<RectF> rects = new ArrayList<>();
        for (int i = 0; i < positions.size(); i++) {
            rects.add(new RectF(positions.get(i)));
        }
        boolean merged = true;
        while (merged) {
            merged = false;
            for (int i = 0; i < rects.size() && !merged; i++) {
                for (int j = i + 1; j < rects.size() && !merged; j++) {
                    final RectF a = rects.get(i), b = rects.get(j);
                    // The gap is zero on any axis where the rects overlap. For a = (0, 0, 100, 50)
                    // and b = (110, 0, 200, 50), gapX = 110 - 100 = 10 and gapY = max(0, 0 - 50) =
                    // 0.
                    final float gapX = Math.max(0, Math.max(a.left, b.left) - Math.min(a.right, b.right));
                    final float gapY = Math.max(0, Math.max(a.top, b.top) - Math.min(a.bottom, b.bottom));
                    // Each axis is checked on its own, so rects that are diagonal neighbours merge
                    // when both gaps are within the distance.
                    if (gapX > mergeDistancePx || gapY > mergeDistancePx) {
                        continue;
                    }
                    final RectF union = new RectF(a);
                    union.union(b);
                    if (union.width() * union.height() <= maxMergedArea) {
                        a.set(union);
                        // a has grown and may now reach rects it was checked against earlier, so
                        // the scan starts over.
                        rects.remove(j);
                        merged = true;
                    }
                }
            }
        }
        final GlassPositionsArray result = new GlassPositionsArray();
        for (RectF rect : rects) {
            result.add(rect);
        }
        return result;
    }
}
