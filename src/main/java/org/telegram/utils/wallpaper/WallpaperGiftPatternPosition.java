/*
 * Stores one gift slot of a wallpaper pattern as a rectangle and a 3×3 matrix, written as thirteen
 * 32-bit float bit patterns: left, top, right, bottom, then the nine values in Matrix.getValues
 * order. deserialize reads them back in the same order, so the two methods must change together.
 */
package org.telegram.utils.wallpaper;

import android.graphics.Matrix;
import android.graphics.RectF;

import org.telegram.tgnet.AbstractSerializedData;

/** A place a pattern leaves for a gift: its rectangle and its transform, 52 bytes serialized. */
public class WallpaperGiftPatternPosition {

    public final RectF rect = new RectF();
    public final Matrix matrix = new Matrix();

    public void serialize(AbstractSerializedData stream) {
        float[] values = new float[9];
        matrix.getValues(values);
        // 13 floats of 4 bytes each give the 52 bytes.
        float[] all = {rect.left, rect.top, rect.right, rect.bottom, values[0], values[1], values[2], values[3], values[4], values[5], values[6], values[7], values[8]};
        for (float value : all) {
            stream.writeInt32(Float.floatToIntBits(value));
        }
    }

    public static WallpaperGiftPatternPosition deserialize(AbstractSerializedData stream) {
        WallpaperGiftPatternPosition position = new WallpaperGiftPatternPosition();
        float[] all = new float[13];
        for (int i = 0; i < all.length; i++) {
            all[i] = Float.intBitsToFloat(stream.readInt32(false));
        }
        position.rect.set(all[0], all[1], all[2], all[3]);
        position.matrix.setValues(new float[]{all[4], all[5], all[6], all[7], all[8], all[9], all[10], all[11], all[12]});
        return position;
    }
}
