package org.telegram.ui.VoiceLive;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.ByteBuffer;

public class VoiceLiveResamplerTest {

    /** A 1 kHz tone recorded at 48 kHz is still 1 kHz at 16 kHz; a rate that isn't a multiple of 16 kHz gives nothing. */
    @Test
    public void decimatesKeepingTheTonesFrequency() {
        int n = 48000;
        ByteBuffer in = ByteBuffer.allocate(n * 2);
        for (int i = 0; i < n; i++) {
            short v = (short) (12000 * Math.sin(2 * Math.PI * 1000 * i / 48000.0));
            in.put(i * 2, (byte) v);
            in.put(i * 2 + 1, (byte) (v >> 8));
        }
        VoiceLiveResampler resampler = new VoiceLiveResampler();
        int bytes = resampler.process(in, n * 2, 48000);
        assertEquals(16000 * 2, bytes, 4);
        byte[] out = resampler.output();
        int crossings = 0;
        short previous = 0;
        for (int i = 100; i < bytes / 2; i++) {
            short s = (short) ((out[i * 2] & 0xff) | (out[i * 2 + 1] << 8));
            if (previous < 0 && s >= 0) {
                crossings++;
            }
            previous = s;
        }
        // upward zero crossings over the (16000 - 100) samples ≈ 0.99 s
        assertEquals(994, crossings, 3);

        assertEquals(0, new VoiceLiveResampler().process(in, 4410 * 2, 44100));
    }
}
