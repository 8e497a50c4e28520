package org.telegram.messenger.broadcast;

/**
 * Estimates the link's bandwidth and its time to first byte as exponentially weighted moving
 * averages of the samples BroadcastController takes from finished part loads. The bandwidth starts
 * from the given value, which counts as an estimate only once enough samples have come in.
 */
public final class EwmaBandwidthEstimator {

    /**
     * Weight of a new sample against the running average.
     */
    private static final double ALPHA = 0.3;
    /**
     * Samples needed before canEstimate reports the average as a real estimate.
     */
    private static final int MIN_SAMPLES = 2;

    private double estimateBps;
    private double ttfbMs;
    private int samples;
    private boolean hasTtfb;

    public EwmaBandwidthEstimator(double initialBps) {
        estimateBps = initialBps;
    }

    public boolean canEstimate() {
        return samples >= MIN_SAMPLES;
    }

    /**
     * Bits per second.
     */
    public double getEstimate() {
        return estimateBps;
    }

    /**
     * Milliseconds from sending a request to its first byte; 0 before any sample.
     */
    public double getEstimateTTFB() {
        return ttfbMs;
    }

    /**
     * One download of the given bytes that took durationMs; a download that took no measurable
     * time tells nothing of the bandwidth and is left out.
     */
    public void sample(double durationMs, long bytes) {
        if (durationMs <= 0 || bytes <= 0) {
            return;
        }
        final double bps = bytes * 8 * 1000.0 / durationMs;
        estimateBps += ALPHA * (bps - estimateBps);
        samples++;
    }

    public void sampleTTFB(long ms) {
        if (ms < 0) {
            return;
        }
        ttfbMs = hasTtfb ? ttfbMs + ALPHA * (ms - ttfbMs) : ms;
        hasTtfb = true;
    }
}
