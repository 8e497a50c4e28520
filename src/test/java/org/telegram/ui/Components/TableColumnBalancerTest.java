package org.telegram.ui.Components;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import java.util.Arrays;

public class TableColumnBalancerTest {

    private static TableColumnBalancer.Cell text(int column, int minWidth, float width) {
        TableColumnBalancer.Cell cell = new TableColumnBalancer.Cell();
        cell.column = column;
        cell.span = 1;
        cell.minWidth = minWidth;
        cell.maxWidth = (int) width;
        cell.paragraphs = new float[]{width};
        return cell;
    }

    @Test
    public void narrowTableWrapsToTheFirstFittingCapAndSpreadsTheSlack() {
        // One line needs 300 + 300 + 40; two lines need 168 per text column (300 * 1.12 / 2), 376 in all,
        // and the 24 px left over go back to the text columns in proportion to what they miss.
        int[] widths = TableColumnBalancer.compute(Arrays.asList(
                text(0, 50, 300), text(1, 50, 300), TableColumnBalancer.fixed(2, 1, 40)), 3, 400, 0);
        assertArrayEquals(new int[]{180, 180, 40}, widths);

        // A wide table keeps every text on one line.
        assertArrayEquals(new int[]{300, 300, 40}, TableColumnBalancer.compute(Arrays.asList(
                text(0, 50, 300), text(1, 50, 300), TableColumnBalancer.fixed(2, 1, 40)), 3, 1000, 0));
    }
}
