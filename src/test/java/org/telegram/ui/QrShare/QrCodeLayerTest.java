package org.telegram.ui.QrShare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class QrCodeLayerTest {

    /** A logo that covers the writer's hole with opaque pixels (a bitmap copied in, which every graphics mode draws). */
    private static final class SolidLogo extends Drawable {
        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            Bitmap fill = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
            fill.eraseColor(0xFF2A6FD6);
            canvas.drawBitmap(fill, bounds.left, bounds.top, null);
        }

        @Override public void setAlpha(int alpha) { }
        @Override public void setColorFilter(ColorFilter colorFilter) { }
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }

    /**
     * The wallet's address card: the grid is the address's code at level H, the logo's hole sits
     * in the middle clear of the finders, and the layer reads its modules back from the writer's
     * image: those under the logo dark, those the code leaves light never dark.
     */
    @Test
    public void walletAddressCodeReadsBackModuleByModule() throws Exception {
        String data = "ton://transfer/UQDN4xvT1mdBtHsGqc0On8BKYtsyPrE3btqBSpasVC2SMZPB";
        QrCodeLayer.Code code = QrCodeLayer.build(data, 768, ErrorCorrectionLevel.H, 1f, new SolidLogo());
        HashMap<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        hints.put(EncodeHintType.MARGIN, 0);
        ByteMatrix matrix = Encoder.encode(data, ErrorCorrectionLevel.H, hints).getMatrix();
        assertEquals(matrix.getWidth(), code.gridSize);
        assertTrue(code.imageSize > 0 && code.logoFrom > 7 && code.logoTo < code.gridSize - 7);
        int hole = Math.round(code.imageSize / code.cell);
        int holeFrom = (code.gridSize - hole) / 2;
        for (int y = 0; y < code.gridSize; y++) {
            for (int x = 0; x < code.gridSize; x++) {
                boolean inHole = x >= holeFrom && x < holeFrom + hole && y >= holeFrom && y < holeFrom + hole;
                if (inHole || matrix.get(x, y) == 0) {
                    assertEquals(x + "," + y, inHole, code.dark[y * code.gridSize + x]);
                }
            }
        }
        assertTrue(QrCodeLayer.logoShare(code) > 0.15f);
    }
}
