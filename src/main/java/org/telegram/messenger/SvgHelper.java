/*
 * Turns an SVG document into an alpha mask bitmap by filling every path element it finds. getMask
 * reads the XML, takes the drawing size from the svg element, converts each path's d attribute
 * into an android Path through parsePath, and draws them all scaled to the requested width.
 * parsePath reads SVG path data by hand, keeping the current point, subpath start and last control
 * point from one command to the next.
 */
package org.telegram.messenger;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Xml;

import org.telegram.utils.wallpaper.WallpaperGiftPatternPosition;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Draws SVG patterns: the filled paths of an SVG, as an alpha mask. */
public class SvgHelper {

    public enum ScaleMode {
        /** The SVG's width fills the mask's width; the height follows its aspect. */
        ByWidth
    }

    public static class SvgResult {
        private final Bitmap bitmap;
        private final List<WallpaperGiftPatternPosition> giftPatternPositions = new ArrayList<>();

        SvgResult(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public List<WallpaperGiftPatternPosition> getGiftPatternPositions() {
            return giftPatternPositions;
        }
    }

    public static SvgResult getMask(InputStream in, int width, int height, ScaleMode scaleMode) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        ArrayList<Path> paths = new ArrayList<>();
        float svgWidth = 0, svgHeight = 0;
        // Only start tags are looked at, so paths are collected wherever they are nested.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            if ("svg".equals(parser.getName())) {
                String viewBox = parser.getAttributeValue(null, "viewBox");
                if (viewBox != null) {
                    // viewBox holds min-x, min-y, width and height, split by spaces or commas, and
                    // only the last two are used: "0 0 540 960" gives 540 by 960.
                    String[] box = viewBox.trim().split("[\\s,]+");
                    svgWidth = Float.parseFloat(box[2]);
                    svgHeight = Float.parseFloat(box[3]);
                } else {
                    // Without a viewBox, the width and height attributes give the size, with any
                    // px suffix removed.
                    svgWidth = Float.parseFloat(parser.getAttributeValue(null, "width").replace("px", ""));
                    svgHeight = Float.parseFloat(parser.getAttributeValue(null, "height").replace("px", ""));
                }
            } else if ("path".equals(parser.getName()) && parser.getAttributeValue(null, "d") != null) {
                paths.add(parsePath(parser.getAttributeValue(null, "d")));
            }
        }
        // A document with no positive size, such as one with no svg element, yields null instead
        // of a mask.
        if (svgWidth <= 0 || svgHeight <= 0) {
            return null;
        }
        // The mask height follows the SVG's aspect from the width, and is at least 1 px. Width
        // 1080 over a 540 by 960 box gives scale 2 and a 1080 by 1920 bitmap.
        float scale = width / svgWidth;
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, Math.round(svgHeight * scale)), Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(scale, scale);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (Path path : paths) {
            canvas.drawPath(path, paint);
        }
        return new SvgResult(bitmap);
    }

    /** Path data with the commands M, L, H, V, C, S, Q, T, Z (upper case absolute, lower case relative). */
    private static Path parsePath(String data) {
        Path path = new Path();
        float[] args = new float[6];
        // The subpath start is kept for Z, and the last control point for the smooth S and T
        // forms.
        float x = 0, y = 0, startX = 0, startY = 0, controlX = 0, controlY = 0;
        char command = 'M', previous = ' ';
        int i = 0, n = data.length();
        while (i < n) {
            char c = data.charAt(i);
            // A letter sets the command. A number with no letter before it repeats the current
            // command with new arguments.
            if (Character.isLetter(c)) {
                command = c;
                i++;
            } else if (c == ' ' || c == ',' || c == '\n' || c == '\t' || c == '\r') {
                i++;
                continue;
            } else if (command == 'Z' || command == 'z') {
                // Numbers after a close have no command.
                return path;
            }
            boolean relative = Character.isLowerCase(command);
            char upper = Character.toUpperCase(command);
            // Arguments per command: none for Z, one for H and V, six for C, four for S and Q, and
            // two for M, L, T and any other letter.
            int count = upper == 'Z' ? 0 : upper == 'H' || upper == 'V' ? 1 : upper == 'C' ? 6 : upper == 'S' || upper == 'Q' ? 4 : 2;
            for (int k = 0; k < count; k++) {
                while (i < n && (data.charAt(i) == ' ' || data.charAt(i) == ',' || Character.isWhitespace(data.charAt(i)))) {
                    i++;
                }
                // A number is an optional sign, then digits with at most one dot, then an exponent
                // with its own sign. So "10.5-3" reads as 10.5 then -3, and ".5.5" reads as .5
                // then .5.
                int start = i;
                if (i < n && (data.charAt(i) == '-' || data.charAt(i) == '+')) {
                    i++;
                }
                boolean dot = false;
                while (i < n) {
                    char d = data.charAt(i);
                    if (Character.isDigit(d)) {
                        i++;
                    } else if (d == '.' && !dot) {
                        dot = true;
                        i++;
                    } else if ((d == 'e' || d == 'E') && i + 1 < n) {
                        i += data.charAt(i + 1) == '-' || data.charAt(i + 1) == '+' ? 2 : 1;
                    } else {
                        break;
                    }
                }
                args[k] = Float.parseFloat(data.substring(start, i));
            }
            // Lower-case commands add their arguments to the current point; upper-case ones use
            // them as they are.
            float ox = relative ? x : 0, oy = relative ? y : 0;
            switch (upper) {
                case 'M':
                    x = ox + args[0];
                    y = oy + args[1];
                    path.moveTo(x, y);
                    startX = x;
                    startY = y;
                    // Further pairs after a move are lines.
                    command = relative ? 'l' : 'L';
                    break;
                case 'L':
                    x = ox + args[0];
                    y = oy + args[1];
                    path.lineTo(x, y);
                    break;
                case 'H':
                    x = ox + args[0];
                    path.lineTo(x, y);
                    break;
                case 'V':
                    y = oy + args[0];
                    path.lineTo(x, y);
                    break;
                case 'C':
                    // The second control point is remembered so that a following S can mirror it.
                    controlX = ox + args[2];
                    controlY = oy + args[3];
                    path.cubicTo(ox + args[0], oy + args[1], controlX, controlY, x = ox + args[4], y = oy + args[5]);
                    break;
                case 'S': {
                    // After C or S, the first control point mirrors the last one around the
                    // current point: at (10,10) with last control (8,6) it is (12,14). Otherwise
                    // it is the current point.
                    boolean smooth = "CcSs".indexOf(previous) >= 0;
                    float x1 = smooth ? 2 * x - controlX : x, y1 = smooth ? 2 * y - controlY : y;
                    controlX = ox + args[0];
                    controlY = oy + args[1];
                    path.cubicTo(x1, y1, controlX, controlY, x = ox + args[2], y = oy + args[3]);
                    break;
                }
                case 'Q':
                    controlX = ox + args[0];
                    controlY = oy + args[1];
                    path.quadTo(controlX, controlY, x = ox + args[2], y = oy + args[3]);
                    break;
                case 'T': {
                    // After Q or T the last quadratic control is mirrored the same way, and the
                    // result becomes the control for the next T.
                    boolean smooth = "QqTt".indexOf(previous) >= 0;
                    controlX = smooth ? 2 * x - controlX : x;
                    controlY = smooth ? 2 * y - controlY : y;
                    path.quadTo(controlX, controlY, x = ox + args[0], y = oy + args[1]);
                    break;
                }
                case 'Z':
                    path.close();
                    // Closing moves the current point back to the subpath start, so relative
                    // commands after Z count from there.
                    x = startX;
                    y = startY;
                    break;
                default:
                    // An unknown command ends the path data.
                    return path;
            }
            // Keeps the command just run, in its own case, for the S and T checks. A move is
            // stored as M because command was already turned into a line.
            previous = upper == 'M' ? 'M' : command;
        }
        return path;
    }
}
