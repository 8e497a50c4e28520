/*
 * Turns mono 16-bit little-endian PCM into 16 kHz by integer decimation, writing raw S16LE bytes
 * into a reused buffer that output() exposes. process() reconfigures whenever the source rate
 * changes. Filter state (delay line, phase) persists across calls, so consecutive buffers of one
 * stream filter seamlessly. Rates that are not a positive multiple of 16 kHz set factor to 0, and
 * process() then produces nothing.
 */
package org.telegram.ui.VoiceLive;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

/**
 * Converts mono S16LE PCM down to 16 kHz, keeping the result as raw S16LE bytes inside a reused
 * buffer.
 *
 * Only input rates that are an integer multiple of 16 kHz are supported; a windowed-sinc FIR picks
 * one output sample per {@code factor} inputs.
 */
final class VoiceLiveResampler {
    static final int OUT_RATE = 16000;

    /** Taps in the decimation FIR. Odd tap count on an integer decimation keeps a true symmetric centre tap. */
    private static final int TAPS = 63;

    /** Last reported input sample rate; -1 until the first buffer arrives. */
    private int inRate = -1;
    /**
     * Decimation ratio: 1 is plain passthrough, 0 marks an unsupported rate.
     */
    private int factor = 1;
    private float[] kernel;
    /** Input samples already consumed toward the next output; counts up to {@code factor}. */
    private int phase;
    /** Circular delay line, doubled so a contiguous {@code TAPS} window is always readable. */
    private final float[] history = new float[TAPS * 2];
    /** Write index into history[0..TAPS). */
    private int head;
    /**
     * Grown on demand and never shrunk.
     */
    private byte[] out = new byte[4096];

    /**
     * Processes {@code len} bytes of S16LE PCM at {@code srcRate} Hz and returns how many converted
     * bytes are in {@link #output()}.
     */
    int process(ByteBuffer buffer, int len, int srcRate) {
        if (srcRate != inRate) {
            configure(srcRate);
        }
        if (factor <= 0) return 0;
        final int samples = len / 2;
        // Upper bound on output bytes. Carried-over phase can add one output beyond
        // samples/factor, and the +2 covers that with room to spare; for factor 1 it covers every
        // copied sample.
        final int needed = (samples / factor + 2) << 1;
        if (out.length < needed) {
            out = new byte[needed];
        }
        int o = 0;
        for (int i = 0; i < samples; ++i) {
            final int p = i << 1;
            // Samples are read by absolute index from 0, so the buffer's position is ignored. The
            // high byte keeps its sign, which rebuilds a signed short.
            final short s = (short) ((buffer.get(p) & 0xff) | (buffer.get(p + 1) << 8));
            if (factor == 1) {
                out[o++] = (byte) s;
                out[o++] = (byte) (s >> 8);
                continue;
            }
            final float x = s;
            // Feed the delay line twice so any TAPS-sample window starting in 0..TAPS-1 is contiguous.
            history[head] = x;
            history[head + TAPS] = x;
            if (++head == TAPS) head = 0;
            // Emits one output every factor inputs; phase carries the remainder into the next
            // call.
            if (++phase < factor) continue;
            phase = 0;
            double acc = 0;
            final float[] k = kernel;
            // After the increment, head indexes the oldest sample, and the doubled array keeps
            // history[head..head+TAPS) in bounds, at most index 2*TAPS-2.
            int p2 = head; // oldest sample for this window (x[n-TAPS+1])
            for (int t = 0; t < TAPS; ++t) {
                acc += k[t] * history[p2 + t];
            }
            // Clamped to the 16-bit range before being written as little-endian bytes.
            int v = (int) Math.round(acc);
            if (v > Short.MAX_VALUE) v = Short.MAX_VALUE;
            else if (v < Short.MIN_VALUE) v = Short.MIN_VALUE;
            out[o++] = (byte) v;
            out[o++] = (byte) (v >> 8);
        }
        return o;
    }

    /** The buffer {@link #process} wrote into; reused across calls. */
    byte[] output() {
        return out;
    }

    int factor() {
        return factor;
    }

    /**
     * inRate is recorded even for rejected rates, so a repeated bad rate does not reconfigure
     * again.
     */
    private void configure(int srcRate) {
        inRate = srcRate;
        if (srcRate <= 0 || srcRate % OUT_RATE != 0) {
            factor = 0;
            return;
        }
        factor = srcRate / OUT_RATE;
        head = 0;
        phase = 0;
        Arrays.fill(history, 0f);
        // Passthrough never reads the kernel, so none is built.
        if (factor == 1) return;
        kernel = new float[TAPS];
        // Ideal lowpass just under the new Nyquist, windowed with a Blackman taper.
        final double fc = (0.45 * OUT_RATE) / srcRate;
        final int m = TAPS / 2;
        double sum = 0;
        for (int i = 0; i < TAPS; ++i) {
            final int n = i - m;
            final double sinc = n == 0 ? 2 * fc : Math.sin(2 * Math.PI * fc * n) / (Math.PI * n);
            final double w = 0.42 - 0.5 * Math.cos(2 * Math.PI * i / (TAPS - 1)) + 0.08 * Math.cos(4 * Math.PI * i / (TAPS - 1));
            kernel[i] = (float) (sinc * w);
            sum += kernel[i];
        }
        // Normalising to a tap sum of 1 gives unity gain at DC.
        for (int i = 0; i < TAPS; ++i) {
            kernel[i] /= (float) sum;
        }
    }

    /**
     * Self-check: synthesizes 1 kHz and 12 kHz tones at 48 kHz, resamples them to 16 kHz and reports
     * each output level in dB relative to the input tone.
     */
    static String selfTest() {
        final StringBuilder sb = new StringBuilder();
        for (final int toneHz : new int[]{1000, 12000}) {
            final VoiceLiveResampler r = new VoiceLiveResampler();
            // 9600 inputs at factor 3 give 3200 outputs.
            final int n = 9600; // 0.2 s at 48 kHz
            final ByteBuffer buf = ByteBuffer.allocate(n * 2);
            for (int i = 0; i < n; ++i) {
                final short v = (short) (16000 * Math.sin(2 * Math.PI * toneHz * i / 48000.0));
                buf.put(i * 2, (byte) v);
                buf.put(i * 2 + 1, (byte) (v >> 8));
            }
            final int bytes = r.process(buf, n * 2, 48000);
            final byte[] out = r.output();
            double sqIn = 0;
            int count = 0;
            // The first 200 outputs are skipped so the filter's startup transient is left out.
            for (int i = 200; i < bytes / 2; ++i) {
                final short s = (short) ((out[i * 2] & 0xff) | (out[i * 2 + 1] << 8));
                sqIn += (double) s * s;
                count++;
            }
            // RMS against a full-period sine of amplitude 16000 (RMS 16000/√2). The 1 kHz tone
            // shows the passband level; 12 kHz lies above the 8 kHz output Nyquist, so its figure
            // shows how much the lowpass lets through.
            final double dbfs = 20 * Math.log10(Math.max(1e-9, Math.sqrt(sqIn / Math.max(1, count)) / (16000 / Math.sqrt(2))));
            sb.append(toneHz).append("Hz=").append(String.format(Locale.US, "%.1f", dbfs)).append("dB ");
        }
        return sb.toString().trim();
    }
}
