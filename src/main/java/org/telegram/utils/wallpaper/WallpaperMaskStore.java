/*
 * Caches wallpaper pattern masks as gzipped PGM files, one per pattern name, width and format
 * version. Callers build a Key, and loadOrCreate reads that file under a lock tied to the file
 * name. On a miss it opens the Source and rasterizes it: PNG or JPEG go through BitmapFactory,
 * anything else through SvgHelper. It then writes the result back before releasing the lock. Gift
 * pattern positions travel with the bitmap as a hex-encoded PGM comment, and the cache directory
 * is static state resolved lazily unless setDirectory sets it first.
 */
package org.telegram.utils.wallpaper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.R;
import org.telegram.messenger.SvgHelper;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.SerializedData;
import org.telegram.utils.file.pgm.PGMImage;

/**
 * On-disk cache for rendered wallpaper pattern masks. Entries live in {@code cacheDir/wallpaper/mask/}
 * as gzipped PGM files; gift pattern positions, if any, are stored as a PGM comment.
 *
 * The file name is based on the pattern identifier, the width and the format version.
 *
 * <p>
 * {@link #read} and {@link #write} are serialized per file ({@link #getLock}) so concurrent callers
 * never race on the same file. The pattern source for {@link #loadOrCreate} is supplied as a
 * {@link Source} stream.
 */
public final class WallpaperMaskStore {
    /**
     * Part of every file name, so raising it makes lookups miss files written under the previous
     * value instead of reading them.
     */
    private static final int VERSION = 1;
    // upper bound for the mask width
    private static final int MAX_WIDTH = 1440;
    // stored as a PGM comment: 'patterns = <hex of serialized positions>'
    private static final String POSITIONS_COMMENT = "patterns = ";
    private static final SvgHelper.ScaleMode SCALE_MODE = SvgHelper.ScaleMode.ByWidth;
    // the app-bundled default pattern: its slug and its cache name
    private static final String BUNDLED_PATTERN_SLUG = "fqv01SQemVIBAAAApND8LDRUhRU";
    private static final String BUNDLED_PATTERN_NAME = "r-default_pattern";
    /**
     * One monitor per file name; nothing here removes entries, so the map grows by one object per
     * distinct key used.
     */
    private static final ConcurrentHashMap<String, Object> locks = new ConcurrentHashMap<>();
    // defaults to ApplicationLoader.applicationContext.getCacheDir()/wallpaper/mask
    private static volatile File directory;

    private WallpaperMaskStore() {
    }

    /**
     * Identifies one cached bitmap: the pattern source identity plus the target width (pixels).
     */
    public static final class Key {
        // prefix "s-" sanitized server slug / "r-" app-bundled
        public final String pattern;
        public final int width;

        /**
         * Private so every Key comes from of or ofBundled and its pattern always carries the "s-"
         * or "r-" prefix.
         */
        private Key(String pattern, int width) {
            this.pattern = pattern;
            this.width = width;
        }

        public static Key of(String slug) {
            return of(slug, screenWidth());
        }

        /**
         * The slug must be non-null because sanitize dereferences it. For example, slug "ab/c" at
         * width 1080 gives pattern "s-ab.c" and file "s-ab.c_w1080_v1.pgm.gz". The bundled slug
         * maps to the same name as ofBundled, so both share one cache file.
         */
        public static Key of(String slug, int width) {
            if (BUNDLED_PATTERN_SLUG.equals(slug)) {
                return new Key(BUNDLED_PATTERN_NAME, width);
            }
            return new Key("s-" + sanitize(slug), width);
        }

        /**
         * Key of the bundled pattern at {@link #screenWidth()}.
         */
        public static Key ofBundled() {
            return new Key(BUNDLED_PATTERN_NAME, screenWidth());
        }

        /**
         * Also serves as the lock key, so two Key instances with equal fields serialize on the
         * same monitor.
         */
        String fileName() {
            return pattern + "_w" + width + "_v" + VERSION + ".pgm.gz";
        }

