/*
 * Makes on-device captions for a stretch of a story video. The constructor checks on a background
 * queue whether the file has an audio track and reports any change of availability on the UI
 * thread. start replaces any Run with a new one, which starts a recognizer fed by an external
 * audio object, decodes the track on the background queue through Pcm into 16 kHz mono 16-bit
 * samples and pushes them to that object. Each text the recognizer reports is cut by segments,
 * using its word timings and the measure from setLine, and handed to the Listener.
 */
package org.telegram.ui.Stories.recorder;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.Utilities;
import org.telegram.ui.Dictation.DictationAsr;
import org.telegram.ui.Dictation.DictationAudio;
import org.telegram.ui.Dictation.DictationController;
import org.telegram.ui.Dictation.DictationRecognizer;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Captions for a story video made on the device: the video's audio track is decoded to 16 kHz
 * mono, recognised, and the timed words are cut into caption segments of one line each.
 */
public class StoryCaptions {

    /** One caption: its time in the video (ms) and its text. */
    public static class Segment {
        /**
         * Times are milliseconds on the video's timeline, because the word timings are shifted by
         * the run's start.
         */
        public long start, end;
        public String text;

        public Segment(long start, long end, String text) {
            this.start = start;
            this.end = end;
            this.text = text;
        }
    }

    public interface Listener {
        void onDownload(boolean visible, long downloaded, long total);

        /** changed is false when the segments are the same as last time. */
        void onSegments(ArrayList<Segment> segments, boolean changed);

        void onFailed();
    }

    /** A pause this long (ms) between words starts a new caption. */
    private static final long PAUSE_MS = 700;

    private final File video;
    private volatile boolean available;
    private Utilities.Callback0Return<Long> position;
    private Utilities.CallbackReturn<CharSequence, Float> measure;
    private float maxWidth;
    private Run run;
    private boolean destroyed;

    public StoryCaptions(File video, long trimStart, long trimEnd, Runnable onAvailabilityChanged) {
        this.video = video;
        Utilities.globalQueue.postRunnable(() -> {
            // The file is opened only when DictationAsr reports it is usable; otherwise extractor
            // is null, audioTrack gives -1 and the captions stay unavailable.
            MediaExtractor extractor = DictationAsr.isUsable() ? newExtractor() : null;
            boolean has = audioTrack(extractor) >= 0;
            if (extractor != null) {
                extractor.release();
            }
            AndroidUtilities.runOnUIThread(() -> {
                // The result is posted to the UI thread, and the callback runs only when the value
                // changes and destroy has not been called; since available starts false, a video
                // without sound never triggers it.
                if (!destroyed && has != available) {
                    available = has;
                    onAvailabilityChanged.run();
                }
            });
        });
    }

    /** True once the video is known to have sound and recognition can run. */
    public boolean isAvailable() {
        return available;
    }

    /** Whether captions at ms are still being made. */
    public boolean isPendingAt(long ms) {
        Run r = run;
        // The field is read once into r because stop can clear it. A time is pending while the run
        // is unfinished and the time lies past the audio decoded so far: with from 2000 and 3000
        // ms heard, times from 5000 on are pending.
        return r != null && !r.done && ms >= r.from + r.heardMs;
    }

    public void setPosition(Utilities.Callback0Return<Long> position) {
        this.position = position;
    }

    /** Captions are broken so each fits maxWidth as measured. */
    public void setLine(Utilities.CallbackReturn<CharSequence, Float> measure, float maxWidth) {
        this.measure = measure;
        this.maxWidth = maxWidth;
    }

    public String languageName() {
        String code = DictationAsr.singleLanguage();
        if (code == null) {
            String[] all = DictationAsr.languages();
            // Without a single set language the first listed one is used, and "en" when the list
            // is empty.
            code = all.length > 0 ? all[0] : "en";
        }
        return DictationController.languageName(code);
    }

    /** Makes captions for the video from `from` to `to` (ms). */
    public void start(long from, long to, Listener listener) {
        // Only one Run is live at a time: any earlier one is cancelled before the new one begins.
        stop();
        run = new Run(from, to, listener);
        run.begin();
    }

    public void stop() {
        if (run != null) {
            run.cancel();
            run = null;
        }
    }

    public void destroy() {
        destroyed = true;
        stop();
    }

    private MediaExtractor newExtractor() {
        MediaExtractor extractor = new MediaExtractor();
        try {
            // When the file cannot be opened the extractor is released and null is returned, which
            // audioTrack treats as having no audio track.
            extractor.setDataSource(video.getAbsolutePath());
            return extractor;
        } catch (Exception e) {
            FileLog.e(e);
            extractor.release();
            return null;
        }
    }

