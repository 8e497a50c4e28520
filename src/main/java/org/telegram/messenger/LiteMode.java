package org.telegram.messenger;

import android.content.Context;

/**
 * Which costly effects (animations, glows, blurs; each one bit) the app may run. They are all on
 * unless the "lite_mode" setting holds fewer bits.
 */
public class LiteMode {

    public static final int FLAGS_ALL = 0xffff;

    public static boolean isEnabled(int flag) {
        int enabled = ApplicationLoader.applicationContext.getSharedPreferences("mainconfig", Context.MODE_PRIVATE).getInt("lite_mode", FLAGS_ALL);
        return (enabled & flag) == flag;
    }
}
