package org.telegram.utils.wallpaper;

import android.graphics.Bitmap;

import java.util.List;

/** A wallpaper pattern mask with the places its pattern leaves for gifts. */
public class WallpaperBitmapHolder {

    public final Bitmap bitmap;
    public final int type;
    public final List<WallpaperGiftPatternPosition> giftPatternPositions;

    public WallpaperBitmapHolder(Bitmap bitmap, int type, List<WallpaperGiftPatternPosition> giftPatternPositions) {
        this.bitmap = bitmap;
        this.type = type;
        this.giftPatternPositions = giftPatternPositions;
    }
}
