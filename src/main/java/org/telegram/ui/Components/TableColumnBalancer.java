package org.telegram.ui.Components;

import android.text.Layout;
import android.text.TextPaint;

import java.text.BreakIterator;
import java.util.List;

/**
 * Reflows table columns to fit the visible width by trading width between columns.
 */
public final class TableColumnBalancer {

  /** Line-balancing never goes past this many lines, keeping rows bounded. */
  public static final int MAX_LINES = 4;

  /** Headroom applied when estimating how many lines a wrapped paragraph takes. */
  private static final float WRAP_SLACK = 1.12f;

  public static final class Cell {
    public int column;
    public int span;
    /** Narrowest text width that never splits a word. */
    public int minWidth;
    /** Widest text width the cell may take. */
    public int maxWidth;
    public int padding;
    public boolean fixed;
    /** Natural (unwrapped) widths of the text's explicit paragraphs. */
    public float[] paragraphs;

    /** Width that wraps the text onto at most maxLines lines (or full width). */
    int widthFor(int maxLines) {
      // Fixed cells, one-line caps and cells without measured paragraphs always take their full
      // width.
      if (fixed || maxLines <= 1 || paragraphs == null) {
        return padding + maxWidth;
      }
      if (minWidth >= maxWidth) {
        return padding + maxWidth;
      }
      // If even the full width needs more than maxLines lines, wrapping cannot meet the cap, so
      // the cell stays at full width.
      if (lineCount(maxWidth) > maxLines) {
        return padding + maxWidth;
      }
      int lo = minWidth;
      int hi = maxWidth;
      // The line count never rises as the width grows, so a binary search finds the narrowest
      // width within the cap.
      while (lo < hi) {
        // The unsigned shift keeps the midpoint correct even if lo + hi overflows.
        int mid = (lo + hi) >>> 1;
        if (lineCount(mid) <= maxLines) {
          hi = mid;
        } else {
          lo = mid + 1;
        }
      }
      return padding + lo;
    }

    private int lineCount(int textWidth) {
      if (textWidth <= 0) {
        return Integer.MAX_VALUE;
      }
      int lines = 0;
      for (float paragraph : paragraphs) {
        // For example, a 300px paragraph at width 100 counts ceil(300 * 1.12 / 100) = 4 lines.
        // Empty paragraphs still count as one line.
        lines += paragraph <= textWidth ? 1 : (int) Math.ceil(paragraph * WRAP_SLACK / textWidth);
      }
      return Math.max(1, lines);
    }
  }

  private TableColumnBalancer() {
  }

  public static Cell fixed(int column, int span, int width) {
    Cell cell = new Cell();
    cell.column = column;
    cell.span = Math.max(1, span);
    cell.fixed = true;
    // Padding stays 0, so widthFor returns exactly this width.
    cell.minWidth = cell.maxWidth = Math.max(0, width);
    return cell;
  }

  /** Captures wrap points for a text fragment; its width is capped by the smaller of the two limits. */
  public static Cell measure(CharSequence text, TextPaint textPaint, int column, int span,
      int padding, int defaultWidth, int maxWidth) {
    Cell cell = new Cell();
    cell.column = column;
    cell.span = Math.max(1, span);
    cell.padding = padding;
    cell.maxWidth = Math.max(0, Math.min(defaultWidth, maxWidth));
    // With no text or paint there is nothing to wrap, so the cell is pinned at full width.
    if (text == null || text.length() == 0 || textPaint == null) {
      cell.minWidth = cell.maxWidth;
      cell.fixed = true;
      return cell;
    }
    // explicit paragraphs define the height floor...
    int paragraphCount = 1;
    for (int i = 0, textLength = text.length(); i < textLength; i++) {
      if (text.charAt(i) == '\n') {
        paragraphCount++;
      }
    }
    cell.paragraphs = new float[paragraphCount];
    // Running to i == size closes the last paragraph, which has no trailing newline.
    for (int i = 0, pi = 0, paragraphStart = 0, size = text.length(); i <= size; i++) {
      if (i == size || text.charAt(i) == '\n') {
        cell.paragraphs[pi++] = i > paragraphStart ? measure(text, paragraphStart, i, textPaint) : 0f;
        paragraphStart = i + 1;
      }
    }
    // ...and the longest word, without its trailing whitespace, is the narrowest
    // width that never splits a word
    float longestBox = 0f;
    String str = text.toString();
    BreakIterator brkIt = BreakIterator.getLineInstance();
    brkIt.setText(str);
    for (int last = brkIt.first(), next = brkIt.next(); next != BreakIterator.DONE;
         last = next, next = brkIt.next()) {
      int end = next;
      while (end > last && Character.isWhitespace(str.charAt(end - 1))) {
        end--;
      }
      if (end > last) {
        longestBox = Math.max(longestBox, measure(text, last, end, textPaint));
      }
    }
    // A word wider than maxWidth is clipped to it so that minWidth never exceeds maxWidth.
    cell.minWidth = Math.min(cell.maxWidth, (int) Math.ceil(longestBox));
    return cell;
  }

