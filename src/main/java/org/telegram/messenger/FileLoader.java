package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;

/** Where media files live; here it only picks among a photo's sizes. */
public class FileLoader {

    public static TLRPC.PhotoSize getClosestPhotoSizeWithSize(ArrayList<TLRPC.PhotoSize> sizes, int side) {
        return getClosestPhotoSizeWithSize(sizes, side, false, null, false);
    }

    /**
     * The size whose longer side (shorter with byMinSide) is nearest side, preferring sizes not
     * smaller than it; stripped sizes are skipped when ignoreStripped is set, and a size no larger
     * than 100 px beats a stripped one.
     */
    public static TLRPC.PhotoSize getClosestPhotoSizeWithSize(ArrayList<TLRPC.PhotoSize> sizes, int side, boolean byMinSide, TLRPC.PhotoSize toIgnore, boolean ignoreStripped) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        TLRPC.PhotoSize closest = null;
        int closestSide = 0;
        for (TLRPC.PhotoSize size : sizes) {
            if (size == null || size == toIgnore || ignoreStripped && size instanceof TLRPC.TL_photoStrippedSize) {
                continue;
            }
            int current = byMinSide ? Math.min(size.w, size.h) : Math.max(size.w, size.h);
            if (closest == null || closest instanceof TLRPC.TL_photoStrippedSize && !(size instanceof TLRPC.TL_photoStrippedSize)
                    || (side > 100 && closestSide < side ? current > closestSide : current >= side && current < closestSide)
                    || (side <= 100 && current <= side && current > closestSide)) {
                closest = size;
                closestSide = current;
            }
        }
        return closest;
    }
}
