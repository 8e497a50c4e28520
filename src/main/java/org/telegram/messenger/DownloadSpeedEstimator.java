/*
 * Keeps one shared download speed estimate in bits per second, blended from timed samples passed
 * to onSample. getBitrate returns it while the newest sample is under a minute old, otherwise
 * media3's DefaultBandwidthMeter singleton estimate.
 */
package org.telegram.messenger;

import android.os.SystemClock;

import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;

public class DownloadSpeedEstimator {

    private static final long MAX_AGE_MS = 60000;
    private static double bitrate;
    private static long updatedAt;

    public static synchronized void onSample(long byteCount, long durationMs) {
        // Empty or zero-length samples are ignored, which also avoids dividing by zero.
        if (byteCount <= 0 || durationMs <= 0) {
            return;
        }

        // Bits per second, as media3's estimate: 500000 bytes in 2000 ms gives 2000000.
        double sample = (double)byteCount * 8000.0 / durationMs;
        long now = SystemClock.elapsedRealtime();
        // A first sample, or one after a minute without samples, replaces the stale estimate.
        if (updatedAt == 0 || now - updatedAt > MAX_AGE_MS) {
            bitrate = sample;
        } else {
            // Blends in the sample: old 2000000 and sample 4000000 give 2600000.
            double weight = 0.3;
            bitrate = sample * weight + bitrate * (1 - weight);
        }
        updatedAt = now;
    }

    public static boolean isFast() {
        return getBitrate() >= 3000000;
    }

    public static synchronized long getBitrate() {
        if (updatedAt == 0 || SystemClock.elapsedRealtime() - updatedAt > MAX_AGE_MS) {
            return DefaultBandwidthMeter.getSingletonInstance(ApplicationLoader.applicationContext).getBitrateEstimate();
        }
        return (long)bitrate;
    }
}
