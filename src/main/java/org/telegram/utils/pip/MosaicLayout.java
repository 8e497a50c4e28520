package org.telegram.utils.pip;

import java.util.Arrays;

/**
 * Packs tiles into rows inside a container. Each row is as tall as its tiles' aspects let them
 * share the full width, so tiles keep their shape when the container takes the rows' natural
 * aspect. Among the row splits the one needing the least crop (weighted per tile) to fit the
 * container's aspect bounds wins, ties going to a shape near 16:9.
 */
public final class MosaicLayout {

    private static final float UNKNOWN_ASPECT = 1f;
    private static final float PREFERRED_ASPECT = 16f / 9f;
    // beyond this many tiles only even row splits are tried
    private static final int MAX_FREE_SPLIT = 9;

    public static final class Result {
        /**
         * The container's aspect (width / height).
         */
        public float aspect;
        /**
         * Four fractions of the container per input tile: left, top, right, bottom.
         */
        public float[] rects;
        /**
         * Input indices in the order they are placed (row by row, left to right).
         */
        public int[] order;

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder("aspect ").append(aspect).append(" order ").append(Arrays.toString(order)).append(" rects");
            for (int i = 0; i + 3 < rects.length; i += 4) {
                builder.append(" [").append(rects[i]).append(',').append(rects[i + 1]).append(',').append(rects[i + 2]).append(',').append(rects[i + 3]).append(']');
            }
            return builder.toString();
        }
    }

    private MosaicLayout() {
    }

    /**
     * @param aspects     each tile's aspect, 0 if unknown
     * @param weights     how much cropping a tile costs
     * @param anchors     null, or for each tile the place in the order it must keep (-1 = free)
     * @param targetAspect the container aspect to keep, 0 to choose one
     */
    public static Result layout(float[] aspects, float[] weights, float minAspect, float maxAspect, int[] anchors, float targetAspect) {
        int count = aspects.length;
        Result result = new Result();
        result.order = placeOrder(count, anchors);
        result.rects = new float[count * 4];
        if (targetAspect > 0) {
            targetAspect = clamp(targetAspect, minAspect, maxAspect);
        }
        if (count == 0) {
            result.aspect = targetAspect > 0 ? targetAspect : clamp(1f, minAspect, maxAspect);
            return result;
        }
        float[] placed = new float[count];
        float[] placedWeights = new float[count];
        for (int i = 0; i < count; i++) {
            int index = result.order[i];
            placed[i] = aspects[index] > 0 ? aspects[index] : UNKNOWN_ASPECT;
            placedWeights[i] = weights != null && weights[index] > 0 ? weights[index] : 1f;
        }

        int[] bestRows = null;
        float bestScore = Float.MAX_VALUE;
        float bestNatural = 0;
        if (count <= MAX_FREE_SPLIT) {
            // every split of the tiles into consecutive rows
            for (int mask = 0; mask < 1 << (count - 1); mask++) {
                int[] rows = new int[Integer.bitCount(mask) + 1];
                int row = 0;
                for (int i = 0; i < count; i++) {
                    rows[row]++;
                    if (i < count - 1 && (mask & 1 << i) != 0) {
                        row++;
                    }
                }
                float natural = naturalAspect(placed, rows);
                float container = targetAspect > 0 ? targetAspect : clamp(natural, minAspect, maxAspect);
                float score = fit(placed, placedWeights, rows, container, null) + 0.05f * Math.abs((float) Math.log(natural / PREFERRED_ASPECT));
                if (score < bestScore - 1e-4f) {
                    bestScore = score;
                    bestRows = rows;
                    bestNatural = natural;
                }
            }
        } else {
            for (int rowCount = 1; rowCount <= count; rowCount++) {
                int[] rows = new int[rowCount];
                for (int i = 0; i < count; i++) {
                    rows[i * rowCount / count]++;
                }
                float natural = naturalAspect(placed, rows);
                float container = targetAspect > 0 ? targetAspect : clamp(natural, minAspect, maxAspect);
                float score = fit(placed, placedWeights, rows, container, null) + 0.05f * Math.abs((float) Math.log(natural / PREFERRED_ASPECT));
                if (score < bestScore - 1e-4f) {
                    bestScore = score;
                    bestRows = rows;
                    bestNatural = natural;
                }
            }
        }

        float aspect = targetAspect > 0 ? targetAspect : clamp(bestNatural, minAspect, maxAspect);
        result.aspect = aspect;
        float[] heights = new float[bestRows.length];
        fit(placed, placedWeights, bestRows, aspect, heights);
        float top = 0;
        int position = 0;
        for (int r = 0; r < bestRows.length; r++) {
            float sum = 0;
            for (int i = 0; i < bestRows[r]; i++) {
                sum += placed[position + i];
            }
            float bottom = r == bestRows.length - 1 ? 1f : top + heights[r];
            float left = 0;
            for (int i = 0; i < bestRows[r]; i++) {
                float right = i == bestRows[r] - 1 ? 1f : left + placed[position + i] / sum;
                int index = result.order[position + i];
                result.rects[index * 4] = left;
                result.rects[index * 4 + 1] = top;
                result.rects[index * 4 + 2] = right;
                result.rects[index * 4 + 3] = bottom;
                left = right;
            }
            position += bestRows[r];
            top = bottom;
        }
        return result;
    }

    /**
     * Fits the rows into a container of the given aspect: a row of aspect sum S is 1/S of the
     * width tall; when the rows' total differs from the container's height, each row is stretched
     * by c^(1/w), w being the row's heaviest crop weight, so heavy rows change least. Writes the
     * row heights as fractions of the container into heights (if given) and returns the weighted
     * crop.
     */
    private static float fit(float[] aspects, float[] weights, int[] rows, float container, float[] heights) {
        float[] natural = new float[rows.length];
        float[] rowWeights = new float[rows.length];
        int position = 0;
        for (int r = 0; r < rows.length; r++) {
            float sum = 0;
            for (int i = 0; i < rows[r]; i++) {
                sum += aspects[position + i];
                rowWeights[r] = Math.max(rowWeights[r], weights[position + i]);
            }
            natural[r] = 1f / sum;
            position += rows[r];
        }
        float total = 1f / container;
        // the sum of stretched heights grows with log c, so c is found by bisection
        double low = -20, high = 20;
        for (int step = 0; step < 60; step++) {
            double mid = (low + high) / 2;
            double sum = 0;
            for (int r = 0; r < rows.length; r++) {
                sum += natural[r] * Math.exp(mid / rowWeights[r]);
            }
            if (sum < total) {
                low = mid;
            } else {
                high = mid;
            }
        }
        double logC = (low + high) / 2;
        float crop = 0;
        for (int r = 0; r < rows.length; r++) {
            double stretch = logC / rowWeights[r];
            crop += Math.abs(stretch) * rowWeights[r] * rows[r];
            if (heights != null) {
                heights[r] = (float) (natural[r] * Math.exp(stretch) / total);
            }
        }
        return crop / aspects.length;
    }

    private static int[] placeOrder(int count, int[] anchors) {
        int[] order = new int[count];
        Arrays.fill(order, -1);
        boolean[] placed = new boolean[count];
        if (anchors != null) {
            for (int i = 0; i < count && i < anchors.length; i++) {
                int anchor = anchors[i];
                if (anchor >= 0 && anchor < count && order[anchor] < 0) {
                    order[anchor] = i;
                    placed[i] = true;
                }
            }
        }
        int next = 0;
        for (int i = 0; i < count; i++) {
            if (placed[i]) {
                continue;
            }
            while (order[next] >= 0) {
                next++;
            }
            order[next] = i;
        }
        return order;
    }

    // the container aspect at which every tile keeps its own shape
    private static float naturalAspect(float[] aspects, int[] rows) {
        float height = 0;
        int position = 0;
        for (int row : rows) {
            float sum = 0;
            for (int i = 0; i < row; i++) {
                sum += aspects[position + i];
            }
            height += 1f / sum;
            position += row;
        }
        return 1f / height;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
