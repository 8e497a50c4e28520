/*
 * STAND-IN for the device's camera with its QR reader, which this machine lacks. The scan screen
 * opens it while shown; a code held up to it (show(text), as a test does) reaches the open
 * screen as the text read from it.
 */
package org.telegram.host;

import java.util.function.Consumer;

public final class CameraStandIn {
    private static Consumer<String> reader;

    public static synchronized void open(Consumer<String> onCode) {
        reader = onCode;
    }

    public static synchronized void close(Consumer<String> onCode) {
        if (reader == onCode) reader = null;
    }

    /** Returns false when no scan screen has the camera open. */
    public static boolean show(String code) {
        Consumer<String> open;
        synchronized (CameraStandIn.class) {
            open = reader;
        }
        if (open == null) return false;
        open.accept(code);
        return true;
    }
}
