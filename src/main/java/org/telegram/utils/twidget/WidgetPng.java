package org.telegram.utils.twidget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Tolerant PNG decoding for widget images.
 *
 * A PNG walks forward through chunks; the 13 IHDR bytes hold width, height, bit depth, color
 * type, interlace and so on. The IDAT chunks hold the image, each one a piece of a
 * zlib-compressed stream joined together. That stream holds one filter byte plus one row of
 * bytes for each row of the image. Every chunk ends with a CRC-32 over its type and data.
 *
 * A file whose IDAT checksums hold up to IEND is not broken, and decodeBroken returns null for
 * it. Otherwise the rows that inflate cleanly and start with a valid filter byte are packed into
 * a fresh PNG with a reduced height, decoded by the system codec and drawn onto a full-size
 * bitmap.
 */
final class WidgetPng {

    /**
     * The fixed 8-byte PNG signature, checked on input and written again at the start of the
     * rebuilt file.
     */
    private static final byte SIGNATURE[] = {
            (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    private WidgetPng() {}

    /**
     * Returns null when the bytes are not a PNG this can handle, when every IDAT checksum holds up
     * to IEND, or when all rows decode cleanly. Otherwise it returns a width × height bitmap with
     * the clean top rows drawn and the rest transparent.
     */
    static Bitmap decodeBroken(byte[] file) {
        byte[] data = file;
        final int len = data.length;
        // 33 bytes is the smallest prefix that covers IHDR: 8 signature, 4 length, 4 type, 13 data
        // and 4 CRC. The IHDR data then starts at offset 16.
        if (len < 33 || !startsWith(data, 0, SIGNATURE) || !type(data, 12, "IHDR") || be32(data, 8) < 13) {
            return null;
        }
        final long width = be32(data, 16);
        final long height = be32(data, 20);
        final int bitDepth = data[24] & 0xFF;
        final int colorType = data[25] & 0xFF;
        final int interlace = data[28] & 0xFF;
        int components = 0;
        switch (colorType) {
            case 0: components = 1; break;
            case 3: components = 1; break;
            case 2: components = 3; break;
            case 4: components = 2; break;
            case 6: components = 4; break;
        }
        // width may be at most 0x400000 / height, so width × height never exceeds 0x400000 (2048 ×
        // 2048, for example). height is tested first, so the division never sees zero.
        if (components == 0 || interlace != 0 || width <= 0 || height <= 0 || width > 0x400000 / height) {
            return null;
        }
        // A file that reaches IEND with intact IDAT checksums is left alone
        final CRC32 crc = new CRC32();
        int p = 8;
        // This pass checks structure only. A chunk that overruns the file or an IDAT with a wrong
        // CRC ends it, and the file then counts as broken. CRCs of other chunk types are not
        // checked.
        while (p + 12 <= len) {
            final long n = be32(data, p);
            if (n > len - p - 12) {
                break;
            }
            if (type(data, p + 4, "IEND")) {
                return null;
            }
            if (type(data, p + 4, "IDAT")) {
                crc.reset();
                crc.update(data, p + 4, (int) n + 4);
                if (crc.getValue() != be32(data, p + 8 + (int) n)) {
                    break;
                }
            }
            p += (int) n + 12;
        }
        // Bytes per row, including the leading filter byte. For 100 pixels of 8-bit RGBA: (100 × 4
        // × 8 + 7) / 8 + 1 = 401. For 10 pixels of 1-bit gray: (10 + 7) / 8 + 1 = 3.
        final int stride = (int) ((width * components * bitDepth + 7) / 8) + 1;
        final ByteArrayOutputStream image = new ByteArrayOutputStream();
        final ByteArrayOutputStream around = new ByteArrayOutputStream();
        // Raw deflate, so the 2-byte zlib header is skipped by hand and the trailing Adler-32 is
        // never checked.
        final Inflater inflater = new Inflater(true);
        final byte out[] = new byte[16 << 10];
        boolean first = true;
        boolean bad = false;
        long rows = 0;
        p = 8;
        try {
            while (p + 12 <= len && rows < height) {
                // Compared as a long, so a length of 2^31 or more ends the pass instead of turning
                // negative.
                final long size = be32(data, p);
                if (size > len - p - 12) {
                    break;
                }
                final int n = (int) size;
                final int type = p + 4;
                p = p + 8;
                if (type(data, type, "IEND")) {
                    break;
                }
                if (!type(data, type, "IDAT")) {
                    // Only chunks seen before the first inflated byte are copied verbatim, so a
                    // palette stays with the image. IHDR is rebuilt instead.
                    if (image.size() == 0 && !type(data, type, "IHDR")) {
                        around.write(data, p - 8, n + 12);
                    }
                } else {
                    // The zlib header is skipped, the inflater is raw
                    final int skip = first ? Math.min(2, n) : 0;
                    inflater.setInput(data, p + skip, n - skip);
                    first = false;
                    for (;;) {
                        int got;
                        // needsInput means this chunk is used up; the next IDAT continues the same
                        // stream.
                        if (inflater.needsInput() || inflater.finished() || bad) {
                            break;
                        }
                        try {
                            got = inflater.inflate(out);
                        } catch (DataFormatException bug) {
                            bad = true;
                            break;
                        }
                        // Zero output with a dictionary request ends the chunk, since no preset
                        // dictionary is ever supplied.
                        if (got != 0 || !inflater.needsDictionary()) {
                            image.write(out, 0, got);
                            // Check each new row's filter byte as soon as it has arrived
                            byte[] scan = image.toByteArray();
                            // A row counts once all stride bytes have arrived and its filter byte
                            // is 0 to 4. A larger filter byte marks the stream corrupt from that
                            // row on, even while the row is incomplete.
                            while (rows < height) {
                                final long off = rows * stride;
                                if (off >= scan.length) {
                                    break;
                                }
                                if ((scan[(int) off] & 0xFF) > 4) {
                                    bad = true;
                                    break;
                                }
                                if (off + stride > scan.length) {
                                    break;
                                }
                                rows++;
                            }
                            if (got == 0) {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
                if (bad) {
                    break;
                }
                p += 4 + n;
            }
        } finally {
            inflater.end();
        }
        // Every declared row came out clean, so there is nothing to salvage.
        if (rows >= height) {
            return null;
        }
        final Bitmap result = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
        if (rows == 0) {
            return result;
        }
        // Trailing bytes of a partial row are dropped. With stride 401 and 3 clean rows, 1203
        // bytes are kept.
        final int keep = (int) (stride * rows);
        final byte[] clean = new byte[keep];
        System.arraycopy(image.toByteArray(), 0, clean, 0, keep);
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(SIGNATURE, 0, SIGNATURE.length);
        final byte[] ihdr = new byte[13];
        System.arraycopy(data, 16, ihdr, 0, 13);
        putBe32(ihdr, 4, rows);    // height reduced to the clean rows
        writeChunk(png, "IHDR", ihdr, crc);
        final byte[] kept = around.toByteArray();
        png.write(kept, 0, kept.length);
        // Filter bytes stay in place. The default Deflater writes the zlib header and Adler-32
        // that PNG expects.
        writeChunk(png, "IDAT", deflate(clean), crc);
        writeChunk(png, "IEND", new byte[0], crc);
        final byte[] partial = png.toByteArray();
        // If decoding fails the bitmap stays transparent. Otherwise the clean rows land at the top
        // and the rows below stay transparent.
        final Bitmap decoded = BitmapFactory.decodeByteArray(partial, 0, partial.length);
        if (decoded != null) {
            new Canvas(result).drawBitmap(decoded, 0, 0, null);
            decoded.recycle();
        }
        return result;
    }

    private static byte[] deflate(byte[] in) {
        final Deflater deflater = new Deflater();
        deflater.setInput(in);
        deflater.finish();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte buffer[] = new byte[8 << 10];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }

    /**
     * The length field counts the data only, and the CRC covers type and data but not the length.
     */
    private static void writeChunk(ByteArrayOutputStream out, String type, byte[] data, CRC32 crc) {
        final byte head[] = new byte[8];
        putBe32(head, 0, data.length);
        for (int i = 0; i < 4; i++) {
            head[4 + i] = (byte) type.charAt(i);
        }
        out.write(head, 0, 8);
        out.write(data, 0, data.length);
        crc.reset();
        crc.update(head, 4, 4);
        crc.update(data, 0, data.length);
        final byte tail[] = new byte[4];
        putBe32(tail, 0, crc.getValue());
        out.write(tail, 0, 4);
    }

    private static boolean startsWith(byte[] data, int at, byte[] prefix) {
        for (int i = 0; i < prefix.length; i++) {
            if (data[at + i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    private static boolean type(byte[] data, int at, String type) {
        for (int i = 0; i < 4; i++) {
            if (data[at + i] != type.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unsigned big-endian read, 0 to 4294967295. The caller must leave four bytes at the offset.
     */
    private static long be32(byte[] data, int at) {
        return (long) (data[at] & 0xFF) << 24 | (long) (data[at + 1] & 0xFF) << 16
                | (long) (data[at + 2] & 0xFF) << 8 | (long) (data[at + 3] & 0xFF);
    }

    private static void putBe32(byte[] data, int at, long value) {
        data[at] = (byte) (value >>> 24);
        data[at + 1] = (byte) (value >>> 16);
        data[at + 2] = (byte) (value >>> 8);
        data[at + 3] = (byte) value;
    }

}
