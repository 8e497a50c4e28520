/*
 * Writes every message and throwable to Android's log under one tag.
 */
package org.telegram.messenger;

import android.util.Log;

public class FileLog {
    private static final String TAG = "tmessages";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(Throwable e) {
        Log.e(TAG, "", e);
    }

    public static void e(String message, Throwable e) {
        Log.e(TAG, message, e);
    }

    /**
     * logToAppCenter is ignored, so this logs like e(Throwable).
     */
    public static void e(Throwable e, boolean logToAppCenter) {
        Log.e(TAG, "", e);
    }
}
