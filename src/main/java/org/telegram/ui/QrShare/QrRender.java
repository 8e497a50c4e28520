package org.telegram.ui.QrShare;

import android.os.Build;

/** What the device's canvas can draw for the QR card. */
final class QrRender {

    /** Canvas.drawVertices with a bitmap shader draws textured triangles from Android 10 on. */
    static boolean hasVertices() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
