package org.telegram.messenger.broadcast;

/**
 * The header in front of each part of a group-call stream, which tells where the part's media
 * slice (a whole MP4 file) lies: the magic "BCPT", then the slice's offset and length, each a
 * little-endian int32. The server writes it (here the stand-in server, StreamHandlers).
 */
public final class BroadcastPartHeader {

    public static final int MAGIC = 0x54504342;
    public static final int SIZE = 12;

    public final int sliceOffset;
    public final int sliceLength;

    private BroadcastPartHeader(int sliceOffset, int sliceLength) {
        this.sliceOffset = sliceOffset;
        this.sliceLength = sliceLength;
    }

    /**
     * The header of the part in the first length bytes of data, or null when it is not a part or
     * its slice runs past the data.
     */
    public static BroadcastPartHeader parse(byte[] data, int length) {
        if (data == null || length < SIZE || length > data.length || readInt(data, 0) != MAGIC) {
            return null;
        }
        final int offset = readInt(data, 4);
        final int sliceLength = readInt(data, 8);
        if (offset < SIZE || sliceLength < 0 || (long) offset + sliceLength > length) {
            return null;
        }
        return new BroadcastPartHeader(offset, sliceLength);
    }

    private static int readInt(byte[] data, int at) {
        return (data[at] & 0xff) | (data[at + 1] & 0xff) << 8 | (data[at + 2] & 0xff) << 16 | (data[at + 3] & 0xff) << 24;
    }
}
