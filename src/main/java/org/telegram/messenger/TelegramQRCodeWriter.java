/*
 * Encodes text with ZXing into a module matrix and paints it onto a square bitmap. encode picks
 * the error level and sizes the cells, then draws each set module as a rounded square, leaving out
 * the three finder corners and the centred logo hole. It then draws the finders as rounded rings
 * and places the logo drawable in the hole, keeping the hole's side in imageSize.
 */
package org.telegram.messenger;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.util.Map;

/**
 * Draws a QR code with rounded modules and finder patterns, the modules laid inside a border of
 * {@link #PADDING} px (cell = (size - 2 * PADDING) / modules), optionally with a hole in the
 * middle for a logo drawable.
 */
public class TelegramQRCodeWriter {

    public static final int PADDING = 16;
    /** The side of the logo's hole, as a share of the modules across, at keepout 1. */
    private static final float LOGO_SHARE = 0.22f;

    private Drawable centerDrawable;
    private int imageSize;

    public void setCenterDrawable(Drawable drawable) {
        centerDrawable = drawable;
    }

    /** The side in px of the logo's hole in the last code drawn, 0 without a logo. */
    public int getImageSize() {
        return imageSize;
    }

    public Bitmap encode(String contents, int width, int height, Map<EncodeHintType, ?> hints, Bitmap bitmap, float keepout, int backgroundColor, int color) throws WriterException {
        // The error correction level comes from the hints when they give one, and is L otherwise.
        ErrorCorrectionLevel level = hints != null && hints.get(EncodeHintType.ERROR_CORRECTION) != null ? (ErrorCorrectionLevel) hints.get(EncodeHintType.ERROR_CORRECTION) : ErrorCorrectionLevel.L;
        ByteMatrix matrix = Encoder.encode(contents, level, hints).getMatrix();
        int modules = matrix.getWidth();
        int size = Math.min(width, height);
        // A passed bitmap is reused only when it is already size by size; any other is replaced.
        if (bitmap == null || bitmap.getWidth() != size || bitmap.getHeight() != size) {
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }
        bitmap.eraseColor(backgroundColor);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        // Cell side in px: size 512 with 29 modules gives (512 - 32) / 29, about 16.55.
        float cell = (size - 2f * PADDING) / modules;

        int hole = 0;
        if (centerDrawable != null) {
            // The hole scales with keepout, and grows by one when needed so modules - hole is even
            // and the hole sits centred on whole modules. For 29 modules and keepout 1,
            // round(6.38) = 6 is bumped to 7, covering modules 11 to 17, and imageSize is round(7
            // × 16.55) = 116.
            hole = Math.round(modules * LOGO_SHARE * keepout);
            if ((modules - hole) % 2 != 0) {
                hole++;
            }
        }
        // Without a logo the range is empty, so no module is skipped and imageSize is 0.
        int holeFrom = (modules - hole) / 2, holeTo = holeFrom + hole;
        imageSize = Math.round(hole * cell);

        RectF rect = new RectF();
        for (int y = 0; y < modules; y++) {
            for (int x = 0; x < modules; x++) {
                // Finder areas are skipped here because drawFinder paints them as whole shapes.
                if (matrix.get(x, y) != 1 || inFinder(x, y, modules) || x >= holeFrom && x < holeTo && y >= holeFrom && y < holeTo) {
                    continue;
                }
                rect.set(PADDING + x * cell, PADDING + y * cell, PADDING + (x + 1) * cell, PADDING + (y + 1) * cell);
                canvas.drawRoundRect(rect, cell * .3f, cell * .3f, paint);
            }
        }
        drawFinder(canvas, paint, PADDING, PADDING, cell);
        drawFinder(canvas, paint, PADDING + (modules - 7) * cell, PADDING, cell);
        drawFinder(canvas, paint, PADDING, PADDING + (modules - 7) * cell, cell);

        if (centerDrawable != null && imageSize > 0) {
            // The hole is centred on both axes, so the same offset serves as both left and top.
            int left = Math.round(PADDING + holeFrom * cell);
            centerDrawable.setBounds(left, left, left + imageSize, left + imageSize);
            centerDrawable.draw(canvas);
        }
        return bitmap;
    }

    private static boolean inFinder(int x, int y, int modules) {
        // True in the top-left, top-right and bottom-left 7 by 7 corners; the bottom-right corner
        // has no finder.
        return x < 7 && y < 7 || x >= modules - 7 && y < 7 || x < 7 && y >= modules - 7;
    }

    /** A 7-module ring with a 3-module square inside, rounded. */
    private static void drawFinder(Canvas canvas, Paint paint, float left, float top, float cell) {
        Path ring = new Path();
        // Even-odd filling makes the inner rectangle cut out of the outer one, leaving a ring one
        // module wide. The 3 by 3 centre starts two modules in.
        ring.setFillType(Path.FillType.EVEN_ODD);
        ring.addRoundRect(new RectF(left, top, left + 7 * cell, top + 7 * cell), cell * 1.5f, cell * 1.5f, Path.Direction.CW);
        ring.addRoundRect(new RectF(left + cell, top + cell, left + 6 * cell, top + 6 * cell), cell * .5f, cell * .5f, Path.Direction.CW);
        canvas.drawPath(ring, paint);
        canvas.drawRoundRect(new RectF(left + 2 * cell, top + 2 * cell, left + 5 * cell, top + 5 * cell), cell * .75f, cell * .75f, paint);
    }
}