  private static float measure(CharSequence text, int start, int end, TextPaint textPaint) {
    try {
      return Layout.getDesiredWidth(text, start, end, textPaint);
    } catch (Exception e) {
      return textPaint.measureText(text, start, end);
    }
  }

  /**
   * Relaxes to the smallest line cap whose layout fits, then spends any leftover
   * width moving columns toward their unwrapped widths.
   */
  public static int[] compute(List<Cell> cells, int numColumns, int contentWidth, int padding) {
    int[] widths = null;
    // If no cap fits, the MAX_LINES widths are kept even though they overflow.
    for (int cap = 1; cap <= MAX_LINES; cap++) {
      widths = widthsFor(cells, numColumns, cap, padding);
      if (sum(widths) <= contentWidth) {
        break;
      }
    }
    if (widths == null) {
      return new int[Math.max(0, numColumns)];
    }
    int slack = contentWidth - sum(widths);
    if (slack > 0) {
      int[] noWrap = widthsFor(cells, numColumns, 1, padding);
      int growth = 0;
      for (int i = 0; i < numColumns; i++) {
        growth += Math.max(0, noWrap[i] - widths[i]);
      }
      if (growth > 0) {
        // For example, slack 50 against growth 200 gives scale 0.25, so a column wanting 80 more
        // gets 20. Flooring keeps the total within the slack.
        float scale = Math.min(1f, slack / (float) growth);
        for (int i = 0; i < numColumns; i++) {
          int want = Math.max(0, noWrap[i] - widths[i]);
          widths[i] += (int) Math.floor(want * scale);
        }
      }
    }
    return widths;
  }

  private static int[] widthsFor(List<Cell> cells, int numColumns, int maxLines, int padding) {
    int[] widths = new int[Math.max(0, numColumns)];
    for (int i = 0; i < widths.length; i++) {
      widths[i] = padding;
    }
    for (int i = 0, size = cells.size(); i < size; i++) {
      Cell cell = cells.get(i);
      if (cell.span == 1 && cell.column >= 0 && cell.column < numColumns) {
        widths[cell.column] = Math.max(widths[cell.column], cell.widthFor(maxLines));
      }
    }
    // Spanning cells run after single-span cells, so they add only the width their columns still
    // lack.
    for (int i = 0, size = cells.size(); i < size; i++) {
      Cell cell = cells.get(i);
      if (cell.span > 1 && cell.column >= 0 && cell.column < numColumns) {
        int end = Math.min(numColumns, cell.column + cell.span);
        int have = 0;
        for (int col = cell.column; col < end; col++) {
          have += widths[col];
        }
        int deficit = cell.widthFor(maxLines) - have;
        for (int col = cell.column; col < end && deficit > 0; col++) {
          // This is ceiling division over the remaining columns. A deficit of 10 over 3 columns
          // adds 4, 3 and 3.
          int share = (deficit + (end - col) - 1) / (end - col);
          widths[col] += share;
          deficit -= share;
        }
      }
    }
    return widths;
  }

  private static int sum(int[] widths) {
    int total = 0;
    for (int width : widths) {
      total += width;
    }
    return total;
  }
}
