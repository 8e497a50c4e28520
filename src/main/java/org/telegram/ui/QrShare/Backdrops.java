package org.telegram.ui.QrShare;

/** The share theme backdrops. */
final class Backdrops {
    /** Backdrop ids by the index the screen shows them at; null until the screen has loaded them. */
    static long[] IDS;
}
