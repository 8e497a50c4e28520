/*
 * Checks that WallpaperMaskStore renders an SVG mask only once. The first `loadOrCreate` opens the
 * Source, rasterises the SVG and writes a gzipped file. The second reads that file back as an
 * ALPHA_8 bitmap without opening the source. A damaged file is deleted so the mask is made again.
 */
package org.telegram.utils.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class WallpaperMaskStoreTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final String SVG = "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 100 200\">"
            + "<path d=\"M10 10h30v30h-30z\"/><path d=\"m50 100 c10 0 20 10 20 20 s-10 20-20 20z\"/></svg>";

    @Test
    public void maskIsMadeOnceThenReadBackFromItsGzippedFile() throws Exception {
        WallpaperMaskStore.setDirectory(folder.getRoot());
        // The key "ab/c" at width 50 maps to the file "s-ab.c_w50_v1.pgm.gz", with the slash
        // turned into a dot. The 100×200 viewBox scaled to width 50 gives a height of 100.
        WallpaperMaskStore.Key key = WallpaperMaskStore.Key.of("ab/c", 50);
        // Counts how often the store opens the SVG source.
        int[] opened = {0};
        WallpaperMaskStore.Source source = () -> {
            opened[0]++;
            return new ByteArrayInputStream(SVG.getBytes(StandardCharsets.UTF_8));
        };
        WallpaperBitmapHolder made = WallpaperMaskStore.loadOrCreate(key, source);
        assertEquals(50, made.bitmap.getWidth());
        assertEquals(100, made.bitmap.getHeight());
        File file = new File(folder.getRoot(), "s-ab.c_w50_v1.pgm.gz");
        assertTrue(file.exists());
        assertTrue(WallpaperMaskStore.contains(key));

        WallpaperBitmapHolder read = WallpaperMaskStore.loadOrCreate(key, source);
        // Still 1 after the second call, so the mask came from the file, not the SVG.
        assertEquals(1, opened[0]);
        assertEquals(Bitmap.Config.ALPHA_8, read.bitmap.getConfig());
        assertEquals(50, read.bitmap.getWidth());
        assertEquals(100, read.bitmap.getHeight());
        assertNull(read.giftPatternPositions);

        // A file that can't be read is deleted, so the next call makes the mask again.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Three bytes are no valid gzip stream.
            out.write(new byte[]{1, 2, 3});
        }
        assertNull(WallpaperMaskStore.load(key));
        assertFalse(file.exists());
        WallpaperMaskStore.loadOrCreate(key, source);
        assertEquals(2, opened[0]);
    }
}
