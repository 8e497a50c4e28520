package org.telegram.ui.QrShare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;

import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCodeLayerTest {

    /** The wallet's address card: the layer reads back, module by module, the code the writer drew, around the logo's hole. */
    @Test
    public void walletAddressCodeReadsBackModuleByModule() throws Exception {
        String data = "ton://transfer/UQDN4xvT1mdBtHsGqc0On8BKYtsyPrE3btqBSpasVC2SMZPB";
        QrCodeLayer.Code code = QrCodeLayer.build(data, 768, ErrorCorrectionLevel.H, 1f, new ColorDrawable(0));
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
                assertEquals(x + "," + y, matrix.get(x, y) == 1 && !inHole, code.dark[y * code.gridSize + x]);
            }
        }
        assertTrue(QrCodeLayer.logoShare(code) > 0.15f);
    }
}
