/*
 * Declares the bridge to the native "twidget" library, which is loaded once when the class
 * initializes; available() reports whether that load succeeded. The long from create is the handle
 * that the per-instance methods take, from input and visibility through theme, data and request
 * answers to destroy. Theme, safe-area, data and limits values cross as JSON byte arrays. Methods
 * without a handle (limits, registerResources, prepare, reserveThreads and the debug switches) act
 * on the library as a whole.
 */
package org.telegram.utils.twidget;

final class WidgetSandboxNative {
    /**
     * Set during class initialization, so the load is tried once and its outcome is cached for
     * every later available() call.
     */
    private static final boolean LOADED = load();

    private static boolean load() {
        try {
            System.loadLibrary("twidget");
            return true;
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * Callers need this check first, since invoking a native method whose library never loaded
     * throws UnsatisfiedLinkError.
     */
    static boolean available() {
        return LOADED;
    }

    private WidgetSandboxNative() {}

    // Engine
    static native long create(byte[] html, byte[] css, byte[] script, float cssWidthPx, float density,
                              int scalePercent, byte[] fontPackage, byte[] path, byte[] proxy,
                              byte[] injection, boolean ignoreSniffing, Object context);
    static native void destroy(long handle);
    static native void repaint(long handle);

    static native void touch(long handle, int action, float x, float y, int pointer, boolean primary,
                             boolean canceled, int toolType, int nativePointerId);
    static native void hover(long handle, int action, float x, float y, int pointer);
    static native void tick(long handle, float delta, boolean powerSaving, boolean screenOn, boolean windowFocused);
    static native void visible(long handle, boolean visible);
    static native void width(long handle, float cssWidthPx);

    // Theme / safe area / data
    static native void theme(long handle, byte[] json);
    static native void safeArea(long handle, byte[] json);
    static native void data(long handle, byte[] json);
    static native void limits(byte[] json);
    static native void registerResources(byte[] key, byte[] sandboxBundle, byte[] validatorBundle,
                                         byte[] rendererBundle);
    static native void prepare(byte[] key);
    static native void reserveThreads(int count);

    // Requests
    static native void answerRequest(long handle, long requestId, int status, byte[] body);

    // Debug / conformance
    static native void conformance(boolean enabled);
    static native void attackScan(boolean enabled);
}
