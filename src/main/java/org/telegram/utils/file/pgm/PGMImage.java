/*
 * Reads and writes binary PGM images as ALPHA_8 bitmaps, one row at a time. read takes the four
 * header tokens through token, which also gathers comment lines, then fills the bitmap row by row
 * with each grey byte as alpha. write emits the header with the comments, then the bitmap's alpha
 * bytes. Only a maximum value of 255 is accepted, so each pixel is exactly one byte.
 */
package org.telegram.utils.file.pgm;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Greyscale images in the binary PGM format (P5, 8 bits a pixel) as ALPHA_8 bitmaps, with their comment lines. */
public class PGMImage {

    /** Reads one image; its comments, without the leading "# ", are added to comments when given. */
    public static Bitmap read(InputStream in, List<String> comments) throws IOException {
        if (!"P5".equals(token(in, comments))) {
            throw new IOException("not a binary PGM");
        }
        // A non-numeric size throws NumberFormatException from parseInt rather than IOException.
        int width = Integer.parseInt(token(in, comments));
        int height = Integer.parseInt(token(in, comments));
        int maxValue = Integer.parseInt(token(in, comments));
        if (width <= 0 || height <= 0 || maxValue != 255) {
            throw new IOException("unsupported PGM " + width + "x" + height + " max " + maxValue);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        byte[] row = new byte[width];
        int[] pixels = new int[width];
        for (int y = 0; y < height; y++) {
            // InputStream.read may return fewer bytes than asked, so each row is read until full;
            // -1 before that means the data ended early.
            for (int read = 0; read < width; ) {
                int n = in.read(row, read, width - read);
                if (n < 0) {
                    throw new EOFException();
                }
                read += n;
            }
            for (int x = 0; x < width; x++) {
                // Masking with 0xFF reads the byte as unsigned before it moves into the alpha
                // byte; for example, byte -1 becomes 0xFF000000, fully opaque.
                pixels[x] = (row[x] & 0xFF) << 24;
            }
            bitmap.setPixels(pixels, 0, width, 0, y, width, 1);
        }
        return bitmap;
    }

    /** Writes the bitmap's alpha as the grey levels, with each comment on its own line. */
    public static void write(Bitmap bitmap, OutputStream out, List<String> comments) throws IOException {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        StringBuilder header = new StringBuilder("P5\n");
        if (comments != null) {
            for (String comment : comments) {
                // Comments go between P5 and the size, where token skips and collects them; read
                // drops the one space that "# " adds here.
                header.append("# ").append(comment).append('\n');
            }
        }
        // A single newline follows 255; it is the one whitespace byte read consumes before the
        // pixel data.
        header.append(width).append(' ').append(height).append("\n255\n");
        out.write(header.toString().getBytes(StandardCharsets.US_ASCII));
        byte[] row = new byte[width];
        int[] pixels = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                // Only the alpha channel is written; the colour channels are dropped.
                row[x] = (byte) Color.alpha(pixels[x]);
            }
            out.write(row);
        }
    }

    /** The next header token; comment lines before it go to comments. The whitespace after it is consumed. */
    private static String token(InputStream in, List<String> comments) throws IOException {
        // Whitespace and whole comment lines are skipped before the token; a comment ends at \n,
        // \r or the end of the stream.
        int c = in.read();
        while (true) {
            if (c == '#') {
                StringBuilder comment = new StringBuilder();
                while ((c = in.read()) != '\n' && c != '\r' && c >= 0) {
                    comment.append((char) c);
                }
                if (comments != null) {
                    // One leading space is removed, so "# hello" is stored as "hello".
                    comments.add(comment.length() > 0 && comment.charAt(0) == ' ' ? comment.substring(1) : comment.toString());
                }
            } else if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                c = in.read();
            } else {
                break;
            }
        }
        StringBuilder token = new StringBuilder();
        // The loop reads one byte past the token, which consumes the single whitespace after it;
        // after maxValue, that means reading stops exactly at the first pixel byte.
        while (c >= 0 && c != ' ' && c != '\t' && c != '\n' && c != '\r') {
            token.append((char) c);
            c = in.read();
        }
        // An empty token means the stream ended where a token was expected.
        if (token.length() == 0) {
            throw new EOFException();
        }
        return token.toString();
    }
}
