package org.telegram.ui.QrShare;

/** Tuned constants of the QR card's animations, read by index. */
final class RimTune {

    /** [51] the QR intro's length in ms; [52] the weight of the intro tail's smooth approach (0..1); [53] where the intro reaches half, in percent of its length (0: where the spring does). */
    static final float[] v = new float[54];

    static {
        v[51] = 900f;
        v[52] = 0.5f;
        v[53] = 0f;
    }
}
