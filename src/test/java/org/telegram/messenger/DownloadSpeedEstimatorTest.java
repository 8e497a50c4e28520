/*
 * Drives DownloadSpeedEstimator's static state through two samples and a clock jump. It checks the
 * byte-to-bits-per-second conversion, the blended average, the fast threshold, and the return to
 * Media3's singleton bandwidth estimate when no fresh sample is left.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DownloadSpeedEstimatorTest {

    @Test
    public void samplesAreBitsPerSecondAndFallBackToMedia3WhenStale() {
        // Read before any sample is given, so the first assertion expects the estimator to report
        // Media3's figure while it has none of its own.
        long media3 = DefaultBandwidthMeter.getSingletonInstance(ApplicationLoader.applicationContext).getBitrateEstimate();
        assertEquals(media3, DownloadSpeedEstimator.getBitrate());

        // 500 kB in 2 s is 2 Mbit/s: under the 3 Mbit/s threshold; a second sample of 8 Mbit/s weighs 0.3.
        DownloadSpeedEstimator.onSample(500000, 2000);
        assertEquals(2000000, DownloadSpeedEstimator.getBitrate());
        assertFalse(DownloadSpeedEstimator.isFast());
        DownloadSpeedEstimator.onSample(1000000, 1000);
        // 0.7 × 2 000 000 + 0.3 × 8 000 000 = 1 400 000 + 2 400 000 = 3 800 000, which is now over
        // the 3 Mbit/s threshold.
        assertEquals(3800000, DownloadSpeedEstimator.getBitrate());
        assertTrue(DownloadSpeedEstimator.isFast());

        // Moves Robolectric's clock 61 s past the samples, so the blended figure no longer counts
        // and Media3's is reported again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        assertEquals(media3, DownloadSpeedEstimator.getBitrate());
    }
}
