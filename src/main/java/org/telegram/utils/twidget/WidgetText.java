/*
 * Converts a JSON array of positioned text runs into paragraphs whose Layout objects answer caret,
 * offset and selection queries from precomputed geometry. parse splits consecutive rows with the
 * same paragraph id and passes each group to paragraph(). paragraph() sorts boxes into lines by
 * vertical midpoint and records one x position per appended character. Paragraph then wraps the
 * offset-relative arrays in a lazily built ParagraphLayout, which reads them and paints nothing.
 */
package org.telegram.utils.twidget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.text.TextPaint;

import java.util.ArrayList;

import org.json.JSONArray;

// Parses positioned text runs into one Layout per paragraph (runs sharing a paragraph id), keeping every
// character at the x position given by the runs instead of letting the layout engine place it.
public final class WidgetText {

    /**
     * Shared by every ParagraphLayout and only handed to the Layout super constructor.
     */
    private static final TextPaint PAINT = new TextPaint();

    public final ArrayList<Paragraph> paragraphs;

    private WidgetText(ArrayList<Paragraph> ps) {
        this.paragraphs = ps;
    }

    /**
     * Row layout as read below: 0 paragraph id, 1-4 x, y, width, height, 6 font index, 7 letter
     * spacing, 8 word spacing, 9 text, 10 affine. Returns null for an empty array or when no group
     * yields a line.
     */
    static WidgetText parse(String json, Fonts fonts, float nativeScale) throws Exception {
        JSONArray a = new JSONArray(json); // missing row fields fall back to optX defaults
        if (a.length() == 0) return null;
        ArrayList<Paragraph> ps = new ArrayList<>();
        int i = 0;
        while (i < a.length()) { // rows arrive grouped by paragraph id
            int pid = a.getJSONArray(i).optInt(0);
            int j = i;
            while (j < a.length() && a.getJSONArray(j).optInt(0) == pid) j++;
            Paragraph p = paragraph(a, i, j, fonts, nativeScale);
            if (p != null) ps.add(p);
            i = j;
        }
        return ps.isEmpty() ? null : new WidgetText(ps);
    }

    // Builds one paragraph from rows [from, to); all geometry is multiplied by nativeScale.
    private static Paragraph paragraph(JSONArray a, int from, int to, Fonts fonts, float nativeScale) throws Exception {
        ArrayList<Line> lines = new ArrayList<>();
        Line cur = null;
        // Paragraph bounds, widened by each box that is placed on a line.
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        // Reallocated below whenever a run is longer than the buffer.
        float[] w = new float[64]; // device glyph widths, reused
        for (int i = from; i < to; i++) {
            JSONArray r = a.getJSONArray(i);
            float x = (float) r.optDouble(1) * nativeScale, y = (float) r.optDouble(2) * nativeScale;
            float width = (float) r.optDouble(3) * nativeScale, height = (float) r.optDouble(4) * nativeScale;
            float letterSpacing = (float) r.optDouble(7) * nativeScale;
            float wordSpacing = (float) r.optDouble(8) * nativeScale;
            String text = r.optString(9);
            // Rows with empty text are dropped before any newline or line handling.
            if (text.isEmpty()) continue;

            JSONArray affine = r.optJSONArray(10); // only an axis-aligned scale + translate affine is applied
            float sx = 1f, sy = 1f;
            // The affine is applied only if it has six entries, near-zero off-diagonals and
            // positive diagonal scales; otherwise sx = sy = 1. Example: [2,0,0,2,10,5],
            // nativeScale 1, x = 3 gives x = 2*3 + 10 = 16.
            if (affine != null && affine.length() == 6 && Math.abs(affine.optDouble(1)) < 1e-4
                    && Math.abs(affine.optDouble(2)) < 1e-4 && affine.optDouble(0) > 0 && affine.optDouble(3) > 0) {
                sx = (float) affine.optDouble(0);
                sy = (float) affine.optDouble(3);
                x = sx * x + (float) affine.optDouble(4) * nativeScale;
                y = sy * y + (float) affine.optDouble(5) * nativeScale;
                width *= sx;
                height *= sy;
                letterSpacing *= sx;
                wordSpacing *= sx;
            }

            // The '\n' takes cur.right as its x position, and nulling cur forces the next box onto
            // a new Line even at the same height. A newline before any line exists is ignored.
            if (width <= 0 && height <= 0) { // zero-size box marks a newline
                if (cur != null) {
                    cur.text.append('\n');
                    cur.xs.add(cur.right);
                    cur = null;
                }
                continue;
            }

            float mid = y + height / 2f;
            // Example: a line spanning 100..120 and a box at y 105, height 10 has midpoint 110, so
            // it joins that line.
            if (cur == null || mid < cur.top || mid > cur.bottom) { // box midpoint outside the current line: new line
                if (cur != null) endLine(cur);
                cur = new Line();
                lines.add(cur);
            } else if (x - cur.right > 1f && !endsWithSpace(cur.text) && !Character.isWhitespace(text.charAt(0))) {
                cur.text.append(' '); // gap between runs on the same line
                cur.xs.add(cur.right);
            }
            // A line's vertical span grows to cover every box assigned to it, which affects later
            // midpoint tests.
            cur.top = Math.min(cur.top, y);
            cur.bottom = Math.max(cur.bottom, y + height);

            // With no device font, the box width is divided evenly among the characters.
            Paint glyphFont = fonts.deviceFont(r.optInt(6));
            if (w.length < text.length()) w = new float[text.length()];
            if (glyphFont != null) glyphFont.getTextWidths(text, w);
            float px = x;
            for (int k = 0; k < text.length(); k++) {
                cur.text.append(text.charAt(k));
                cur.xs.add(px);
                if (glyphFont == null) {
                    // Example: width 30, text "abc" gives lead edges x, x+10, x+20 and leaves px
                    // at x+30.
                    px = x + width * (k + 1) / text.length();
                } else {
                    // A low surrogate adds no letter spacing, so a surrogate pair receives it only
                    // once; measured widths are scaled by sx.
                    px += w[k] * sx + (Character.isLowSurrogate(text.charAt(k)) ? 0 : letterSpacing);
                    if (text.charAt(k) == ' ' || text.charAt(k) == '\u00A0') px += wordSpacing;
                }
            }
            // The right edge is the larger of the advanced pen and the box edge, so it never falls
            // short of the box.
            cur.right = Math.max(px, x + width);

            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, cur.right);
            maxY = Math.max(maxY, y + height);
        }
        // Reached when every row was empty or a newline.
        if (lines.isEmpty()) return null;