    private static int audioTrack(MediaExtractor extractor) {
        if (extractor == null) {
            return -1;
        }
        // The first track whose MIME type starts with audio/ is chosen, and any later audio tracks
        // are passed over.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) {
                return i;
            }
        }
        return -1;
    }

    /** Words with their times cut into segments: a long pause or a full line ends one. */
    ArrayList<Segment> segments(String text, int[] timings, long offset) {
        ArrayList<Segment> out = new ArrayList<>();
        if (timings == null) {
            return out;
        }
        Segment current = null;
        // timings holds four ints per word: start and end character index in text, then start and
        // end ms. The loop stops at an incomplete group or at a word starting past the text. A
        // word joins the current segment when it begins less than 700 ms after that segment's end
        // and the joined text still fits maxWidth, or no measure is set; otherwise it opens a new
        // segment. With offset 1000, "hi" at 0–300 ms and "there" at 400–800 give "hi there" at
        // 1000–1800; a next word at 1600 ms opens a new segment, its gap being 800 ms.
        for (int i = 0; i + 3 < timings.length && timings[i] < text.length(); i += 4) {
            String word = text.substring(timings[i], Math.min(text.length(), timings[i + 1]));
            long start = offset + timings[i + 2], end = offset + timings[i + 3];
            if (current != null && start - current.end < PAUSE_MS
                    && (measure == null || measure.run(current.text + " " + word) <= maxWidth)) {
                current.text += " " + word;
                current.end = end;
            } else {
                out.add(current = new Segment(start, end, word));
            }
        }
        return out;
    }

    private class Run implements DictationRecognizer.Listener {
        final long from, to;
        final Listener listener;
        /**
         * The recognizer is given this audio object in begin, and decode fills it.
         */
        final DictationAudio audio = DictationAudio.external();
        DictationRecognizer recognizer;
        /**
         * cancelled is set by cancel and read by the decode loops on the background queue; done
         * and heardMs are read by isPendingAt.
         */
        volatile boolean cancelled, done;
        volatile long heardMs;
        String lastText = "";
        int lastCount = -1;

        Run(long from, long to, Listener listener) {
            this.from = from;
            this.to = to;
            this.listener = listener;
        }

        void begin() {
            // The download bar is hidden at the start of every run.
            listener.onDownload(false, 0, 0);
            recognizer = new DictationRecognizer(null, 0, 0, false, this);
            recognizer.useExternalAudio(audio);
            recognizer.start();
            // Decoding is posted only after the recognizer has started, so samples never arrive
            // before it is running.
            Utilities.globalQueue.postRunnable(this::decode);
        }

        void cancel() {
            // cancelled is set first so the decode loops and publish stop; audio.stop ends the
            // feed.
            cancelled = true;
            recognizer.cancel();
            audio.stop();
        }

        /** The track from `from` to `to` as 16 kHz mono into audio. */
        private void decode() {
            MediaExtractor extractor = newExtractor();
            int track = audioTrack(extractor);
            if (track < 0) {
                if (extractor != null) {
                    extractor.release();
                }
                // With no audio track nothing is decoded, and the feed is ended at once.
                audio.stop();
                return;
            }
            try {
                extractor.selectTrack(track);
                MediaFormat format = extractor.getTrackFormat(track);
                Pcm pcm = new Pcm(format.getInteger(MediaFormat.KEY_SAMPLE_RATE), format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                if (MediaFormat.MIMETYPE_AUDIO_RAW.equals(format.getString(MediaFormat.KEY_MIME))) {
                    ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
                    // seekTo takes microseconds; seeking to the previous sync sample can land
                    // before from.
                    extractor.seekTo(from * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    int n;
                    // A read of 0 or less ends the raw loop, as do a cancel and pcm reaching its
                    // limit.
                    while (!cancelled && !pcm.full && (n = extractor.readSampleData(buffer, 0)) > 0) {
                        pcm.add(buffer, 0, n);
                        buffer.clear();
                        extractor.advance();
                    }
                } else {
                    decodeCoded(extractor, format, pcm);
                }
            } catch (Exception e) {
                FileLog.e(e);
            } finally {
                extractor.release();
                // The finally ends the audio feed on every path, including decode errors.
                audio.stop();
            }
        }

        private void decodeCoded(MediaExtractor extractor, MediaFormat format, Pcm pcm) throws Exception {
            extractor.seekTo(from * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            MediaCodec codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            try {
                while (!cancelled && !pcm.full) {
                    if (!inputDone) {
                        // Both waits are 10 ms (10_000 µs), so the loop rechecks cancelled often;
                        // a busy codec returns a negative index and the loop just goes round
                        // again.
                        int in = codec.dequeueInputBuffer(10_000);
                        if (in >= 0) {
                            int n = extractor.readSampleData(codec.getInputBuffer(in), 0);
                            if (n < 0) {
                                // When the extractor runs out, an empty buffer flagged end of
                                // stream is queued, so the codec drains and finally emits an
                                // output with the same flag, which ends the loop.
                                codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                inputDone = true;
                            } else {
                                codec.queueInputBuffer(in, 0, n, extractor.getSampleTime(), 0);
                                extractor.advance();
                            }
                        }
                    }
                    int out = codec.dequeueOutputBuffer(info, 10_000);
                    if (out >= 0) {
                        // Output before from, left over from seeking to an earlier sync sample, is
                        // dropped.
                        if (info.presentationTimeUs / 1000 >= from) {
                            pcm.add(codec.getOutputBuffer(out), info.offset, info.size);
                        }
                        codec.releaseOutputBuffer(out, false);
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            break;
                        }
                    }
                }
            } finally {
                codec.stop();
                codec.release();
            }
        }

        /** Mixes to mono and brings the rate to 16 kHz, up to `to`. */
        private class Pcm {
            final int rate, channels;
            final long limit;
            long frames;
            double carry;
            boolean full;

            Pcm(int rate, int channels) {
                this.rate = rate;
                this.channels = Math.max(1, channels);
                // limit is the number of input frames in the stretch: from 2000 to 7000 ms at
                // 48000 Hz is 240000 frames. When to is not after from there is no limit.
                this.limit = to > from ? (to - from) * rate / 1000 : Long.MAX_VALUE;
            }

            void add(ByteBuffer buffer, int start, int bytes) {
                buffer.order(java.nio.ByteOrder.LITTLE_ENDIAN);
                // Samples are 16-bit little-endian and interleaved, so a frame is 2 bytes per
                // channel.
                int count = bytes / (2 * channels);
                // out holds the most 16 kHz samples count frames can yield, plus 2 for the carry:
                // 4096 bytes of 48 kHz stereo are 1024 frames, with room for 343 samples in 686
                // bytes.
                byte[] out = new byte[(int) (count * 16000L / rate + 2) * 2];
                int o = 0;
                for (int f = 0; f < count && !full; f++, frames++) {
                    if (frames >= limit) {
                        full = true;
                        break;
                    }
                    // Frames are resampled by dropping: carry grows by 16000/rate per input frame
                    // and a frame is kept each time carry reaches 1, so at 48 kHz every third
                    // frame is kept. At most one sample is kept per input frame.
                    carry += 16000.0 / rate;
                    if (carry < 1) {
                        continue;
                    }
                    carry -= 1;
                    int sum = 0;
                    for (int c = 0; c < channels; c++) {
                        sum += buffer.getShort(start + (f * channels + c) * 2);
                    }
                    // The channels are averaged into a single sample.
                    short s = (short) (sum / channels);
                    if (o + 1 < out.length) {
                        out[o++] = (byte) s;
                        out[o++] = (byte) (s >> 8);
                    }
                }
                audio.push(out, o);
                // heardMs is the input time consumed so far: 96000 frames at 48 kHz give 2000 ms.
                heardMs = frames * 1000 / rate;
            }
        }

        @Override
        public void onText(String text) {
        }

        @Override
        public void onText(String text, int stable) {
            publish(text);
        }

        private void publish(String text) {
            if (cancelled) {
                return;
            }
            ArrayList<Segment> segments = segments(text, recognizer.wordTimings(), from);
            // changed is true when the text or the segment count differs from the last publish;
            // the list is sent either way.
            boolean changed = !text.equals(lastText) || segments.size() != lastCount;
            lastText = text;
            lastCount = segments.size();
            listener.onSegments(segments, changed);
        }

        @Override
        public void onLanguage(String code) {
        }

        @Override
        public void onLevel(float level) {
        }

        @Override
        public void onStopped(String text, String err) {
            // done is set before the cancel check, so isPendingAt stops reporting pending even for
            // a cancelled run.
            done = true;
            if (cancelled) {
                return;
            }
            // An error or an empty text counts as failure; otherwise the final text is published
            // as the last set of segments.
            if (err != null || text == null || text.isEmpty()) {
                listener.onFailed();
            } else {
                publish(text);
            }
        }
    }
}
