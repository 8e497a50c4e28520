/*
 * Checks MosaicLayout.layout on three tiles. The first test asserts that anchored tiles keep their
 * order, that the result takes the requested aspect and that the tiles fill the container; the
 * second asserts that a heavier weight keeps a tile closer to its own aspect. Result.rects is read
 * as four floats per tile: left, top, right, bottom.
 */
package org.telegram.utils.pip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MosaicLayoutTest {

    /**
     * Tile i's right minus left, from rects[4i+2] and rects[4i]; height below does the same with
     * bottom and top.
     */
    private static float width(MosaicLayout.Result result, int tile) {
        return result.rects[tile * 4 + 2] - result.rects[tile * 4];
    }

    private static float height(MosaicLayout.Result result, int tile) {
        return result.rects[tile * 4 + 3] - result.rects[tile * 4 + 1];
    }

    @Test
    public void keepsAnchoredPlacesAndTheTargetAspect() {
        float[] aspects = {16f / 9f, 16f / 9f, 16f / 9f};
        float[] weights = {1, 1, 1};
        // tile 2 was laid out first, tile 0 second; tile 1 is new
        MosaicLayout.Result result = MosaicLayout.layout(aspects, weights, 0.45f, 2.35f, new int[]{1, -1, 0}, 1.5f);
        assertArrayEquals(new int[]{2, 0, 1}, result.order);
        assertEquals(1.5f, result.aspect, 0.001f);
        // the tiles cover the container
        float area = 0;
        for (int i = 0; i < 3; i++) {
            area += width(result, i) * height(result, i);
        }
        // The tile areas add up to 1 within 0.001, the measure this test uses for covering the
        // container.
        assertEquals(1f, area, 0.001f);
    }

    @Test
    public void aScreenShareIsCroppedLessThanCameras() {
        // a wide screen share above two portrait cameras, squeezed into a square container
        float[] aspects = {16f / 9f, 9f / 16f, 9f / 16f};
        float[] weights = {2, 1, 1};
        MosaicLayout.Result result = MosaicLayout.layout(aspects, weights, 1f, 1f, null, 0);
        assertEquals(1f, result.aspect, 0.001f);
        // Distortion is the absolute log of the shown aspect over the wanted aspect, so a stretch
        // and a squeeze by the same factor score alike and an exact fit scores 0.
        float screenDistortion = Math.abs((float) Math.log(width(result, 0) / height(result, 0) / aspects[0]));
        float cameraDistortion = Math.abs((float) Math.log(width(result, 1) / height(result, 1) / aspects[1]));
        assertTrue(screenDistortion + " vs " + cameraDistortion, screenDistortion < cameraDistortion);
    }
}