        StringBuilder text = new StringBuilder();
        int[] lineStart = new int[lines.size() + 1];
        int[] lineTop = new int[lines.size() + 1]; // line tops, paragraph bottom at [n]
        float[][] xsOf = new float[lines.size()][];
        // The origin is floored, and every stored coordinate below is relative to it.
        int ox = (int) Math.floor(minX), oy = (int) Math.floor(minY);
        for (int li = 0; li < lines.size(); li++) {
            Line l = lines.get(li);
            lineStart[li] = text.length();
            text.append(l.text);
            lineTop[li] = Math.round(l.top) - oy;
            // Each text append above is paired with one xs entry, so xs[k] is the lead edge of
            // character k, and the extra slot holds the line's right edge.
            float[] xs = new float[l.xs.size() + 1]; // glyph positions + a final right-edge entry
            for (int k = 0; k < l.xs.size(); k++) xs[k] = l.xs.get(k) - ox;
            xs[l.xs.size()] = l.right - ox;
            xsOf[li] = xs;
        }
        lineStart[lines.size()] = text.length();
        // Slot n stores the paragraph bottom, so line n-1 has a following top.
        lineTop[lines.size()] = Math.round(maxY) - oy;
        // Line tops never decrease.
        for (int i = 1; i < lines.size(); i++) lineTop[i] = Math.max(lineTop[i - 1], lineTop[i]);
        // Height equals the stored bottom, lineTop[n].
        return new Paragraph(text.toString(), ox, oy, (int) Math.ceil(maxX) - ox,
                lineTop[lines.size()], lineStart, lineTop, xsOf);
    }

    // One visual line.
    private static final class Line {
        /**
         * Extreme starting values let the first box set top and bottom through min and max.
         */
        float top = Float.MAX_VALUE, bottom = -Float.MAX_VALUE, right;
        final StringBuilder text = new StringBuilder();
        final ArrayList<Float> xs = new ArrayList<>();
    }

    /**
     * Called only when a new line starts through the midpoint test, never for the last line or
     * after a newline row.
     */
    private static void endLine(Line l) {
        if (l.text.length() > 0 && !endsWithSpace(l.text)) {
            l.text.append(' '); // separates this line from the next
            l.xs.add(l.right);
        }
    }

    private static boolean endsWithSpace(CharSequence s) {
        return s.length() > 0 && Character.isWhitespace(s.charAt(s.length() - 1));
    }

    public static final class Paragraph {
        final String text;
        public final int left, top, width, height;
        private Layout layout;

        final int[] lineStart, lineTop;
        final float[][] xs; // per line: glyph lead edges + final right edge, relative to paragraph origin

        Paragraph(String text, int left, int top, int width, int height,
                   int[] lineStart, int[] lineTop, float[][] xs) {
            this.text = text;
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
            this.lineStart = lineStart;
            this.lineTop = lineTop;
            this.xs = xs;
        }

        /**
         * Built on the first call and reused afterwards.
         */
        public Layout layout() {
            if (layout == null) layout = new ParagraphLayout(this);
            return layout;
        }
    }

    /**
     * idx comes from row field 6; returning null selects even spacing.
     */
    interface Fonts {
        Paint deviceFont(int idx);
    }

    // Exposes the paragraph geometry built above; drawing is a no-op.
    private static final class ParagraphLayout extends Layout {

        private final Paragraph p;

        ParagraphLayout(Paragraph p) {
            // Keeps the width given to Layout at least 1, even for a zero-width paragraph.
            super(p.text, PAINT, Math.max(1, p.width), Alignment.ALIGN_NORMAL, 1f, 0f);
            this.p = p;
        }

        @Override
        public int getLineCount() {
            // One xs array per line.
            return p.xs.length;
        }

        @Override
        public int getLineTop(int line) {
            // The clamp allows index n, which returns the paragraph bottom, so getLineTop(line +
            // 1) works on the last line.
            return p.lineTop[Math.max(0, Math.min(line, p.xs.length))];
        }

        @Override
        public int getLineStart(int line) {
            return p.lineStart[Math.max(0, Math.min(line, p.xs.length))];
        }

        @Override
        public int getLineForOffset(int offset) {
            for (int i = 0; i < p.xs.length; i++) {
                if (offset < p.lineStart[i + 1]) return i;
            }
            return p.xs.length - 1;
        }

        @Override
        public float getPrimaryHorizontal(int offset) {
            int line = getLineForOffset(offset);
            float[] xs = p.xs[line];
            int lo = p.lineStart[line];
            // Offsets beyond the line clamp to its right-edge entry.
            return xs[Math.max(0, Math.min(offset - lo, xs.length - 1))];
        }

        @Override
        public float getSecondaryHorizontal(int offset) {
            return getPrimaryHorizontal(offset);
        }

        @Override
        public int getOffsetForHorizontal(int line, float horizontal) {
            line = Math.max(0, Math.min(line, p.xs.length - 1));
            float[] xs = p.xs[line];
            int last = p.lineStart[line + 1] - p.lineStart[line];
            int column = 0;
            // The column moves past i once horizontal reaches the midpoint of character i.
            // Example: xs [0,10,20], last 2, horizontal 12 gives column 1, because 12 >= 5 but 12
            // < 15.
            for (int i = 0; i <= last && i < xs.length; i++) {
                if (i < last && horizontal >= (xs[i] + xs[i + 1]) / 2f) column = i + 1;
            }
            // A trailing whitespace at the end of a non-last line is not a valid caret position.
            if (column == last && last > 0 && line < p.xs.length - 1
                    && Character.isWhitespace(p.text.charAt(p.lineStart[line] + last - 1))) column--;
            return p.lineStart[line] + column;
        }

        @Override
        public float getLineLeft(int line) {
            // The line's left edge is the lead edge of its first character.
            return p.xs[Math.max(0, Math.min(line, p.xs.length - 1))][0];
        }

        @Override
        public float getLineRight(int line) {
            float[] xs = p.xs[Math.max(0, Math.min(line, p.xs.length - 1))];
            return xs[xs.length - 1];
        }

        @Override
        public float getLineMax(int line) {
            return getLineRight(line);
        }

        @Override
        public float getLineWidth(int line) {
            return getLineRight(line) - getLineLeft(line);
        }

        @Override
        public void getSelectionPath(int start, int end, Path dst) {
            dst.reset();
            if (start == end) return;
            if (end < start) {
                int tmp = start;
                start = end;
                end = tmp;
            }
            int first = getLineForOffset(start);
            int last = getLineForOffset(end);
            for (int line = first; line <= last; line++) {
                float left = line == first ? getPrimaryHorizontal(start) : getLineLeft(line);
                float right = line == last ? getPrimaryHorizontal(end) : getLineRight(line);
                // Zero-width spans are skipped, for example when the selection ends exactly at a
                // line start.
                if (right > left) dst.addRect(left, getLineTop(line), right, getLineTop(line + 1), Path.Direction.CW);
            }
        }

        /**
         * Nothing is painted; this layout supplies geometry only.
         */
        @Override
        public void draw(Canvas canvas) {
        }

        @Override
        public void draw(Canvas canvas, Path highlight, Paint highlightPaint, int cursorOffsetVertical) {
        }

        @Override
        public int getBottomPadding() {
            return 0;
        }

        /**
         * No line is ever ellipsized.
         */
        @Override
        public int getEllipsisCount(int line) {
            return 0;
        }

        @Override
        public int getEllipsisStart(int line) {
            return 0;
        }

        @Override
        public boolean getLineContainsTab(int line) {
            return false;
        }

        @Override
        public int getLineDescent(int line) {
            return 0;
        }

        @Override
        public Directions getLineDirections(int line) {
            return null;
        }

        @Override
        public int getParagraphDirection(int line) {
            // Every paragraph reports left-to-right direction, consistent with isRtlCharAt.
            return 1;
        }

        @Override
        public int getTopPadding() {
            return 0;
        }

        @Override
        public boolean isRtlCharAt(int offset) {
            return false;
        }
    }
}
