package org.telegram.messenger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;

/** Decodes images for the interface. */
public class ImageLoader {

    /** The photo's stripped (tiny, inline) size decoded as a drawable to show blurred, or null when it has none. */
    public static Drawable createStripedBitmap(ArrayList<TLRPC.PhotoSize> sizes) {
        if (sizes == null) {
            return null;
        }
        for (TLRPC.PhotoSize size : sizes) {
            if (size instanceof TLRPC.TL_photoStrippedSize && size.bytes != null) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(size.bytes, 0, size.bytes.length);
                return bitmap != null ? new BitmapDrawable(ApplicationLoader.applicationContext.getResources(), bitmap) : null;
            }
        }
        return null;
    }
}
