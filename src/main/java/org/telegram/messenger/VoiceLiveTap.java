package org.telegram.messenger;

import java.nio.ByteBuffer;

/**
 * Hands the voice recorder's PCM to one listener: the recorder calls deliver with each chunk it
 * read, and VoiceLive's transcript sets itself as the sink while it needs the audio.
 */
public final class VoiceLiveTap {

    public interface Sink {
        /** S16LE mono; source 1 is the MediaController recorder, 2 AudioRecorderV2. Runs on the recorder's thread. */
        void onPcm(ByteBuffer buffer, int bytes, int rateHz, int source);
    }

    private static volatile Sink sink;

    private VoiceLiveTap() {
    }

    public static void setSink(Sink s) {
        sink = s;
    }

    /** Clears the sink only if it is still s. */
    public static synchronized void clearSink(Sink s) {
        if (sink == s) {
            sink = null;
        }
    }

    public static void deliver(ByteBuffer buffer, int bytes, int rateHz, int source) {
        Sink s = sink;
        if (s != null && bytes > 0) {
            s.onPcm(buffer, bytes, rateHz, source);
        }
    }
}
