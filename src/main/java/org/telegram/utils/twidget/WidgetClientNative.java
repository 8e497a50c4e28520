/*
 * Declares static native entry points for bitmap pixel filtering, a handle-based pointer arbiter
 * and a path stat query, and its static block routes library loading through WidgetSandboxNative
 * before any of them can be called.
 */
package org.telegram.utils.twidget;

import android.graphics.Bitmap;

final class WidgetClientNative {
    // The library is loaded through WidgetSandboxNative's guard, also in the app process where no
    // engine runs.
    static {
        WidgetSandboxNative.available();
    }

    /**
     * The private constructor keeps this a static-only holder.
     */
    private WidgetClientNative() {
    }

    static native void filterPixels(Bitmap bitmap, int[] rectangle, float[] saturation, float[] contrast, float[] brightness, int[] tint, float tintAmount);

    /**
     * Returns the native handle as a long; every other arbiter method takes that handle as its
     * first argument.
     */
    static native long arbiterCreate();

    static native void arbiterDestroy(long handle);

    static native int arbiterDown(long handle, double time, double x, double y, boolean numberLock, boolean capsLock,
                                  boolean scrollLock, boolean shift, int touchPoints);

    static native int arbiterMove(long handle, double time, double x, double y);

    static native int arbiterUp(long handle, double time, double x, double y);

    static native void arbiterCancel(long handle);

    static native double arbiterHoldDeadline(long handle);

    static native int arbiterTick(long handle, double time);

    /**
     * Returns a byte array and also takes an int array, which lets the native side hand back a
     * second value.
     */
    static native byte[] statPath(String path, int gid, int flags, int supplementary, int[] errorOut);
}
