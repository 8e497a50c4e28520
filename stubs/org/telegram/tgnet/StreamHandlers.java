/*
 * STAND-IN part of the messenger's server (see ServerStandIn): the live stream of a group call.
 * Every call it is asked about streams the same media, cut from a small file it is given
 * (-Dstream.media=<file>, default stream-parts.mp4 beside this file: one-second MP4 files one after
 * the other, each beginning with its ftyp box). The stream's edge follows the server's clock; the
 * part at time T is the file's one-second piece number T / 1000 (counted round the file) behind
 * the part header, once its second has passed the edge.
 */
package org.telegram.tgnet;

import org.telegram.messenger.broadcast.BroadcastPartHeader;
import org.telegram.tgnet.tl.TL_phone;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.function.LongSupplier;

public final class StreamHandlers {

    private static final int CHANNEL = 1;
    private static final long PART_MS = 1000;
    /** How far the newest part lags behind the server's clock (the time to make it). */
    private static final long EDGE_DELAY_MS = 500;
    /** How long the server keeps parts. */
    private static final long KEEP_MS = 60_000;

    /** The server's clock in milliseconds; only tests set another (the device's clock they run). */
    public volatile LongSupplier clock = System::currentTimeMillis;
    private byte[] media;
    /** Start of each one-second MP4 file in media, and the media's end last. */
    private final ArrayList<Integer> pieces = new ArrayList<>();

    private long edgeMs() {
        return clock.getAsLong() - EDGE_DELAY_MS;
    }

    TLObject getGroupCallStreamChannels(ServerStandIn server, TL_phone.getGroupCallStreamChannels req) {
        if (req.call == null) {
            return ServerStandIn.error(400, "GROUPCALL_INVALID");
        }
        TL_phone.TL_groupCallStreamChannel channel = new TL_phone.TL_groupCallStreamChannel();
        channel.channel = CHANNEL;
        channel.last_timestamp_ms = edgeMs();
        TL_phone.groupCallStreamChannels channels = new TL_phone.groupCallStreamChannels();
        channels.channels.add(channel);
        return channels;
    }

    TLObject getFile(ServerStandIn server, TLRPC.TL_upload_getFile req) throws Exception {
        if (!(req.location instanceof TLRPC.TL_inputGroupCallStream) || ((TLRPC.TL_inputGroupCallStream) req.location).call == null) {
            return ServerStandIn.error(400, "LOCATION_INVALID");
        }
        TLRPC.TL_inputGroupCallStream location = (TLRPC.TL_inputGroupCallStream) req.location;
        long edge = edgeMs();
        if (location.scale != 0 || location.time_ms % PART_MS != 0) {
            return ServerStandIn.error(400, "TIME_INVALID");
        }
        if (location.time_ms + PART_MS > edge) {
            return ServerStandIn.error(400, "TIME_TOO_BIG");
        }
        if (location.time_ms < edge - KEEP_MS) {
            return ServerStandIn.error(400, "TIME_TOO_SMALL");
        }
        if (media == null) {
            readMedia();
        }
        int piece = (int) ((location.time_ms / PART_MS) % (pieces.size() - 1));
        int start = pieces.get(piece);
        int length = pieces.get(piece + 1) - start;
        byte[] part = new byte[BroadcastPartHeader.SIZE + length];
        writeInt(part, 0, BroadcastPartHeader.MAGIC);
        writeInt(part, 4, BroadcastPartHeader.SIZE);
        writeInt(part, 8, length);
        System.arraycopy(media, start, part, BroadcastPartHeader.SIZE, length);
        TLRPC.TL_upload_file file = new TLRPC.TL_upload_file();
        file.mtime = server.now();
        file.bytes = part;
        return file;
    }

    /** Reads the media and finds its pieces by walking its top-level MP4 boxes. */
    private void readMedia() throws Exception {
        String path = System.getProperty("stream.media");
        try (InputStream in = path != null ? new FileInputStream(path) : StreamHandlers.class.getResourceAsStream("stream-parts.mp4")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            media = out.toByteArray();
        }
        for (int at = 0; at + 8 <= media.length; ) {
            long size = (media[at] & 0xffL) << 24 | (media[at + 1] & 0xff) << 16 | (media[at + 2] & 0xff) << 8 | (media[at + 3] & 0xff);
            if (media[at + 4] == 'f' && media[at + 5] == 't' && media[at + 6] == 'y' && media[at + 7] == 'p') {
                pieces.add(at);
            }
            if (size < 8) {
                throw new IllegalStateException("stream media: bad box at " + at);
            }
            at += (int) size;
        }
        pieces.add(media.length);
    }

    private static void writeInt(byte[] data, int at, int value) {
        for (int i = 0; i < 4; i++) {
            data[at + i] = (byte) (value >> (8 * i));
        }
    }
}