        /**
         * Replaces every character outside A-Z, a-z, 0-9, '-' and '_' with '.', so no path
         * separator reaches the file name. Distinct slugs can map to one name, e.g. "a/b" and
         * "a+b" both become "a.b". The "s-" prefix keeps the result from ever being "." or "..".
         */
        private static String sanitize(String slug) {
            StringBuilder sb = new StringBuilder(slug.length());
            for (int i = 0, n = slug.length(); i < n; i++) {
                char c = slug.charAt(i);
                boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_';
                sb.append(ok ? c : '.');
            }
            return sb.toString();
        }
    }

    /**
     * Mask width in pixels: the shorter display side, capped at {@link #MAX_WIDTH}.
     */
    public static int screenWidth() {
        // Example: a 1080x2400 display gives 1080, while a 1600x2560 display gives min(1440, 1600)
        // = 1440.
        return Math.min(MAX_WIDTH, Math.min(AndroidUtilities.displaySize.x, AndroidUtilities.displaySize.y));
    }

    /**
     * Overrides the cache directory.
     */
    public static void setDirectory(File dir) {
        // Takes effect on the next getFile call. Setting it before first use skips the cleanup in
        // getDirectory, which runs only while the field is null.
        directory = dir;
    }

    /**
     * mkdirs runs on every call, so a directory removed at runtime is recreated; its result is not
     * checked, and a failure surfaces later as a read miss or a write exception.
     */
    private static File getDirectory() {
        File dir = directory;
        if (dir == null) {
            dir = new File(ApplicationLoader.applicationContext.getCacheDir(), "wallpaper/mask");
            directory = dir;
            // clean up legacy cache files on first use
            WallpaperFiles.deleteLegacyFiles();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    @NonNull
    private static File getFile(@NonNull Key key) {
        return new File(getDirectory(), key.fileName());
    }

    @NonNull
    private static Object getLock(@NonNull Key key) {
        String fileName = key.fileName();
        Object lock = locks.get(fileName);
        if (lock == null) {
            lock = new Object();
            Object prev = locks.putIfAbsent(fileName, lock);
            if (prev != null) {
                lock = prev;
            }
        }
        return lock;
    }

    /**
     * Checked without the lock, so the answer can be stale. A corrupt file counts as present until
     * read deletes it.
     */
    public static boolean contains(@NonNull Key key) {
        return getFile(key).exists();
    }

    /**
     * True if {@code slug} is this app's bundled default pattern (see {@link #BUNDLED_PATTERN_SLUG}).
     */
    public static boolean isBundled(@Nullable String slug) {
        return BUNDLED_PATTERN_SLUG.equals(slug);
    }

    /**
     * Decodes the app-bundled default pattern at {@link #screenWidth()} or returns null on failure.
     */
    @Nullable
    public static WallpaperBitmapHolder loadBundled() {
        // The raw resource is opened only when the cache misses, inside loadOrCreate's lock.
        return loadOrCreate(Key.ofBundled(), () -> ApplicationLoader.applicationContext.getResources().openRawResource(R.raw.default_pattern));
    }

    /**
     * Returns the cached mask for a pattern slug, or null when it is missing.
     */
    @Nullable
    public static WallpaperBitmapHolder loadLocal(@NonNull String key) {
        // Only the bundled pattern can be created here; for server slugs a miss returns null.
        if (isBundled(key)) {
            return loadBundled();
        }
        return load(Key.of(key));
    }

    @Nullable
    public static WallpaperBitmapHolder load(@NonNull Key key) {
        // Holding the lock keeps a concurrent write's rename and a failed read's delete from
        // interleaving with this read.
        synchronized (getLock(key)) {
            return read(getFile(key));
        }
    }

    /**
     * Loads the cached bitmap, or decodes it from the {@code source} pattern bytes and caches it.
     * Returns null if no bitmap is available from either source.
     */
    @Nullable
    public static WallpaperBitmapHolder loadOrCreate(@NonNull Key key, @Nullable Source source) {
        // The lock spans read, rasterize and write, so concurrent callers for one key rasterize
        // once and later callers find the file.
        synchronized (getLock(key)) {
            File file = getFile(key);
            WallpaperBitmapHolder result = read(file);
            if (result != null) {
                return result;
            }
            result = rasterize(key, source);
            if (result != null) {
                // A failed write is ignored; the caller still gets the freshly rasterized bitmap,
                // and the next call rasterizes again.
                write(file, result);
            }
            return result;
        }
    }

    // Returns the mask decoded from either a raster image (PNG/JPEG) or SVG, or null.
    @Nullable
    private static WallpaperBitmapHolder rasterize(@NonNull Key key, @Nullable Source source) {
        if (source == null) {
            return null;
        }
        // Any exception, including one thrown by open, is logged and yields null; the stream is
        // always closed.
        try (InputStream source1 = source.open()) {
            if (source1 == null) {
                return null;
            }
            // BufferedInputStream supports mark and reset, which isRasterImage needs to peek at
            // the header without consuming it.
            BufferedInputStream input = new BufferedInputStream(source1, 64 << 10);
            if (isRasterImage(input)) {
                // PNG / JPEG carry no gift pattern positions
                Bitmap mask = decodeMask(input, key.width);
                return mask != null ? new WallpaperBitmapHolder(mask, 1, null) : null;
            } else {
                // otherwise the source is treated as SVG
                SvgHelper.SvgResult mask = SvgHelper.getMask(input, key.width, key.width, SCALE_MODE);
                Bitmap bitmap = mask != null ? mask.getBitmap() : null;
                return bitmap != null ? new WallpaperBitmapHolder(bitmap, 1, mask.getGiftPatternPositions()) : null;
            }
        } catch (Throwable e) {
            FileLog.e(e);
            return null;
        }
    }

    // check image magic bytes (PNG/JPEG) on a resettable stream
    private static boolean isRasterImage(@NonNull BufferedInputStream in) throws IOException {
        // PNG is matched on four bytes and JPEG on two. A stream shorter than four bytes reports
        // false and is handed to the SVG path.
        byte[] header = new byte[4];
        in.mark(header.length);
        int read = in.read(header);
        // Reset rewinds to the mark so the decoder sees the whole stream, header included.
        in.reset();
        if (read < header.length) {
            return false;
        }
        boolean png = header[0] == (byte) 0x89 && header[1] == 'P' && header[2] == 'N' && header[3] == 'G';
        boolean jpeg = header[0] == (byte) 0xFF && header[1] == (byte) 0xD8;
        return png || jpeg;
    }

    // Decode a mask (PNG/JPEG), scale it to the target width, and return its alpha channel as an ALPHA_8 bitmap
    private static Bitmap decodeMask(@NonNull InputStream in, int outWidth) {
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        if (bitmap == null) {
            return null;
        }
        if (bitmap.getWidth() != outWidth) {
            // Keeps the aspect ratio with a floor of 1. For example, 2000x3000 scaled to width
            // 1080 gives round(3000 * 0.54) = 1620.
            int outHeight = Math.max(1, Math.round(bitmap.getHeight() * ((float) outWidth / bitmap.getWidth())));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, outWidth, outHeight, true);
            // createScaledBitmap may return the same instance, so the source is recycled only when
            // a new bitmap was made.
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }
        Bitmap alpha = bitmap.extractAlpha();
        bitmap.recycle();
        return alpha;
    }

    @Nullable
    private static WallpaperBitmapHolder read(@NonNull File file) {
        if (!file.exists()) {
            return null;
        }
        Bitmap bitmap = null;
        List<WallpaperGiftPatternPosition> positions = null;
        // The file holds a gzip-wrapped PGM. If several comments carry the positions prefix, the
        // last one wins.
        try (FileInputStream fis = new FileInputStream(file); GZIPInputStream gis = new GZIPInputStream(fis, 64 << 10)) {
            List<String> comments = new ArrayList<>(1);
            bitmap = PGMImage.read(gis, comments);
            // drain the rest of the stream so the gzip trailer is read
            while (gis.read() != -1) {
            }
            for (int i = 0, n = comments.size(); i < n; i++) {
                String comment = comments.get(i);
                if (comment.startsWith(POSITIONS_COMMENT)) {
                    positions = deserializePositions(comment.substring(POSITIONS_COMMENT.length()));
                }
            }
        } catch (Throwable e) {
            FileLog.e(e);
            // recycle the partial bitmap before dropping the reference, then delete the bad file
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            // Deleting the unreadable file lets the next loadOrCreate regenerate it instead of
            // failing again.
            file.delete();
        }
        if (bitmap == null) {
            return null;
        }
        return new WallpaperBitmapHolder(bitmap, 1, positions);
    }

    /**
     * Writes to a ".tmp" sibling and renames it, so a reader under the same lock never sees a
     * partially written file under the real name. It returns false on any failure, leaving no tmp
     * file behind.
     */
    private static boolean write(@NonNull File file, @NonNull WallpaperBitmapHolder cachedBitmap) {
        Bitmap pgm = null;
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        try {
            Bitmap mask;
            // ALPHA_8 bitmaps are written as is. Any other config gets a temporary alpha copy,
            // which is recycled on both success and failure while the caller's bitmap is left
            // alone.
            if (cachedBitmap.bitmap.getConfig() == Bitmap.Config.ALPHA_8) {
                mask = cachedBitmap.bitmap;
            } else {
                pgm = cachedBitmap.bitmap.extractAlpha();
                mask = pgm;
            }
            List<String> comments = null;
            // An empty or null list writes no comment, so read later returns null positions rather
            // than an empty list.
            if (cachedBitmap.giftPatternPositions != null && !cachedBitmap.giftPatternPositions.isEmpty()) {
                comments = Collections.singletonList(POSITIONS_COMMENT + serializePositions(cachedBitmap.giftPatternPositions));
            }
            try (FileOutputStream fos = new FileOutputStream(tmp);
                 GZIPOutputStream gos = new GZIPOutputStream(new BufferedOutputStream(fos, 64 << 10))) {
                PGMImage.write(mask, gos, comments);
                // finish writes the gzip trailer and flush pushes buffered bytes into fos, both
                // needed before sync makes the data durable.
                gos.finish();
                gos.flush();
                fos.getFD().sync();
            }
            // Rename happens only after the file is synced, so the real name either keeps its old
            // state or gets the complete new file.
            boolean result = tmp.renameTo(file);
            if (pgm != null) {
                pgm.recycle();
            }
            if (!result) {
                tmp.delete();
            }
            return result;
        } catch (Throwable e) {
            try {
                FileLog.e(e);
            } finally {
                if (pgm != null) {
                    pgm.recycle();
                }
                tmp.delete();
            }
            return false;
        }
    }

    @NonNull
    private static String serializePositions(@NonNull List<WallpaperGiftPatternPosition> positions) {
        // each serialized position takes 52 bytes
        SerializedData stream = new SerializedData(positions.size() * 52);
        for (int i = 0, n = positions.size(); i < n; i++) {
            positions.get(i).serialize(stream);
        }
        String result = Utilities.bytesToHex(stream.toByteArray());
        stream.cleanup();
        return result;
    }

    @NonNull
    private static List<WallpaperGiftPatternPosition> deserializePositions(@NonNull String hex) {
        byte[] bytes = Utilities.hexToBytes(hex);
        // Integer division drops any trailing partial record. For example, 110 bytes yield 2
        // positions and 6 ignored bytes.
        int count = bytes.length / 52;
        SerializedData stream = new SerializedData(bytes);
        List<WallpaperGiftPatternPosition> positions = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            positions.add(WallpaperGiftPatternPosition.deserialize(stream));
        }
        stream.cleanup();
        return positions;
    }

    /**
     * Supplies the pattern bytes to rasterize on a cache miss. {@link #open()} may return
     * {@code null} when no bytes are available.
     */
    public interface Source {
        /**
         * Called inside the key's lock, at most once per cache miss. The returned stream is closed
         * by rasterize.
         */
        InputStream open() throws Exception;
    }
}
